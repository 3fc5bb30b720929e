/*
 * Supplies a BaseAdapter-backed list with one text row per string, keeping each row's TextView in
 * a holder stored as the view's tag so reused rows skip findViewById. setData only swaps the list
 * reference without calling notifyDataSetChanged, so the caller triggers the redraw.
 */
package com.tordarel.ecare.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.tordarel.ecare.R;

import java.util.ArrayList;

public class MsisdnAdapter extends BaseAdapter {

    private Context mContext;
    private ArrayList<String> mMsisdns;

    public MsisdnAdapter(Context context) {
        mContext = context;
    }

    public void setData(ArrayList<String> msisdns) {
        mMsisdns = msisdns;
    }

    @Override
    public int getCount() {
        // A null list reports zero rows, so getView and getItem are not reached before setData.
        return mMsisdns != null ? mMsisdns.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return mMsisdns.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // Only fresh views are inflated and given a holder; recycled views already carry one,
        // which is read back from the tag below.
        if (view == null) {
            view = LayoutInflater.from(mContext).inflate(R.layout.item_msisdn, parent, false);

            ViewHolder viewHolder = new ViewHolder();
            viewHolder.mMsisdn = view.findViewById(R.id.msisdn_text_view);

            view.setTag(viewHolder);
        }

        String msisdn = mMsisdns.get(position);
        ViewHolder viewHolder = (ViewHolder) view.getTag();

        viewHolder.mMsisdn.setText(msisdn);

        return view;
    }

    private static class ViewHolder {
        public TextView mMsisdn;
    }

}
