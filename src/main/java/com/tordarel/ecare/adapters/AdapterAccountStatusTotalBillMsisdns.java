/*
 * Shows a list of MsisdnObject numbers in a ListView, one number per row. Rows are reused through
 * a Holder kept in the view tag.
 */
package com.tordarel.ecare.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.tordarel.ecare.R;
import com.tordarel.ecare.model.MsisdnObject;

import java.util.ArrayList;

public class AdapterAccountStatusTotalBillMsisdns extends BaseAdapter {
    private ArrayList<MsisdnObject> mArrayListMsisdns = new ArrayList<>();

    private Context mContext;

    public AdapterAccountStatusTotalBillMsisdns(Context context) {
        this.mContext = context;
    }

    /**
     * Only swaps the list and does not call notifyDataSetChanged. The caller must notify the
     * adapter, or set the list before the adapter is attached, for the change to show. The list
     * must be non-null, because getCount reads its size directly.
     */
    public void setMsisdnItems(ArrayList<MsisdnObject> arrayListMsisdns) {
        this.mArrayListMsisdns = arrayListMsisdns;
    }

    public int getCount() {
        return mArrayListMsisdns.size();
    }

    public MsisdnObject getItem(int position) {
        return mArrayListMsisdns.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {

        MsisdnObject msisdnObject = (MsisdnObject) getItem(position);

        LayoutInflater inflater = LayoutInflater.from(mContext);

        Holder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.account_status_msisdn_row, null);
            holder = new Holder();
            holder.mMsisdn = convertView.findViewById(R.id.textView_acccount_status_ben_msisdn_unbilled_amount_msisdn);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }

        // The row shows the MSISDN string as it is stored.
        holder.mMsisdn.setText(msisdnObject.mMsisdn);
        return convertView;

    }

    class Holder {
        public TextView mMsisdn;
        public TextView mMsisdnAmount;
    }

}
