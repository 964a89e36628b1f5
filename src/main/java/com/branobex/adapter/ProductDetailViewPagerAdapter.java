/*
 * Builds ViewPager pages, one per can product, each showing the image, name, price and a water
 * cost equal to unit price times a count the user adjusts with plus and minus. A non-zero special
 * price is used when present, and the regular price is then struck through. Otherwise the regular
 * price is used. getTextViewValue reports the current page's count, kept in step by setPrimaryItem
 * and the button listeners. The constructor also initialises the shared ImageLoader singleton.
 */
package com.branobex.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.branobex.R;
import com.branobex.model.CanDTO;
import com.branobex.utils.ChangeTypeFace;
import com.branobex.utils.Utils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.ArrayList;

public class ProductDetailViewPagerAdapter extends PagerAdapter {
	/**
	 * These static fields are overwritten by each new adapter.
	 */
	private static DisplayImageOptions imgDisplayOptions;
	private static ImageLoaderConfiguration config;
	private static ImageLoader imageLoader;
	private Activity mActivity;
	private LayoutInflater mLayoutInflater;
	/**
	 * Holds the count text of the page shown: set when a page becomes the current one, and when
	 * its count is clicked.
	 */
	private String totalCountStr = "";

	private ArrayList<CanDTO> arrList;

	public ProductDetailViewPagerAdapter(Activity context, ArrayList<CanDTO> canList) {
		mActivity = context;
		arrList = canList;
		mLayoutInflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// The memory cache is 41,943,040 bytes (40 × 1024 × 1024), the disc cache 52,428,800
		// bytes, and downloads run on up to 10 threads.
		config = new ImageLoaderConfiguration.Builder(mActivity)
				.memoryCacheSize(41943040) // 40 Mb
				.discCacheSize(50 * 1024 * 1024) // 50 Mb
				.threadPoolSize(10).build();


		imgDisplayOptions = new DisplayImageOptions.Builder().cacheInMemory(true)
				.cacheOnDisk(true).considerExifParams(true)
				.bitmapConfig(Bitmap.Config.RGB_565).displayer(new RoundedBitmapDisplayer(20))
				.build();

		imageLoader = ImageLoader.getInstance();
		imageLoader.init(config);
	}

	@Override
	public int getCount() {
		return arrList.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// The root of pager_item must be a LinearLayout, or the cast in destroyItem throws.
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, final int position) {
		// Inflated unattached. addView at the end of this method puts the page in the container.
		View itemView = mLayoutInflater.inflate(R.layout.pager_item, container, false);

		final ImageView imageView = (ImageView) itemView
				.findViewById(R.id.productImg);

		final ImageView minusBtn = (ImageView) itemView
				.findViewById(R.id.btn_minus);

		final ImageView plusBtn = (ImageView) itemView
				.findViewById(R.id.btn_plus);

		final TextView productName = (TextView) itemView
				.findViewById(R.id.productName);

		final TextView productPrice = (TextView) itemView
				.findViewById(R.id.productRate);

		final TextView sellingPrice = (TextView) itemView
				.findViewById(R.id.sellingPrice);

		final TextView mrpTv = (TextView) itemView
				.findViewById(R.id.mrpTv);

		final TextView waterPrice = (TextView) itemView
				.findViewById(R.id.waterCost);

		final TextView totalCount = (TextView) itemView
				.findViewById(R.id.tv_count);
		// Takes the layout's initial count text, which must parse as an integer for the cost lines
		// below. Until setPrimaryItem runs, the field holds the most recently built page's count.
		totalCountStr = totalCount.getText().toString();

		String imgUrl = arrList.get(position).getImage();
		imageLoader.displayImage(imgUrl, imageView);

		// " 20 ltr" is appended to every product name.
		productName.setText(arrList.get(position).getName()+" 20 ltr");

		Typeface rupeeFont = Typeface.createFromAsset(mActivity
				.getAssets(), "fonts/Rupee_Foradian.ttf");
		productPrice.setTypeface(rupeeFont);
		sellingPrice.setTypeface(rupeeFont);
		waterPrice.setTypeface(rupeeFont);

		productPrice.setText("`"+arrList.get(position).getPrice());
		sellingPrice.setText("PRICE : `"+arrList.get(position).getSpecial());

		// A special price of exactly 0.0 means no offer, so the regular price is used and the
		// special-price line is hidden.
		if(arrList.get(position).getSpecial() == 0.0){
			sellingPrice.setVisibility(View.GONE);
			mrpTv.setText("PRICE : ");

			int totalItem = Integer.parseInt(totalCount.getText().toString());
			// Multiplication binds tighter than +, so the product is appended. With a price whose
			// integer value is 40 and a count of 1, this gives "Water Cost : `40".
			waterPrice.setText("Water Cost : "+"`"+Utils.getIntegerValue(arrList.get(position).getPrice()) * totalItem);
			productPrice.setTextColor(mActivity.getResources().getColor(R.color.text_rupee_color));
		}else {
			int totalItem = Integer.parseInt(totalCount.getText().toString());
			waterPrice.setText("Water Cost : "+"`"+Utils.getIntegerValue(arrList.get(position).getSpecial()) * totalItem);

			sellingPrice.setVisibility(View.VISIBLE);
			// Only set in this branch, since each page is freshly inflated and never starts with
			// the flag.
			productPrice.setPaintFlags(productPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
			productPrice.setTextColor(mActivity.getResources().getColor(R.color.app_error));
		}

		minusBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The count never drops below 1 through this button. It goes 3 → 2 → 1, and a
				// click at 1 only disables minus.
				int totalItem = Integer.parseInt(totalCount.getText().toString());
				if (totalItem == 1) {
					minusBtn.setEnabled(false);
				} else {
					minusBtn.setEnabled(true);
					totalCount.setText((totalItem - 1) + "");
				}

				// Recomputes the cost with the same special-or-regular choice used when the page
				// was built.
				if(arrList.get(position).getSpecial() == 0.0){
					waterPrice.setText("Water Cost : "+"`"+(Utils.getIntegerValue(arrList.get(position).getPrice()) *
							Integer.parseInt(totalCount.getText().toString())));
				}else {
					waterPrice.setText("Water Cost : "+"`"+(Utils.getIntegerValue(arrList.get(position).getSpecial()) *
							Integer.parseInt(totalCount.getText().toString())));
				}
				// Assumes the clicked page is the one on screen, since it overwrites the shared
				// count.
				totalCountStr = totalCount.getText().toString();
			}
		});

		plusBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Always adds one, and re-enables minus when the previous count was 1 or more.
				// Going from 1 to 2 re-enables it.
				int totalItem = Integer.parseInt(totalCount.getText().toString());
				if (totalItem >= 1) {
					minusBtn.setEnabled(true);
					totalCount.setText((totalItem + 1) + "");
				} else{

					minusBtn.setEnabled(false);
					totalCount.setText((totalItem + 1) + "");
				}

				if(arrList.get(position).getSpecial() == 0.0){
					waterPrice.setText("Water Cost : "+"`"+(Utils.getIntegerValue(arrList.get(position).getPrice()) *
							Integer.parseInt(totalCount.getText().toString())));
				}else {
					waterPrice.setText("Water Cost : "+"`"+(Utils.getIntegerValue(arrList.get(position).getSpecial()) *
							Integer.parseInt(totalCount.getText().toString())));
				}
				totalCountStr = totalCount.getText().toString();
			}
		});

		//---- Fonts Customization-------
		ChangeTypeFace.overrideComfortaaBoldFont(mActivity, productName);
		ChangeTypeFace.overrideComfortaaBoldFont(mActivity, totalCount);

		// The returned view is the key object that isViewFromObject compares against.
		container.addView(itemView);
		return itemView;
	}

	@Override
	public void setPrimaryItem(ViewGroup container, int position, Object object) {
		// object is the page view returned by instantiateItem, so its count becomes the reported
		// value whenever it turns current.
		totalCountStr = ((TextView) ((View) object).findViewById(R.id.tv_count)).getText().toString();
	}

	/**
	 * Returns the text as it is, without parsing.
	 */
	public String getTextViewValue(){
		return totalCountStr;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// Pages are not cached. A page brought back into range is rebuilt with its count reset to
		// the layout's initial text.
		container.removeView((LinearLayout) object);
	}
}
