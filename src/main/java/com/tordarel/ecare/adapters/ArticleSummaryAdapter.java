/*
 * Shows the title of each ArticleSummaryItem in a ListView row. setItems replaces the list and
 * refreshes, a null list shows nothing, and rows are reused through a ViewHolder kept in the view
 * tag.
 */
package com.tordarel.ecare.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.tordarel.ecare.R;
import com.tordarel.ecare.model.ArticleSummaryItem;

import java.util.List;

public class ArticleSummaryAdapter extends BaseAdapter {
    private Context mContext;
    private List<ArticleSummaryItem> mItems;

    public ArticleSummaryAdapter(Context context) {
        this.mContext = context;
    }

    public void setItems(List<ArticleSummaryItem> items) {
        this.mItems = items;
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // A null list, before or after setItems, shows zero rows.
        return mItems == null ? 0 : mItems.size();
    }

    @Override
    public Object getItem(int param) {
        return mItems.get(param);
    }

    @Override
    public long getItemId(int param) {
        return param;
    }

    @Override
    public View getView(int param, View convertView, ViewGroup parent) {
        View view = convertView;
        // Inflates and builds the holder only for new rows. Recycled rows already carry one in
        // their tag.
        if (view == null) {
            LayoutInflater inflater = LayoutInflater.from(mContext);
            view = inflater.inflate(R.layout.item_article_summary, null);

            ViewHolder holder = new ViewHolder();
            holder.mTitle = view.findViewById(R.id.title_text_view);
            view.setTag(holder);
        }
        ViewHolder holder = (ViewHolder) view.getTag();
        // Reads the title from the current list at this position on each bind, so recycled rows
        // show fresh text.
        holder.mTitle.setText(mItems.get(param).mTitle);
        return view;
    }

    private static class ViewHolder {
        TextView mTitle;
    }
}
