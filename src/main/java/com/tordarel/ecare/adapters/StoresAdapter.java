/*
 * Lists stores in a ListView, one row per store showing city, address and, when a reference
 * location was supplied, the distance. setItems replaces the list and the coordinates together and
 * then redraws. getView reuses row views through a Holder kept in each view's tag, and labels come
 * from App string lookup by key.
 */
package com.tordarel.ecare.adapters;

import android.app.Application;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.tordarel.ecare.App;
import com.tordarel.ecare.R;
import com.tordarel.ecare.model.Store;

import java.text.DecimalFormat;
import java.util.List;

public class StoresAdapter extends BaseAdapter {
	
	private List<Store> mStoresList;
	private Context mContext;
    private double mLatitude;
    private double mLongitude;
    private App mApp;
	
	public StoresAdapter(Context context, Application application) {
		mContext = context;
        mApp = (App)application;
	}
	
	/**
	 * The coordinates only act as a flag here: they decide whether distances are shown, and are
	 * not used to compute them.
	 */
	public void setItems(List<Store> items, double latitude, double longitude) {
		mStoresList = items;
        this.mLatitude = latitude;
        this.mLongitude = longitude;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mStoresList.size();
	}

	@Override
	public Store getItem(int position) {
		return mStoresList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Store store = getItem(position);
		
		LayoutInflater inflater = LayoutInflater.from(mContext);
		
		Holder holder;
		// A new row is inflated only when no recycled view is given, and the Holder stored in its
		// tag saves repeated findViewById calls.
		if(convertView == null) {
			convertView = inflater.inflate(R.layout.store_item_row, null);
			holder = new Holder();
			holder.mStoreCity = ((TextView)convertView.findViewById(R.id.textView_store_name));
            holder.mStoreAddress = ((TextView)convertView.findViewById(R.id.textView_store_address));
			holder.mStoreKilometres = ((TextView)convertView.findViewById(R.id.textView_store_distance));
			convertView.setTag(holder);
		} else {
			holder = (Holder)convertView.getTag();
		}

		holder.mStoreCity.setText(store.mCity);
        holder.mStoreAddress.setText(store.mAddress);
		// The distance shows when either coordinate is nonzero; with both at zero the distance
		// view is not set. The value is divided by 1000 and formatted to at most two decimals, so
		// 1234 gives "1.23" followed by the text for key "kilometres".
		if(mLatitude != 0 || mLongitude != 0) {
			DecimalFormat df =new DecimalFormat("#.##");
			double distanceDouble = Double.valueOf(store.mDistance);
			holder.mStoreKilometres.setText(df.format(distanceDouble/1000.)+((getString("kilometres"))));
		}

		return convertView;
	}

    private String getString(String key){
        return mApp.getString(key);
    }
	
	class Holder {
		TextView mStoreCity;
        TextView mStoreAddress;
		TextView mStoreKilometres;
	}
}
