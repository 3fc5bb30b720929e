package com.tordarel.ecare.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.tordarel.ecare.R;
import com.tordarel.ecare.model.MsisdnObject;
import com.tordarel.ecare.ui.BoldTextView;
import com.tordarel.ecare.util.FirebaseLogHelper;

import java.util.List;

/**
 * Shows the MSISDN list in one of two hosts. With a DialogFragment, rows use white text and a
 * click dismisses the dialog. Without one (fragment is null), rows use black text.
 */
public class SideMenuMsisdnAdapter extends RecyclerView.Adapter<SideMenuMsisdnAdapter.ViewHolder> {

    /**
     * May be null. Null selects the black-text styling, and then a row click dismisses nothing.
     */
    DialogFragment fragment;
    /**
     * Interface that will notify the {@code recipient} components with that MSISDN is selected.
     */
    public interface Listener {
        void onMsisdnClickListener(MsisdnObject msisdn);
    }

    /**
     * Provides a reference to the views for each data item.
     * RecyclerView.Adapter
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public BoldTextView menu_text_view;
        public BoldTextView menu_address_text_view;
        public TextView menu_tariff_text_view;

        ViewHolder(View v) {
            super(v);

            menu_text_view = v.findViewById(R.id.menu_text_view);
            menu_tariff_text_view = v.findViewById(R.id.menu_tariff_text_view);
            menu_address_text_view = v.findViewById(R.id.menu_address_text_view);
        }
    }


    // Store a list of MSISDNs as MsisdnObject objects
    private List<MsisdnObject> mItems;

    // Store the active / selected MSISDN
    private String mActiveItemTag = "";

    // Listener notified when an MSISDN is selected
    private Listener mListener;

    /**
     * The listener is taken only from the context. If the context does not implement Listener, row
     * clicks notify no one. The analytics event is logged only when the context is a Listener and
     * there is no fragment.
     */
    public SideMenuMsisdnAdapter(Context context, DialogFragment fragment) {
        this.fragment = fragment;
        if (context instanceof Listener) {
            mListener = (Listener) context;
            if (fragment == null) {
                FirebaseLogHelper.buttonPressEventWithCategory("BM_MSISDN", "Povekje");
            }
        }
    }

    /**
     * Set the data for MSISDN that will be injected into the drawer
     */
    public void setData(List<MsisdnObject> items) {
        mItems = items;
        notifyDataSetChanged();
    }

    /**
     * Set the MSISDN that is currently active so that it is highlighted
     */
    public void setActiveItem(String activeItemTag) {
        // Matched against MsisdnObject.mMsisdn on bind. The whole list is rebound, so the old
        // highlight is cleared as well.
        mActiveItemTag = activeItemTag;
        notifyDataSetChanged();
    }

    public String getActiveItemTag() {
        return mActiveItemTag;
    }


    @Override
    public SideMenuMsisdnAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.side_menu_msisdn_item, parent, false);

        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        // Retrieve item for the current row
        final MsisdnObject msisdn = mItems.get(position);


        // Update the item to display the active / selected state of the row
        if (msisdn.mMsisdn.equals(mActiveItemTag)) {
            holder.menu_text_view.setTextColor(ContextCompat.getColor(holder.menu_text_view.getContext(), R.color.lava_red));
        } else {
            if (fragment == null) {
                holder.menu_text_view.setTextColor(ContextCompat.getColor(holder.menu_text_view.getContext(), R.color.lava_black));
            } else {
                holder.menu_text_view.setTextColor(Color.WHITE);
            }

        }

        // Show the installation address when available
        if ((msisdn.installationAddress != null) && !msisdn.installationAddress.isEmpty()) {
            if (fragment == null) {
                holder.menu_address_text_view.setTextColor(ContextCompat.getColor(holder.menu_text_view.getContext(), R.color.lava_black));
            } else {
                holder.menu_address_text_view.setTextColor(Color.WHITE);
            }
            holder.menu_address_text_view.setText(msisdn.installationAddress);
            holder.menu_address_text_view.setVisibility(View.VISIBLE);
            // A trailing " -" links the number to the address shown below it. For example, mMsisdn
            // "12345" shows "+12345 -" here, and "+12345" when there is no address.
            holder.menu_text_view.setText(String.format("+%s", msisdn.mMsisdn + " -"));
        } else {
            // GONE collapses the row for entries without an address. This also hides an address
            // left over in a recycled holder.
            holder.menu_address_text_view.setVisibility(View.GONE);
            holder.menu_text_view.setText(String.format("+%s", msisdn.mMsisdn));
        }


        // Set the Click Listeners
        holder.itemView.setOnClickListener(view -> {

            // Close the dialog
            if (fragment != null) {
                // The dialog is dismissed before the listener is notified.
                fragment.dismiss();
            }


            // Inform the listener of the selected MSISDN so that
            // it can take the relevant action
            if (mListener != null) {
                mListener.onMsisdnClickListener(msisdn);
            }
        });
    }


    @Override
    public int getItemCount() {
        // There are zero rows until setData supplies a non-null list.
        return mItems == null ? 0 : mItems.size();
    }

    /**
     * Replaces the first entry with the same mMsisdn and redraws only that row; nothing changes if
     * none matches. setData must already have supplied a non-null, modifiable list.
     */
    public void updateAdapterWithInstallationAddress(MsisdnObject msisdn) {
        for(int i=0;i<mItems.size();i++){
            if(mItems.get(i).mMsisdn.equals(msisdn.mMsisdn)){
                mItems.set(i, msisdn);
                notifyItemChanged(i);
                break;
            }
        }

    }
}
