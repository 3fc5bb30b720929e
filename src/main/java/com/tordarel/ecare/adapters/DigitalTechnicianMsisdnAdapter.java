/*
 * Lists phone numbers as tappable rows, each shown with a leading plus and, when known, its
 * installation address. The click listener is taken from the Context given to the constructor, so
 * only a host that implements Listener receives taps. setData replaces the whole list, while
 * updateAdapterWithInstallationAddress swaps in one updated entry and redraws only its row.
 */
package com.tordarel.ecare.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.tordarel.ecare.R;
import com.tordarel.ecare.model.MsisdnObject;

import java.util.List;

public class DigitalTechnicianMsisdnAdapter extends RecyclerView.Adapter<DigitalTechnicianMsisdnAdapter.ViewHolder> {
    private Listener mListener;

    public interface Listener{
        void onMsisdnClickListener(MsisdnObject msisdnObject);
    }

    private List<MsisdnObject> mItems;

    /**
     * If the context doesn't implement Listener, mListener stays null and row taps do nothing.
     */
    public DigitalTechnicianMsisdnAdapter(Context context) {
        if (context instanceof Listener)
            mListener = (Listener) context;
    }


    /**
     * Replaces the list and redraws every row. The list is kept by reference, so later single-item
     * updates also change the caller's list.
     */
    public void setData(List<MsisdnObject> items) {
        mItems = items;
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {

        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.digital_technician_msisdn_item, parent, false);

        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        final MsisdnObject item = mItems.get(position);

        // Colours are set on every bind because holders are reused between rows.
        holder.menu_text_view.setTextColor(ContextCompat.getColor(holder.menu_text_view.getContext(), R.color.lava_black));
        holder.menu_text_view.setText(String.format("+%s", item.mMsisdn));

        // A null or empty address hides the address view, leaving the number alone on the row.
        if (item.installationAddress != null && !item.installationAddress.isEmpty()) {
            holder.menu_address_text_view.setTextColor(ContextCompat.getColor(holder.menu_text_view.getContext(), R.color.lava_black));
            holder.menu_address_text_view.setText(" - " + item.installationAddress);
            holder.menu_address_text_view.setVisibility(View.VISIBLE);
        } else {
            holder.menu_address_text_view.setVisibility(View.GONE);
        }

        holder.itemView.setOnClickListener(v -> {
            if (mListener != null) {
                mListener.onMsisdnClickListener(item);
            }
        });

        //if last item no need to show separator
        if (position == mItems.size() - 1)
            holder.separator.setVisibility(View.GONE);
        else
            holder.separator.setVisibility(View.VISIBLE);
    }

    @Override
    public int getItemCount() {
        if (mItems == null)
            return 0;
        return mItems.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView menu_text_view;
        public TextView menu_address_text_view;
        public View separator;


        ViewHolder(final View parent) {
            super(parent);

            menu_text_view = parent.findViewById(R.id.menu_text_view);
            menu_address_text_view = parent.findViewById(R.id.menu_address_text_view);
            separator = parent.findViewById(R.id.item_separator);
        }
    }

    /**
     * Finds the first item whose mMsisdn equals the given one and replaces it, so only that row is
     * rebound; if nothing matches, nothing changes. setData must have run before this, since the
     * loop reads mItems directly.
     */
    public void updateAdapterWithInstallationAddress(MsisdnObject msisdnObject) {
        for (int i = 0; i < mItems.size(); i++) {
            if (mItems.get(i).mMsisdn.equals(msisdnObject.mMsisdn)) {
                mItems.set(i, msisdnObject);
                notifyItemChanged(i);
                break;
            }
        }
    }
}
