/*
 * Loads the signed-in user's cart from the store's REST cart route, turns each product row into a
 * CartDTO and the second totals entry into a grand total, then shows either the list or an
 * empty-cart message. On every render it saves the summed item quantity to shared preferences and
 * asks HomeScreen to refresh its cart icon. Quantity changes (PUT) and item removals (POST to the
 * delete route) arrive through the public methods, which the row adapter can reach because this
 * fragment is passed to it. On success, each of them re-fetches the whole cart rather than
 * patching the list locally. onCreateView must run first, because it creates the views, the
 * preferences helper, the progress HUD and the access token that every request and render uses.
 */
package com.branobex.fragment;

import android.app.Fragment;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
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
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.branobex.R;
import com.branobex.activity.HomeScreen;
import com.branobex.adapter.CartListAdapter;
import com.branobex.app.MyApplication;
import com.rey.material.widget.Button;
import com.rey.material.widget.SnackBar;
import com.branobex.model.CartDTO;
import com.branobex.utils.ChangeTypeFace;
import com.branobex.utils.ConnectionDetector;
import com.branobex.utils.SharedPrefs;
import com.branobex.utils.Utils;
import com.branobex.view.transition.TransitionHelper;
import com.kaopiz.kprogresshud.KProgressHUD;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hosted only by HomeScreen: several methods cast getActivity() to it for the snackbar, the cart
 * icon refresh and fragment replacement. It listens to its own two bottom buttons.
 */
public class CartFragment extends TransitionHelper.BaseFragment implements View.OnClickListener {
    public static final String TAG = "Cart Screen";
    // Views declaration
    private View view;
    private RecyclerView cartList;
    private KProgressHUD progressBar;
    private TextView subTotal, total, noDataTv;
    private LinearLayout bottomView;
    private Button continueBtn, addMoreBtn;
    private RelativeLayout totalLayout;
    // Array List declaration
    private ArrayList<CartDTO> canArrList = new ArrayList<CartDTO>();
    /**
     * Read once in onCreateView and sent unchanged as the Authorization header of the three cart
     * requests.
     */
    private String accessToken = "";
    /**
     * Whole-number grand total shown in both total labels. It is only written when the totals
     * array has at least two entries.
     */
    private int grandTotal = 0;
    /**
     * Server text for an unmet minimum. While it is non-empty, Continue shows this text instead of
     * opening checkout.
     */
    private String minimumQuantity = "";
    private SharedPrefs preference;
    /**
     * Set from the server's orderpending flag. When true, it blocks moving on to checkout.
     */
    private boolean orderPending;
    private SnackBar mSnackBar;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated before loadViewComponents, because that method looks every widget
        // up through this view.
        view = inflater.inflate(R.layout.cart_fragment, container, false);
        loadViewComponents();
        // Must run before the token read below, since it creates the SharedPrefs helper used
        // there.
        loadInitialComponents();
        progressBar = KProgressHUD.create(getActivity())
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("Please wait")
                .setCancellable(true);
        // Fetched only here, so a token saved after the fragment is created is not picked up until
        // the view is rebuilt.
        accessToken = preference.readPreferences(getActivity(), "access_token", "");
        ChangeTypeFace.overrideComfortaaBoldFont(getActivity(), totalLayout);
        LinearLayoutManager layoutParams = new LinearLayoutManager(getActivity());
        cartList.setLayoutManager(layoutParams);
        // With no connection, no request is made and the offline snackbar is shown instead. The
        // buttons are still wired below.
        if (ConnectionDetector.isConnectingToInternet(getActivity())) {
            progressBar.show();
            getCartDetails();
        } else {
            setLayoutVisible();
        }
        continueBtn.setOnClickListener(this);
        addMoreBtn.setOnClickListener(this);
        return view;
    }

    private void loadInitialComponents() {
        // Reuses the activity's single SnackBar, so the offline message appears in HomeScreen's
        // layout rather than in this fragment.
        mSnackBar = ((HomeScreen) getActivity()).getSnackBar();
        preference = new SharedPrefs(getActivity());
    }

    private void loadViewComponents() {
        cartList = (RecyclerView) view.findViewById(R.id.cartList);
        totalLayout = (RelativeLayout) view.findViewById(R.id.totalLayout);
        subTotal = (TextView) view.findViewById(R.id.subTotal);
        total = (TextView) view.findViewById(R.id.total);
        continueBtn = (Button) view.findViewById(R.id.btn_continue);
        addMoreBtn = (Button) view.findViewById(R.id.btn_add_more);
        noDataTv = (TextView) view.findViewById(R.id.noData);
        bottomView = (LinearLayout) view.findViewById(R.id.bottomView);
    }

    /**
     * Renders canArrList and ends the loading state. The buttons are re-enabled in both the filled
     * and the empty branch.
     */
    private void setView() {
        progressBar.dismiss();
        totalLayout.setVisibility(View.VISIBLE);
        continueBtn.setEnabled(true);
        addMoreBtn.setEnabled(true);
        int cartCount = 0;
        if (canArrList.size() != 0) {
            // Sums quantities rather than counting rows. For example, rows with quantities 2 and 3
            // save "5" as user_cart_count, and the icon then shows 5.
            for (int i = 0; i < canArrList.size(); i++) {
                cartCount += canArrList.get(i).getQuantity();
            }
            preference.savePreferences(getActivity(), "user_cart_count", String.valueOf(cartCount));
            ((HomeScreen) getActivity()).updateCartIcon();
            Log.e("Cart Count -->", "" + cartCount);
            bottomView.setVisibility(View.VISIBLE);
            cartList.setVisibility(View.VISIBLE);
            noDataTv.setVisibility(View.GONE);
            // A fresh adapter is built on each render, so the list always matches the latest
            // server response.
            CartListAdapter cartListAdapter = new CartListAdapter(getActivity(), canArrList, this);
            cartList.setAdapter(cartListAdapter);
        } else {
            // An empty cart stores "0", so the icon is cleared as well.
            preference.savePreferences(getActivity(), "user_cart_count", String.valueOf(0));
            ((HomeScreen) getActivity()).updateCartIcon();
            noDataTv.setVisibility(View.VISIBLE);
            bottomView.setVisibility(View.GONE);
            cartList.setVisibility(View.GONE);
        }
    }

    /**
     * Issues the GET for the cart. Its handlers parse the response into canArrList, orderPending,
     * minimumQuantity and grandTotal, then call setView. Both updateCart and removeItemFromCart
     * reuse it as their refresh step.
     */
    private void getCartDetails() {
        String url = "https://store.example/index.php?route=rest/cart/cart";
        JsonObjectRequest postRequest = new JsonObjectRequest(Request.Method.GET, url, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // The response can arrive after the fragment is detached. Without a context there
                // is nothing to render or toast, so the callback returns.
                if (getActivity() == null) return;
                Log.e(TAG, "Cart Success -->" + response.toString());
                try {
                    boolean success = response.getBoolean("success");
                    // The list is reset before success is checked. On the "Cart is empty" reply,
                    // setView therefore sees zero rows and shows the empty state.
                    canArrList = new ArrayList<CartDTO>();
                    if (success) {
                        JSONObject cartData = response.getJSONObject("data");
                        orderPending = cartData.getBoolean("orderpending");
                        minimumQuantity = cartData.getString("minimum");
                        JSONArray jsonProductsArr = cartData.getJSONArray("products");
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

                        JSONArray jsonTotalArr = cartData.getJSONArray("totals");
                        for (int i = 0; i < jsonTotalArr.length(); i++) {
                            JSONObject innerTotalArr = jsonTotalArr.getJSONObject(i);
                            // The second totals entry is taken as the grand total
                            if (i == 1) {
                                // getInt on a numeric string truncates it, so "1250.75" shows as
                                // 1250. Non-numeric text throws JSONException, which skips setView
                                // and only dismisses the HUD.
                                grandTotal = innerTotalArr.getInt("text");
                                updateTotal();
                            }
                        }
                        // Runs only after all rows and totals are parsed, so the saved count and
                        // the adapter see the complete list.
                        setView();
                    } else {
                        // The only failure reply treated as a normal state. Any other error text
                        // gets a generic toast and leaves the previous screen as it was.
                        if (response.getString("error").equalsIgnoreCase("Cart is empty")) {
                            setView();
                        } else {
                            Utils.showToast(getActivity(), "Something went wrong");
                        }
                        progressBar.dismiss();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    progressBar.dismiss();
                    Log.e(TAG, "-->" + e.toString());
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (getActivity() == null) return;
                Log.e(TAG, "-->" + error.toString());
                // A null networkResponse means no HTTP reply arrived. Of those cases, only a
                // timeout or a lost connection gives feedback. Any reply with a status code gets
                // the generic toast.
                if (error.networkResponse == null) {
                    if (error.getClass().equals(TimeoutError.class)) {
                        Utils.showToast(getActivity(), "Connection Timed Out");
                    } else if (error instanceof NoConnectionError) {
                        // A lost connection shows the same offline snackbar as the check in
                        // onCreateView, instead of a toast.
                        setLayoutVisible();
                    }
                } else {
                    Utils.showToast(getActivity(), "Something went wrong, Please try again later");
                }
                progressBar.dismiss();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/json");
                // The stored token is used as the whole header value, with no scheme prefix added
                // here.
                headers.put("Authorization", accessToken);
                return headers;
            }
        };
        int socketTimeout = 30000;// 30 seconds
        // A 30-second timeout with zero retries, so each cart call is attempted exactly once and
        // the backoff multiplier has no effect.
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        postRequest.setRetryPolicy(policy);
        MyApplication.getInstance().addToRequestQueue(postRequest);
    }

    private void getCartDetails1() {
        String url = "https://store.example/index.php?route=rest/cart/cart";

        StringRequest sr = new StringRequest(com.android.volley.Request.Method.GET,
                url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            Log.e(TAG, " Success -->" + response.toString());
                        } catch (Exception jex) {
                            jex.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (error.networkResponse == null) {
                            if (error.getClass().equals(TimeoutError.class)) {
                            }
                        } else {
                        }
                    }
                }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();

                params.put("Content-Type", "application/json");
                params.put("Authorization", "Basic <BASIC_AUTH_CREDENTIALS>");

                return params;
            }
        };

        int socketTimeout = 30000;// 30 seconds
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        sr.setRetryPolicy(policy);
        MyApplication.getInstance().addToRequestQueue(sr);
    }

    /**
     * Offline state: hides the totals and shows a single-line snackbar with a CLOSE action.
     */
    private void setLayoutVisible() {
        totalLayout.setVisibility(View.GONE);
        mSnackBar.setVisibility(View.VISIBLE);
        mSnackBar.applyStyle(R.style.SnackBarSingleLine)
                .text("Can't connect right now")
                .actionText("CLOSE")
                .duration(0)
                .show();
    }

    private void updateTotal() {
        // The font is loaded from assets on each call. Both labels need it so the backtick prefix
        // is drawn as the currency sign.
        Typeface face = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Rupee_Foradian.ttf");
        subTotal.setTypeface(face);
        total.setTypeface(face);
        // In the Rupee font the backtick is drawn as the rupee sign
        total.setText("`" + grandTotal);
        subTotal.setText("`" + grandTotal);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_continue:
                // A pending order is checked before the minimum, so its message wins when both
                // apply.
                if (orderPending) {
                    Utils.showToast(getActivity(), "You have an order to be delivered, you can order again if your Previous Order is delivered");
                    return;
                }
                if (!minimumQuantity.equalsIgnoreCase("")) {
                    Utils.showToast(getActivity(), minimumQuantity);
                    return;
                }
                // Reuses a checkout fragment already registered under that tag, and creates one
                // only if none is found. The Add More branch below does the same for the product
                // list.
                Fragment fragment = getFragmentManager().findFragmentByTag("Checkout Screen");
                if (fragment == null) {
                    fragment = new CheckoutFragment();
                }
                ((HomeScreen) getActivity()).replaceFragment(fragment);
                break;
            case R.id.btn_add_more:
                Fragment f = getFragmentManager().findFragmentByTag("Product List Fragment");
                if (f == null) {
                    f = new ProductListFragment();
                }
                ((HomeScreen) getActivity()).replaceFragment(f);
                break;
        }
    }

    /**
     * Sets one cart row to a new quantity, using that row's key. The HUD shown here stays up
     * through the follow-up getCartDetails call and is dismissed by that call's handlers.
     */
    public void updateCart(int count, String key) {
        progressBar.show();
        String url = "https://store.example/index.php?route=rest/cart/cart";
        JSONObject quantityJSON = new JSONObject();
        JSONObject credentialsJSON = new JSONObject();
        try {
            // The body nests the key under quantity with the count as a string. For example, key
            // "abc" and count 3 give {"quantity":{"abc":"3"}}.
            credentialsJSON.put(key, String.valueOf(count));
            quantityJSON.put("quantity", credentialsJSON);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.e("Json kums--->", "" + quantityJSON.toString());
        JsonObjectRequest postRequest = new JsonObjectRequest(Request.Method.PUT, url, quantityJSON, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (getActivity() == null) return;
                Log.e(TAG, " Success -->" + response.toString());
                try {
                    boolean success = response.getBoolean("success");
                    if (success) {
                        ((HomeScreen) getActivity()).updateCartIcon();
                        // Re-fetches the whole cart so the rows, totals and saved count reflect
                        // the server after the change.
                        getCartDetails();

                    } else {
                        progressBar.dismiss();
                        Utils.showToast(getActivity(), "Something went wrong");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    progressBar.dismiss();
                    Log.e(TAG, "-->" + e.toString());
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (getActivity() == null) return;
                Log.e(TAG, "-->" + error.toString());
                if (error.networkResponse == null) {
                    if (error.getClass().equals(TimeoutError.class)) {
                        Utils.showToast(getActivity(), "Connection Timed Out");
                    } else if (error instanceof NoConnectionError) {
                        Utils.showToast(getActivity(), "Can't connect right now");
                    }
                } else {
                    Utils.showToast(getActivity(), "Something went wrong, Please try again later");
                }
                progressBar.dismiss();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/json");
                headers.put("Authorization", accessToken);
                return headers;
            }
        };
        int socketTimeout = 30000;// 30 seconds
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        postRequest.setRetryPolicy(policy);
        MyApplication.getInstance().addToRequestQueue(postRequest);
    }

    /**
     * Deletes one cart row by its key. As in updateCart, the HUD stays up until the re-fetch
     * finishes or a failure dismisses it.
     */
    public void removeItemFromCart(String key) {
        progressBar.show();
        String url = "https://store.example/index.php?route=rest/cart/delete";
        Map<String, String> jsonParams = new HashMap<String, String>();
        // The row key is sent under the product_id field of the POST body.
        jsonParams.put("product_id", key);
        Log.e(TAG, " Key -->" + new JSONObject(jsonParams));
        JsonObjectRequest postRequest = new JsonObjectRequest(Request.Method.POST, url, new JSONObject(jsonParams),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (getActivity() == null) return;
                        Log.e(TAG, "Delete Item Success -->" + response.toString());
                        try {
                            boolean success = response.getBoolean("success");
                            if (success) {
                                // The re-fetch is queued before the icon refresh. That refresh
                                // therefore still reads the old count, and the updated count
                                // appears once setView runs.
                                getCartDetails();
                                ((HomeScreen) getActivity()).updateCartIcon();
                            } else {
                                progressBar.dismiss();
                                Utils.showToast(getActivity(), "Something went wrong");
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            progressBar.dismiss();
                            Log.e(TAG, "-->" + e.toString());
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (getActivity() == null) return;
                Log.e(TAG, "-->" + error.toString());
                if (error.networkResponse == null) {
                    if (error.getClass().equals(TimeoutError.class)) {
                        Utils.showToast(getActivity(), "Connection Timed Out");
                    } else if (error instanceof NoConnectionError) {
                        Utils.showToast(getActivity(), "Can't connect right now");
                    }
                } else {
                    Utils.showToast(getActivity(), "Something went wrong, Please try again later");
                }
                progressBar.dismiss();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/json");
                headers.put("Authorization", accessToken);
                return headers;
            }
        };
        int socketTimeout = 30000;// 30 seconds
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        postRequest.setRetryPolicy(policy);
        MyApplication.getInstance().addToRequestQueue(postRequest);
    }

}
