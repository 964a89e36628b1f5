/*
 * Shows a swipeable pager over the product list handed in by the list screen, opens it on the
 * tapped product, and posts the current page's product with a chosen quantity to the cart
 * endpoint. onCreateView reads the "itemId" and "array" arguments, finds the matching index and
 * wires up the pager, while the page-change listener keeps selectedId in step with the visible
 * page. A tap on the add-to-cart button reads the quantity from the pager adapter and sends one
 * POST. On success the server's cart total is saved to preferences and the host HomeScreen
 * refreshes its cart icon.
 */
package com.branobex.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.branobex.R;
import com.branobex.activity.HomeScreen;
import com.branobex.adapter.ProductDetailViewPagerAdapter;
import com.branobex.app.MyApplication;
import com.rey.material.widget.Button;
import com.rey.material.widget.SnackBar;
import com.branobex.model.CanDTO;
import com.branobex.utils.ChangeTypeFace;
import com.branobex.utils.ConnectionDetector;
import com.branobex.utils.SharedPrefs;
import com.branobex.utils.Utils;
import com.branobex.view.transition.TransitionHelper;
import com.kaopiz.kprogresshud.KProgressHUD;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ProductDetailListFragment extends TransitionHelper.BaseFragment implements View.OnClickListener {

    public static final String TAG = "Product List Detail";
    private View view;
    private ViewPager mViewPager;
    /**
     * Product list received from the arguments; pager pages map one-to-one to its indexes, so a
     * page position is also an index into this list.
     */
    private ArrayList<CanDTO> canArrList = new ArrayList<>();
    private KProgressHUD progressBar;
    private String accessToken = "";
    private SharedPrefs preference;
    private Button addToCart;
    /**
     * Filled in onClick, from the product at selectedId, just before addProductToCart reads it.
     */
    private int productId;
    /**
     * Requested quantity, parsed in onClick from the pager adapter's text value.
     */
    private int totalCount;
    /**
     * Pager page index, not a product id; updated by onPageChangeListener and used to pick the
     * product from canArrList.
     */
    private int selectedId = 0;
    private ProductDetailViewPagerAdapter pagerAdapter;
    private SnackBar mSnackBar;
    private RelativeLayout totalLayout;

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.product_detail_fragment, container, false);
        // Both loaders must run before the next line: preference is created in loadInfoComponents
        // and the views are bound in loadViewComponents.
        loadViewComponents();
        loadInfoComponents();
        accessToken = preference.readPreferences(getActivity(), "access_token", "");
        // Read the selected item id and the product list from the arguments
        Bundle bundle = getArguments();
        // Maps the tapped product id to its list position, e.g. id 42 in the list [7, 42, 9] gives
        // index 1; with no match the pager starts at index 0, and with several matches the last
        // one wins.
        int myInt = bundle.getInt("itemId");
        canArrList = (ArrayList<CanDTO>) bundle.getSerializable("array");
        int selectedId = 0;
        // A missing "array" argument leaves canArrList null, so the search is skipped and the
        // adapter receives that null list.
        if (canArrList != null) {
            for (int i = 0; i < canArrList.size(); i++) {
                if (myInt == canArrList.get(i).getId()) {
                    selectedId = i;
                }
            }
        }
        totalLayout.setVisibility(View.VISIBLE);
        pagerAdapter = new ProductDetailViewPagerAdapter(getActivity(), canArrList);
        // The listener field is initialised when the fragment is constructed, so it is already
        // non-null when registered here.
        mViewPager.setOnPageChangeListener(onPageChangeListener);
        mViewPager.setAdapter(pagerAdapter);
        mViewPager.setCurrentItem(selectedId);
        progressBar = KProgressHUD.create(getActivity())
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("Please wait")
                .setCancellable(true);
        ChangeTypeFace.overrideComfortaaBoldFont(getActivity(), addToCart);
        // When offline at creation, the product layout is hidden and the host's shared snack bar
        // reports it; the button listener is still attached below.
        if (!ConnectionDetector.isConnectingToInternet(getActivity())) {
            totalLayout.setVisibility(View.GONE);
            mSnackBar.setVisibility(View.VISIBLE);
            mSnackBar
                    .applyStyle(R.style.SnackBarSingleLine)
                    .text("Can't connect right now")
                    .actionText("CLOSE")
                    .duration(0)
                    .show();
        }
        addToCart.setOnClickListener(this);
        return view;
    }

    private void loadInfoComponents() {
        // Requires the host to be HomeScreen; the snack bar belongs to the activity, not to this
        // fragment's layout.
        mSnackBar = ((HomeScreen) getActivity()).getSnackBar();
        preference = new SharedPrefs(getActivity());
    }

    private void loadViewComponents() {
        mViewPager = (ViewPager) view.findViewById(R.id.pager);
        totalLayout = (RelativeLayout) view.findViewById(R.id.totalLayout);
        addToCart = (Button) view.findViewById(R.id.btn_addCart);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_addCart:
                // The quantity comes from text held by the adapter and must parse as a base-10
                // int, e.g. "3" gives 3.
                totalCount = Integer.parseInt(pagerAdapter.getTextViewValue());
                productId = canArrList.get(selectedId).getId();
                addProductToCart();
                break;
        }
    }

    private void addProductToCart() {
        // The HUD is closed by setView, showError or the error listener, whichever ends the
        // request.
        progressBar.show();
        Map<String, String> jsonParams = new HashMap<String, String>();
        // Both values go out as JSON strings, e.g. {"product_id":"42","quantity":"3"}.
        jsonParams.put("product_id", String.valueOf(productId));
        jsonParams.put("quantity", String.valueOf(totalCount));
        JsonObjectRequest postRequest = new JsonObjectRequest(
                Request.Method.POST, "https://shop.example/index.php?route=rest/cart/cart", new JSONObject(jsonParams),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // Volley still delivers on the main thread after the fragment has been
                        // detached; with no activity the callback returns without touching the UI.
                        if (getActivity() == null) return;
                        Log.e("Success --->", "" + response.toString());
                        try {
                            boolean success = response.getBoolean("success");
                            if (success) {
                                // This local is the server's total cart count, not the quantity
                                // just added; it is stored as text under "user_cart_count" before
                                // HomeScreen redraws the icon.
                                int totalCount = response.getInt("total");
                                preference.savePreferences(getActivity(), "user_cart_count", String.valueOf(totalCount));
                                ((HomeScreen) getActivity()).updateCartIcon();
                                setView();
                            } else {
                                showError();
                            }
                        } catch (JSONException e) {
                            // A reply lacking "success" or "total", or holding the wrong types, is
                            // reported like a refused add.
                            e.printStackTrace();
                            showError();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (getActivity() == null) return;
                        // With no HTTP response, only a timeout or a lost connection gets a
                        // message, and other such errors just close the HUD; any HTTP error status
                        // gets the generic message.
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
                }
        ) {//-----------Header Call -----------------------------
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/json");
                headers.put("Authorization", accessToken);
                return headers;
            }
        };

        int socketTimeout = 30000;//30 seconds
        // Zero retries with a 1.0 backoff multiplier means exactly one attempt that may wait up to
        // 30000 ms.
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 0, 1.0F);//0 means no retry
        postRequest.setRetryPolicy(policy);
        MyApplication.getInstance().addToRequestQueue(postRequest);
    }

    private void showError() {
        progressBar.dismiss();
        Utils.showToast(getActivity(), "Products not added to cart. Please try again");
    }

    private void setView() {
        progressBar.dismiss();
        Utils.showToast(getActivity(), "Products Added to Cart");
    }


    /**
     * Records each newly selected page so that the next add-to-cart tap targets the product on
     * screen.
     */
    private ViewPager.SimpleOnPageChangeListener onPageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            super.onPageSelected(position);
            selectedId = position;
        }
    };

}
