/*
 * Binds a list of Option records into RecyclerView rows, each drawn in one of two states chosen by
 * option.isNetSefOptionAvailable. Available rows show an exchange button and a clickable gray row.
 * Unavailable rows hide the button and show a red, underlined unavailable label. Taps go to one of
 * the three OnItemClickListener callbacks, and every label is looked up by string key through App
 * rather than by resource id.
 */
package com.tordarel.ecare.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.tordarel.ecare.App;
import com.tordarel.ecare.R;
import com.tordarel.ecare.model.Option;

import java.util.List;

public class A1NetSefAdapter extends RecyclerView.Adapter<A1NetSefAdapter.ViewHolder> {
    private List<Option> data;
    private Context context;
    private OnItemClickListener mOnItemClickListener;

    /**
     * Receives taps from bound rows: onItemClick for the whole available row, onButtonlick for its
     * exchange button, and onUnavailableClick for the label on unavailable rows.
     */
    public interface OnItemClickListener{
        void onItemClick(Option option);
        void onButtonlick(Option option);
        void onUnavailableClick(Option option);
    }

    /**
     * Stores the list reference as given. A null list is accepted and shows no rows.
     */
    public A1NetSefAdapter(Context context, List<Option> data, OnItemClickListener onItemClickListener){
        this.mOnItemClickListener = onItemClickListener;
        this.context = context;
        this.data = data;
    }

    /**
     * Returns the same list the adapter reads from, so edits made through it appear only after the
     * caller notifies the adapter.
     */
    public List<Option> getData(){
        return this.data;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_a1_net_sef, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            Option option = data.get(position);
            String name;
            // Rows are recycled, so each branch must undo what the other branch set: listeners,
            // visibility, background, colors and underline. Otherwise a row that was available
            // could keep its exchange listener or underline after it is rebound as unavailable.
            if(option.isNetSefOptionAvailable){
                holder.a1_net_sef_option_unavailable_text.setVisibility(View.GONE);
                holder.a1_net_sef_option_button.setVisibility(View.VISIBLE);
                holder.a1_net_sef_item_layout.setBackgroundColor(context.getResources().getColor(R.color.lava_light_gray));
                // The lambdas capture the option for this binding, so a rebind replaces them and a
                // tap reports the row's current item.
                holder.a1_net_sef_option_button.setOnClickListener(v -> mOnItemClickListener.onButtonlick(option));
                holder.a1_net_sef_item_layout.setOnClickListener(v -> mOnItemClickListener.onItemClick(option));
                holder.a1_net_sef_option_button_text.setText(getString("txt_exchange"));
                holder.a1_net_sef_option_button_text.setTextColor(Color.WHITE);
                holder.a1_net_sef_option_name.setTextColor(context.getResources().getColor(R.color.lava_black));
                holder.a1_net_sef_option_validity.setTextColor(context.getResources().getColor(R.color.lava_black));
                holder.a1_net_sef_option_button_image.setVisibility(View.VISIBLE);
                // ORs in the underline flag so that the paint flags already on the text are kept.
                holder.a1_net_sef_option_name.setPaintFlags(holder.a1_net_sef_option_name.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            }else{
                // INVISIBLE keeps the button's space in the layout so the row does not shift.
                // Clearing both listeners stops taps from reaching the callbacks.
                holder.a1_net_sef_option_button.setVisibility(View.INVISIBLE);
                holder.a1_net_sef_option_button.setOnClickListener(null);
                holder.a1_net_sef_item_layout.setOnClickListener(null);
                // Removes the gray background that the available branch sets on a recycled row.
                holder.a1_net_sef_item_layout.setBackground(null);
                holder.a1_net_sef_option_unavailable_text.setVisibility(View.VISIBLE);
                holder.a1_net_sef_option_unavailable_text.setText(getString("txt_unavailable"));
                holder.a1_net_sef_option_unavailable_text.setTextColor(context.getResources().getColor(R.color.lava_red));
                holder.a1_net_sef_option_unavailable_text.setPaintFlags(holder.a1_net_sef_option_unavailable_text.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                holder.a1_net_sef_option_unavailable_text.setOnClickListener(v -> mOnItemClickListener.onUnavailableClick(option));
                holder.a1_net_sef_option_name.setTextColor(context.getResources().getColor(R.color.lava_dark_gray));
                holder.a1_net_sef_option_validity.setTextColor(context.getResources().getColor(R.color.lava_dark_gray));
                // Clearing every paint flag removes the underline that an earlier available
                // binding may have added to the name.
                holder.a1_net_sef_option_name.setPaintFlags(0);
            }
            // The template for key txt_exchange_GB receives vaultMilestone first and name second.
            // A template of the form "%s GB - %s" with milestone 5 and name Basic would give "5 GB
            // - Basic".
            name = String.format(getString("txt_exchange_GB"), option.vaultMilestone, option.name);
            holder.a1_net_sef_option_name.setText(name);
            // Puts the validity text and the package info text on two lines of one TextView.
            holder.a1_net_sef_option_validity.setText(String.format("%s\n%s", getString("validity"), getString("info_for_package")));
    }

    @Override
    public int getItemCount() {
        return (data != null)? data.size() : 0;
    }

    /**
     * Resolves a string by its key name through App, not by an R.string id.
     */
    private String getString(String stringCode){
        return App.getApplication().getString(stringCode);
    }

    /**
     * Looks up the row's child views once per inflated row, so binding does not repeat
     * findViewById.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        private final RelativeLayout a1_net_sef_item_layout;
        private final RelativeLayout a1_net_sef_option_button;
        private final TextView a1_net_sef_option_name;
        private final TextView a1_net_sef_option_validity;
        private final TextView a1_net_sef_option_unavailable_text;
        private final TextView a1_net_sef_option_button_text;
        private final ImageView a1_net_sef_option_button_image;

        public ViewHolder(View itemView) {
            super(itemView);
            a1_net_sef_item_layout = itemView.findViewById(R.id.a1_net_sef_item_layout);
            a1_net_sef_option_button = itemView.findViewById(R.id.a1_net_sef_option_button);
            a1_net_sef_option_name = itemView.findViewById(R.id.a1_net_sef_option_name);
            a1_net_sef_option_validity = itemView.findViewById(R.id.a1_net_sef_option_validity);
            a1_net_sef_option_unavailable_text = itemView.findViewById(R.id.a1_net_sef_option_unavailable_text);
            a1_net_sef_option_button_text = itemView.findViewById(R.id.a1_net_sef_option_button_text);
            a1_net_sef_option_button_image = itemView.findViewById(R.id.a1_net_sef_option_button_image);
        }
    }
}
