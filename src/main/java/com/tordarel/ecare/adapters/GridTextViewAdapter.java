/*
 * Shows a list of strings in item_promo_channel rows of a RecyclerView, each one trimmed; setData
 * swaps the list and redraws all rows.
 */
package com.tordarel.ecare.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.tordarel.ecare.R;

import java.util.List;

public class GridTextViewAdapter extends RecyclerView.Adapter<GridTextViewAdapter.ViewHolder> {
    private List<String> data;

    /**
     * The list is held by reference, not copied.
     */
    public GridTextViewAdapter(List<String> items) {
        this.data = items;
    }

    public void setData(List<String> items) {
        data = items;
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {

        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_promo_channel, parent, false);

        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        // Any exception here, such as one from a null entry, is swallowed, so that row keeps
        // whatever text its holder last had, or none.
        try {
            holder.text_view.setText(data.get(position).trim());
        } catch (Exception e){

        }

    }

    @Override
    public int getItemCount() {
        // A null list is shown as empty rather than causing an error.
        if (data == null)
            return 0;
        return data.size();
    }



    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView text_view;


        ViewHolder(final View parent) {
            super(parent);

            text_view = parent.findViewById(R.id.text_view);

        }
    }
}
