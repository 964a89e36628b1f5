/*
 * Binds a list of cart entries to RecyclerView rows that show the product name, image, quantity,
 * unit price and line total. The constructor sets up the shared ImageLoader singleton and its
 * display options. onBindViewHolder fills each row and chooses the price by whether the entry has
 * an image URL. The ViewHolder's plus and minus listeners then change the count text and recompute
 * the total in place. The entry list sits in a static field, so those listeners index it by row
 * position without holding the adapter, and the entries themselves are never changed: counts live
 * only in the row's TextView.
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
import com.branobex.model.CartDTO;
import com.branobex.utils.ChangeTypeFace;
import com.branobex.utils.Utils;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.List;

/**
 * This Adapter is used to display the Cart Products
 * added by customers.
 */
public class CheckListAdapter extends RecyclerView.Adapter<CheckListAdapter.ViewHolder> implements AdapterView.OnItemClickListener {

    /**
     * Rebuilt by each constructor and passed to every displayImage call made in onBindViewHolder.
     */
    private static DisplayImageOptions defaultOptions;
    public static final String TAG = "Check List Adapter";
    /**
     * Static, so every adapter instance and every ViewHolder listener reads whichever list the
     * last constructor stored.
     */
    private static List<CartDTO> mListItemsCard = null;
    private Activity mActivity;
    private ImageLoader imageLoader;

    /**
     * Stores the list in a static field, so every ViewHolder, including those of earlier
     * adapters, reads the list passed to the most recently built adapter.
     */
    public  CheckListAdapter(Activity activity, List<CartDTO> data) {
        mListItemsCard = data;
        mActivity = activity;

        // Caches images in memory and on disk and honours EXIF orientation. RGB_565 uses 2 bytes
        // per pixel, and the displayer rounds corners with a radius of 20.
        defaultOptions = new DisplayImageOptions.Builder().cacheInMemory(true)
                .cacheOnDisk(true).considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565).displayer(new RoundedBitmapDisplayer(20))
                .build();

        // The disc cache gets 100 * 1024 * 1024 = 104,857,600 bytes, and the weak memory cache
        // lets the garbage collector reclaim bitmaps.
        ImageLoaderConfiguration globalImageConfig = new ImageLoaderConfiguration.Builder(
                mActivity).defaultDisplayImageOptions(defaultOptions).memoryCache(
                new WeakMemoryCache()).
                        discCacheSize(100 * 1024 * 1024).build();
        // getInstance returns one process-wide loader. In Universal Image Loader, init has no
        // effect once a configuration is set, so only the first init in the process takes hold.
        this.imageLoader = ImageLoader.getInstance();
        this.imageLoader.init(globalImageConfig);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // attachToRoot is false because RecyclerView attaches the row itself.
        View view = LayoutInflater.from(viewGroup.getContext()).inflate
                (R.layout.check_list_row, viewGroup, false);
        ViewHolder holder = new ViewHolder(mActivity,view);
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int i) {
        CartDTO itemCardView = mListItemsCard.get(i);
        viewHolder.productName.setText(itemCardView.getName());

        Typeface rupeeFont = Typeface.createFromAsset(mActivity
                .getAssets(), "fonts/Rupee_Foradian.ttf");
        viewHolder.totalPrice.setTypeface(rupeeFont);
        viewHolder.unitPrice.setTypeface(rupeeFont);

        // Must come before the price lines, because both branches read the count back from this
        // TextView.
        viewHolder.totalCount.setText(itemCardView.getQuantity() + "");

        //---- Fonts Customization-------
        ChangeTypeFace.overrideComfortaaRegularFont(mActivity, viewHolder.productName);

        ChangeTypeFace.overrideComfortaaRegularFont(mActivity, viewHolder.totalPriceTv);
        ChangeTypeFace.overrideComfortaaRegularFont(mActivity, viewHolder.unitPriceTv);
        ChangeTypeFace.overrideComfortaaRegularFont(mActivity, viewHolder.totalCount);
        ChangeTypeFace.overrideComfortaaRegularFont(mActivity, viewHolder.quantityPriceTv);

        // A null image URL throws NullPointerException here. An empty URL selects the empty-can
        // price and hides the count buttons.
        if(itemCardView.getImageUrl().equalsIgnoreCase(""))
        {
            viewHolder.minusBtn.setVisibility(View.GONE);
            viewHolder.plusBtn.setVisibility(View.GONE);
            viewHolder.minusBtn.setEnabled(false);
            viewHolder.plusBtn.setEnabled(false);

            // Example: if getIntegerValue gives 50 and the quantity is 3, unit shows `50 and total
            // shows `150.
            viewHolder.unitPrice.setText("`"+ Utils.getIntegerValue(itemCardView.getEmptyCanPrice()));
            int totalCv = Integer.parseInt(viewHolder.totalCount.getText().toString());
            viewHolder.totalPrice.setText("`"+(totalCv *Utils.getIntegerValue(itemCardView.getEmptyCanPrice())));
        }
        else {
            // Visibility and enabled state are reset in this branch because a recycled holder may
            // still carry the hidden buttons of an earlier empty-URL bind.
            viewHolder.minusBtn.setVisibility(View.VISIBLE);
            viewHolder.plusBtn.setVisibility(View.VISIBLE);
            viewHolder.minusBtn.setEnabled(true);
            viewHolder.plusBtn.setEnabled(true);
            viewHolder.unitPrice.setText("`"+Utils.getIntegerValue(itemCardView.getSellingPrice()));
            int totalCv = Integer.parseInt(viewHolder.totalCount.getText().toString());
            viewHolder.totalPrice.setText("`"+(totalCv * Utils.getIntegerValue(itemCardView.getSellingPrice())));
        }


        // Loads asynchronously into productImg. An empty URL is also handed to the loader.
        String imgUrl = itemCardView.getImageUrl();
        Log.e("Image URL-->", ""+ imgUrl);
        this.imageLoader.displayImage(imgUrl, viewHolder.productImg, defaultOptions);

    }

    @Override
    public int getItemCount() {
        // Counts the static list, which is the list from the most recent constructor.
        return mListItemsCard.size();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

    }

    /**
     * Static nested class, so its listeners reach the outer static list directly.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ImageView productImg,plusBtn,minusBtn;
        public TextView productName,totalPrice, unitPrice, totalCount,unitPriceTv,
                totalPriceTv,quantityPriceTv;
        public LinearLayout countLayout;
        private Activity mActivity;


        public ViewHolder(final Activity activity, View view) {
            super(view);
            mActivity = activity;

            productImg = (ImageView) view.findViewById(R.id.productImg);
            productName = (TextView) view.findViewById(R.id.productName);
            totalPrice = (TextView) view.findViewById(R.id.totalPrice);
            unitPrice = (TextView) view.findViewById(R.id.unitPrice);
            totalCount = (TextView) view.findViewById(R.id.tv_count);
            unitPriceTv = (TextView) view.findViewById(R.id.unitPriceTv);
            totalPriceTv = (TextView) view.findViewById(R.id.totalPriceTv);
            quantityPriceTv = (TextView) view.findViewById(R.id.quantyiPriceTv);
            minusBtn = (ImageView) view.findViewById(R.id.btn_minus);
            plusBtn = (ImageView) view.findViewById(R.id.btn_plus);
            countLayout = (LinearLayout) view.findViewById(R.id.layout_count);


            view.setOnClickListener(new View.OnClickListener() {
                @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                @Override
                public void onClick(View view) {

                }
            });

            // Decrements the count until it equals the entry's stored quantity, then disables
            // minus instead. With quantity 2, clicks take the count 4 → 3 → 2, and the next click
            // only disables the button.
            minusBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int position = getPosition();
                    int totalCv = Integer.parseInt(totalCount.getText().toString());

                    if(totalCv == mListItemsCard.get(position).getQuantity()){
                        minusBtn.setEnabled(false);
                    }else {
                        totalCount.setText((totalCv - 1) + "");
                    }

                    // Always uses the selling price. Only rows with an image URL show the buttons,
                    // and those rows were bound with the selling price too.
                    totalPrice.setText("`" +(Integer.parseInt(totalCount.getText().toString())
                            *Utils.getIntegerValue(mListItemsCard.get(position).getSellingPrice())));
                }
            });

            plusBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int position = getPosition();
                    int totalCv = Integer.parseInt(totalCount.getText().toString());

                    // Always adds one. Minus is enabled when the count was already at or above the
                    // stored quantity and disabled otherwise. With quantity 2, a count of 2
                    // becomes 3 and re-enables minus.
                    if(totalCv >= mListItemsCard.get(position).getQuantity()){
                        minusBtn.setEnabled(true);
                        totalCount.setText((totalCv + 1) + "");
                    }else {

                        minusBtn.setEnabled(false);
                        totalCount.setText((totalCv + 1) + "");
                    }

                    totalPrice.setText("`" +(Integer.parseInt(totalCount.getText().toString())
                            *Utils.getIntegerValue(mListItemsCard.get(position).getSellingPrice())));
                }
            });
        }
    }
}
