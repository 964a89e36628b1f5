/*
 * Supplies spinner rows that each show one delivery slot as "from to to", taken from a list of
 * slot DTOs. getItem and getItemId both return the position, so callers read the DTO from their
 * own list by index.
 */
package com.branobex.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.branobex.R;
import com.branobex.model.DeliverySlotDTO;
import com.branobex.utils.ChangeTypeFace;

import java.util.ArrayList;

public class DeliverySlotSpinnerAdapter extends BaseAdapter {

	LayoutInflater inflater;
	Activity thisActivity;
	ArrayList<DeliverySlotDTO> itemListArr;
	
	public DeliverySlotSpinnerAdapter(Activity mActivity, ArrayList<DeliverySlotDTO> itemArrList){
		this.thisActivity = mActivity;
		this.itemListArr = itemArrList;
		inflater = (LayoutInflater) thisActivity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	@Override
	public int getCount() {
		return itemListArr.size();
	}

	@Override
	public Object getItem(int pos) {
		return pos;
	}

	@Override
	public long getItemId(int pos) {
		return pos;
	}

	@Override
	public View getView(int pos, View child, ViewGroup parent) {
		// Inflates a fresh row on every call and ignores the recycled child view.
		View row = inflater.inflate(R.layout.product_spin_row, parent, false);
		TextView itemNameTv = (TextView) row.findViewById(R.id.customerNameTv);

		ChangeTypeFace.overrideComfortaaRegularFont(thisActivity,
                itemNameTv);

		itemNameTv.setText(itemListArr.get(pos).getFromTime()+" to "+itemListArr.get(pos).getToTime());

		return row;
	}

	/**
	 * Has no effect. Drop-down rows use getView's layout, because BaseAdapter's getDropDownView
	 * delegates to getView.
	 */
	public void setDropDownViewResource(int simple_spinner_dropdown_item) {
		
	}

}
