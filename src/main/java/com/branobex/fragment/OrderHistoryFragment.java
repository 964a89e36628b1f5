/*
 * Lists the signed-in user's orders in a RecyclerView with pull-to-refresh. onCreateView binds the
 * views and reads the access token, then, when online, starts a refresh that calls
 * getOrderHistory. The same fetch runs again through onRefresh. Each successful response rebuilds
 * orderHistoryArrList, and setView switches between the list and the "no data" text depending on
 * whether it is empty. A scroll listener allows the pull gesture only while the first row is fully
 * visible.
 */
package com.branobex.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import com.branobex.adapter.OrderHistoryAdapter;
import com.branobex.app.MyApplication;
import com.rey.material.widget.SnackBar;
import com.branobex.model.OrderHistoryDTO;
import com.branobex.utils.ChangeTypeFace;
import com.branobex.utils.ConnectionDetector;
import com.branobex.utils.SharedPrefs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderHistoryFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

    public static final String TAG = "Order History Fragment";

    private View view;
    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView orderHistoryList;
    private ArrayList<OrderHistoryDTO> orderHistoryArrList = new ArrayList<>();
    private SnackBar mSnackBar;
    private SharedPrefs preference;
    private String accessToken = "";
    private TextView noDataTv;
    /**
     * Scratch fields overwritten on every loop pass in getOrderHistory; they hold only the last
     * order's slot afterwards.
     */
    private String deliverySlotFromStr, deliverySlotToStr;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.order_history_fragment, container, false);

        loadViewComponents();
        loadViewInfo();

        accessToken = preference.readPreferences(getActivity(), "access_token", "");

        ChangeTypeFace.overrideComfortaaBoldFont(getActivity(), noDataTv);

        // Kept final so the scroll listener below can ask it which row is first completely
        // visible.
        final LinearLayoutManager layoutParams = new LinearLayoutManager(getActivity());
        orderHistoryList.setLayoutManager(layoutParams);

        if (ConnectionDetector.isConnectingToInternet(getActivity())) {
            // Deferred through the view's message queue so the refresh indicator is set after the
            // layout is attached, then the fetch starts.
            swipeRefreshLayout.post(new Runnable() {
                @Override
                public void run() {
                    swipeRefreshLayout.setRefreshing(true);
                    getOrderHistory();
                }
            });
        } else {
            // Offline, nothing is fetched; the list keeps whatever the layout shows initially and
            // a snackbar reports the state.
            mSnackBar.setVisibility(View.VISIBLE);
            mSnackBar.applyStyle(R.style.SnackBarSingleLine).
                    text("Can't connect right now").
                    actionText("CLOSE").
                    duration(0).show();
        }

        orderHistoryList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Pull-to-refresh is enabled only when row 0 is fully visible. If the list is
                // scrolled so that row 3 is first, the position is 3 and the gesture is disabled.
                // With no fully visible row the position is -1, which also disables it.
                swipeRefreshLayout.setEnabled(layoutParams.findFirstCompletelyVisibleItemPosition() == 0);
            }
        });

        return view;
    }

    private void loadViewInfo() {
        preference = new SharedPrefs(getActivity());
        mSnackBar = ((HomeScreen) getActivity()).getSnackBar();
        // Registers onRefresh, which refetches without the connectivity check that onCreateView
        // makes.
        swipeRefreshLayout.setOnRefreshListener(this);
    }

    private void getOrderHistory() {

        // The request carries no id, so the server returns the orders for the account named by the
        // Authorization header.
        String url = "https://shop.example/index.php?route=rest/order/orders";
        JsonObjectRequest postRequest = new JsonObjectRequest(Request.Method.GET, url, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // Late responses after detaching are ignored, leaving the refresh indicator
                // untouched.
                if (getActivity() == null) return;
                Log.e(TAG, "Order Success -->" + response.toString());

                try {
                    boolean success = response.getBoolean("success");

                    if (success) {
                        JSONObject dataJson = response.getJSONObject("data");

                        JSONArray orderList = dataJson.getJSONArray("orders");

                        // Replaced only when success is true; otherwise setView redraws the
                        // previous list, or shows "no data" if nothing has loaded yet.
                        orderHistoryArrList = new ArrayList<>();

                        for (int i = 0; i < orderList.length(); i++) {

                            JSONObject jsonObject = orderList.getJSONObject(i);
                            OrderHistoryDTO order = new OrderHistoryDTO();

                            order.setCustomerName(jsonObject.getString("name"));
                            order.setOrderId(jsonObject.getInt("order_id"));
                            order.setOrderDate(jsonObject.getString("date_added"));

                            deliverySlotFromStr = jsonObject.getString("delivery_slot_from");
                            deliverySlotToStr = jsonObject.getString("delivery_slot_to");

                            // The slot is stored unformatted here, whereas the detail screen
                            // formats each end through Utils.dateFormatNote.
                            order.setDeliverySlot(deliverySlotFromStr + " to " + deliverySlotToStr);
                            order.setOrderStatus(jsonObject.getString("status"));
                            order.setPaymentMethod(jsonObject.getString("payment_method"));
                            order.setTotal(Double.parseDouble(jsonObject.getString("total")));

                            orderHistoryArrList.add(order);
                        }
                    }

                    // Runs for both success values, so a false result still refreshes the list and
                    // "no data" visibility.
                    setView();

                    swipeRefreshLayout.setRefreshing(false);

                } catch (JSONException e) {
                    Log.e(TAG, "-->" + e.toString());
                    e.printStackTrace();
                    swipeRefreshLayout.setRefreshing(false);
                }
            }

        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "-->" + error.toString());
                // Failures only stop the spinner; the list keeps its previous contents.
                swipeRefreshLayout.setRefreshing(false);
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
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 0, 1.0f);
        postRequest.setRetryPolicy(policy);
        MyApplication.getInstance().addToRequestQueue(postRequest);
    }

    private void setView() {
        // An empty list, whether from zero orders or no successful load, hides the list and shows
        // noDataTv.
        if (orderHistoryArrList.size() != 0) {
            noDataTv.setVisibility(View.GONE);
            orderHistoryList.setVisibility(View.VISIBLE);
            // The fragment itself is passed to the adapter along with the list, and a new adapter
            // replaces the old one on each load.
            OrderHistoryAdapter orderHistoryAdapter = new OrderHistoryAdapter(getActivity(), orderHistoryArrList, this);
            orderHistoryList.setAdapter(orderHistoryAdapter);
        } else {
            noDataTv.setVisibility(View.VISIBLE);
            orderHistoryList.setVisibility(View.GONE);
        }
    }

    private void loadViewComponents() {
        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_layout);
        orderHistoryList = (RecyclerView) view.findViewById(R.id.orderHistoryList);
        noDataTv = (TextView) view.findViewById(R.id.noData);
    }

    @Override
    public void onRefresh() {
        getOrderHistory();
    }
}
