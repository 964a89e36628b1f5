/*
 * Shows a list of CanDTO products in a RecyclerView, one product_grid_row per item, with the name,
 * a struck-through list price, a special price and an image. The constructor keeps the list and
 * activity and configures the shared ImageLoader. onCreateViewHolder inflates a row and wraps it
 * in a ViewHolder that caches its child views. onBindViewHolder then reads the item at the given
 * position and writes its fields into those views, fetching the image through the loader.
 */
package com.branobex.adapter;

import android.annotation.TargetApi;
import android.app.Activity;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.branobex.R;
import com.branobex.model.CanDTO;
import com.branobex.utils.ChangeTypeFace;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.List;

public class ProductListAdapter extends RecyclerView.Adapter<ProductListAdapter.ViewHolder> implements AdapterView.OnItemClickListener {
    /**
     * Holds the caller's list by reference, so getItemCount and onBindViewHolder see whatever that
     * list contains at the time they run.
     */
    private List<CanDTO> mListItemsCard = null;
    private Activity mActivity;
    private ImageLoader imageLoader;

    public static class ViewHolder extends RecyclerView.ViewHolder {

        public ImageView productImg;
        public TextView productName;
        public TextView productPrice;
        public TextView sellingPrice;


        private Activity mActivity;

        public ViewHolder(Activity activity, View itemView) {
            super(itemView);

            mActivity = activity;

            productImg = (ImageView) itemView.findViewById(R.id.productImg);
            productName = (TextView) itemView.findViewById(R.id.productName);
            productPrice = (TextView) itemView.findViewById(R.id.productRate);
            sellingPrice = (TextView) itemView.findViewById(R.id.sellingPrice);

            itemView.setOnClickListener(new View.OnClickListener() {
                @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                @Override
                public void onClick(View v) {

                }
            });
        }
    }

    public ProductListAdapter(Activity activity, List<CanDTO> listItemsCard) {
        mListItemsCard = listItemsCard;
        mActivity = activity;
        // getInstance returns a process-wide singleton, so the default configuration passed to
        // init here applies to every other user of that loader too.
        imageLoader = ImageLoader.getInstance();
        imageLoader.init(ImageLoaderConfiguration.createDefault(activity));
    }

    @Override
    public ProductListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView attaches the row itself; passing parent
        // still lets the row's layout params be resolved.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.product_grid_row, parent, false);

        ViewHolder holder = new ViewHolder(mActivity,view);
        return holder;
    }

    @Override
    public void onBindViewHolder(ProductListAdapter.ViewHolder holder, int position) {
        CanDTO itemCardView = mListItemsCard.get(position);

        holder.productName.setText(itemCardView.getName());

        // The asset font is created on every bind and given to both price views, so the backtick
        // prefixed below is drawn with this font's glyph.
        Typeface myTypeface = Typeface.createFromAsset(mActivity.getAssets(), "fonts/Rupee_Foradian.ttf");
        holder.productPrice.setTypeface(myTypeface);
        holder.sellingPrice.setTypeface(myTypeface);
        holder.productPrice.setText("`" + itemCardView.getPrice());
        // OR-ing keeps the view's existing paint flags and only adds strike-through; nothing in
        // this adapter clears it, so every bound row shows the list price struck.
        holder.productPrice.setPaintFlags(holder.productPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        // A special value of 99.0, for example, is shown as the text `99.0 in the asset font.
        holder.sellingPrice.setText("`" + itemCardView.getSpecial());


        ChangeTypeFace.overrideComfortaaBoldFont(mActivity, holder.productName);
        String imgUrl = itemCardView.getImage();

        // With no display options this uses the loader's default options and fills the ImageView
        // asynchronously from the item's URL.
        imageLoader.displayImage(imgUrl, holder.productImg);

    }

    @Override
    public int getItemCount() {
        return mListItemsCard.size();

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id){

    }

}
