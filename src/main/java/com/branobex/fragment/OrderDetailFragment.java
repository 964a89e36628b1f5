/*
 * Shows the details of one order. onCreateView binds the views and reads the order id and status
 * from the fragment arguments and the access token from preferences. When online, it then sends a
 * GET for that order. The response listener parses the order dates, payment method, names, two
 * multi-line addresses, the total and the product rows into fields and canArrList. setView then
 * copies those fields into the views and a CheckListAdapter. The status shown comes from the
 * arguments, not the response. A progress HUD is shown before the request and dismissed by setView
 * or by the failure branches.
 */
package com.branobex.fragment;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.branobex.R;
import com.branobex.activity.HomeScreen;
import com.branobex.adapter.CheckListAdapter;
import com.branobex.app.MyApplication;
import com.rey.material.widget.SnackBar;
import com.branobex.model.CartDTO;
import com.branobex.utils.ChangeTypeFace;
import com.branobex.utils.ConnectionDetector;
import com.branobex.utils.SharedPrefs;
import com.branobex.utils.Utils;
import com.branobex.view.MyLinearLayoutManager;
import com.branobex.view.transition.TransitionHelper;
import com.kaopiz.kprogresshud.KProgressHUD;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderDetailFragment extends TransitionHelper.BaseFragment {

    public static final String TAG = "Order Detail Screen";

    private View view;
    private RecyclerView checkList;
    /**
     * Holds the product rows of the last successful response; it is replaced, not appended to, on
     * each parse.
     */
    private ArrayList<CartDTO> canArrList = new ArrayList<>();
    private RelativeLayout totalLayout;
    private SnackBar mSnackBar;
    private TextView editPaymentAddress, editShippingAddress;
    private LinearLayout sameAddressLayout;
    private SharedPrefs preference;
    private String accessToken = "";
    private KProgressHUD progressBar;
    private TextView orderIdTv, orderDateTv, deliverySlotTv, paymentMethodTv, deliveryStatusTv, subTotal, paymentAddressTv, shippingAddress, deliveryDate, paymentNameTv, shippingNameTv;
    private int orderID;
    private double grandTotal;
    private TextView topBandTv;
    private String orderDateStr;
    private String deliverySlotFromStr;
    private String deliverySlotToStr;
    private String paymentMethodStr;
    private String paymentFirstName;
    private String shippingFirstName;
    private String deliveryDateStr;
    private String deliveryStatusStr;
    /**
     * Built fresh per response from the non-empty address parts; setView reads these only after
     * the success branch has assigned them.
     */
    private StringBuilder paymentAddressStr;
    private StringBuilder shippingAddressStr;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated root is kept in a field because loadViewComponents looks up every child
        // view through it, so it must be set first.
        view = inflater.inflate(R.layout.order_detail_fragment, container, false);

        // Order matters: loadViewInfo and loadInfoView use fields that loadViewComponents assigns,
        // and everything below uses both.
        loadViewComponents();
        loadViewInfo();
        loadInfoView();

        // Editing controls from the shared layout are hidden, making this screen read-only.
        editPaymentAddress.setVisibility(View.GONE);
        editShippingAddress.setVisibility(View.GONE);
        sameAddressLayout.setVisibility(View.GONE);

        // Requires arguments to be set by the caller; a missing "orderId" falls back to 0, which
        // is then sent as the id in the request.
        Bundle bundle = getArguments();
        orderID = bundle.getInt("orderId", 0);
        deliveryStatusStr = bundle.getString("orderStatus");

        // Read once here and sent unchanged as the Authorization header; an absent preference
        // yields an empty header value.
        accessToken = preference.readPreferences(getActivity(), "access_token", "");

        // Created but not shown yet; getOrderHistory shows it just before queueing the request.
        progressBar = KProgressHUD.create(getActivity())
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE).setLabel("Please wait").setCancellable(true);

        // Offline, the order body is hidden and the shared snackbar is shown instead; no request
        // is sent in this case.
        if (ConnectionDetector.isConnectingToInternet(getActivity())) {
            getOrderHistory();
        } else {
            totalLayout.setVisibility(View.GONE);
            mSnackBar.setVisibility(View.VISIBLE);
            mSnackBar.applyStyle(R.style.SnackBarSingleLine).
                    text("Can't connect right now").
                    actionText("RETRY").
                    duration(0).show();
        }

        // Applied after the branch above, so fonts are set whichever path was taken.
        ChangeTypeFace.overrideComfortaaRegularFont(getActivity(), totalLayout);
        ChangeTypeFace.overrideComfortaaBoldFont(getActivity(), topBandTv);

        return view;
    }

    private void getOrderHistory() {

        // Shown before queueing so the HUD covers the screen until setView or a failure branch
        // dismisses it.
        progressBar.show();

        // The order id is appended as the "id" query value, so the server returns this single
        // order's data.
        String url = "https://shop.example/index.php?route=rest/order/orders&id=" + orderID;
        JsonObjectRequest postRequest = new JsonObjectRequest(Request.Method.GET, url, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // Responses arriving after the fragment has detached are dropped before any view
                // or context is touched.
                if (getActivity() == null) return;
                Log.e(TAG, "Order Detail Success -->" + response.toString());

                try {
                    boolean success = response.getBoolean("success");

                    if (success) {

                        JSONObject dataJson = response.getJSONObject("data");

                        orderDateStr = dataJson.getString("date_added");
                        deliverySlotFromStr = dataJson.getString("delivery_slot_from");
                        deliverySlotToStr = dataJson.getString("delivery_slot_to");
                        paymentMethodStr = dataJson.getString("payment_method");
                        paymentFirstName = dataJson.getString("payment_firstname");
                        deliveryDateStr = dataJson.getString("delivery_date");

                        // Address assembly rule: old and new door numbers share the first line,
                        // separated by a space, and each further non-empty part goes on its own
                        // line. Example: olddoorno "12", newdoorno "4A", streetname "Main Rd", the
                        // rest empty gives "12 4A\nMain Rd". If only olddoorno is present, the
                        // first line ends with a trailing space.
                        paymentAddressStr = new StringBuilder();

                        if (!dataJson.getString("payment_olddoorno").equalsIgnoreCase("")) {
                            paymentAddressStr.append(dataJson.getString("payment_olddoorno")).append(" ");
                        }

                        if (!dataJson.getString("payment_newdoorno").isEmpty()) {
                            paymentAddressStr.append(dataJson.getString("payment_newdoorno"));
                        }

                        if (!dataJson.getString("payment_streetname").isEmpty()) {
                            paymentAddressStr.append("\n").append(dataJson.getString("payment_streetname"));
                        }

                        if (!dataJson.getString("payment_apartmentname").isEmpty()) {
                            paymentAddressStr.append("\n").append(dataJson.getString("payment_apartmentname"));
                        }

                        if (!dataJson.getString("payment_area").isEmpty()) {
                            paymentAddressStr.append("\n").append(dataJson.getString("payment_area"));
                        }
                        if (!dataJson.getString("payment_city").isEmpty()) {
                            paymentAddressStr.append("\n").append(dataJson.getString("payment_city"));
                        }
                        if (!dataJson.getString("payment_postcode").isEmpty()) {
                            paymentAddressStr.append("\n").append(dataJson.getString("payment_postcode"));
                        }

                        shippingFirstName = dataJson.getString("shipping_firstname");

                        // Same layout rule as the payment address, using the shipping_ keys.
                        shippingAddressStr = new StringBuilder();

                        if (!dataJson.getString("shipping_olddoorno").equalsIgnoreCase("")) {
                            shippingAddressStr.append(dataJson.getString("shipping_olddoorno")).append(" ");
                        }

                        if (!dataJson.getString("shipping_newdoorno").isEmpty()) {
                            shippingAddressStr.append(dataJson.getString("shipping_newdoorno"));
                        }

                        if (!dataJson.getString("shipping_streetname").isEmpty()) {
                            shippingAddressStr.append("\n").append(dataJson.getString("shipping_streetname"));
                        }
                        if (!dataJson.getString("shipping_apartmentname").isEmpty()) {
                            shippingAddressStr.append("\n").append(dataJson.getString("shipping_apartmentname"));
                        }

                        if (!dataJson.getString("shipping_area").isEmpty()) {
                            shippingAddressStr.append("\n").append(dataJson.getString("shipping_area"));
                        }
                        if (!dataJson.getString("shipping_city").isEmpty()) {
                            shippingAddressStr.append("\n").append(dataJson.getString("shipping_city"));
                        }
                        if (!dataJson.getString("shipping_postcode").isEmpty()) {
                            shippingAddressStr.append("\n").append(dataJson.getString("shipping_postcode"));
                        }

                        // The total arrives as a string and is parsed here. setView passes it
                        // through Utils.getIntegerValue for display.
                        grandTotal = Double.parseDouble(dataJson.getString("total"));

                        JSONArray orderList = dataJson.getJSONArray("products");

                        canArrList = new ArrayList<>();

                        for (int i = 0; i < orderList.length(); i++) {

                            JSONObject jsonObject = orderList.getJSONObject(i);
                            CartDTO cartItem = new CartDTO();
                            cartItem.setName(jsonObject.getString("name"));
                            cartItem.setModelNo(jsonObject.getString("model"));
                            // Actual and selling price both come from the same "price" field, so
                            // they are always equal for history rows.
                            cartItem.setActualPrice(jsonObject.getDouble("price"));
                            cartItem.setSellingPrice(jsonObject.getDouble("price"));
                            // Quantity also arrives as a string and is parsed to an int.
                            cartItem.setQuantity(Integer.parseInt(jsonObject.getString("quantity")));
                            cartItem.setImageUrl(jsonObject.getString("thumb"));
                            canArrList.add(cartItem);
                        }

                    } else {
                        progressBar.dismiss();
                        // No order to show: the body stays hidden, as when offline.
                        totalLayout.setVisibility(View.GONE);
                        Utils.showToast(getActivity(), "Something went wrong, Please try again later");
                        return;
                    }

                    // Reached only on the success branch, because the else branch returns first.
                    setView();

                } catch (JSONException e) {
                    Log.e(TAG, "-->" + e.toString());
                    e.printStackTrace();
                    // A missing or mistyped key ends parsing here; setView is skipped, so
                    // totalLayout keeps its current visibility.
                    progressBar.dismiss();
                    Utils.showToast(getActivity(), "Something went wrong, Please try again later");
                }
            }

        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "-->" + error.toString());
                // Network or HTTP failures only stop the HUD; no message is shown and the views
                // are left as they are.
                progressBar.dismiss();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/json");
                headers.put("Authorization", accessToken);
                return headers;
            }
        };

        int socketTimeout = 30000;// 30 seconds, no retries
        // With zero retries there is a single attempt, so the backoff multiplier of 1.0 never
        // takes effect.
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 0, 1.0f);
        postRequest.setRetryPolicy(policy);
        MyApplication.getInstance().addToRequestQueue(postRequest);
    }

    /**
     * Called only after a successful parse; it makes the body visible and fills every view from
     * the parsed fields.
     */
    private void setView() {
        totalLayout.setVisibility(View.VISIBLE);
        // A new adapter is built over the just-parsed list rather than updating an existing one.
        CheckListAdapter cartListAdapter = new CheckListAdapter(getActivity(), canArrList);
        checkList.setAdapter(cartListAdapter);

        orderIdTv.setText("Order Id : " + "#" + orderID);
        orderDateTv.setText("Order Date : " + orderDateStr);
        // Both slot ends pass through Utils.dateFormatNote before being joined with " to ".
        deliverySlotTv.setText(Utils.dateFormatNote(deliverySlotFromStr) + " to " + Utils.dateFormatNote(deliverySlotToStr));
        paymentMethodTv.setText(paymentMethodStr);
        paymentNameTv.setText(paymentFirstName);
        shippingNameTv.setText(shippingFirstName);
        deliveryDate.setText(deliveryDateStr);
        // Concatenating with "" turns the StringBuilder into its text for setText.
        paymentAddressTv.setText("" + paymentAddressStr);
        shippingAddress.setText("" + shippingAddressStr);

        // The total text is drawn with this asset font, which renders the leading character
        // followed by the value from Utils.getIntegerValue.
        Typeface face = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Rupee_Foradian.ttf");
        subTotal.setTypeface(face);
        subTotal.setText("`" + Utils.getIntegerValue(grandTotal));

        // Colour is chosen case-insensitively: "Delivered", "Complete" or "Shipped" shows green,
        // and any other status, such as "Pending", shows the app_error colour.
        if (deliveryStatusStr.equalsIgnoreCase("Delivered") || deliveryStatusStr.equalsIgnoreCase("Complete") || deliveryStatusStr.equalsIgnoreCase("Shipped")) {
            deliveryStatusTv.setTextColor(getResources().getColor(R.color.green));
            deliveryStatusTv.setText(deliveryStatusStr);
        } else {
            deliveryStatusTv.setTextColor(getResources().getColor(R.color.app_error));
            deliveryStatusTv.setText(deliveryStatusStr);
        }

        // Dismissed last so the HUD stays up until every view is filled.
        progressBar.dismiss();
    }

    private void loadInfoView() {
        checkList.setLayoutManager(new MyLinearLayoutManager(getActivity()));
        // Nested scrolling is turned off so the list does not take part in nested scrolling with
        // its parent.
        checkList.setNestedScrollingEnabled(false);
        checkList.setItemAnimator(new DefaultItemAnimator());
        // The list's size can change with its contents, so a fixed size is not assumed.
        checkList.setHasFixedSize(false);
    }

    private void loadViewInfo() {
        // Requires the host activity to be a HomeScreen; the snackbar belongs to that activity,
        // not to this fragment.
        mSnackBar = ((HomeScreen) getActivity()).getSnackBar();
        preference = new SharedPrefs(getActivity());
    }

    private void loadViewComponents() {
        checkList = (RecyclerView) view.findViewById(R.id.orderList);
        totalLayout = (RelativeLayout) view.findViewById(R.id.totalLayout);
        subTotal = (TextView) view.findViewById(R.id.total);
        orderIdTv = (TextView) view.findViewById(R.id.orderId);
        topBandTv = (TextView) view.findViewById(R.id.topBandTv);
        orderDateTv = (TextView) view.findViewById(R.id.orderDate);
        deliverySlotTv = (TextView) view.findViewById(R.id.deliverySlot);
        paymentMethodTv = (TextView) view.findViewById(R.id.paymentMethod);
        deliveryStatusTv = (TextView) view.findViewById(R.id.deliveryStatus);
        paymentNameTv = (TextView) view.findViewById(R.id.nameTv);
        paymentAddressTv = (TextView) view.findViewById(R.id.addressTv);
        shippingNameTv = (TextView) view.findViewById(R.id.shippingNameTv);
        shippingAddress = (TextView) view.findViewById(R.id.shippingAddress);
        editPaymentAddress = (TextView) view.findViewById(R.id.addAddress);
        editShippingAddress = (TextView) view.findViewById(R.id.editShippingAddTv);
        sameAddressLayout = (LinearLayout) view.findViewById(R.id.sameAddressLayout);
        deliveryDate = (TextView) view.findViewById(R.id.deliveryDate);
    }
}
