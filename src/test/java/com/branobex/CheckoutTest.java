/*
 * Drives the path from cart to placed order through HomeScreen's fragments: the checkout with its
 * pincode and slot checks, the cash-on-delivery and PayU payment routes, then order history, order
 * detail and reorder. openCheckout is the shared entry point. It fills the cart, continues to
 * CheckoutFragment and waits for the pincode line, so later steps find the page loaded;
 * placeCashOnDeliveryOrder builds on it. After each step the tests read the fragment in
 * HomeScreen's container, because the screens being checked are replaced there.
 */
package com.branobex;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.Spinner;

import com.branobex.activity.BillingAddressScreen;
import com.branobex.activity.HomeScreen;
import com.branobex.activity.PaymentWebViewActivity;
import com.branobex.adapter.CheckListAdapter;
import com.branobex.constants.ErrorMsg;
import com.branobex.fragment.CartFragment;
import com.branobex.fragment.CheckoutFragment;
import com.branobex.fragment.OrderDetailFragment;
import com.branobex.fragment.OrderHistoryFragment;
import com.branobex.fragment.ReOrderFragment;
import com.branobex.model.CartDTO;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;

import static com.branobex.ShoppingTest.addFromGrid;
import static com.branobex.ShoppingTest.badge;
import static com.branobex.ShoppingTest.openCart;
import static com.branobex.ShoppingTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Checkout, payment hand-off, order history and detail, reorder. */
public class CheckoutTest extends ShopTestCase {

    /** Fills the cart from the grid and continues to the checkout, loaded up to its pincode line. */
    static View openCheckout(HomeScreen home, String pincodeLine) {
        selectDrawerItem(home, 1);
        addFromGrid(home, 1);
        addFromGrid(home, 1);
        openCart(home, 1);
        shown(home).getView().findViewById(R.id.btn_continue).performClick();
        // Continue on the cart replaces the container's fragment with the checkout, and the wait
        // covers that commit.
        waitUntil(() -> shown(home) instanceof CheckoutFragment);
        View checkout = shown(home).getView();
        // Waiting on the pincode line means the checkout's data has arrived. The line reads
        // Service Available for the seeded customer, and Check your area availability for a
        // customer with no address.
        waitUntil(() -> pincodeLine.equals(text(checkout, R.id.pinError)));
        return checkout;
    }

    static void placeCashOnDeliveryOrder(HomeScreen home) {
        View checkout = openCheckout(home, "Service Available");
        checkout.findViewById(R.id.btn_continue).performClick();
        waitForToast("Order has been confirmed");
    }

    @Test
    public void aCashOnDeliveryOrderIsPlacedThenListedAndShownInDetail() {
        HomeScreen home = signIn(SEEDED_MOBILE, SEEDED_PASSWORD);
        View checkout = openCheckout(home, "Service Available");
        // The total and the shipping address come from the cart and from the seeded customer's
        // saved address.
        assertEquals("`140", text(checkout, R.id.total));
        assertEquals("Ravi", text(checkout, R.id.nameTv));
        assertTrue(text(checkout, R.id.shippingAddress).contains("Gandhi Street"));
        assertEquals(View.VISIBLE, checkout.findViewById(R.id.sameAddressLayout).getVisibility());
        checkout.findViewById(R.id.btn_continue).performClick();
        waitForToast("Order has been confirmed");
        waitUntil(() -> shown(home) instanceof ReOrderFragment);
        // Placing the order empties the cart count both in the preferences and on the badge; the
        // badge updates asynchronously, so it is awaited.
        assertEquals("0", pref("user_cart_count"));
        waitUntil(() -> "0".equals(badge(home)));

        selectDrawerItem(home, 3);
        assertTrue(shown(home) instanceof OrderHistoryFragment);
        // History now holds two orders: the new one first and the seeded delivered order second.
        RecyclerView orders = listWithRows(shown(home).getView(), R.id.orderHistoryList, 2);
        View newest = row(orders, 0);
        assertEquals("Order Id : #2", text(newest, R.id.orderId));
        assertEquals("Cash On Delivery", text(newest, R.id.paymentMethod));
        assertEquals("Pending", text(newest, R.id.deliveryStatus));
        assertEquals("Total : `140", text(newest, R.id.totalCost));
        assertEquals("Delivered", text(row(orders, 1), R.id.deliveryStatus));

        newest.findViewById(R.id.viewDetails).performClick();
        waitUntil(() -> shown(home) instanceof OrderDetailFragment);
        View detail = shown(home).getView();
        listWithRows(detail, R.id.orderList, 1);
        assertEquals("Order Id : #2", text(detail, R.id.orderId));
        // The detail shows the slot in 12-hour form, and the date left at the checkout's default
        // of tomorrow.
        assertEquals("08:00 AM to 10:00 AM", text(detail, R.id.deliverySlot));
        assertEquals(tomorrow(), text(detail, R.id.deliveryDate));
        assertEquals("`140", text(detail, R.id.total));
        assertTrue(text(detail, R.id.shippingAddress).contains("600017"));
    }

    /**
     * Uses the default time zone and the yyyy-MM-dd pattern that the checkout and the detail both
     * show.
     */
    private static String tomorrow() {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, 1);
        return new SimpleDateFormat("yyyy-MM-dd").format(c.getTime());
    }

    @Test
    public void payUHandsThePayPageToTheWebViewAndItsSuccessPageReturnsYes() {
        HomeScreen home = signIn(SEEDED_MOBILE, SEEDED_PASSWORD);
        View checkout = openCheckout(home, "Service Available");
        checkout.findViewById(R.id.radioPayU).performClick();
        checkout.findViewById(R.id.btn_continue).performClick();
        PaymentWebViewActivity payment = next(home, PaymentWebViewActivity.class);
        WebView webView = (WebView) payment.findViewById(R.id.webView);
        // Choosing PayU starts the payment activity, which loads the gateway page into the web
        // view as HTML data rather than by URL.
        assertTrue(shadowOf(webView).getLastLoadDataWithBaseURL().data.contains("route=payment/gateway"));

        // The client is called directly with a success-route URL, as the web view would call it on
        // a redirect; the activity finishes with RESULT_OK and paymentReturns set to yes.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "https://shop.example/index.php?route=checkout/success");
        assertTrue(payment.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(payment).getResultCode());
        assertEquals("yes", shadowOf(payment).getResultIntent().getStringExtra("paymentReturns"));

        // A payment activity built straight from an intent with an empty page checks the other
        // exit: back reports paymentReturns as no.
        PaymentWebViewActivity left = Robolectric.buildActivity(PaymentWebViewActivity.class,
                new Intent().putExtra("paymentHtml", "<html></html>")).setup().get();
        left.onBackPressed();
        assertEquals("no", shadowOf(left).getResultIntent().getStringExtra("paymentReturns"));
    }

    @Test
    public void reorderPutsTheSeededDeliveredOrderBackInTheCart() {
        HomeScreen home = signIn(SEEDED_MOBILE, SEEDED_PASSWORD);
        // The seeded customer's home starts on ReOrderFragment, which offers the delivered order
        // again.
        waitUntil(() -> shown(home) instanceof ReOrderFragment);
        shown(home).getView().findViewById(R.id.btn_reorder).performClick();
        waitForToast(ErrorMsg.REORDER_MSG);
        waitUntil(() -> shown(home) instanceof CartFragment);
        RecyclerView cart = listWithRows(shown(home).getView(), R.id.cartList, 1);
        assertEquals("Bisleri 20 ltr can", text(row(cart, 0), R.id.productName));
        // The reordered can comes back with its ordered quantity of 2.
        assertEquals("2", text(row(cart, 0), R.id.tv_count));
    }

    @Test
    public void reorderAndContinueAreRefusedWhileAnOrderIsPending() {
        HomeScreen home = signIn(SEEDED_MOBILE, SEEDED_PASSWORD);
        placeCashOnDeliveryOrder(home);
        // While an order is pending, reorder from the menu is refused with a toast instead of
        // filling the cart.
        shadowOf(home).clickMenuItem(R.id.reorder);
        waitForToast(ErrorMsg.REORDER_ERROR_MSG);

        selectDrawerItem(home, 1);
        addFromGrid(home, 0);
        openCart(home, 1);
        shown(home).getView().findViewById(R.id.btn_continue).performClick();
        // Continue checks for the pending order at once, so the toast is read without waiting and
        // the cart stays shown.
        assertEquals(ErrorMsg.CART_ERROR_MSG, ShadowToast.getTextOfLatestToast());
        assertTrue(shown(home) instanceof CartFragment);
    }

    @Test
    public void thePincodeCheckRefusesAnAreaNotServedAndAcceptsAServedOne() {
        HomeScreen home = signIn(SEEDED_MOBILE, SEEDED_PASSWORD);
        View checkout = openCheckout(home, "Service Available");
        // changePinTv toggles: the first click opens the pincode for editing and relabels the
        // button Check, and the next click runs the check.
        checkout.findViewById(R.id.changePinTv).performClick();
        assertEquals("Check", text(checkout, R.id.changePinTv));
        ((android.widget.EditText) checkout.findViewById(R.id.edt_pincode)).setText("110001");
        checkout.findViewById(R.id.changePinTv).performClick();
        waitUntil(() -> ErrorMsg.SERVICE_NOT_AVAILABLE.equals(text(checkout, R.id.pinError)));
        // An unserved pincode hides the payment choices, and continue is refused until a served
        // pincode passes.
        assertEquals(View.GONE, checkout.findViewById(R.id.paymentLayout).getVisibility());
        checkout.findViewById(R.id.btn_continue).performClick();
        assertEquals("Please Check your area availability", ShadowToast.getTextOfLatestToast());

        ((android.widget.EditText) checkout.findViewById(R.id.edt_pincode)).setText("600017");
        checkout.findViewById(R.id.changePinTv).performClick();
        waitUntil(() -> "Service Available".equals(text(checkout, R.id.pinError)));
        assertEquals(View.VISIBLE, checkout.findViewById(R.id.paymentLayout).getVisibility());
        assertEquals("Change", text(checkout, R.id.changePinTv));

        // Another served pincode moves the shipping address there, and the checkout reloads.
        checkout.findViewById(R.id.changePinTv).performClick();
        ((android.widget.EditText) checkout.findViewById(R.id.edt_pincode)).setText("600020");
        checkout.findViewById(R.id.changePinTv).performClick();
        waitUntil(() -> text(checkout, R.id.shippingAddress).contains("600020")
                && "Service Available".equals(text(checkout, R.id.pinError)));
        // The slots reload along with the address, and there are still three of them.
        assertEquals(3, ((Spinner) checkout.findViewById(R.id.spinner)).getAdapter().getCount());
    }

    @Test
    public void anOrderTheServerDoesNotKnowShowsNoBody() {
        HomeScreen home = signIn(SEEDED_MOBILE, SEEDED_PASSWORD);
        // An order id that the server does not hold is passed directly in the orderId and
        // orderStatus arguments.
        OrderDetailFragment unknown = new OrderDetailFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("orderId", 99);
        bundle.putString("orderStatus", "Pending");
        unknown.setArguments(bundle);
        home.replaceFragment(unknown);
        waitForToast("Something went wrong, Please try again later");
        // After the error toast, the totals section stays hidden.
        assertEquals(View.GONE, unknown.getView().findViewById(R.id.totalLayout).getVisibility());
    }

    @Test
    public void leavingTheOrderDetailOrTheCheckoutBeforeTheirReplyKeepsTheAppRunning() {
        HomeScreen home = signIn(SEEDED_MOBILE, SEEDED_PASSWORD);
        selectDrawerItem(home, 3);
        RecyclerView orders = listWithRows(shown(home).getView(), R.id.orderHistoryList, 1);
        leaveBeforeTheReply(home, () -> {
            row(orders, 0).findViewById(R.id.viewDetails).performClick();
            // Running the transaction inside the step commits the detail fragment, so its request
            // is already out when back is pressed.
            home.getFragmentManager().executePendingTransactions();
        });
        // Back returned to the history, and the late reply for the abandoned detail leaves the app
        // running on that screen.
        assertTrue(shown(home) instanceof OrderHistoryFragment);

        View checkout = openCheckout(home, "Service Available");
        leaveBeforeTheReply(home, () -> {
            checkout.findViewById(R.id.changePinTv).performClick();
            ((android.widget.EditText) checkout.findViewById(R.id.edt_pincode)).setText("600020");
            checkout.findViewById(R.id.changePinTv).performClick();
        });
        // A pincode check started on the checkout is abandoned the same way, and back from the
        // checkout lands on the cart.
        assertTrue(shown(home) instanceof CartFragment);
    }

    @Test
    public void aCheckoutRowBoundAfterAnEmptyCanRowHasItsQuantityButtons() {
        CartDTO emptyCan = new CartDTO();
        emptyCan.setName("Empty can");
        emptyCan.setImageUrl("");
        emptyCan.setQuantity(1);
        CartDTO can = new CartDTO();
        can.setName("Bisleri 20 ltr can");
        can.setImageUrl("https://shop.example/image/bisleri.png");
        can.setQuantity(2);
        can.setSellingPrice(70);
        // SignInScreen serves only as a context for the adapter and for the parent view.
        Activity activity = launch();
        CheckListAdapter adapter = new CheckListAdapter(activity, Arrays.asList(emptyCan, can));
        // One holder is bound to the empty-can row and then rebound to the priced can, as a
        // recycled row would be. Anything the first bind hides or disables has to be restored by
        // the second.
        CheckListAdapter.ViewHolder holder = adapter.onCreateViewHolder(new FrameLayout(activity), 0);
        adapter.bindViewHolder(holder, 0);
        adapter.bindViewHolder(holder, 1);
        assertEquals(View.VISIBLE, holder.plusBtn.getVisibility());
        assertTrue(holder.plusBtn.isEnabled() && holder.minusBtn.isEnabled());
        // Plus from the cart's quantity leaves minus on, to come back down.
        holder.plusBtn.performClick();
        // Plus counts up from the row's quantity of 2.
        assertEquals("3", holder.totalCount.getText().toString());
        assertTrue(holder.minusBtn.isEnabled());
    }

    @Test
    public void aCustomerWithoutAnAddressAddsOneThroughBillingAddressScreenAndBack() {
        // A new customer has no saved address, so the checkout opens with no pincode checked and
        // no payment address.
        registerCustomer("Meena", "9123456780");
        HomeScreen home = signIn("9123456780", "pass1");
        View checkout = openCheckout(home, "Check your area availability");
        assertEquals("No payment address found", text(checkout, R.id.addressTv));
        ((android.widget.EditText) checkout.findViewById(R.id.edt_pincode)).setText("600020");
        checkout.findViewById(R.id.changePinTv).performClick();
        waitUntil(() -> "Service Available".equals(text(checkout, R.id.pinError)));
        checkout.findViewById(R.id.btn_continue).performClick();

        BillingAddressScreen address = next(home, BillingAddressScreen.class);
        // The billing address screen opens with the pincode that was just checked already filled
        // in.
        assertEquals("600020", ((com.rey.material.widget.EditText) address.findViewById(R.id.postCodeEdt)).getText().toString());
        type(address, R.id.newDoorNoEdt, "3");
        type(address, R.id.streetNameEdt, "Temple Street");
        type(address, R.id.apartmentNameEdt, "Green Homes");
        type(address, R.id.areaNameEdt, "Mylapore");
        type(address, R.id.locationEdt, "Chennai");
        click(address, R.id.btn_update);
        waitUntil(address::isFinishing);
        // The finished screen's result code and intent are handed to the checkout fragment's
        // onActivityResult by hand, with request code 1.
        shown(home).onActivityResult(1, shadowOf(address).getResultCode(), shadowOf(address).getResultIntent());
        View reloaded = shown(home).getView();
        waitUntil(() -> text(reloaded, R.id.addressTv).contains("Temple Street"));
        // Once an address is saved, the continue button reads Confirm Order.
        assertEquals("Confirm Order", text(reloaded, R.id.btn_continue));
    }

    @Test
    public void theDatePickerAndTheSlotsUseTheirFormats() {
        HomeScreen home = signIn(SEEDED_MOBILE, SEEDED_PASSWORD);
        View checkout = openCheckout(home, "Service Available");
        Spinner slots = (Spinner) checkout.findViewById(R.id.spinner);
        assertEquals(3, slots.getAdapter().getCount());
        // The spinner rows show slots in 24-hour form, unlike the 12-hour text on the order
        // detail.
        assertEquals("12:00:00 to 14:00:00", text(slots.getAdapter().getView(1, null, slots), R.id.customerNameTv));

        checkout.findViewById(R.id.dateEditBtn).performClick();
        waitUntil(() -> !home.getSupportFragmentManager().getFragments().isEmpty());
        Dialog dialog = ((DialogFragment) home.getSupportFragmentManager().getFragments().get(0)).getDialog();
        // The picker opens as a dialog fragment; accepting it without a change keeps the date
        // already set, which is tomorrow.
        dialog.findViewById(com.rey.material.app.Dialog.ACTION_POSITIVE).performClick();
        assertEquals(tomorrow(), ((com.rey.material.widget.EditText) checkout.findViewById(R.id.selectdateEdt)).getText().toString());
    }
}
