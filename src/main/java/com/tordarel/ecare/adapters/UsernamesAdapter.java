/*
 * Shows usernames in a ListView as rows with a radio button, checking only the row whose position
 * equals the selected index. Neither setData nor setSelectedIndex calls notifyDataSetChanged, so
 * rows change only when the list next requests views.
 */
package com.tordarel.ecare.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import com.tordarel.ecare.R;

import java.util.ArrayList;

public class UsernamesAdapter extends BaseAdapter {
	
	private ArrayList<String> mUsernames;
	private Context mContext;
    /**
     * -1 matches no position, so no radio button is checked until an index is set.
     */
    private int mSelectedPosition = -1;
	
	public UsernamesAdapter(Context context) {
		mContext = context;
	}
	
	public void setData(ArrayList<String> items) {
		mUsernames = items;
	}

	@Override
	public int getCount() {
		// A null list counts as zero rows.
		return mUsernames != null ? mUsernames.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return mUsernames.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

    public void setSelectedIndex(int index) {
        mSelectedPosition = index;
    }
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A holder is created only for a newly inflated row; both new and recycled rows then read
		// it back from the tag.
		if(convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.username_item, parent, false);
			ViewHolder holder = new ViewHolder();
			holder.mUsername = convertView.findViewById(R.id.textViewUsername);
            holder.mRadioButtonUsername = convertView.findViewById(R.id.radioUsername);
			convertView.setTag(holder);
		}
		
		String username = mUsernames.get(position);
		ViewHolder holder = (ViewHolder)convertView.getTag();
		holder.mUsername.setText(username);

        holder.mRadioButtonUsername.setChecked((position == mSelectedPosition));

		return convertView;
	}
	
	private static class ViewHolder {
		public TextView mUsername;
        RadioButton mRadioButtonUsername;
	}

}
