/*
 * Fills a RecyclerView with cart rows from a CartDTO list. Each row shows the name, image,
 * quantity, unit price and a total equal to the quantity times the unit price. The plus and minus
 * buttons change the quantity shown and report the new value with the item key to
 * CartFragment.updateCart. The remove action passes the key to removeItemFromCart. The list, image
 * options and fragment are static fields, so the static ViewHolder's listeners can reach them, and
 * each new adapter replaces them for every holder. Items whose name contains "empty can" hide
 * their quantity and remove controls.
 */
package com.branobex.adapter;

import android.annotation.TargetApi;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.branobex.R;
import com.branobex.fragment.CartFragment;
import com.branobex.model.CartDTO;
import com.branobex.utils.ChangeTypeFace;
import com.branobex.utils.Utils;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.List;

public class CartListAdapter extends RecyclerView.Adapter<CartListAdapter.ViewHolder>
        implements AdapterView.OnItemClickListener {

    /**
     * Static so the static ViewHolder can index it by position; constructing another adapter swaps
     * in that adapter's list for all rows.
     */
    private static List<CartDTO> mListItemsCard = null;
    private Activity mActivity;
    public static final String TAG = "Cart Adapter";
    private static DisplayImageOptions defaultOptions;
    private static CartFragment myFragment;
    private ImageLoader imageLoader;

    public CartListAdapter(Activity activity, List<CartDTO> listItemsCard,
                           CartFragment mFragment) {
        mListItemsCard = listItemsCard;
        this.mActivity = activity;

        // Images are cached in memory and on disk, decoded as RGB_565 and drawn with corners
        // rounded by a radius of 20.
        defaultOptions = new DisplayImageOptions.Builder().cacheInMemory(true)
                .cacheOnDisk(true).considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .displayer(new RoundedBitmapDisplayer(20))
                .build();
        // The disk cache limit is 100 * 1024 * 1024 = 104,857,600 bytes. The shared ImageLoader
        // singleton is initialised with this configuration on each construction.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
                mActivity)
                .defaultDisplayImageOptions(defaultOptions)
                .memoryCache(new WeakMemoryCache())
                .discCacheSize(100 * 1024 * 1024).build();
        imageLoader = ImageLoader.getInstance();
        imageLoader.init(config);
        myFragment = mFragment;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(
                R.layout.cart_list_row, parent, false);
        return new ViewHolder(mActivity, v);
    }


    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        CartDTO itemCardView = mListItemsCard.get(position);
        holder.productName.setText(itemCardView.getName());
        // The font is loaded from assets on every bind and applied to both price views, so the
        // prefix character below is drawn in it.
        Typeface face = Typeface.createFromAsset(mActivity.getAssets(), "fonts/Rupee_Foradian.ttf");
        holder.totalPrice.setTypeface(face);
        holder.unitPrice.setTypeface(face);
        // The quantity is written as text; the total-price line parses this same text back to an
        // int.
        holder.totalCount.setText(""+itemCardView.getQuantity());
        holder.addItem.setVisibility(View.INVISIBLE);
        ChangeTypeFace.overrideComfortaaRegularFont(mActivity, holder.productName);
        ChangeTypeFace.overrideComfortaaRegularFont(mActivity, holder.addItem);
        ChangeTypeFace.overrideComfortaaRegularFont(mActivity, holder.removeItem);
        ChangeTypeFace.overrideComfortaaRegularFont(mActivity, holder.totalPriceTv);
        ChangeTypeFace.overrideComfortaaRegularFont(mActivity, holder.unitPriceTv);
        ChangeTypeFace.overrideComfortaaRegularFont(mActivity, holder.totalCount);
        // The substring match is case-sensitive. Both branches set visibility and enabled state
        // explicitly because recycled holders keep whatever the previous row set.
        if(itemCardView.getName().contains("empty can")) {
            holder.removeLayout.setVisibility(View.GONE);
            holder.bandView.setVisibility(View.GONE);
            holder.minusBtn.setVisibility(View.GONE);
            holder.plusBtn.setVisibility(View.GONE);
            holder.minusBtn.setEnabled(false);
            holder.plusBtn.setEnabled(false);
        } else {
            holder.removeLayout.setVisibility(View.VISIBLE);
            holder.bandView.setVisibility(View.VISIBLE);
            holder.minusBtn.setVisibility(View.VISIBLE);
            holder.plusBtn.setVisibility(View.VISIBLE);
            holder.minusBtn.setEnabled(true);
            holder.plusBtn.setEnabled(true);
        }
        String imgUrl = itemCardView.getImageUrl();
        holder.unitPrice.setText("`"+ Utils.getIntegerValue(itemCardView.getSellingPrice()));
        // Example: a quantity of 3 and a getIntegerValue result of 40 give a total text of "`120".
        holder.totalPrice.setText("`"+Integer.parseInt(holder.totalCount.getText().toString()) * Utils.getIntegerValue(itemCardView.getSellingPrice()));
        imageLoader.displayImage(imgUrl, holder.productImg, defaultOptions);
    }

    @Override
    public int getItemCount() {
        return mListItemsCard.size();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

    }

    /**
     * Static nested holder: its click listeners work only through the static list and fragment
     * fields, not through an adapter instance.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        public ImageView productImg, plusBtn, minusBtn;
        public TextView productName, totalCount,
                totalPrice, unitPrice, addItem,
                removeItem, totalPriceTv, unitPriceTv;
        private Activity mActivity;
        public View bandView;
        public LinearLayout countLayout, removeLayout;

        public ViewHolder(Activity activity, View itemView) {
            super(itemView);
            mActivity = activity;
            productImg = (ImageView) itemView
                    .findViewById(R.id.productImg);
            productName = (TextView) itemView.findViewById(R.id.productName);
            totalPrice = (TextView) itemView.findViewById(R.id.totalPrice);
            unitPrice = (TextView) itemView.findViewById(R.id.unitPrice);
            totalCount = (TextView) itemView.findViewById(R.id.tv_count);
            addItem = (TextView) itemView.findViewById(R.id.addItem);
            unitPriceTv = (TextView) itemView.findViewById(R.id.unitPriceTv);
            totalPriceTv = (TextView) itemView.findViewById(R.id.totalPriceTv);
            removeItem = (TextView) itemView.findViewById(R.id.removeItem);
            minusBtn = (ImageView) itemView.findViewById(R.id.btn_minus);
            plusBtn = (ImageView) itemView.findViewById(R.id.btn_plus);
            countLayout = (LinearLayout) itemView.findViewById(R.id.layout_count);
            removeLayout = (LinearLayout) itemView.findViewById(R.id.removeLayout);
            bandView = itemView.findViewById(R.id.bandView);

            // Whole-row taps are consumed with no action.
            itemView.setOnClickListener(new View.OnClickListener() {
                @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                @Override
                public void onClick(View v) {
                }
            });

            minusBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getPosition gives the row's adapter position, used to look up the CartDTO
                    // key.
                    int position = getPosition();
                    int count = Integer.parseInt(totalCount.getText().toString());
                    // At a count of 1 nothing is decremented and updateCart is not called; the
                    // minus button is only disabled. Example: "3" becomes "2", then updateCart(2,
                    // key).
                    if(count == 1) {
                        minusBtn.setEnabled(false);
                    } else {
                        totalCount.setText(""+(count - 1));
                        myFragment.updateCart(Integer.parseInt(totalCount.getText().toString()),
                                mListItemsCard.get(position).getKey());
                    }
                }
            });

            plusBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = getPosition();
                    int count = Integer.parseInt(totalCount.getText().toString());
                    // Both branches add one and then report the new count. A count of 1 or more
                    // re-enables minus; below 1 (for example 0 → 1) minus stays disabled.
                    if(count >= 1) {
                        minusBtn.setEnabled(true);
                        totalCount.setText(""+(count + 1));
                    } else {
                        minusBtn.setEnabled(false);
                        totalCount.setText(""+(count + 1));
                    }
                    myFragment.updateCart(Integer.parseInt(totalCount.getText().toString()),
                            mListItemsCard.get(position).getKey());
                }
            });

            // Only passes the row's key to the fragment; this adapter does not change its list
            // here.
            removeItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = getPosition();
                    Log.e("Product Name", "-->" + mListItemsCard.get(position).getName());
                    Log.e("Product Key", "-->" + mListItemsCard.get(position).getKey());
                    String key = mListItemsCard.get(position).getKey();
                    myFragment.removeItemFromCart(key);

                }
            });
        }
    }

}
