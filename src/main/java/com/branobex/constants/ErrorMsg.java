/*
 * Collects user-facing message texts as static final String constants, grouped as connection and
 * general errors, cart and reorder notices, form-field validation prompts, and registration and
 * OTP messages. Being compile-time constant literals, they are copied into the code that reads
 * them when that code is compiled.
 */
package com.branobex.constants;

public class ErrorMsg {
    /**
     * Connection failure and timeout texts, followed by the generic fallback and a cart-add
     * failure text.
     */
    public static final String INTERNET_CONNECTION = "Can't connect right now";
    public static final String TIMEOUT_ERROR_WRONG = "Connection Timed Out";
    public static final String ERROR_WRONG = "Something went wrong, Please try again later";
    public static final String PRODUCTS_ERROR_WRONG = "Products not added to cart. Please try again";

    /**
     * Reorder outcomes: a success notice and a refusal text that covers both no previous orders
     * and an order still in transit.
     */
    public static final String REORDER_MSG = "You have added item to your shopping cart";
    public static final String REORDER_ERROR_MSG = "Aw! Snap! That doesn't work that way. Either you have no previous orders or it is still in transit.";

    public static final String CART_ERROR_MSG = "You have an order to be delivered, you can order again if your Previous Order is delivered";



    /**
     * Prompts for empty or malformed fields in name, contact, address and location forms.
     */
    public static final String EMPTY_FIRST_NAME = "Enter the first name";
    public static final String EMPTY_LAST_NAME = "Enter the last name";
    public static final String EMPTY_NAME = "Enter the name";
    public static final String VALID_EMAIL = "Enter valid E-Mail Address";
    public static final String EMPTY_EMAIL = "Enter the E-Mail Address";
    public static final String EMPTY_MOBILE_NUMBER = "Enter the mobile number";
    public static final String VALID_MOBILE_NUMBER = "Enter the valid mobile number";
    public static final String EMPTY_NEW_DOOR_NO = "Enter the new door no";
    public static final String EMPTY_APARTMENT_NAME = "Enter the Apartment Name";
    public static final String EMPTY_AREA = "Enter the Area Name";
    public static final String EMPTY_STREET = "Enter the Street Name";
    public static final String EMPTY_POSTAL_CODE = "Enter the post code";
    public static final String EMPTY_VALID_POSTAL_CODE = "Please enter a valid postal code";
    public static final String EMPTY_PINCODE = "Enter the pin code";
    public static final String SERVICE_NOT_AVAILABLE = "Service not available in your area";
    public static final String EMPTY_LOCATION = "Enter the location";

    /**
     * The text reports that the email is already registered, not that it is missing, despite the
     * constant's name; the same holds for the phone-number entry below.
     */
    public static final String EMAIL_NOT_FOUND = "Email already exists. Kindly enter a new one to proceed further";
    public static final String MOBILE_NOT_FOUND = "Phone number already registered. Kindly enter a new one to proceed further";
    public static final String EMPTY_PASSWORD = "Enter the password";
    /**
     * The text states a minimum of 4 characters, so any length check paired with it has to use
     * that same limit.
     */
    public static final String PASSWORD_LENGTH = "Password can not be less than 4 characters";
    public static final String PASSWORD_NOT_MATCH = "Password does not match";

    public static final String EMPTY_OTP = "Enter the otp number";
    /**
     * This text ends with a newline, unlike the other messages.
     */
    public static final String OTP_MISMATCH = "OTP Mismatch! Kindly enter the correct OTP and try again.\n";
    public static final String OTP_SENT_MSG = "OTP number has been to sent to your registered mobile number. It will take some time. Please be patient";
    public static final String OTP_SUCCESS = "Your account has been activated successfully. Please Login with your mobile number and password";
}
