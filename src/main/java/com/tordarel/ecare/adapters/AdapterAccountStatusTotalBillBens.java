/*
 * Lists the beneficiaries (Ben) under one billing account, and each row shows the shared BAN
 * followed by a ben id. setItems sets the BAN and the list together and refreshes. Rows are
 * recycled through a Holder in the view tag.
 */
package com.tordarel.ecare.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.tordarel.ecare.R;
import com.tordarel.ecare.model.Ben;
import com.tordarel.ecare.util.StringUtils;

import java.util.ArrayList;

public class AdapterAccountStatusTotalBillBens extends BaseAdapter {
    private ArrayList<Ben> mArrayListBens = new ArrayList<>();

    private Context mContext;
    private Activity mActivity;

    /**
     * One BAN shared by every row. It is set only together with the list, in setItems.
     */
    private String mBan;

    public AdapterAccountStatusTotalBillBens(Context context, Activity activity) {
        this.mContext = context;
        this.mActivity = activity;
    }

    /**
     * Replaces the BAN and the list in one step so rows never pair an old BAN with new items.
     */
    public void setItems(String ban, ArrayList<Ben> arrayListBens) {
        this.mBan = ban;
        this.mArrayListBens = arrayListBens;
        this.notifyDataSetChanged();
    }

    /**
     * Reads the size directly, so setItems must be given a non-null list.
     */
    public int getCount() {
        return mArrayListBens.size();
    }

    public Ben getItem(int position) {
        return mArrayListBens.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {

        Ben ben = (Ben) getItem(position);
        
        LayoutInflater inflater = LayoutInflater.from(mContext);

        Holder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.account_status_ben_row, null);
            holder = new Holder();
            holder.mBenId = convertView.findViewById(R.id.textView_acccount_status_total_bill_ben_id);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }

        // Builds the label as the BAN, then " / ", then the ben id passed through
        // StringUtils.trimLeadingZeros.
        holder.mBenId.setText(mBan + " / " + StringUtils.trimLeadingZeros(ben.mBenId));

        return convertView;
    }

    private static class Holder {
        public TextView mBenId;

    }

}
