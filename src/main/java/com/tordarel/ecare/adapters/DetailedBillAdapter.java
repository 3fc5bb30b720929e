/*
 * Fills a ListView with detailed bill lines, one detailed_bill_item row for each DetailedBillItem.
 * getView reuses recycled rows and keeps their text views in a ViewHolder stored as the row's tag,
 * so view lookups happen only when a row is first inflated. Each row joins the item's fields into
 * four text columns plus the amount.
 */
package com.tordarel.ecare.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.tordarel.ecare.R;
import com.tordarel.ecare.model.DetailedBillItem;

import java.util.ArrayList;
import java.util.Locale;

public class DetailedBillAdapter extends BaseAdapter {

	private Context mContext;
	private ArrayList<DetailedBillItem> mDetailedBillItems;

	public DetailedBillAdapter(Context context) {
		mContext = context;
	}

	/**
	 * Only swaps the list reference; a list already on screen isn't redrawn until
	 * notifyDataSetChanged is called on this adapter.
	 */
	public void setData(ArrayList<DetailedBillItem> detailedBillItems) {
		mDetailedBillItems = detailedBillItems;
	}

	@Override
	public int getCount() {
		return mDetailedBillItems != null ? mDetailedBillItems.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return mDetailedBillItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View item = convertView;

		// A new row is inflated and its views are cached in the tag only when there is nothing to
		// recycle; the holder is read back from the tag below on every call.
		if (item == null) {

			item = LayoutInflater.from(mContext).inflate(
					R.layout.detailed_bill_item, parent, false);

			ViewHolder holder = new ViewHolder();
			holder.mDateTime = (TextView) item
					.findViewById(R.id.date_time_field);
			holder.mDurationVolume = (TextView) item
					.findViewById(R.id.duration_volume_field);
			holder.mZoneProvider = (TextView) item
					.findViewById(R.id.zone_provider_field);
			holder.mDialedApn = (TextView) item
					.findViewById(R.id.dialed_apn_field);
			holder.mNet = item.findViewById(R.id.net_field);

			item.setTag(holder);
		}

		DetailedBillItem detailedBillItem = mDetailedBillItems.get(position);
		ViewHolder holder = (ViewHolder) item.getTag();

		// Date and time are each optional. The date parts are joined by dots and the time goes on
		// a second line, so a row with only a time starts with a line break.
		String vDateTime = "";
		if(detailedBillItem.mHasDate){
			vDateTime += String.format(Locale.US,"%s.%s.%s", detailedBillItem.mDate.mDay,
					detailedBillItem.mDate.mMonth, detailedBillItem.mDate.mYear);
		}
		if(detailedBillItem.mHasTime){
			vDateTime += "\n" + detailedBillItem.mTime.toString();
		}
		holder.mDateTime.setText(vDateTime);

		String vDurationVolume = "";
		if(detailedBillItem.mHasDuration){
			vDurationVolume += detailedBillItem.mDuration.toString();
		}
		// Volume and unit are shown for every unit except sms (in any case), and they are appended
		// straight after the duration with no separator.
		if(!detailedBillItem.mUnit.equalsIgnoreCase("sms")){
			vDurationVolume += detailedBillItem.mVolume.toString();
			vDurationVolume += " " + detailedBillItem.mUnit;
		}
		holder.mDurationVolume.setText(vDurationVolume);

		String vZoneProvider = "";
		vZoneProvider += detailedBillItem.mCategory + "\n"
				+ detailedBillItem.mProvider;
		holder.mZoneProvider.setText(vZoneProvider);

		holder.mDialedApn.setText(detailedBillItem.mDialedApn);

		holder.mNet.setText(detailedBillItem.mAmount);

		return item;
	}

	private static class ViewHolder {

		TextView mDateTime;
		TextView mDurationVolume;
		TextView mZoneProvider;
		TextView mDialedApn;
		TextView mNet;

	}

}
