/*
 * Shows swappable options in a RecyclerView, each row with the option name, a swap button and an
 * underlined count of channels parsed from the option description. Tapping the count opens a
 * tooltip with the whole description. Tapping the swap button hands the option to the
 * OnItemClickListener given to the constructor. Texts are looked up by key through the App
 * instance.
 */
package com.tordarel.ecare.adapters;

import android.content.Context;
import android.graphics.Paint;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.tooltip.Tooltip;
import com.tordarel.ecare.App;
import com.tordarel.ecare.R;
import com.tordarel.ecare.model.Option;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SwapPurchasingOfServicesAdapter extends RecyclerView.Adapter<SwapPurchasingOfServicesAdapter.ViewHolder> {
    private List<Option> data;
    private Context context;
    private OnItemClickListener mOnItemClickListener;


    public SwapPurchasingOfServicesAdapter(Context context, List<Option> data, OnItemClickListener mOnItemClickListener) {
        this.mOnItemClickListener = mOnItemClickListener;
        this.context = context;
        this.data = data;
    }

    public List<Option> getData() {
            return data;
    }

    @NonNull
    @Override
    public SwapPurchasingOfServicesAdapter.ViewHolder onCreateViewHolder(@NonNull final ViewGroup parent, final int viewType) {
        final View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_swap_option, parent, false);
        return new SwapPurchasingOfServicesAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final SwapPurchasingOfServicesAdapter.ViewHolder holder, final int position) {

        Option option =data.get(position);
        // Channels are parsed only when the description splits on ':' into exactly two parts;
        // otherwise the list stays empty and the count reads (0).
        String [] descriptionArray = option.description.split(":");
        ArrayList <String> channelNames = new ArrayList<>();
        if(descriptionArray.length==2) {
            String stringChannelNames = descriptionArray[1].replace(".","").trim();
            String separator;
            // The first separator found among the three checked in this order is used, with " and
            // " as the fallback; only the first two pieces of the split are used below.
            if (stringChannelNames.contains(" \u0438 ")) {
                separator = " \u0438 ";
            } else if (stringChannelNames.contains(" dhe ")) {
                separator = " dhe ";
            } else {
                separator = " and ";
            }

            String[] listOfPackages = stringChannelNames.split(separator);
            if (listOfPackages.length > 0) {
                // The first piece holds comma-separated names and the second adds one last name.
                // For "Channels: A, B, C and D." the text becomes "A, B, C and D", which gives A,
                // B and C plus D, a count of 4.
                channelNames.addAll(Arrays.asList(listOfPackages[0].split(",")));
                if (listOfPackages.length > 1) {
                    channelNames.add(listOfPackages[1]);
                }
            }
        }
        holder.option_name_text_view.setText(option.name);

        holder.button_text_view.setText(getString("swap_button"));
        // The label drops any ':' from the looked-up text and appends the channel count in
        // parentheses.
        holder.included_channels_text_view.setText(new StringBuilder().append(getString("text_mb_key_TV_channels").replace(":", "")).append("(").append(channelNames.size()).append(")").toString());
        holder.included_channels_text_view.setPaintFlags(holder.included_channels_text_view.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        // The tooltip is built on each tap from the option bound to this row, placed above the
        // label and set as cancelable.
        holder.included_channels_text_view.setOnClickListener(v -> new Tooltip.Builder(holder.included_channels_text_view)
                .setBackgroundColor(context.getResources().getColor(R.color.lava_light_gray))
                .setTextColor(context.getResources().getColor(R.color.lava_black))
                .setText(option.description)
                .setCancelable(true)
                .setGravity(Gravity.TOP).show()
        );

        holder.swap_button.setOnClickListener(v -> mOnItemClickListener.onButtonlick(option)
        );


    }

    @Override
    public int getItemCount() {
        if (data != null) {
            return data.size();
        }
        return 0;
    }

    /**
     * Caches the row's views once per inflated layout, so each bind only sets text and listeners.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        private final TextView option_name_text_view;
        private final TextView included_channels_text_view;
        private final RelativeLayout swap_button;
        private final TextView button_text_view;


        public ViewHolder(@NonNull final View view) {
            super(view);
            option_name_text_view = view.findViewById(R.id.option_name_text_view);
            included_channels_text_view = view.findViewById(R.id.included_channels_text_view);
            swap_button = view.findViewById(R.id.swap_button);
            button_text_view = view.findViewById(R.id.button_text_view);

        }
    }
    public interface OnItemClickListener{
        void onButtonlick(Option option);
    }
    private String getString(String key){
        return App.getApplication().getString(key);
    }

}
