/*
 * Runs the checkout screen: it loads the cart, delivery slots, billing and shipping addresses, and
 * the server-side shipping and payment method state through a chain of JSON requests that carry
 * the stored access token, then guides the user through a pincode availability check and a confirm
 * button. Each load request is started from the previous one's success callback, so the order is
 * fixed: cart, slots, payment address, shipping address, shipping method, payment method, then an
 * optional pincode check. The click handler relies on state that the load chain leaves behind: the
 * address ids, pinCodeChecked, paymentType and the yes/no availability strings. One progress HUD
 * spans each chain and is dismissed by whichever step ends it or fails. Cash on delivery ends with
 * a PUT confirmation; the other payment type fetches a pay page, shows it in
 * PaymentWebViewActivity, and confirms only when that activity reports back through
 * onActivityResult.
 */
package com.branobex.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.branobex.R;
import com.branobex.activity.BillingAddressScreen;
import com.branobex.activity.HomeScreen;
import com.branobex.activity.PaymentWebViewActivity;
import com.branobex.adapter.CheckListAdapter;
import com.branobex.adapter.DeliverySlotSpinnerAdapter;
import com.branobex.app.MyApplication;
import com.rey.material.app.DatePickerDialog;
import com.rey.material.app.Dialog;
import com.rey.material.app.DialogFragment;
import com.rey.material.widget.Button;
import com.rey.material.widget.CheckBox;
import com.rey.material.widget.EditText;
import com.rey.material.widget.RadioButton;
import com.rey.material.widget.SnackBar;
import com.branobex.model.CartDTO;
import com.branobex.model.DeliverySlotDTO;
import com.branobex.utils.ChangeTypeFace;
import com.branobex.utils.ConnectionDetector;
import com.branobex.utils.SharedPrefs;
import com.branobex.utils.Utils;
import com.branobex.view.MyLinearLayoutManager;
import com.branobex.view.transition.TransitionHelper;
import com.kaopiz.kprogresshud.KProgressHUD;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles every click on the screen itself; onClick tells the buttons apart by view id, so each
 * clickable view registered with this listener needs a case there or it falls to the default
 * branch and does nothing.
 */
public class CheckoutFragment extends TransitionHelper.BaseFragment implements View.OnClickListener {

    /**
     * Used as the log tag for most request traces in this class.
     */
    public static final String TAG = "Checkout Screen";
    //View Component
    private View view;
    private RecyclerView checkList;
    private TextView totalTv, noData, checkoutBandTv, addressTv, nameTv, subTotalTv, editShippingAddress, editPaymentAddress, pincodeTv, changePinTv,
            pinError, shippingNameTv, shippingAddress;
    private Button confirmCheckout;
    private Spinner slotSpinner;
    private RadioButton radioPayU, radioCOD;
    private RelativeLayout totalLayout;
    private EditText commentEdt, selectDateEdt;
    private SnackBar mSnackBar;
    private SharedPrefs preference;
    private android.widget.EditText pinCodeEdt;
    private ImageView dateEditBtn;
    private LinearLayout paymentLayout, sameAddressLayout, bottomView, pendingLayout;
    private FrameLayout frameLayout;
    private CheckBox sameAddressCheck;
    /**
     * Cart lines parsed from the cart response; replaced with a fresh list on each successful
     * load, so the adapter built in setView always gets the latest snapshot.
     */
    private ArrayList<CartDTO> canArrList = new ArrayList<>();
    /**
     * Delivery slot rows backing the spinner; getDeliverySlots clears and refills this same
     * instance, and the spinner listener indexes into it by position.
     */
    private ArrayList<DeliverySlotDTO> deliveryArrList = new ArrayList<>();
    /**
     * checked is true while the pincode field is editable and the link reads "Check"; false while
     * it is locked and reads "Change". orderPending comes from the cart response and disables the
     * confirm button in setView.
     */
    private boolean checked = false, orderPending;
    /**
     * Whole-number grand total taken from the second entry of the cart totals array; stays at its
     * previous value if that array has fewer than two entries.
     */
    private int grandTotal = 0;
    //Others
    private String accessToken = "", session = "", paymentAddressId = "", shippingAddressId = "", paymentType = "", billingFirstName = "", billingOldNo = "",
            billingNewNo = "", billingStreetName = "", billingArea = "", billingCity = "", billingPostalCode = "", billingApartmentName = "",
            shippingFirstName = "", shippingOldNo = "", shippingNewNo = "", shippingStreetName = "", shippingArea = "", shippingCity = "", shippingPostalCode = "", shippingApartmentName = "";
    /**
     * selectedDeliveryId is 0 until the spinner reports a selection and is sent as the slot id
     * when confirming. orderId holds the id returned by the order confirmation POST.
     */
    private int selectedDeliveryId, orderId = 0;
    /**
     * The two Avail fields hold "yes", "no" or "" (not loaded yet). pinCodeStr is the shipping
     * postcode that drives the automatic availability check; pinCodeChecked is the last pincode
     * the server accepted, and "" means confirm is refused.
     */
    private String deliveryAddressAvail = "", paymentAddressAvail = "", pinCodeStr = "", pinCodeChecked = "";
    /**
     * firstTime is false until the first successful availability check, which lets that first
     * check skip the address update. singleAddress and shippingAddressFound are set while parsing
     * shipping addresses and read by the same-address checkbox and the confirm button.
     */
    private boolean firstTime = false, singleAddress = false, shippingAddressFound = false;
    /**
     * Created in onCreateView only when a connection is detected; every request callback shows or
     * dismisses this same instance.
     */
    private KProgressHUD progressBar;
    /**
     * Read from the "first_screen" preference; after a cash-on-delivery order is confirmed it
     * picks which fragment the user returns to.
     */
    private String firstTimeLogin = "";

    /**
     * Builds the view, sets defaults (a delivery date of tomorrow, hidden payment block, locked
     * pincode field), wires the checkbox and radio listeners, and starts the load chain only when
     * a connection is found; otherwise it shows a persistent snackbar and never starts a request.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //Inflating View
        view = inflater.inflate(R.layout.checkout_fragment, container, false);
        //Loading Info and View
        loadViewComponents();
        // Must run before the preference reads below, because it creates the SharedPrefs instance
        // they use and fetches the host's snackbar.
        loadInfoComponents();
        loadInfoView();
        // Default delivery date is tomorrow
        Calendar c = Calendar.getInstance();
        // Formats tomorrow in year-month-day form with two-digit month and day; this text is sent
        // unchanged as the delivery date unless the user picks another date.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        c.add(Calendar.DATE, 1);
        Date tomorrow = c.getTime();
        // The payment options stay hidden until an availability check succeeds and
        // getAreaAvailability reveals them.
        paymentLayout.setVisibility(View.GONE);
        ChangeTypeFace.overrideComfortaaRegularFont(getActivity(), pinCodeEdt);
        String tomorrowAsString = df.format(tomorrow);
        selectDateEdt.setText(tomorrowAsString);
        // Disabled so that the date can change only through the picker opened by the calendar
        // button.
        selectDateEdt.setEnabled(false);
        //Getting User Info
        accessToken = preference.readPreferences(getActivity(), "access_token", "");
        session = preference.readPreferences(getActivity(), "session", "");
        firstTimeLogin = preference.readPreferences(getActivity(), "first_screen", "");
        // Acts only when the shipping response held exactly one address (singleAddress). Checking
        // the box counts the billing address as the shipping address; unchecking it clears
        // shippingAddressFound and turns the edit link and confirm button into "Add Address"
        // prompts, which onClick tells apart by that text.
        sameAddressCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (singleAddress) {
                    if (isChecked) {
                        shippingAddressFound = true;
                        editShippingAddress.setVisibility(View.VISIBLE);
                        editShippingAddress.setText("Edit");
                        shippingAddress.setVisibility(View.VISIBLE);
                        shippingNameTv.setText(billingFirstName);
                        confirmCheckout.setText("Confirm Order");
                    } else {
                        shippingAddressFound = false;
                        editShippingAddress.setVisibility(View.VISIBLE);
                        shippingAddress.setVisibility(View.GONE);
                        editShippingAddress.setText("Add Address");
                        shippingNameTv.setText("No shipping address found");
                        confirmCheckout.setText("Add Address & Proceed");
                    }
                }
            }
        });
        // Makes the two radio buttons exclusive: on a check event each button is set to checked
        // only if it is the source. Uncheck events (b false) are ignored, so clearing the other
        // button does not loop back into this listener.
        CompoundButton.OnCheckedChangeListener listener = new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    radioPayU.setChecked(radioPayU == compoundButton);
                    radioCOD.setChecked(radioCOD == compoundButton);
                }
            }
        };
        radioPayU.setOnCheckedChangeListener(listener);
        radioCOD.setOnCheckedChangeListener(listener);
        ChangeTypeFace.overrideComfortaaRegularFont(getActivity(), totalLayout);
        ChangeTypeFace.overrideComfortaaBoldFont(getActivity(), checkoutBandTv);

        // With no connection no request is sent and progressBar is never created.
        if (ConnectionDetector.isConnectingToInternet(getActivity())) {
            // Not cancellable, so the user cannot interact with the form while a request chain is
            // running; the chain's last step or showError dismisses it.
            progressBar = KProgressHUD.create(getActivity())
                    .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                    .setLabel("Please wait")
                    .setCancellable(false);
            progressBar.show();
            getDataFromUrl();
        } else {
            // Offline: the totals block is hidden and a snackbar with duration 0 stays up until
            // the user closes it.
            totalLayout.setVisibility(View.GONE);
            mSnackBar.setVisibility(View.VISIBLE);
            mSnackBar.applyStyle(R.style.SnackBarSingleLine).text("Can't connect right now")
                    .actionText("CLOSE")
                    .duration(0).show();
        }
        //Click Listeners
        changePinTv.setOnClickListener(this);
        // All of these go to onClick below, which dispatches on the view id.
        confirmCheckout.setOnClickListener(this);
        editShippingAddress.setOnClickListener(this);
        editPaymentAddress.setOnClickListener(this);
        dateEditBtn.setOnClickListener(this);
        return view;
    }

    /**
     * Casts the host activity to HomeScreen, so this fragment can only be hosted there; the
     * snackbar is shared with that activity.
     */
    private void loadInfoComponents() {
        mSnackBar = ((HomeScreen) getActivity()).getSnackBar();
        preference = new SharedPrefs(getActivity());
    }

    /**
     * All the findviewbyId Method is available here
     */
    private void loadViewComponents() {

        slotSpinner = (Spinner) view.findViewById(R.id.spinner);
        checkList = (RecyclerView) view.findViewById(R.id.cartList);
        totalLayout = (RelativeLayout) view.findViewById(R.id.totalLayout);
        radioPayU = (RadioButton) view.findViewById(R.id.radioPayU);
        radioCOD = (RadioButton) view.findViewById(R.id.radioCOD);
        pinError = (TextView) view.findViewById(R.id.pinError);
        pincodeTv = (TextView) view.findViewById(R.id.pincodeTv);
        changePinTv = (TextView) view.findViewById(R.id.changePinTv);
        checkoutBandTv = (TextView) view.findViewById(R.id.checkoutBandTv);
        totalTv = (TextView) view.findViewById(R.id.total);
        addressTv = (TextView) view.findViewById(R.id.addressTv);
        shippingNameTv = (TextView) view.findViewById(R.id.shippingNameTv);
        shippingAddress = (TextView) view.findViewById(R.id.shippingAddress);
        nameTv = (TextView) view.findViewById(R.id.nameTv);
        subTotalTv = (TextView) view.findViewById(R.id.subTotal);
        noData = (TextView) view.findViewById(R.id.noData);
        editPaymentAddress = (TextView) view.findViewById(R.id.addAddress);
        editShippingAddress = (TextView) view.findViewById(R.id.editShippingAddTv);
        pinCodeEdt = (android.widget.EditText) view.findViewById(R.id.edt_pincode);
        dateEditBtn = (ImageView) view.findViewById(R.id.dateEditBtn);
        commentEdt = (EditText) view.findViewById(R.id.commentEdt);
        selectDateEdt = (EditText) view.findViewById(R.id.selectdateEdt);
        confirmCheckout = (Button) view.findViewById(R.id.btn_continue);
        paymentLayout = (LinearLayout) view.findViewById(R.id.paymentLayout);
        sameAddressLayout = (LinearLayout) view.findViewById(R.id.sameAddressLayout);
        pendingLayout = (LinearLayout) view.findViewById(R.id.pendingLayout);
        bottomView = (LinearLayout) view.findViewById(R.id.bottomView);
        frameLayout = (FrameLayout) view.findViewById(R.id.frameLayout);
        sameAddressCheck = (CheckBox) view.findViewById(R.id.sameAddressCheck);
        // Locked at start; it becomes editable only when no shipping postcode is known
        // (getPaymentMethod) or when the user taps "Change".
        pinCodeEdt.setEnabled(false);
    }

    /**
     * With items, binds a new adapter and enables confirm unless the server reported a pending
     * order. With an empty list it hides the bottom bar and frame and shows the no-data text
     * instead.
     */
    private void setView() {
        if (canArrList.size() != 0) {
            CheckListAdapter cartListAdapter = new CheckListAdapter(getActivity(), canArrList);
            checkList.setAdapter(cartListAdapter);
            // A pending order disables confirm and shows a notice, so a second order cannot be
            // placed from this screen while one is outstanding.
            if (orderPending) {
                confirmCheckout.setEnabled(false);
                pendingLayout.setVisibility(View.VISIBLE);
            } else {
                confirmCheckout.setEnabled(true);
                pendingLayout.setVisibility(View.GONE);
            }
            noData.setVisibility(View.GONE);
        } else {
            // The totals layout is made visible here too, since the offline path and
            // updateProfileDetails may have hidden it.
            totalLayout.setVisibility(View.VISIBLE);
            bottomView.setVisibility(View.GONE);
            frameLayout.setVisibility(View.GONE);
            noData.setVisibility(View.VISIBLE);
        }
    }

    /**
     * First step of the load chain: fetches the cart, fills canArrList and grandTotal, then
     * continues with getDeliverySlots. It is also re-run after an address update and after a
     * payment that did not go through, each time rebuilding the whole screen.
     */
    private void getDataFromUrl() {
        String url = "https://shop.example/index.php?route=rest/cart/cart";

        JsonObjectRequest postRequest = new JsonObjectRequest(Request.Method.GET, url, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // The fragment may be detached by the time the response arrives; returning early
                // keeps the callback from touching views or a null context. Each callback below
                // does the same.
                if (getActivity() == null) return;
                Log.d(TAG, "Get Cart Success -->" + response.toString());
                try {
                    // A missing "success" key throws and ends in the catch, which shows the
                    // generic error.
                    boolean success = response.getBoolean("success");
                    if (success) {
                        //Load Json into array list of cart
                        JSONObject cartData = response.getJSONObject("data");
                        // Read before the products so that setView, called further down, sees the
                        // current pending state.
                        orderPending = cartData.getBoolean("orderpending");
                        JSONArray jsonProductsArr = cartData.getJSONArray("products");
                        // A new list rather than clear(), so an adapter built from an earlier
                        // response keeps its own list.
                        canArrList = new ArrayList<>();
                        for (int j = 0; j < jsonProductsArr.length(); j++) {
                            JSONObject innerJsonObject = jsonProductsArr.getJSONObject(j);
                            CartDTO cartItem = new CartDTO();
                            cartItem.setKey(innerJsonObject.getString("key"));
                            cartItem.setName(innerJsonObject.getString("name"));
                            cartItem.setModelNo(innerJsonObject.getString("model"));
                            cartItem.setSellingPrice(innerJsonObject.getDouble("price"));
                            cartItem.setQuantity(innerJsonObject.getInt("quantity"));
                            cartItem.setImageUrl(innerJsonObject.getString("thumb"));
                            cartItem.setTotalPrice(innerJsonObject.getDouble("total"));
                            canArrList.add(cartItem);
                        }
                        // Only the entry at index 1 is read. With totals [subtotal, total] the
                        // loop takes the second object; getInt accepts a number or a numeric
                        // string such as "250" and throws on anything else, which lands in the
                        // catch.
                        JSONArray jsonTotalArr = cartData.getJSONArray("totals");
                        for (int i = 0; i < jsonTotalArr.length(); i++) {
                            JSONObject innerTotalArr = jsonTotalArr.getJSONObject(i);
                            // updateTotal runs inside the loop, once, for index 1 only.
                            if (i == 1) {
                                grandTotal = innerTotalArr.getInt("text");
                                updateTotal();
                            }
                        }
                        //Setting the Data Source to the Cart List View
                        setView();
                        // The chain continues only on success; setView has already run, so the
                        // cart shows while the remaining steps load.
                        getDeliverySlots();
                    } else {
                        // The HUD is dismissed before the error is read; if the response has no
                        // "error" key, getString throws and the catch shows the generic toast.
                        progressBar.dismiss();
                        // An empty cart is reported as success false with this message, compared
                        // ignoring case; it shows the empty view instead of an error.
                        if (response.getString("error").equalsIgnoreCase("Cart is empty")) {
                            // Cart is empty, show the empty view
                            canArrList = new ArrayList<>();
                            setView();
                            progressBar.dismiss();
                        } else {
                            showError();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    showError();
                    Log.e(TAG, "-->" + e.toString());
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (getActivity() == null) return;
                Log.e(TAG, "-->" + error.toString());
                showError();
            }
        }) {
            /**
             * Passing some request headers
             * */
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Every request in this class sends the raw access token as Authorization together
                // with a JSON content type.
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/json");
                headers.put("Authorization", accessToken);
                return headers;
            }
        };
        // Thirty-second timeout, zero retries and a backoff multiplier of 1: a slow or failed
        // request goes straight to the error listener instead of being repeated.
        int socketTimeout = 30000;//30 seconds
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 0, 1f);
        postRequest.setRetryPolicy(policy);
        // Goes through the application-wide queue, so the request can still complete after this
        // fragment is gone; the null-activity guard in each callback covers that case.
        MyApplication.getInstance().addToRequestQueue(postRequest);
    }

    /**
     * Ends any chain on failure: dismisses the shared HUD and shows one generic toast, whatever
     * the cause.
     */
    private void showError() {
        progressBar.dismiss();
        Utils.showToast(getActivity(), "Something went wrong, Please try again later");
    }

    /**
     * Third load step: fetches billing addresses and fills the billing fields and views for the
     * selected id. Both the success and the failure branch go on to getDeliveryAddress, so a
     * missing billing address does not stop the chain.
     */
    private void getPaymentAddress() {
        String url = "https://shop.example/index.php?route=rest/payment_address/paymentaddress";
        JsonObjectRequest postRequest = new JsonObjectRequest(Request.Method.GET, url, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (getActivity() == null) return;
                try {
                    boolean success = response.getBoolean("success");
                    if (success) {
                        Log.d(TAG, "Get Payment Address Success -->" + response.toString());
                        JSONObject data = response.getJSONObject("data");
                        // An id saved earlier under "previous_address_id" overrides the server's
                        // current address id; getDeliveryAddress saves that key when exactly one
                        // shipping address exists.
                        if (preference.readPreferences(getActivity(), "previous_address_id", "").equalsIgnoreCase(""))
                            paymentAddressId = data.getString("address_id");
                        else {
                            paymentAddressId = preference.readPreferences(getActivity(), "previous_address_id", "");
                            Log.e("Previous Bill address", "-->" + paymentAddressId);
                        }
                        //Getting Array
                        JSONArray addresses = data.getJSONArray("addresses");
                        // Fills the billing fields from the address whose id matches, ignoring
                        // case; if none matches, the fields keep their earlier values and the
                        // address text is left unchanged.
                        for (int i = 0; i < addresses.length(); i++) {
                            JSONObject singleArr = addresses.getJSONObject(i);
                            if (paymentAddressId.equalsIgnoreCase(singleArr.getString("address_id"))) {
                                billingFirstName = singleArr.getString("firstname");
                                billingOldNo = singleArr.getString("olddoorno");
                                billingNewNo = singleArr.getString("newdoorno");
                                billingStreetName = singleArr.getString("streetname");
                                billingApartmentName = singleArr.getString("apartmentname");
                                billingArea = singleArr.getString("area");
                                billingCity = singleArr.getString("city");
                                billingPostalCode = singleArr.getString("postcode");
                                //Setting the Text
                                nameTv.setText(billingFirstName);
                                nameTv.setVisibility(View.VISIBLE);
                                // Old and new door numbers share the first line, separated by a
                                // space; each further non-empty part goes on its own line. With
                                // old "12", new "14", street "S", empty apartment and area, city
                                // "C" and postcode "P" the text is "12 14\nS\nC\nP".
                                StringBuffer paymentAddress;
                                if (!billingOldNo.equalsIgnoreCase(""))
                                    paymentAddress = new StringBuffer(billingOldNo + " ");
                                else
                                    paymentAddress = new StringBuffer();
                                if (!billingNewNo.equalsIgnoreCase(""))
                                    paymentAddress.append(billingNewNo);
                                if (!billingStreetName.equalsIgnoreCase(""))
                                    paymentAddress.append("\n" + billingStreetName);
                                if (!billingApartmentName.equalsIgnoreCase(""))
                                    paymentAddress.append("\n" + billingApartmentName);
                                if (!billingArea.equalsIgnoreCase(""))
                                    paymentAddress.append("\n" + billingArea);
                                if (!billingCity.equalsIgnoreCase(""))
                                    paymentAddress.append("\n" + billingCity);
                                if (!billingPostalCode.equalsIgnoreCase(""))
                                    paymentAddress.append("\n" + billingPostalCode);
                                addressTv.setText("" + paymentAddress);
                            }
                        }
                        // Marks billing as available; onClick opens the add-address screen only
                        // when both this and the delivery flag read "no".
                        confirmCheckout.setText("Confirm Order");
                        paymentAddressAvail = "yes";
                        editPaymentAddress.setVisibility(View.VISIBLE);
                        getDeliveryAddress();
                    } else {
                        // Failure here means no billing address is on file; the UI shows a
                        // placeholder and the chain still moves on.
                        Log.d(TAG, "Get Payment Address Failure -->" + response.toString());
                        paymentAddressAvail = "no";
                        editPaymentAddress.setVisibility(View.GONE);
                        confirmCheckout.setText("Add Address & Proceed");
                        nameTv.setVisibility(View.GONE);
                        addressTv.setText("No payment address found");
                        getDeliveryAddress();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    showError();
                    Log.e(TAG, "-->" + e.toString());
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (getActivity() == null) return;
                showError();
                Log.e(TAG, "-->" + error.toString());
            }
        }) {
            /**
             * Passing some request headers
             * */
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // The only request in this class that also sends the session header.
                HashMap<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/json");
                headers.put("Authorization", accessToken);
                headers.put("X-Oc-Session", session);
                return headers;
            }
        };
        int socketTimeout = 30000;//30 seconds
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 0, 1f);
        postRequest.setRetryPolicy(policy);
        MyApplication.getInstance().addToRequestQueue(postRequest);
    }

    /**
     * Fourth load step: chooses and shows a shipping address, sets pinCodeStr from its postcode,
     * and then calls getShippingMethod whether or not any address exists. Which address is chosen
     * depends on how many there are and on whether the server's shipping id equals the billing id.
     */
    private void getDeliveryAddress() {
        String url = "https://shop.example/index.php?route=rest/shipping_address/shippingaddress";
        JsonObjectRequest postRequest = new JsonObjectRequest(Request.Method.GET, url, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (getActivity() == null) return;
                try {
                    boolean success = response.getBoolean("success");
                    if (success) {
                        Log.d(TAG, "Get Shipping Address Success-->" + response.toString());
                        JSONObject data = response.getJSONObject("data");
                        // The server's current shipping id; the branches below may replace it.
                        shippingAddressId = data.getString("address_id");
                        Log.e("Shipping address Id", "-->" + shippingAddressId);
                        //Getting Array
                        JSONArray addresses = data.getJSONArray("addresses");
                        for (int i = 0; i < addresses.length(); i++) {
                            // Exactly one address: it is remembered as the previous address id and
                            // offered through the same-address checkbox.
                            if (addresses.length() == 1) {
                                Log.e("Previous address", "-->" + shippingAddressId);
                                preference.savePreferences(getActivity(), "previous_address_id", shippingAddressId);
                                // singleAddress is set before setChecked so that the checkbox
                                // listener, if it fires, takes its single-address branch and marks
                                // the shipping address as found.
                                singleAddress = true;
                                sameAddressCheck.setChecked(true);
                                sameAddressLayout.setVisibility(View.VISIBLE);
                                JSONObject singleArr = addresses.getJSONObject(i);
                                if (shippingAddressId.equalsIgnoreCase(singleArr.getString("address_id"))) {
                                    shippingFirstName = singleArr.getString("firstname");
                                    shippingOldNo = singleArr.getString("olddoorno");
                                    shippingNewNo = singleArr.getString("newdoorno");
                                    shippingStreetName = singleArr.getString("streetname");
                                    shippingApartmentName = singleArr.getString("apartmentname");
                                    shippingArea = singleArr.getString("area");
                                    shippingCity = singleArr.getString("city");
                                    shippingPostalCode = singleArr.getString("postcode");
                                    //Setting the Text
                                    pinCodeStr = shippingPostalCode;
                                    shippingNameTv.setText(shippingFirstName);
                                    shippingNameTv.setVisibility(View.VISIBLE);
                                    StringBuffer paymentAddress;
                                    if (!shippingOldNo.equalsIgnoreCase(""))
                                        paymentAddress = new StringBuffer(shippingOldNo + " ");
                                    else
                                        paymentAddress = new StringBuffer();
                                    if (!shippingNewNo.equalsIgnoreCase(""))
                                        paymentAddress.append("" + shippingNewNo);
                                    if (!shippingStreetName.equalsIgnoreCase(""))
                                        paymentAddress.append("\n" + shippingStreetName);
                                    if (!shippingApartmentName.equalsIgnoreCase(""))
                                        paymentAddress.append("\n" + shippingApartmentName);
                                    if (!shippingArea.equalsIgnoreCase(""))
                                        paymentAddress.append("\n" + shippingArea);
                                    if (!shippingCity.equalsIgnoreCase(""))
                                        paymentAddress.append("\n" + shippingCity);
                                    if (!shippingPostalCode.equalsIgnoreCase(""))
                                        paymentAddress.append("\n" + shippingPostalCode);
                                    shippingAddress.setText("" + paymentAddress);
                                    pinCodeEdt.setText(pinCodeStr);
                                }
                            } else {
                                // Several addresses and shipping id equals billing id: takes the
                                // first address whose id differs. Trace with ids [5, 7, 9] and
                                // both ids 5: at index 0 the ids match, so it is skipped; at index
                                // 1 the shipping id becomes 7; at index 2 the shipping id no
                                // longer equals 5, so the else branch looks for 9 == 7 and changes
                                // nothing. The result is 7.
                                if (shippingAddressId.equalsIgnoreCase(paymentAddressId)) {
                                    JSONObject singleArr = addresses.getJSONObject(i);
                                    // The id comparison ignores case, like every id comparison in
                                    // this class.
                                    if (!shippingAddressId.equalsIgnoreCase(singleArr.getString("address_id"))) {
                                        shippingAddressId = singleArr.getString("address_id");
                                        shippingFirstName = singleArr.getString("firstname");
                                        shippingOldNo = singleArr.getString("olddoorno");
                                        shippingNewNo = singleArr.getString("newdoorno");
                                        shippingStreetName = singleArr.getString("streetname");
                                        shippingApartmentName = singleArr.getString("apartmentname");
                                        shippingArea = singleArr.getString("area");
                                        shippingCity = singleArr.getString("city");
                                        shippingPostalCode = singleArr.getString("postcode");
                                        //Setting the Text
                                        pinCodeStr = shippingPostalCode;
                                        shippingNameTv.setText(shippingFirstName);
                                        shippingNameTv.setVisibility(View.VISIBLE);
                                        StringBuffer paymentAddress;
                                        if (!shippingOldNo.equalsIgnoreCase(""))
                                            paymentAddress = new StringBuffer(shippingOldNo + " ");
                                        else
                                            paymentAddress = new StringBuffer();
                                        if (!shippingNewNo.equalsIgnoreCase(""))
                                            paymentAddress.append("" + shippingNewNo);
                                        if (!shippingStreetName.equalsIgnoreCase(""))
                                            paymentAddress.append("\n" + shippingStreetName);
                                        if (!shippingApartmentName.equalsIgnoreCase(""))
                                            paymentAddress.append("\n" + shippingApartmentName);
                                        if (!shippingArea.equalsIgnoreCase(""))
                                            paymentAddress.append("\n" + shippingArea);
                                        if (!shippingCity.equalsIgnoreCase(""))
                                            paymentAddress.append("\n" + shippingCity);
                                        if (!shippingPostalCode.equalsIgnoreCase(""))
                                            paymentAddress.append("\n" + shippingPostalCode);
                                        shippingAddress.setText("" + paymentAddress);
                                        pinCodeEdt.setText(pinCodeStr);
                                    }
                                } else {
                                    // Several addresses and distinct ids: the shipping address is
                                    // the entry whose id matches the server's shipping id.
                                    JSONObject singleArr = addresses.getJSONObject(i);
                                    if (shippingAddressId.equalsIgnoreCase(singleArr.getString("address_id"))) {
                                        shippingFirstName = singleArr.getString("firstname");
                                        shippingOldNo = singleArr.getString("olddoorno");
                                        shippingNewNo = singleArr.getString("newdoorno");
                                        shippingStreetName = singleArr.getString("streetname");
                                        shippingApartmentName = singleArr.getString("apartmentname");
                                        shippingArea = singleArr.getString("area");
                                        shippingCity = singleArr.getString("city");
                                        shippingPostalCode = singleArr.getString("postcode");
                                        //Setting the Text
                                        pinCodeStr = shippingPostalCode;
                                        shippingNameTv.setText(shippingFirstName);
                                        shippingNameTv.setVisibility(View.VISIBLE);
                                        StringBuffer paymentAddress;
                                        if (!shippingOldNo.equalsIgnoreCase(""))
                                            paymentAddress = new StringBuffer(shippingOldNo + " ");
                                        else
                                            paymentAddress = new StringBuffer();
                                        if (!shippingNewNo.equalsIgnoreCase(""))
                                            paymentAddress.append("" + shippingNewNo);
                                        if (!shippingStreetName.equalsIgnoreCase(""))
                                            paymentAddress.append("\n" + shippingStreetName);
                                        if (!shippingApartmentName.equalsIgnoreCase(""))
                                            paymentAddress.append("\n" + shippingApartmentName);
                                        if (!shippingArea.equalsIgnoreCase(""))
                                            paymentAddress.append("\n" + shippingArea);
                                        if (!shippingCity.equalsIgnoreCase(""))
                                            paymentAddress.append("\n" + shippingCity);
                                        if (!shippingPostalCode.equalsIgnoreCase(""))
                                            paymentAddress.append("\n" + shippingPostalCode);
                                        shippingAddress.setText("" + paymentAddress);
                                        pinCodeEdt.setText(pinCodeStr);
                                    }
                                }
                                // Runs on each pass through a multi-address response.
                                // singleAddress is cleared before setChecked(false), so the
                                // checkbox listener ignores that change and shippingAddressFound
                                // stays true.
                                shippingAddressFound = true;
                                editShippingAddress.setText("Edit");
                                singleAddress = false;
                                sameAddressCheck.setChecked(false);
                                sameAddressLayout.setVisibility(View.GONE);
                            }
                        }
                        // Set even when the address array is empty; in that case no address is
                        // chosen and shippingAddressFound keeps its earlier value.
                        deliveryAddressAvail = "yes";
                        getShippingMethod();
                        editShippingAddress.setVisibility(View.VISIBLE);
                        shippingAddress.setVisibility(View.VISIBLE);
                    } else {
                        // Failure: no shipping address on file, so the "no" flag and the
                        // placeholder text are set, and the chain still continues.
                        Log.d(TAG, "Get Shipping Address Success-->" + response.toString());
                        deliveryAddressAvail = "no";
                        //Hiding Info
                        shippingNameTv.setVisibility(View.GONE);
                        editShippingAddress.setVisibility(View.GONE);
                        shippingAddress.setText("No shipping address found");
                        getShippingMethod();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    showError();
                    Log.e(TAG, "-->" + e.toString());
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (getActivity() == null) return;
                Log.e(TAG, "-->" + error.toString());
                showError();
            }
        }) {
            /**
             * Passing some request headers
             * */
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/json");
                headers.put("Authorization", accessToken);
                return headers;
            }
        };
        int socketTimeout = 30000;//30 seconds
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 0, 1f);
        postRequest.setRetryPolicy(policy);
        MyApplication.getInstance().addToRequestQueue(postRequest);
    }

    /**
     * Fifth load step: a GET on the shipping method endpoint whose body is not read; only the
     * success flag decides whether getPaymentMethod runs.
     */
    private void getShippingMethod() {
        String url = "https://shop.example/index.php?route=rest/shipping_method/shippingmethods";
        JsonObjectRequest postRequest = new JsonObjectRequest(Request.Method.GET, url, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (getActivity() == null) return;
                Log.d(TAG, "Get Shipping Method Success-->" + response.toString());
                try {
                    boolean success = response.getBoolean("success");
                    if (success) {
                        // Called before the log line only for ordering; the request is
                        // asynchronous, so the log still prints first.
                        getPaymentMethod();
                        Log.e(TAG, "--> session ready");
                    } else {
                        showError();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    showError();
                    Log.d(TAG, "Get Shipping Method Error-->" + e.toString());
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (getActivity() == null) return;
                showError();
                Log.e(TAG, "Payment Method-->" + error.toString());
            }
        }) {
            /**
             * Passing some request headers
             * */
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/json");
                headers.put("Authorization", accessToken);
                return headers;
            }
        };
        int socketTimeout = 30000;//30 seconds
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 0, 1f);
        postRequest.setRetryPolicy(policy);
        MyApplication.getInstance().addToRequestQueue(postRequest);
    }

    /**
     * Second load step: fills the slot list and spinner, then starts getPaymentAddress. A failure
     * here stops the chain with the generic error.
     */
    private void getDeliverySlots() {
        String url = "https://shop.example/index.php?route=rest/delivery_slot/timeslot";

        JsonObjectRequest postRequest = new JsonObjectRequest(Request.Method.GET, url, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (getActivity() == null) return;
                Log.d(TAG, "Get Delivery Slot Success-->" + response.toString());
                try {
                    boolean success = response.getBoolean("success");
                    if (success) {
                        JSONObject data = response.getJSONObject("data");
                        JSONArray timeSlotArr = data.getJSONArray("timeslots");
                        // Cleared before refilling, so a reload after an address update or a
                        // declined payment does not duplicate slots.
                        deliveryArrList.clear();
                        for (int i = 0; i < timeSlotArr.length(); i++) {
                            JSONObject innerJson = timeSlotArr.getJSONObject(i);
                            DeliverySlotDTO delivery = new DeliverySlotDTO();
                            // The server sends slotid as a string; it is parsed to the int that
                            // postDeliverySlot later sends back as text.
                            delivery.setSlotId(Integer.parseInt(innerJson.getString("slotid")));
                            delivery.setFromTime(innerJson.getString("from_time"));
                            delivery.setToTime(innerJson.getString("to_time"));
                            delivery.setOrderNo(innerJson.getString("order_no"));
                            delivery.setGroupId(innerJson.getString("group_id"));
                            deliveryArrList.add(delivery);
                        }
                        // The adapter is bound before the address requests start, so the slot
                        // choice is ready when the user reaches confirm.
                        setSpinnerAdapter();
                        getPaymentAddress();
                    } else {
                        Log.d(TAG, "Get Delivery Slot Error-->False");
                        showError();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    showError();
                    Log.e(TAG, "Delivery Slot Exception-->" + e.toString());
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (getActivity() == null) return;
                showError();
                Log.e(TAG, "Delivery Slot-->" + error.toString());
            }
        }) {
            /**
             * Passing some request headers
             * */
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/json");
                headers.put("Authorization", accessToken);
                return headers;
            }
        };
        int socketTimeout = 30000;//30 seconds
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 0, 1f);
        postRequest.setRetryPolicy(policy);
        MyApplication.getInstance().addToRequestQueue(postRequest);
    }

    /**
     * Posts the pincode currently typed in the field. On success it locks the field, reveals
     * payment options and records pinCodeChecked; on failure it clears pinCodeChecked so confirm
     * refuses. It runs automatically at the end of the load chain when a shipping postcode exists,
     * and again when the user taps "Check".
     */
    private void getAreaAvailability() {
        // The automatic call arrives with the HUD already up from the load chain; a user-triggered
        // check needs it shown here.
        if (!progressBar.isShowing()) {
            progressBar.show();
        }
        String url = "https://shop.example/index.php?route=rest/availability/pincode";
        Map<String, String> jsonParams = new HashMap<>();
        // Taken from the field and not from pinCodeStr, so a user edit is what gets checked.
        jsonParams.put("pincode", pinCodeEdt.getText().toString());

        Log.e("Json Params-->", "" + new JSONObject(jsonParams));

        // Make request for JSONObject
        JsonObjectRequest postRequest = new JsonObjectRequest(Request.Method.POST, url, new JSONObject(jsonParams), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (getActivity() == null) return;
                Log.e(TAG, "Pincode Success-->" + response.toString());
                try {
                    boolean success = response.getBoolean("success");
                    // Accepted: the field returns to the locked "Change" state and confirm is
                    // enabled again.
                    if (success) {
                        checked = false;
                        changePinTv.setText("Change");
                        pinCodeEdt.setEnabled(false);
                        pincodeTv.setVisibility(View.VISIBLE);
                        pinError.setVisibility(View.VISIBLE);
                        pinError.setText("Service Available");
                        pinError.setTextColor(getActivity().getResources().getColor(R.color.green));
                        paymentLayout.setVisibility(View.VISIBLE);
                        confirmCheckout.setEnabled(true);
                        // What the field holds now; confirm sends this value to the add-address
                        // screen as the postal code.
                        pinCodeChecked = pinCodeEdt.getText().toString();
                        // The first success (normally the automatic one) only sets firstTime.
                        // Later successes compare the pincode with the shipping postcode, ignoring
                        // case; a different pincode triggers updateProfileDetails, which rewrites
                        // the shipping address and reloads the screen, keeping the HUD up until
                        // then.
                        if (firstTime) {
                            if (shippingPostalCode.equalsIgnoreCase(pinCodeChecked)) {
                                Log.e(TAG, "Already present->");
                                progressBar.dismiss();
                            } else {
                                Log.e(TAG, "New address found-->");
                                updateProfileDetails(pinCodeChecked);
                            }
                        } else {
                            firstTime = true;
                            progressBar.dismiss();
                        }
                    } else {
                        // Rejected: the server's warning text is shown in error colour and the
                        // payment options are hidden again.
                        pinCodeChecked = "";
                        progressBar.dismiss();
                        JSONObject jsonObject = response.getJSONObject("error");
                        String error = jsonObject.getString("warning");
                        pinError.setVisibility(View.VISIBLE);
                        pinError.setText("" + error);
                        pinError.setTextColor(getActivity().getResources().getColor(R.color.app_error));
                        paymentLayout.setVisibility(View.GONE);
                    }
                    // Runs on both outcomes, since the totals layout can be hidden when this check
                    // is reached after an address update.
                    totalLayout.setVisibility(View.VISIBLE);
                } catch (JSONException e) {
                    e.printStackTrace();
                    showError();
                    paymentLayout.setVisibility(View.GONE);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (getActivity() == null) return;
                showError();
                paymentLayout.setVisibility(View.GONE);
                Log.e(TAG, "Pincode -->" + error.toString());
            }
        }) {
            /**
             * Passing some request headers
             * */
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/json");
                headers.put("Authorization", accessToken);
                return headers;
            }
        };
        int socketTimeout = 30000;//30 seconds
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 0, 1f);
        postRequest.setRetryPolicy(policy);
        MyApplication.getInstance().addToRequestQueue(postRequest);
    }

    /**
     * Rewrites the current shipping address with a new postcode through a PUT on the account
     * address endpoint, keeping the other shipping fields, then reloads the whole screen from the
     * cart onward so that addresses, slots and the availability check are refreshed.
     */
    private void updateProfileDetails(String pincode) {
        // Takes the queue directly instead of the application helper that the other requests use.
        RequestQueue queue = MyApplication.getInstance().getRequestQueue();

        Map<String, String> jsonParams = new HashMap<String, String>();
        jsonParams.put("firstname", shippingFirstName);
        // The last name is sent as this fixed text rather than taken from the address.
        jsonParams.put("lastname", "Mr");
        jsonParams.put("olddoorno", shippingOldNo);
        jsonParams.put("newdoorno", shippingNewNo);
        jsonParams.put("streetname", shippingStreetName);
        jsonParams.put("apartmentname", shippingApartmentName);
        jsonParams.put("area", shippingArea);
        jsonParams.put("city", shippingCity);
        jsonParams.put("postcode", pincode);
        // Sent as fixed values on every update.
        jsonParams.put("zone_id", "1503");
        jsonParams.put("country_id", "99");

        int method = Request.Method.PUT;
        // The address id travels in the query string; the body holds only the address fields.
        String url = "https://shop.example/index.php?route=rest/account/address&id=" + shippingAddressId;

        Log.e("Json Params-->", "" + new JSONObject(jsonParams));
        Log.e("Method-->", "" + method);
        Log.e("URL-->", "" + url);

        // Make request for JSONObject
        JsonObjectRequest postRequest = new JsonObjectRequest(method, url, new JSONObject(jsonParams),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (getActivity() == null) return;
                        Log.e(TAG, "Address Update Success -->" + response.toString());
                        try {
                            boolean success = response.getBoolean("success");
                            // The reload re-runs every step; the HUD shown by getAreaAvailability
                            // stays up through it. On success false the HUD is dismissed and the
                            // screen is left as it was.
                            if (success) {
                                totalLayout.setVisibility(View.GONE);
                                getDataFromUrl();
                            } else
                                progressBar.dismiss();
                        } catch (JSONException e) {
                            e.printStackTrace();
                            showError();
                            Log.e(TAG, "-->" + e.toString());
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (getActivity() == null) return;
                showError();
                Log.e(TAG, "-->" + error.toString());
            }
        }) {
            /**
             * Passing some request headers
             * */
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/json");
                headers.put("Authorization", accessToken);
                return headers;
            }
        };
        // No retry policy is set here, so Volley's default timeout and retry settings apply to
        // this request.
        queue.add(postRequest);
    }

    /**
     * Binds the slot adapter and keeps selectedDeliveryId in step with the spinner; the listener
     * reads the id from deliveryArrList by position, so the list and adapter must hold the same
     * rows.
     */
    private void setSpinnerAdapter() {
        //Initialising Adapter and setting it to the Spinner
        DeliverySlotSpinnerAdapter deliveryAdapter = new DeliverySlotSpinnerAdapter(getActivity(), deliveryArrList);
        slotSpinner.setAdapter(deliveryAdapter);
        slotSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View v, int position, long id) {
                // The position indexes deliveryArrList, the same list the adapter was built from.
                selectedDeliveryId = deliveryArrList.get(position).getSlotId();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }

        });
    }

    /**
     * Sixth load step: another GET whose body is ignored beyond the success flag. It ends the
     * chain itself when no shipping postcode is known, or passes to getAreaAvailability when one
     * is.
     */
    private void getPaymentMethod() {
        String url = "https://shop.example/index.php?route=rest/payment_method/payments";
        JsonObjectRequest postRequest = new JsonObjectRequest(Request.Method.GET, url, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (getActivity() == null) return;
                Log.d(TAG, "Get Payment Method Success-->" + response.toString());
                Log.e(TAG, "PinCode devon-->" + pinCodeStr);
                try {
                    boolean success = response.getBoolean("success");
                    if (success) {
                        // pinCodeStr is set only while parsing a chosen shipping address; with
                        // none it stays "" and the user has to type and check a pincode by hand.
                        if (!pinCodeStr.equalsIgnoreCase("")) {
                            getAreaAvailability();
                        } else {
                            // Unlocks the field in "Check" mode; checked is set true so the next
                            // tap on the link sends the request instead of merely unlocking.
                            progressBar.dismiss();
                            checked = true;
                            changePinTv.setText("Check");
                            pinCodeEdt.setEnabled(true);
                            totalLayout.setVisibility(View.VISIBLE);
                            pincodeTv.setVisibility(View.GONE);
                            pinError.setVisibility(View.VISIBLE);
                            pinError.setText("Check your area availability");
                            pinError.setTextColor(getActivity().getResources().getColor(R.color.app_error));
                        }
                        Log.e(TAG, "--> session ready");
                    } else {
                        showError();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    showError();
                    Log.e(TAG, "Payment Method Error-->" + e.toString());
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (getActivity() == null) return;
                showError();
                Log.e(TAG, "Payment Method Error-->" + error.toString());
            }
        }) {
            /**
             * Passing some request headers
             * */
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/json");
                headers.put("Authorization", accessToken);
                return headers;
            }
        };
        int socketTimeout = 30000;//30 seconds
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 0, 1f);
        postRequest.setRetryPolicy(policy);
        MyApplication.getInstance().addToRequestQueue(postRequest);
    }


    /**
     * All the Information of the View is configured here
     */
    private void loadInfoView() {
        // Nested scrolling off and a non-fixed size let the list grow with its items inside the
        // outer scrolling layout rather than scroll on its own.
        checkList.setLayoutManager(new MyLinearLayoutManager(getActivity()));
        checkList.setNestedScrollingEnabled(false);
        checkList.setItemAnimator(new DefaultItemAnimator());
        checkList.setHasFixedSize(false);
    }

    /**
     * Dispatches the screen's clicks. The confirm branch runs a sequence of guards before starting
     * the submit chain; the other branches toggle the pincode field, open the date picker, or open
     * the address screen with request code 1.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_continue:
                progressBar.show();
                // Anything other than the first radio being checked, including neither being
                // checked, counts as cash on delivery.
                if (radioPayU.isChecked())
                    paymentType = "payu";
                else
                    paymentType = "cod";
                Log.e("Pincode--->", "" + pinCodeChecked);
                // Blocks confirm until a pincode has been accepted in this session; a rejected
                // check resets this to "".
                if (pinCodeChecked.equalsIgnoreCase("")) {
                    progressBar.dismiss();
                    Utils.showToast(getActivity(), "Please Check your area availability");
                } else {
                    // Both flags must read "no" for this branch; an empty flag (not loaded yet)
                    // does not match.
                    if (paymentAddressAvail.equalsIgnoreCase("no") && deliveryAddressAvail.equalsIgnoreCase("no")) {
                        progressBar.dismiss();
                        Intent addAddress = new Intent(getActivity(), BillingAddressScreen.class);
                        addAddress.putExtra("pincodeConfirm", "yes");
                        addAddress.putExtra("postalCode", "" + pinCodeChecked);
                        addAddress.putExtra("intentValue", "1");
                        startActivityForResult(addAddress, 1);
                    } else {
                        // Reached when at least one address exists but none was settled as the
                        // shipping address, for example when the single-address checkbox was
                        // cleared.
                        if (!shippingAddressFound) {
                            progressBar.dismiss();
                            Utils.showToast(getActivity(), "Please Add Shipping Address");
                            Intent addAddress = new Intent(getActivity(), BillingAddressScreen.class);
                            addAddress.putExtra("pincodeConfirm", "yes");
                            addAddress.putExtra("postalCode", "" + pinCodeChecked);
                            addAddress.putExtra("intentValue", "1");
                            startActivityForResult(addAddress, 1);
                        } else {
                            // The field is filled with tomorrow's date at start, so this guard
                            // matters only if that text is somehow emptied.
                            if (selectDateEdt.getText().toString().equalsIgnoreCase("")) {
                                progressBar.dismiss();
                                Utils.showToast(getActivity(), "Please select a date");
                            } else
                                postDeliverySlot();
                        }
                    }
                }
                break;
            // Toggles between unlocking the field and sending it. In "Check" mode, a value of five
            // characters or fewer only shows the error line with its current text, while six or
            // more sends the request: "12345" stays local and "123456" goes to the server.
            case R.id.changePinTv:
                if (checked) {
                    Log.e(TAG, "-->" + pinCodeEdt.getText().toString().length());
                    if (pinCodeEdt.getText().toString().length() <= 5)
                        pinError.setVisibility(View.VISIBLE);
                    else
                        getAreaAvailability();
                } else {
                    // Unlocks without any request; the next tap on the link takes the branch
                    // above.
                    checked = true;
                    pinCodeEdt.requestFocus();
                    changePinTv.setText("Check");
                    pinCodeEdt.setEnabled(true);
                    pincodeTv.setVisibility(View.GONE);
                }
                break;
            // Opens the date picker through the host activity, bounded by values taken from
            // today's calendar fields.
            case R.id.dateEditBtn:
                Calendar c = Calendar.getInstance();
                int year = c.get(Calendar.YEAR);
                int month = c.get(Calendar.MONTH);
                Log.e("Awesome Month-->", "" + month);
                int date = c.get(Calendar.DATE);


                // Calendar.MONTH is zero-based, so minMonth is the current month plus one; minDate
                // is today's day number plus one and maxYear is the current year plus 25.
                int minDate = date + 1;
                int minMonth = month + 1;
                int maxYear = year + 25;

                Log.e("Devon Date-->", "Year" + year + "-->Month-->" + (month + 1) + "---Date-->" + date);
                Log.e("Devon Date-->", "" + minDate);
                Log.e("Devon Month-->", "" + minMonth);
                Log.e("Devon Year-->", "" + maxYear);

                // The nine arguments are tomorrow's day with the current zero-based month and
                // year, then today's day with minMonth and maxYear, then tomorrow's day with the
                // current month and year again.
                Dialog.Builder builder = new DatePickerDialog.Builder(minDate, month, year, date, minMonth, maxYear, minDate, month, year) {
                    @Override
                    public void onPositiveActionClicked(DialogFragment fragment) {
                        DatePickerDialog dialog = (DatePickerDialog) fragment.getDialog();
                        String date = dialog.getFormattedDate(SimpleDateFormat.getDateInstance());
                        Log.e("Unformat Date-->", "" + date);
                        // The picker's text in the default locale format is converted by
                        // Utils.changeDateFormat1 before being stored; postDeliverySlot sends
                        // whatever ends up in this field.
                        selectDateEdt.setText("" + Utils.changeDateFormat1(date));
                        Log.e("Formatted Date -->", "" + Utils.changeDateFormat1(selectDateEdt.getText().toString()));
                        super.onPositiveActionClicked(fragment);
                    }

                    @Override
                    public void onNegativeActionClicked(DialogFragment fragment) {
                        super.onNegativeActionClicked(fragment);
                    }
                };

                // The dialog is shown by HomeScreen through showCalender1, which again requires
                // this fragment to be hosted by that activity.
                builder.positiveAction("OK")
                        .negativeAction("CANCEL");
                ((HomeScreen) getActivity()).showCalender1(builder);
                break;
            // Opens the address screen prefilled with the billing fields and id; pincodeConfirm
            // "no" is sent because this is an edit, not an add after a pincode check.
            case R.id.addAddress:
                Intent billingScreen = new Intent(getActivity(), BillingAddressScreen.class);
                billingScreen.putExtra("intentValue", "1");
                billingScreen.putExtra("firstName", billingFirstName);
                billingScreen.putExtra("oldNo", billingOldNo);
                billingScreen.putExtra("newNo", billingNewNo);
                billingScreen.putExtra("streetName", billingStreetName);
                billingScreen.putExtra("areaName", billingArea);
                billingScreen.putExtra("apartmentName", billingApartmentName);
                billingScreen.putExtra("city", billingCity);
                billingScreen.putExtra("postalCode", billingPostalCode);
                // The billing address id travels with the fields, which is all the shown code
                // sends to identify the address being edited.
                billingScreen.putExtra("addressId", paymentAddressId);
                billingScreen.putExtra("pincodeConfirm", "no");
                startActivityForResult(billingScreen, 1);
                break;
            case R.id.editShippingAddTv:
                // The branch is chosen by the link's label: "Edit" (set by the checkbox listener
                // or the address parse) opens the shipping address for editing; any other label
                // opens a blank add form carrying the accepted pincode.
                if (editShippingAddress.getText().toString().equalsIgnoreCase("Edit")) {
                    Intent shippingScreen = new Intent(getActivity(), BillingAddressScreen.class);
                    shippingScreen.putExtra("firstName", shippingFirstName);
                    shippingScreen.putExtra("oldNo", shippingOldNo);
                    shippingScreen.putExtra("newNo", shippingNewNo);
                    shippingScreen.putExtra("streetName", shippingStreetName);
                    shippingScreen.putExtra("areaName", shippingArea);
                    shippingScreen.putExtra("apartmentName", shippingApartmentName);
                    shippingScreen.putExtra("city", shippingCity);
                    shippingScreen.putExtra("postalCode", shippingPostalCode);
                    shippingScreen.putExtra("addressId", shippingAddressId);
                    shippingScreen.putExtra("intentValue", "1");
                    shippingScreen.putExtra("pincodeConfirm", "no");
                    startActivityForResult(shippingScreen, 1);
                } else {
                    Intent addAddress = new Intent(getActivity(), BillingAddressScreen.class);
                    addAddress.putExtra("pincodeConfirm", "yes");
                    addAddress.putExtra("postalCode", "" + pinCodeChecked);
                    addAddress.putExtra("intentValue", "1");
                    startActivityForResult(addAddress, 1);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Third submit step: tells the server to use an existing address, by id, as the shipping
     * address, then continues with postShippingMethod.
     */
    private void postShippingAddress() {
        String url = "https://shop.example/index.php?route=rest/shipping_address/shippingaddress";
        Map<String, String> jsonParams = new HashMap<>();
        // "existing" together with address_id selects a saved address instead of sending new
        // address fields.
        jsonParams.put("shipping_address", "existing");
        jsonParams.put("address_id", shippingAddressId);
        Log.e("Json Params-->", "" + new JSONObject(jsonParams));

        // Make request for JSONObject
        JsonObjectRequest postRequest = new JsonObjectRequest(Request.Method.POST, url, new JSONObject(jsonParams), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (getActivity() == null) return;
                Log.e(TAG, "Post Delivery Success -->" + response.toString());
                try {
                    boolean success = response.getBoolean("success");
                    if (success) {
                        postShippingMethod();
                        Log.e(TAG, "--> session ready");
                    } else {
                        showError();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    showError();
                    Log.e(TAG, "-->" + e.toString());
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (getActivity() == null) return;
                showError();
                Log.e(TAG, "-->" + error.toString());
            }
        }) {
            /**
             * Passing some request headers
             * */
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/json");
                headers.put("Authorization", accessToken);
                return headers;
            }
        };
        int socketTimeout = 30000;//30 seconds
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 0, 1f);
        postRequest.setRetryPolicy(policy);
        MyApplication.getInstance().addToRequestQueue(postRequest);
    }

    /**
     * Fourth submit step: posts the shipping method with the user's comment, then continues with
     * postPaymentMethod.
     */
    private void postShippingMethod() {
        String url = "https://shop.example/index.php?route=rest/shipping_method/shippingmethods";
        Map<String, String> jsonParams = new HashMap<>();
        // The method is sent as this fixed string; no shipping method is read from the earlier
        // GET.
        jsonParams.put("shipping_method", "free.free");
        jsonParams.put("comment", commentEdt.getText().toString());
        Log.e("shipping method-->", "" + new JSONObject(jsonParams));

        // Make request for JSONObject
        JsonObjectRequest postRequest = new JsonObjectRequest(Request.Method.POST, url, new JSONObject(jsonParams), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (getActivity() == null) return;
                Log.e(TAG, " Success -->" + response.toString());
                try {
                    boolean success = response.getBoolean("success");
                    if (success) {
                        postPaymentMethod();
                        Log.e(TAG, "--> session ready");
                    } else {
                        showError();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    showError();
                    Log.e(TAG, "-->" + e.toString());
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (getActivity() == null) return;
                showError();
                Log.e(TAG, "-->" + error.toString());
            }
        }) {
            /**
             * Passing some request headers
             * */
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/json");
                headers.put("Authorization", accessToken);
                return headers;
            }
        };
        int socketTimeout = 30000;//30 seconds
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 0, 1f);
        postRequest.setRetryPolicy(policy);
        MyApplication.getInstance().addToRequestQueue(postRequest);
    }

    /**
     * Fifth submit step: posts the payment type chosen in onClick with agree set to "1" and the
     * comment, then continues with postConfirmOrder.
     */
    private void postPaymentMethod() {
        String url = "https://shop.example/index.php?route=rest/payment_method/payments";
        Map<String, String> jsonParams = new HashMap<>();
        // "payu" or "cod", as set at the start of the confirm click.
        jsonParams.put("payment_method", paymentType);
        jsonParams.put("agree", "1");
        jsonParams.put("comment", commentEdt.getText().toString());
        Log.e("Json Params-->", "" + new JSONObject(jsonParams));

        // Make request for JSONObject
        JsonObjectRequest postRequest = new JsonObjectRequest(Request.Method.POST, url, new JSONObject(jsonParams), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (getActivity() == null) return;
                Log.e(TAG, "Payment Method Success -->" + response.toString());
                try {
                    boolean success = response.getBoolean("success");
                    if (success) {
                        postConfirmOrder();
                    } else {
                        showError();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    showError();
                    Log.e(TAG, "Payment Method-->" + e.toString());
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (getActivity() == null) return;
                showError();
                Log.e(TAG, "Payment Method-->" + error.toString());
            }
        }) {
            /**
             * Passing some request headers
             * */
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/json");
                headers.put("Authorization", accessToken);
                return headers;
            }
        };
        int socketTimeout = 30000;//30 seconds
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 0, 1f);
        postRequest.setRetryPolicy(policy);
        MyApplication.getInstance().addToRequestQueue(postRequest);
    }

    /**
     * Posts to the confirm endpoint as a plain string request and calls postConfirmOrder on any
     * response body. Errors are only logged, so the HUD stays up, and there is no
     * detached-fragment guard here.
     */
    private void ConfirmOrderList() {
        StringRequest sr = new StringRequest(Request.Method.POST, "https://shop.example/index.php?route=rest/confirm/confirm", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.e("Alex Reed -->", "" + response);
                // Runs whatever the response says, since the body is not parsed.
                postConfirmOrder();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("Devon Error", "-->" + error.toString());
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Log.e(TAG, "--> Header Called");
                Map<String, String> params = new HashMap<>();
                params.put("Content-Type", "application/json");
                params.put("Authorization", accessToken);
                return params;
            }
        };
        int socketTimeout = 30000;//30 seconds
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 0, 1f);
        sr.setRetryPolicy(policy);
        MyApplication.getInstance().addToRequestQueue(sr);
    }

    /**
     * Last common submit step: POSTs with no body and reads the new order id, then splits by
     * payment type: cash on delivery confirms at once with a PUT, the other type fetches the pay
     * page.
     */
    private void postConfirmOrder() {
        String url = "https://shop.example/index.php?route=rest/confirm/confirm";
        // No JSON body is passed, so the order is created from the state the earlier POST steps
        // left on the server.
        JsonObjectRequest postRequest = new JsonObjectRequest(Request.Method.POST, url, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (getActivity() == null) return;
                Log.e(TAG, "Confirm Order Success -->" + response.toString());
                try {
                    boolean success = response.getBoolean("success");
                    if (success) {
                        JSONObject dataJson = response.getJSONObject("data");
                        // Kept in the field, but nothing shown in this class reads it afterwards.
                        orderId = dataJson.getInt("order_id");
                        // Compared ignoring case against "cod" as set in onClick; any other value
                        // goes to the pay page.
                        if (paymentType.equalsIgnoreCase("cod"))
                            putConfirmInfo();
                        else
                            getPayInfo();
                    } else {
                        showError();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    showError();
                    Log.e(TAG, "Payment Method-->" + e.toString());
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (getActivity() == null) return;
                showError();
                Log.e(TAG, "Payment Method-->" + error.toString());
            }
        }) {
            /**
             * Passing some request headers
             * */
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/json");
                headers.put("Authorization", accessToken);
                return headers;
            }
        };
        int socketTimeout = 30000;//30 seconds
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 0, 1f);
        postRequest.setRetryPolicy(policy);
        MyApplication.getInstance().addToRequestQueue(postRequest);
    }

    /**
     * Fetches the pay page as raw text and hands it to PaymentWebViewActivity with request code 1;
     * the order is confirmed later in onActivityResult depending on that activity's result.
     */
    private void getPayInfo() {
        String url = "https://shop.example/index.php?route=rest/confirm/confirm&page=pay";
        StringRequest sr = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (getActivity() == null) return;
                try {
                    Log.e(TAG, "Put Pay Info Success-->" + response);
                    progressBar.dismiss();
                    Intent paymentIntent = new Intent(getActivity(), PaymentWebViewActivity.class);
                    // The whole response body is passed as an extra; an empty body is still passed
                    // as "".
                    paymentIntent.putExtra("paymentHtml", "" + response);
                    startActivityForResult(paymentIntent, 1);
                } catch (Exception e) {
                    e.printStackTrace();
                    showError();
                    Log.e(TAG, "Put Pay Info-->" + e.toString());
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (getActivity() == null) return;
                showError();
                Log.e("Devon Error", "-->" + error.toString());
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Log.e(TAG, "--> Header Called");
                Map<String, String> params = new HashMap<>();
                params.put("Content-Type", "application/json");
                params.put("Authorization", accessToken);
                return params;
            }
        };
        int socketTimeout = 30000;//30 seconds
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 0, 1f);
        sr.setRetryPolicy(policy);
        MyApplication.getInstance().addToRequestQueue(sr);
    }

    /**
     * Final confirmation by PUT. On success it resets the stored cart count to 0, refreshes the
     * cart icon, and replaces this fragment. It is reached from postConfirmOrder for cash on
     * delivery and from onActivityResult after the payment page.
     */
    private void putConfirmInfo() {
        // Shown again because the payment page path dismissed the HUD before opening the web view.
        progressBar.show();
        String url = "https://shop.example/index.php?route=rest/confirm/confirm";
        JsonObjectRequest postRequest = new JsonObjectRequest(Request.Method.PUT, url, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (getActivity() == null) return;
                Log.e(TAG, "Put Pay Info Success-->" + response.toString());
                try {
                    boolean success = response.getBoolean("success");
                    if (success) {
                        progressBar.dismiss();
                        Utils.showToast(getActivity(), "Order has been confirmed");
                        // The count is stored as the text "0"; updateCartIcon is called right
                        // after so the badge reflects it.
                        preference.savePreferences(getActivity(), "user_cart_count", String.valueOf(0));
                        ((HomeScreen) getActivity()).updateCartIcon();
                        Fragment fragment;
                        // "ProductList" returns the user to the product list; any other value
                        // returns to the reorder screen. An existing instance found by tag is
                        // reused, and a new one is created only when none is found.
                        if (firstTimeLogin.equalsIgnoreCase("ProductList")) {
                            fragment = getFragmentManager().findFragmentByTag("Product List Fragment");
                            if (fragment == null)
                                fragment = new ProductListFragment();
                        } else {
                            fragment = getFragmentManager().findFragmentByTag("Reorder Fragment");
                            if (fragment == null)
                                fragment = new ReOrderFragment();
                        }
                        ((HomeScreen) getActivity()).replaceFragment(fragment);
                        Log.e(TAG, "--> session ready");
                    } else {
                        showError();
                    }
                    // Also reached after showError has already dismissed the HUD; dismissing again
                    // covers the success path.
                    progressBar.dismiss();
                } catch (JSONException e) {
                    e.printStackTrace();
                    showError();
                    Log.e(TAG, "Put Pay Info-->" + e.toString());
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (getActivity() == null) return;
                showError();
                Log.e(TAG, "Pay Method-->" + error.toString());
            }
        }) {
            /**
             * Passing some request headers
             * */
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/json");
                headers.put("Authorization", accessToken);
                return headers;
            }
        };
        int socketTimeout = 30000;//30 seconds
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 0, 1f);
        postRequest.setRetryPolicy(policy);
        MyApplication.getInstance().addToRequestQueue(postRequest);
    }

    /**
     * Second submit step: selects the billing address by id as an existing address, then continues
     * with postShippingAddress.
     */
    private void postPaymentAddress() {
        String url = "https://shop.example/index.php?route=rest/payment_address/paymentaddress";
        Map<String, String> jsonParams = new HashMap<>();
        jsonParams.put("payment_address", "existing");
        jsonParams.put("address_id", paymentAddressId);
        Log.e("Json Params-->", "" + new JSONObject(jsonParams));

        // Make request for JSONObject
        JsonObjectRequest postRequest = new JsonObjectRequest(Request.Method.POST, url, new JSONObject(jsonParams), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (getActivity() == null) return;
                Log.e(TAG, " Success -->" + response.toString());
                try {
                    boolean success = response.getBoolean("success");
                    if (success) {
                        postShippingAddress();
                    } else {
                        showError();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    showError();
                    Log.e(TAG, "-->" + e.toString());
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (getActivity() == null) return;
                showError();
                Log.e(TAG, "-->" + error.toString());
            }
        }) {
            /**
             * Passing some request headers
             * */
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/json");
                headers.put("Authorization", accessToken);
                return headers;
            }
        };
        int socketTimeout = 30000;//30 seconds
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 0, 1f);
        postRequest.setRetryPolicy(policy);
        MyApplication.getInstance().addToRequestQueue(postRequest);
    }

    /**
     * First submit step, started by the confirm button once its guards pass: posts the chosen slot
     * and date, then continues with postPaymentAddress. Each later step starts only from the
     * previous success, and any failure ends with showError.
     */
    private void postDeliverySlot() {
        String url = "https://shop.example/index.php?route=rest/delivery_slot/timeslot";
        Map<String, String> jsonParams = new HashMap<>();
        jsonParams.put("delivery_slot", "yes");
        // 0 if the spinner never reported a selection.
        jsonParams.put("slotid", String.valueOf(selectedDeliveryId));
        // The field text as shown: the year-month-day default, or the output of
        // Utils.changeDateFormat1 after a pick.
        jsonParams.put("delivery_date", selectDateEdt.getText().toString());
        Log.e(TAG, "Post Delivery Slot Success -->" + selectDateEdt.getText().toString());
        Log.e(TAG, "Delivery Slot Params -->" + jsonParams.toString());
        // Make request for JSONObject
        JsonObjectRequest postRequest = new JsonObjectRequest(Request.Method.POST, url, new JSONObject(jsonParams), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (getActivity() == null) return;
                Log.e(TAG, "Post Delivery Slot Success -->" + response.toString());
                try {
                    boolean success = response.getBoolean("success");
                    if (success) {
                        postPaymentAddress();
                    } else {
                        showError();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    showError();
                    Log.e(TAG, "-->" + e.toString());
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (getActivity() == null) return;
                showError();
                Log.e(TAG, "-->" + error.toString());
            }
        }) {
            /**
             * Passing some request headers
             * */
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/json");
                headers.put("Authorization", accessToken);
                return headers;
            }
        };
        int socketTimeout = 30000;//30 seconds
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 0, 1f);
        postRequest.setRetryPolicy(policy);
        MyApplication.getInstance().addToRequestQueue(postRequest);
    }

    /**
     * Loads the custom font from assets on each call and shows grandTotal after a fixed prefix
     * character drawn with that font, in both the subtotal and the total view, so the two always
     * show the same value.
     */
    private void updateTotal() {
        Typeface face = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Rupee_Foradian.ttf");
        subTotalTv.setTypeface(face);
        totalTv.setTypeface(face);
        // Plain string concatenation with an int: a total of 250 becomes the prefix character
        // followed by "250", with no decimals or grouping.
        totalTv.setText("`" + grandTotal);
        subTotalTv.setText("`" + grandTotal);
    }

    /**
     * Request code 1 is shared by the address screens and the payment page, so only the
     * "paymentReturns" extra tells the outcomes apart: "yes" confirms the order, "no" reloads the
     * screen, and any other value does nothing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled result does nothing, leaving the screen as it was.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            String paymentReturns = data.getStringExtra("paymentReturns");
            // Compared ignoring case; the payment page reports success as "yes".
            if (paymentReturns.equalsIgnoreCase("yes"))
                putConfirmInfo();
            else if (paymentReturns.equalsIgnoreCase("no")) {
                // The HUD and the hidden totals match how updateProfileDetails starts a reload, so
                // the rebuilt screen appears once the chain ends.
                progressBar.show();
                totalLayout.setVisibility(View.GONE);
                getDataFromUrl();
            }
        }
    }

    /**
     * Only calls through and logs; screen data is reloaded from onActivityResult and
     * updateProfileDetails, not on resume.
     */
    @Override
    public void onResume() {
        super.onResume();
        Log.e("", "devon--> Resume");
    }
}
