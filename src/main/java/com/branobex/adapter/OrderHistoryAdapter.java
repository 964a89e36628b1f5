/*
 * Binds order-history entries to RecyclerView rows showing the order id, date, slot, payment
 * method, a colour-coded status and the total. Each row's details text opens an order-detail
 * fragment through the hosting HomeScreen, passing the order id and status in a Bundle. The list
 * is held statically so the static ViewHolder's listener can index it by position. Every holder
 * therefore reads the list of the most recently constructed adapter.
 */
package com.branobex.adapter;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.branobex.R;
import com.branobex.activity.HomeScreen;
import com.branobex.fragment.OrderDetailFragment;
import com.branobex.fragment.OrderHistoryFragment;
import com.branobex.model.OrderHistoryDTO;
import com.branobex.utils.ChangeTypeFace;
import com.branobex.utils.Utils;

import java.util.List;

public class OrderHistoryAdapter extends RecyclerView.Adapter<OrderHistoryAdapter.ViewHolder> implements AdapterView.OnItemClickListener {

    /**
     * Shared by all instances and holders, and replaced by each constructor.
     */
    private static List<OrderHistoryDTO> mListItemsCard = null;
    private Activity mActivity;

    /**
     * The fragment argument is not kept.
     */
    public OrderHistoryAdapter(Activity activity, List<OrderHistoryDTO> data, OrderHistoryFragment orderFragment) {
        mListItemsCard = data;
        mActivity = activity;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate
                (R.layout.order_history_row, viewGroup, false);
        ViewHolder holder = new ViewHolder(mActivity, view);
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int i) {
        OrderHistoryDTO itemCardView = mListItemsCard.get(i);

        viewHolder.orderId.setText("Order Id : #"+itemCardView.getOrderId());
        viewHolder.orderDate.setText("Order Date : "+itemCardView.getOrderDate());
        // Concatenating with "" shows the text "null" instead of throwing when a getter returns
        // null.
        viewHolder.deliverySlot.setText(itemCardView.getDeliverySlot()+"");

        viewHolder.paymentMethod.setText(itemCardView.getPaymentMethod()+"");
        viewHolder.deliveryStatus.setText(itemCardView.getOrderStatus() + "");

        // Case-insensitive match: Delivered, Complete and Shipped turn green, and any other status
        // gets the error colour. A null status throws here.
        if (itemCardView.getOrderStatus().equalsIgnoreCase("Delivered")
                || itemCardView.getOrderStatus().equalsIgnoreCase("Complete")
                || itemCardView.getOrderStatus().equalsIgnoreCase("Shipped")) {
            // Both branches set a colour because a recycled holder keeps the colour of its
            // previous bind.
            viewHolder.deliveryStatus.setTextColor(mActivity.getResources().getColor(R.color.green));
        } else {
            viewHolder.deliveryStatus.setTextColor(mActivity.getResources().getColor(R.color.app_error));
        }

        //---- Fonts Customization-------
        ChangeTypeFace.overrideComfortaaRegularFont(mActivity, viewHolder.totalLayout);

        // The font is loaded from assets again on every bind.
        Typeface rupeeFont = Typeface.createFromAsset(mActivity
                .getAssets(), "fonts/Rupee_Foradian.ttf");
        viewHolder.totalCost.setTypeface(rupeeFont);

        // Example: if getIntegerValue gives 250, the text reads "Total : `250".
        viewHolder.totalCost.setText("Total : `" + Utils.getIntegerValue(itemCardView.getTotal()));
    }

    @Override
    public int getItemCount() {
        return mListItemsCard.size();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView orderId;
        public TextView orderDate;
        public TextView deliverySlot;
        public TextView paymentMethod;
        public TextView deliveryStatus;
        public TextView totalCost;
        public TextView viewDetails;
        private LinearLayout totalLayout;

        private Activity mActivity;

        public ViewHolder(final Activity activity, View view) {
            super(view);
            mActivity = activity;

            orderId = (TextView) view.findViewById(R.id.orderId);
            orderDate = (TextView) view.findViewById(R.id.orderDate);
            deliverySlot = (TextView) view.findViewById(R.id.deliverySlot);
            paymentMethod = (TextView) view.findViewById(R.id.paymentMethod);
            deliveryStatus = (TextView) view.findViewById(R.id.deliveryStatus);
            totalCost = (TextView) view.findViewById(R.id.totalCost);
            viewDetails = (TextView) view.findViewById(R.id.viewDetails);

            totalLayout = (LinearLayout) view.findViewById(R.id.totalLayout);

            viewDetails.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The holder's current position indexes the static list.
                    int position = getPosition();
                    Bundle bundle = new Bundle();
                    bundle.putInt("orderId", mListItemsCard.get(position).getOrderId());
                    bundle.putString("orderStatus", mListItemsCard.get(position).getOrderStatus());

                    // If a fragment with this tag already exists, it is passed on as it is, and
                    // the bundle built above is not applied to it.
                    Fragment fragment = mActivity.getFragmentManager().findFragmentByTag("Order Detail Screen");

                    // mActivity must be a HomeScreen, or the cast below throws ClassCastException.
                    if (fragment == null) {
                        fragment = new OrderDetailFragment();
                        fragment.setArguments(bundle);
                    }

                    ((HomeScreen) mActivity).replaceFragment(fragment);

                }
            });

            // Row taps have an empty handler, so only the details text reacts.
            view.setOnClickListener(new View.OnClickListener() {
                @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                @Override
                public void onClick(View view) {


                }
            });
        }
    }
}
