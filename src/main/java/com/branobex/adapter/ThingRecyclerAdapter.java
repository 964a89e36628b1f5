/*
 * Feeds CanDTO products to a BaseRecyclerAdapter, inflating product_grid_row rows and wrapping
 * each in a ThingHolder whose populate method fills the row from an item. The constructor sets up
 * caching and rounded-corner display for the shared ImageLoader singleton and stores the fragment
 * that receives add-to-cart taps. populate shows name and prices, switches between a plain price
 * and a struck price plus special price, loads the image and wires the cart button to the item's
 * id. The configuration, display options and fragment are static, so every constructor call
 * overwrites them for all instances.
 */
package com.branobex.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.branobex.R;
import com.branobex.adapter.api.BaseRecyclerAdapter;
import com.branobex.fragment.ProductListFragment;
import com.branobex.model.CanDTO;
import com.branobex.utils.ChangeTypeFace;
import com.melnykov.fab.FloatingActionButton;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

public class ThingRecyclerAdapter extends BaseRecyclerAdapter<CanDTO> {

    private Activity mActivity;
    /**
     * Static, so these three fields hold the values from the most recently constructed adapter and
     * are shared by all holders.
     */
    private static ImageLoaderConfiguration config;
    private static DisplayImageOptions imgDisplayOptions;
    private ImageLoader imageLoader;
    private static ProductListFragment myFragment;

    public ThingRecyclerAdapter(Activity activity, ProductListFragment mFragment) {
        mActivity = activity;

        // Allows 40 MiB of memory cache, 50 MiB of disk cache and 10 loader threads; init then
        // applies it to the singleton loader.
        config = new ImageLoaderConfiguration.Builder(mActivity)
                .memoryCacheSize(41943040) // 40 MiB
                .discCacheSize(52428800) // 50 MiB
                .threadPoolSize(10)
                .build();

        // Images are cached in memory and on disk, rotated per their EXIF data, decoded as RGB_565
        // (2 bytes per pixel instead of 4 for ARGB_8888) and drawn with a corner radius of 20
        // pixels.
        imgDisplayOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .displayer(new RoundedBitmapDisplayer(20))
                .build();

        imageLoader = ImageLoader.getInstance();
        imageLoader.init(config);
        myFragment = mFragment;
    }

    @Override
    public ThingHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.product_grid_row, parent, false);

        ThingHolder holder = new ThingHolder(view);
        return holder;
    }

    /**
     * An inner class, so it reads mActivity and imageLoader from the enclosing adapter instance.
     */
    public class ThingHolder extends ViewHolder {

        public ImageView productImg;
        public TextView productName;
        public TextView productPrice;
        public TextView sellingPrice;
        public LinearLayout totalLayout;
        public FloatingActionButton addToCart;

        public ThingHolder(View itemView) {
            super(itemView);

            productImg = (ImageView) itemView.findViewById(R.id.productImg);
            productName = (TextView) itemView.findViewById(R.id.productName);
            productPrice = (TextView) itemView.findViewById(R.id.productRate);
            sellingPrice = (TextView) itemView.findViewById(R.id.sellingPrice);
            totalLayout = (LinearLayout) itemView.findViewById(R.id.screen_default_content_main);
            addToCart = (FloatingActionButton) itemView.findViewById(R.id.addToCart);
        }

        @Override
        public void populate(final CanDTO item) {

            ChangeTypeFace.overrideComfortaaBoldFont(mActivity, productName);

            productName.setText(item.getName());
            ChangeTypeFace.overrideComfortaaBoldFont(mActivity, productName);

            // The asset font is created on every populate and shared by both price views, so the
            // backtick prefixes below render with its glyph.
            Typeface myTypeface = Typeface.createFromAsset(mActivity.getAssets(), "fonts/Rupee_Foradian.ttf");
            productPrice.setTypeface(myTypeface);
            sellingPrice.setTypeface(myTypeface);
            productPrice.setText("`" + item.getPrice());
            sellingPrice.setText("`" + item.getSpecial());

            // An exact 0.0 special marks an item with no offer. Because holders are recycled, both
            // branches set visibility, strike flag and colour so a row never keeps a previous
            // item's state. Example: special 0.0 hides sellingPrice and shows the price unstruck
            // in text_rupee_color; special 99.0 shows `99.0 and strikes the price in app_error
            // colour.
            if(item.getSpecial() == 0.0) {
                sellingPrice.setVisibility(View.GONE);
                // AND with the inverted flag clears only strike-through and leaves other paint
                // flags as they were.
                productPrice.setPaintFlags(productPrice.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
                productPrice.setTextColor(mActivity.getResources().getColor(R.color.text_rupee_color));
            } else {
                sellingPrice.setVisibility(View.VISIBLE);
                productPrice.setPaintFlags(productPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                productPrice.setTextColor(mActivity.getResources().getColor(R.color.app_error));
            }

            String imgUrl = item.getImage();
            imageLoader.displayImage(imgUrl, productImg, imgDisplayOptions);

            // Copied into a final local so the anonymous listener can read it; a new listener
            // replaces the old one on each populate.
            final int productId = item.getId();

            addToCart.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Goes through the static field, so the tap reaches whichever fragment the
                    // latest adapter was given.
                    myFragment.addProductToCart(productId);
                }
            });
        }
    }
}
