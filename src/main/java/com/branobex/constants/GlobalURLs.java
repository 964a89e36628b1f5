/*
 * Holds the server host and the relative request paths as string constants. Each path starts with
 * index.php?route= and hostName ends in a slash, so a full request address is formed by putting
 * hostName before a path. Several operations share one route string, so for those only what else
 * goes with the request can tell them apart.
 */
package com.branobex.constants;

public class GlobalURLs {
    public static final String hostName = "https://shop.example/";

    /**
     * Built as the Basic scheme name followed by a token, the form used as an HTTP Authorization
     * header value.
     */
    public static final String accessToken = "Basic YOUR_BASIC_AUTH_TOKEN";

    //login & register
    public static final String loginUrl = "index.php?route=rest/login/login";
    public static final String registerUrl = "index.php?route=rest/register/register";
    public static final String logoutUrl = "index.php?route=rest/logout/logout";
    public static final String forgotPwd = "index.php?route=rest/forgotten/forgotten";

    public static final String getProducts = "index.php?route=feed/rest_api/products";
    public static final String resendOTP = "index.php?route=rest/register/resendotp";

    /**
     * Add, update, delete and get cart below all use this same route.
     */
    public static final String addToCartUrl = "index.php?route=rest/cart/cart";


    public static final String updateCartUrl = "index.php?route=rest/cart/cart";
    public static final String deleteCartUrl = "index.php?route=rest/cart/cart";
    /**
     * A separate delete route, distinct from the shared cart route above.
     */
    public static final String deleteCartUrl1 = "index.php?route=rest/cart/delete";

    public static final String getCartUrl = "index.php?route=rest/cart/cart";

    public static final String getAccountMethod = "index.php?route=rest/account/account";
    public static final String getPaymentMethod = "index.php?route=rest/payment_method/payments";
    public static final String getOrderHistory = "index.php?route=rest/order/orders";
    /**
     * Ends with &id= so a caller appends the order id; id 57 gives the orders route ending in
     * &id=57.
     */
    public static final String getOrderHistoryById = "index.php?route=rest/order/orders&id=";

    /**
     * Same route as confirmOrder below.
     */
    public static final String updateCartAfterPayment = "index.php?route=rest/confirm/confirm";
    /**
     * Get and set entries for billing and shipping addresses pair up on the same routes.
     */
    public static final String getBillingAddressUrl = "index.php?route=rest/payment_address/paymentaddress";
    public static final String getDeliveryAddressUrl = "index.php?route=rest/shipping_address/shippingaddress";
    public static final String setBillingAddressUrl = "index.php?route=rest/payment_address/paymentaddress";
    public static final String setDeliveryAddressUrl = "index.php?route=rest/shipping_address/shippingaddress";

    public static final String checkOTP = "index.php?route=rest/register/checkotp";

    public static final String getPinCodeList = "index.php?route=rest/availability/pincode";
    public static final String getDeliverySlots = "index.php?route=rest/delivery_slot/timeslot";

    /**
     * The confirm route plus a page=pay parameter.
     */
    public static final String getPayInfo = "index.php?route=rest/confirm/confirm&page=pay";
    public static final String payUSuccess = "index.php?route=checkout/success";

    /**
     * Reading and adding addresses share this route.
     */
    public static final String getAddress = "index.php?route=rest/account/address";
    public static final String addNewAddress = "index.php?route=rest/account/address";
    public static final String updatePersonalDetailsUrl = "index.php?route=rest/account/account";
    /**
     * Same route as updatePassword below.
     */
    public static final String changePasswordUrl = "index.php?route=rest/account/password";

    public static final String updatePassword = "index.php?route=rest/account/password";

    public static final String confirmOrder = "index.php?route=rest/confirm/confirm";

    public static final String updateBillingAddressUrl = "index.php?route=rest/payment_address/paymentaddress";

    public static final String shippingMethod = "index.php?route=rest/shipping_method/shippingmethods";

    /**
     * Same route as getOrderHistory.
     */
    public static final String reOrder = "index.php?route=rest/order/orders";


}
