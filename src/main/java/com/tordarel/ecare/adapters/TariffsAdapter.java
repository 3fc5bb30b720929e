/*
 * Lists tariffs in a ListView, each row with the tariff name and an info icon; tapping the icon
 * passes the tariff's name and description to the TariffClickListener. setItems replaces the list
 * and redraws, and getView reuses rows through a Holder kept in the view tag.
 */
package com.tordarel.ecare.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.tordarel.ecare.R;
import com.tordarel.ecare.model.Tariff;

import java.util.ArrayList;

public class TariffsAdapter extends BaseAdapter {
	
	private ArrayList<Tariff> mItems;
	private Context mContext;
    private TariffClickListener mListener;
	
	public TariffsAdapter(Context context, TariffClickListener listener) {
		mContext = context;
		mListener = listener;
	}
	
	public void setItems(ArrayList<Tariff> items) {
		mItems = items;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public Tariff getItem(int position) {
		return mItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final Tariff tariff = getItem(position);
		
		LayoutInflater inflater = LayoutInflater.from(mContext);
		
		Holder holder;
		// Rows are inflated only when nothing is recycled, and the Holder in the tag avoids
		// repeated view lookups.
		if(convertView == null) {
			convertView = inflater.inflate(R.layout.available_tariff_layout, null);
			holder = new Holder();
			holder.mtariffName = ((TextView)convertView.findViewById(R.id.textView_available_tariff_title));
            holder.mTariffDescription = ((ImageView)convertView.findViewById(R.id.imageView_available_tariff_info));
			convertView.setTag(holder);
		} else {
			holder = (Holder)convertView.getTag();
		}

		holder.mtariffName.setText(tariff.name);

        // A new listener is set on each bind, so a recycled icon reports the tariff now shown in
        // that row; with a null listener the tap does nothing.
        holder.mTariffDescription.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mListener != null)
                    mListener.onTariffInfoClick(tariff.name, tariff.description);
            }
        });
		
		return convertView;
	}
	
	class Holder {
		TextView mtariffName;
		ImageView mTariffDescription;
	}

    /**
     * Receives the title and description of the tapped tariff.
     */
    public interface TariffClickListener {
        void onTariffInfoClick(String tariffTitle, String tariffDescription);
    }
}
