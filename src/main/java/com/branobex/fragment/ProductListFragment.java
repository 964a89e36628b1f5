/*
 * Loads the product catalogue from the shop's REST feed into a two-column RecyclerView, reloads it
 * on pull-down, and opens ProductDetailListFragment when an item is tapped. getDataFromUrl parses
 * the JSON reply into canArrList and stores the "firstorder" flag in preferences. It then hands
 * the list to setView, which binds the adapter and the click handler. addProductToCart posts one
 * unit of a product to the cart and, like the detail screen, saves the server's cart total and
 * asks HomeScreen to update its icon. Loading shows the swipe-refresh spinner, while the cart call
 * uses the KProgressHUD.
 */
package com.branobex.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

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
import com.branobex.adapter.ThingRecyclerAdapter;
import com.branobex.adapter.api.BaseRecyclerAdapter;
import com.branobex.app.MyApplication;
import com.rey.material.widget.SnackBar;
import com.branobex.model.CanDTO;
import com.branobex.utils.ConnectionDetector;
import com.branobex.utils.SharedPrefs;
import com.branobex.utils.Utils;
import com.branobex.view.transition.TransitionHelper;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.melnykov.fab.FloatingActionButton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductListFragment extends TransitionHelper.BaseFragment implements View.OnClickListener,SwipeRefreshLayout.OnRefreshListener {

    public static final String TAG = "Product List Fragment";
    private View view;
    private RecyclerView productList;
    /**
     * Replaced, not appended to, on every successful load; it is also passed whole to the detail
     * fragment, which pages through the same products.
     */
    private ArrayList<CanDTO> canArrList = new ArrayList<>();
    private FloatingActionButton mFloatingActionButton;
    private ThingRecyclerAdapter recyclerAdapter;
    /**
     * Layout toggle state read by onClick; false makes the next tap choose the grid, true makes it
     * choose the single-column list.
     */
    private boolean gridViewVisible = false;
    private KProgressHUD progressBar;
    private SwipeRefreshLayout swipeRefreshLayout;
    private String accessToken = "";
    private SharedPrefs preference;
    private SnackBar mSnackBar;
    /**
     * Host activity captured in onCreateView; the cart callbacks use it for preferences and
     * toasts.
     */
    private Activity context;
    private FrameLayout totalLayout;
    /**
     * Value of the reply's "firstorder" field, or "0" when that field is absent; saved as
     * "first_login".
     */
    private String firstLogin = "";

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view=inflater.inflate(R.layout.product_list_fragment,container,false);
        // loadInfoView needs the inflated view and a HomeScreen host; loadInitialInfo must run
        // before preference is read two lines below.
        loadInfoView();         // Load View Information
        loadInitialInfo();      // Load Required Information
        context=getActivity();
        accessToken = preference.readPreferences(getActivity(), "access_token", "");
        swipeRefreshLayout.setOnRefreshListener(this);
        mFloatingActionButton.setVisibility(View.GONE);
        progressBar = KProgressHUD.create(getActivity())
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("Please wait")
                .setCancellable(true);
        if (ConnectionDetector.isConnectingToInternet(getActivity())) {
            // Posting defers the spinner and the first load until the view has been attached and
            // laid out; a SwipeRefreshLayout told to refresh earlier may not show its indicator.
            swipeRefreshLayout.post(new Runnable() {
                @Override
                public void run() {
                    swipeRefreshLayout.setRefreshing(true);
                    getDataFromUrl();
                }
            });
            mSnackBar.setVisibility(View.GONE);
        }else{
          // When offline at creation, no load is started here; the content is hidden and the snack
          // bar is shown instead.
          setLayoutVisible();
        }
        // Two columns, scrolling vertically, not reversed.
        final GridLayoutManager gridLayoutManagerVertical = new GridLayoutManager(getActivity(), 2,LinearLayoutManager.VERTICAL, false);
        productList.setHasFixedSize(true);
        productList.setLayoutManager(gridLayoutManagerVertical);
        productList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Pull-to-refresh is enabled only while item 0 is fully visible; once item 2 is
                // the first complete one, a downward drag scrolls the list instead of reloading.
                // When no item is fully visible the call returns -1, which also disables it.
                swipeRefreshLayout.setEnabled(gridLayoutManagerVertical.findFirstCompletelyVisibleItemPosition() == 0);
            }
        });
        mFloatingActionButton.setOnClickListener(this);
        return view;
    }

    /**
     * Offline state shared by creation and by a failed load: the whole product frame is hidden and
     * the host's single-line snack bar with a CLOSE action is shown.
     */
    private void setLayoutVisible(){
        totalLayout.setVisibility(View.GONE);
        mSnackBar.setVisibility(View.VISIBLE);
        mSnackBar
                .applyStyle(R.style.SnackBarSingleLine)
                .text("Can't connect right now")
                .actionText("CLOSE")
                .duration(0)
                .show();
    }

    private void loadInitialInfo() {
        // The adapter receives this fragment as well as the activity.
        recyclerAdapter = new ThingRecyclerAdapter(getActivity(), this);
        preference=new SharedPrefs(getActivity());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fragment_recyler_view_float_action_button:
                // Each tap flips between a one-column LinearLayoutManager and a fresh two-column
                // grid, swapping the button icon to the other mode.
                if (gridViewVisible) {
                    gridViewVisible = false;
                    mFloatingActionButton.setImageDrawable(getResources().getDrawable(R.mipmap.ic_view_grid));
                    productList.setLayoutManager(new LinearLayoutManager(getActivity()));
                } else {
                    gridViewVisible = true;
                    mFloatingActionButton.setImageDrawable(getResources().getDrawable(R.mipmap.ic_view_stream));
                    final GridLayoutManager gridLayoutManagerVertical = new GridLayoutManager(getActivity(), 2, LinearLayoutManager.VERTICAL, false);
                    productList.setHasFixedSize(true);
                    productList.setLayoutManager(gridLayoutManagerVertical);
                }
                break;
        }
    }

    private void setView(){
        mSnackBar.setVisibility(View.GONE);
        // The adapter is filled before it is attached at the end, and the click handler is
        // registered again on every successful load.
        recyclerAdapter.updateList(canArrList);
        totalLayout.setVisibility(View.VISIBLE);
        recyclerAdapter.setOnItemClickListener(new BaseRecyclerAdapter.OnItemClickListener<CanDTO>() {
            @Override
            public void onItemClick(View view, CanDTO item, boolean isLongClick) {
                // The tag is the same string as ProductDetailListFragment.TAG; only a newly
                // created fragment gets arguments, and an instance already registered under that
                // tag is shown as it is.
                Fragment fragment = getActivity().getFragmentManager().findFragmentByTag("Product List Detail");
                if (fragment == null) {
                    fragment = new ProductDetailListFragment();
                    Bundle bundle = new Bundle();
                    // The keys "itemId" and "array" are the ones ProductDetailListFragment reads
                    // to pick its starting page.
                    bundle.putInt("itemId", item.getId());
                    bundle.putSerializable("array", canArrList);
                    fragment.setArguments(bundle);
                }
                ((HomeScreen)getActivity()).replaceFragment(fragment);
            }
        });
        productList.setAdapter(recyclerAdapter);
    }

    /**
     * Always asks for quantity 1 of the given product; results are reported through showSuccess or
     * showError, or through the error listener's toasts.
     */
    public void addProductToCart(int productId){
        progressBar.show();
        Map<String, String> jsonParams = new HashMap<String, String>();
        jsonParams.put("product_id", String.valueOf(productId));
        jsonParams.put("quantity", String.valueOf(1));
        JsonObjectRequest postRequest = new JsonObjectRequest(
                Request.Method.POST, "https://shop.example/index.php?route=rest/cart/cart", new JSONObject(jsonParams),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (getActivity() == null) return;
                        Log.e("Success --->",""+response.toString());
                        try{
                            boolean success=response.getBoolean("success");
                            if(success){
                                int totalCount=response.getInt("total");
                                // The server's total cart count is stored as text under
                                // "user_cart_count" before HomeScreen redraws its icon.
                                preference.savePreferences(context,"user_cart_count",String.valueOf(totalCount));
                                ((HomeScreen)getActivity()).updateCartIcon();
                                showSuccess();
                            }else{
                                showError();
                            }
                        }catch (JSONException e){
                            e.printStackTrace();
                            showError();
                        }
                    }
                },
                new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error)
                    {
                        // A timeout and an HTTP error status both show the not-added message, and
                        // a lost connection shows its own message; any other error without a
                        // response only closes the HUD.
                        if (error.networkResponse == null) {
                            if (error.getClass().equals(TimeoutError.class)) {
                                Utils.showToast(context, "Products not added to cart. Please try again");
                            } else if (error instanceof NoConnectionError) {
                                Utils.showToast(context, "Can't connect right now");
                            }
                        } else {
                            Utils.showToast(context, "Products not added to cart. Please try again");
                        }
                        progressBar.dismiss();
                    }
                }
        ){//-----------Header Call -----------------------------
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/json");
                // The token read at creation is sent unchanged as the Authorization header.
                headers.put("Authorization", accessToken);
                return headers;
            }
        };

        int socketTimeout = 30000;//30 seconds
        // One attempt only, waiting up to 30000 ms.
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 0, 1.0F);//0 means no retry
        postRequest.setRetryPolicy(policy);
        MyApplication.getInstance().addToRequestQueue(postRequest);
    }

    private void showError() {
        progressBar.dismiss();
        Utils.showToast(context, "Products not added to cart. Please try again");
    }

    private void showSuccess() {
        progressBar.dismiss();
        Utils.showToast(context, "Products added to cart");
    }

    private void getDataFromUrl() {
        // Also set by the posted runnable and by the swipe gesture itself, so every load path
        // shows the spinner until a callback clears it.
        swipeRefreshLayout.setRefreshing(true);
        StringRequest sr = new StringRequest(
                Request.Method.GET,"https://shop.example/index.php?route=feed/rest_api/products",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Replies may arrive after the fragment has left its activity; the reply
                        // is then dropped and the spinner state is left as it is.
                        if (getActivity() == null) return;
                        Log.e("Response Robin--->", "" + response);
                        try {
                            JSONObject reader = new JSONObject(response);
                            boolean success = reader.getBoolean("success");
                            Log.e("Can List Response --->", "" + reader.toString());
                            // When "success" is false the old list and adapter stay in place, and
                            // only the spinner is stopped.
                            if (success) {
                                if (reader.has("firstorder")) {
                                    firstLogin = reader.getString("firstorder");
                                }else{
                                    firstLogin = "0";
                                }
                                // Saved before HomeScreen.refreshPreference on the next line, so
                                // the host reads the new value.
                                preference.savePreferences(getActivity(), "first_login", firstLogin);
                                ((HomeScreen) getActivity()).refreshPreference();
                                JSONArray productList = reader.getJSONArray("data");
                                // A fresh list for each reply means a pull-to-refresh shows
                                // exactly the server's current products, with no duplicates
                                // carried over from the previous load.
                                canArrList = new ArrayList<>();
                                for (int i = 0; i < productList.length(); i++) {
                                    JSONObject jsonObject = productList.getJSONObject(i);
                                    CanDTO product=new CanDTO();
                                    product.setId(jsonObject.getInt("id"));
                                    product.setName(jsonObject.getString("name"));
                                    product.setPrice(jsonObject.getDouble("price"));
                                    // Reading the field as a string tells an empty value from a
                                    // number: "" leaves the special price unset, while "12.5" or
                                    // 12.5 becomes 12.5, since getDouble also parses numeric
                                    // strings.
                                    if(!jsonObject.getString("special").isEmpty()){
                                        product.setSpecial(jsonObject.getDouble("special"));
                                    }
                                    product.setImage(jsonObject.getString("image"));
                                    canArrList.add(product);
                                }
                                setView();
                                Log.e("Can List --->",""+canArrList.size());
                            }
                            swipeRefreshLayout.setRefreshing(false);
                        } catch (JSONException e) {
                            Log.e("Error --->", "" + e.toString());
                            e.printStackTrace();
                            swipeRefreshLayout.setRefreshing(false);
                        }
                    }
                },
                new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error)
                    {
                        if (getActivity() == null) return;
                        Log.e("Error --->",""+error.toString());
                        // A timeout gets a toast, a lost connection switches to the offline
                        // layout, and an HTTP error status gets the generic message; other errors
                        // without a response only stop the spinner.
                        if (error.networkResponse == null) {
                            if (error.getClass().equals(TimeoutError.class)) {
                                Utils.showToast(getActivity(), "Connection Timed Out");
                            } else if (error instanceof NoConnectionError) {
                               setLayoutVisible();
                            }
                        } else {
                            Utils.showToast(getActivity(), "Something went wrong, Please try again later");
                        }
                        progressBar.dismiss();
                        swipeRefreshLayout.setRefreshing(false);
                    }
                }
        ){//-----------Header Call -----------------------------
            @Override
            public Map<String, String> getHeaders()  throws AuthFailureError {
                Log.e("Product List Fragment", "--> Header Called");
                Map<String, String>  params = new HashMap<String, String>();
                params.put("Content-Type", "application/json");
                params.put("Authorization", accessToken);
                return params;
            }
        };
        int socketTimeout = 30000;//30 seconds
        // Zero retries with a 1.0 backoff multiplier gives a single attempt with a 30000 ms
        // timeout.
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 0, 1.0F);
        sr.setRetryPolicy(policy);
        MyApplication.getInstance().addToRequestQueue(sr);
    }

    @Override
    public void onRefresh() {
        // Reloads the whole catalogue; the swipe gesture can only start while the top item is
        // fully visible.
        getDataFromUrl();
    }

    private void loadInfoView() {
        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_layout);
        productList = (RecyclerView) view.findViewById(R.id.productList);
        mFloatingActionButton = (FloatingActionButton) view.findViewById(R.id.fragment_recyler_view_float_action_button);
        totalLayout=(FrameLayout)view.findViewById(R.id.totalLayout);
        // The snack bar belongs to the host HomeScreen, so this cast requires that host.
        mSnackBar = ((HomeScreen) getActivity()).getSnackBar();
    }
}
