/*
 * Drives a ListView of service Options, each row showing a name and a checkbox image. Tapping the
 * name passes the Option to ServiceClickListener.onServiceClicked. Tapping the checkbox asks the
 * listener to switch the service's status, together with a computed paid flag and the option's
 * details. Both views carry the row position in their tag, so a tap looks up the item in the
 * current list. Recycled rows get their Holder back from the view tag.
 */
package com.tordarel.ecare.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.tordarel.ecare.R;
import com.tordarel.ecare.model.Option;

import java.util.ArrayList;

public class AdapterServices extends BaseAdapter {

    /**
     * Stays null until setItems runs. getCount reads its size directly, so setItems must be called
     * before the list first asks for rows.
     */
    private ArrayList<Option> mItems;
    private Context mContext;
    private ServiceClickListener mListener;

    public AdapterServices(Context context, ServiceClickListener listener) {
        this.mContext = context;
        this.mListener = listener;
    }

    public void setItems(ArrayList<Option> items) {
        this.mItems = items;
        this.notifyDataSetChanged();
    }

    public int getCount() {
        return mItems.size();
    }

    public Option getItem(int position) {
        return mItems.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {

        Option activationService = (Option) getItem(position);

        LayoutInflater inflater = LayoutInflater.from(mContext);

        Holder holder;
        // New rows get a fresh Holder. The tag is set further down, after the listeners, on both
        // paths.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.service_activation_layout, null);
            holder = new Holder();
            holder.mOptionName = convertView.findViewById(R.id.textView_service_activation_title);
            holder.mCheckBoxActivation = convertView.findViewById(R.id.toggleButton_service_activation);
        } else {
            // A recycled row gets back the Holder that the previous getView stored in its tag.
            holder = (Holder) convertView.getTag();
        }

        // The position goes in the tag so the click handler finds the item at tap time, not by
        // keeping a reference to it.
        holder.mOptionName.setTag(position);
        holder.mOptionName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mListener != null){
                    Option option = (Option) getItem((int) v.getTag());
                    mListener.onServiceClicked(option);
                }
            }
        });

        holder.mCheckBoxActivation.setTag(position);
        // Fixed when the row is bound: an active service (status true) gives false, meaning a
        // request to deactivate, and an inactive one gives true.
        final boolean shouldActivate = !activationService.status;
        holder.mCheckBoxActivation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Option item = (Option) getItem((int) v.getTag());
                Log.d("Tag Service", v.getTag().toString());
                if(mListener != null) {
                    String price = item.price;
                    // A service counts as paid unless its price equals "0" or N\A, ignoring case.
                    // So "0" and "n\a" give false, while "2.50" gives true. The price must be
                    // non-null.
                    boolean isPaidService = !price.equalsIgnoreCase("0") && !price.equalsIgnoreCase("N\\A");
                    mListener.onServiceActivationClick(shouldActivate, item.id, isPaidService, item.type, item.name, price, item.validityType);
                }
            }
        });
        convertView.setTag(holder);

        // The plain box is the default, used for every inactive service. An active, editable
        // service gets the selected box, and an active, non-editable one gets the disabled
        // selected box.
        int drawingResourceId = R.drawable.ic_check_box;

        if(activationService.isEditable){
            if(activationService.status){
                drawingResourceId = R.drawable.ic_check_box_selected;
            }
        }else{
            if(activationService.status){
                drawingResourceId = R.drawable.ic_checkbox_selected_disabled;
            }
        }

        holder.mOptionName.setText(activationService.name);

        holder.mCheckBoxActivation.setImageResource(drawingResourceId);
        // A disabled view does not deliver taps to its click listener, so services that cannot be
        // edited never send an activation request.
        holder.mCheckBoxActivation.setEnabled(activationService.isEditable);

        holder.mOptionName.setTag(position);

        return convertView;
    }

    /**
     * Callbacks from the rows: onServiceActivationClick receives the requested state and the
     * option's id, type, name, price and validity type, plus the paid flag. onServiceClicked
     * receives the tapped Option.
     */
    public interface ServiceClickListener {
        public void onServiceActivationClick(boolean shouldActivate, String id, boolean isPaidService, String optionType, String optionName, String price, String validityType);
        public void onServiceClicked(Option option);
    }


    /**
     * Caches a row's name text and checkbox image.
     */
    class Holder {
        public TextView mOptionName;
        public ImageView mCheckBoxActivation;
    }

}
