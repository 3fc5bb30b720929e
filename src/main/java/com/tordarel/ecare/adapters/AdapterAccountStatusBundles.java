/*
 * Fills a ListView with AccountStatusBundle rows, each showing a title, a validity date and a
 * progress bar of used against maximum amount. setItems swaps the whole list and asks the list to
 * redraw. getView reuses recycled rows through a Holder kept in the view tag, and on every bind it
 * resets the bar's drawable, text and progress.
 */
package com.tordarel.ecare.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.tordarel.ecare.R;
import com.tordarel.ecare.model.AccountStatusBundle;

import java.util.ArrayList;

public class AdapterAccountStatusBundles extends BaseAdapter {

    private Context mContext;
    /**
     * Starts as an empty list so that counting works before setItems runs. setItems may still
     * store null, which getCount treats as zero rows.
     */
    private ArrayList<AccountStatusBundle> mItems = new ArrayList<AccountStatusBundle>();

    public AdapterAccountStatusBundles(Context context) {
        this.mContext = context;
    }

    /**
     * Replaces the list reference and then triggers a redraw of the visible rows.
     */
    public void setItems(ArrayList<AccountStatusBundle> items) {
        this.mItems = items;
        this.notifyDataSetChanged();
    }

    public int getCount() {
        if (mItems == null) {
            return 0;
        }
        return mItems.size();
    }

    /**
     * Does no bounds or null check. The ListView only asks for positions below getCount.
     */
    public AccountStatusBundle getItem(int position) {
        return mItems.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView( int position, View convertView, ViewGroup parent) {
        View layout = null;

        AccountStatusBundle accountStatusBundle = (AccountStatusBundle) getItem(position);

        LayoutInflater inflater = LayoutInflater.from(mContext);

        Holder holder;
        // With no recycled row, inflates a new one without a parent and stores its Holder in the
        // tag for later reuse.
        if (convertView == null) {
            layout = inflater.inflate(R.layout.bundle_progress_bar_layout, null);
            holder = new Holder();
            holder.mProgressBarBundle = layout.findViewById(R.id.progressBar_account_status_bundle_progress);
            holder.mTextViewBundleName = layout.findViewById(R.id.textView_account_status_bundle_name);
            holder.mTextViewValidity = layout.findViewById(R.id.textView_account_status_bundle_validity);
            layout.setTag(holder);
        } else {
            layout = convertView;
            holder = (Holder) layout.getTag();
        }

        // Loads the progress drawable and applies it on every bind, for new and recycled rows
        // alike.
        Drawable customDrawable = mContext.getResources().getDrawable(R.drawable.bundles_progress_bar);

        holder.mProgressBarBundle.setProgressDrawable(customDrawable);

        holder.mTextViewBundleName.setText(accountStatusBundle.bundleTitle);
        // bundleValidity must be non-null, because its date is read with no check.
        holder.mTextViewValidity.setText(accountStatusBundle.bundleValidity.getValidDate());

        double max = Double.valueOf(accountStatusBundle.maxValue);
        double value = Double.valueOf(accountStatusBundle.usedValue);

        // Only a max below 999,999,999 updates the bar; larger values show an empty bar. Both
        // are cut to int, so max "1500.9" and used "300.4" give 1500 and 300. A
        // NaN max also passes the test and becomes 0.
        if(!(max >= (9.99999999E08)))
        {
            holder.mProgressBarBundle.setMax((int) max);
            holder.mProgressBarBundle.setProgress((int) value);
        }
        else
        {
            // Only the progress is reset here. The max stays whatever an earlier bind of this
            // recycled bar set, and the bar shows empty either way.
            holder.mProgressBarBundle.setProgress(0);
        }

        return layout;
    }

    /**
     * Caches the bar and the two text views of a row.
     */
    class Holder {
        public ProgressBar mProgressBarBundle;
        public TextView mTextViewBundleName;
        public TextView mTextViewValidity;

    }
}
