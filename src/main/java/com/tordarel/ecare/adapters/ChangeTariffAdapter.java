/*
 * Shows tariff options in a RecyclerView as cards, each with a name, an optional description and
 * price, and a panel that opens under the card. At most one card stays open: tapping a closed card
 * clears the expanded flag on every other item and redraws it, then opens the tapped one. The flag
 * is stored on the TariffOptions items themselves, so it survives rebinding. Taps on a card and on
 * its choose-tariff button are sent to the analytics tracker and passed on through
 * OnClickListener, whose owner decides what happens next. The button is greyed out and disabled on
 * every card once the application reports the user's tariff as changed.
 */
package com.tordarel.ecare.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.tordarel.ecare.App;
import com.tordarel.ecare.R;
import com.tordarel.ecare.model.TariffOptions;

import java.util.List;

public class ChangeTariffAdapter extends RecyclerView.Adapter<ChangeTariffAdapter.ViewHolder> {
    int mExpandedPosition = -1;
    private List<TariffOptions> data;
    private OnClickListener mListener;
    private Tracker mTracker;
    private Context context;

    public ChangeTariffAdapter(Context context, List<TariffOptions> items, OnClickListener mListener) {
        this.context = context;
        this.data = items;
        this.mListener = mListener;
    }

    public List<TariffOptions> getData() {
        return data;
    }

    @Override
    public ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        // The tracker is fetched here, so it is set before any click handler added at bind time
        // can use it.
        mTracker = App.getApplication().getDefaultTracker();
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_tariff_options, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        final TariffOptions model = data.get(position);
        holder.tariffItemName.setText(model.tariffName);
        // Promo texts are looked up by name through the application object; whether they are shown
        // depends on addPromotions further down.
        holder.tariffChangePromo1.setText(App.getApplication().getString("tariff_change_promo1"));
        holder.tariffChangePromo2.setText(App.getApplication().getString("tariff_change_promo2"));
        if (model.description != null && !model.description.isEmpty()) {
            holder.tariffItemDescription.setText(model.description);
            holder.tariffItemDescription.setVisibility(View.VISIBLE);
        } else {
            holder.tariffItemDescription.setVisibility(View.GONE);
        }
        // The price string is used as a name for a text lookup through the application, not shown
        // as it is. INVISIBLE rather than GONE keeps the price slot's space, so the row layout
        // doesn't shift for cards without a price.
        if (model.price != null && !model.price.isEmpty()) {
            holder.tariffItemPrice.setText(App.getApplication().getString(model.price));
            holder.tariffItemPrice.setVisibility(View.VISIBLE);
        } else {
            holder.tariffItemPrice.setVisibility(View.INVISIBLE);
        }

        // An open card gets a visible panel and red line, a lava_white background and elevation 8;
        // a closed card gets lava_white_70 and no elevation. Both branches set every property
        // because the holder may be reused from a card in the other state.
        if (model.expanded) {
            holder.tariffsExpandedLayout.setVisibility(View.VISIBLE);
            holder.redLine.setVisibility(View.VISIBLE);
            holder.itemView.setBackgroundColor( context.getResources().getColor(R.color.lava_white));
            holder.itemView.setElevation(8);
        } else {
            holder.tariffsExpandedLayout.setVisibility(View.GONE);
            holder.redLine.setVisibility(View.GONE);
            holder.itemView.setBackgroundColor(context.getResources().getColor(R.color.lava_white_70));
            holder.itemView.setElevation(0);
        }




        // Cards with promotions show the extra description and both promo lines, and their red
        // line uses margin_300 for its height instead of margin_200. The else branch clears the
        // text so a reused holder shows none of the previous card's promotions.
        if (model.addPromotions != null && !model.addPromotions.isEmpty()) {
            holder.itemExpandedDescription.setText(model.addPromotions);
            holder.itemExpandedDescription.setVisibility(View.VISIBLE);
            holder.tariffChangePromo1.setVisibility(View.VISIBLE);
            holder.tariffChangePromo2.setVisibility(View.VISIBLE);
            RelativeLayout.LayoutParams newLayoutParams = new RelativeLayout.LayoutParams(
                    context.getResources().getDimensionPixelSize(R.dimen.margin_5dp),
                    context.getResources().getDimensionPixelSize(R.dimen.margin_300));
            holder.redLine.setLayoutParams(newLayoutParams);
        } else {
            holder.itemExpandedDescription.setText("");
            holder.itemExpandedDescription.setVisibility(View.GONE);
            holder.tariffChangePromo1.setVisibility(View.GONE);
            holder.tariffChangePromo2.setVisibility(View.GONE);
            RelativeLayout.LayoutParams newLayoutParams = new RelativeLayout.LayoutParams(
                    context.getResources().getDimensionPixelSize(R.dimen.margin_5dp),
                    context.getResources().getDimensionPixelSize(R.dimen.margin_200));
            holder.redLine.setLayoutParams(newLayoutParams);
        }


        // The handler closes over this bind's model and position, and it is replaced at every
        // bind, which the notifyItemChanged calls below trigger.
        holder.itemView.setOnClickListener(v -> {
                    // Closing hides the panel at once; the flag flip and rebind below finish the
                    // change.
                    if (model.expanded) {
                        holder.tariffsExpandedLayout.setVisibility(View.GONE);
                    } else {
                        // Collapses any other open card first, so after this tap only the tapped
                        // card has expanded set to true.
                        for (int i = 0; i < getItemCount(); i++) {
                            if (data.get(i).expanded) {
                                data.get(i).expanded = false;
                                notifyItemChanged(i);
                            }
                        }
                        // A card without promotions is handed to the listener, yet it still gets
                        // expanded = true below, so the flag alone doesn't mean a panel with
                        // content was shown.
                        if (model.addPromotions == null) {
                            mListener.onTariffItemClick(model, position);
                        } else {
                            holder.tariffsExpandedLayout.setVisibility(View.VISIBLE);
                        }

                        // Only opening a card is tracked, not closing it.
                        mTracker.send(new HitBuilders.EventBuilder()
                                .setCategory("Tariff change")
                                .setLabel("click_on_card")
                                .setAction("Tariff_select")
                                .build());

                    }

                    // Runs in both branches. For example, a closed card at position 3 becomes
                    // expanded and is rebound, which redraws it through the expanded branch above.
                    model.expanded = !model.expanded;
                    notifyItemChanged(position);
                }
        );


        // The button's state comes from one application-wide flag, so it is the same on every
        // card. The inner text view is recoloured too, so its background matches the container.
        if (App.getApplication().isUserTariffChanged()) {
            holder.changeTariffButton.setEnabled(false);
            holder.changeTariffButton.setBackgroundColor(context.getResources().getColor(R.color.lava_gray));
            holder.changeTariffButton.findViewById(R.id.button_text_view).setBackgroundColor(context.getResources().getColor(R.color.lava_gray));
        } else {
            holder.changeTariffButton.setEnabled(true);
            holder.changeTariffButton.setBackgroundColor(context.getResources().getColor(R.color.lava_red));
            holder.changeTariffButton.findViewById(R.id.button_text_view).setBackgroundColor(context.getResources().getColor(R.color.lava_red));
        }

        TextView chooseTariff = holder.changeTariffButton.findViewById(R.id.button_text_view);
        chooseTariff.setText(getString("choose_tariff_button"));
        // Sends two analytics events, one in the Tariff change category and one ui_action event,
        // then lets the listener act; the card's model is not passed on.
        holder.changeTariffButton.setOnClickListener(v -> {
            mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory("Tariff change")
                    .setLabel("click_on_choose_tariff_button")
                    .setAction("Tariff_select")
                    .build());

            mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory("ui_action")
                    .setAction("button_press")
                    .setLabel("Tariff_select_GA4")
                    .build());
            mListener.onChooseTariffButtonClick();

        });
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so nothing is shown until data is given.
        return data != null ? data.size() : 0;
    }

    /**
     * Looks up a text by name through the application object.
     */
    private String getString(String stringName) {
        return App.getApplication().getString(stringName);
    }

    /**
     * Callbacks for the host: onTariffItemClick gets a tapped card that has no promotions, and
     * onChooseTariffButtonClick fires from the button on any card.
     */
    public interface OnClickListener {
        void onTariffItemClick(TariffOptions model, int position);

        void onChooseTariffButtonClick();
    }

    /**
     * Holds a card's views, found once for each inflated item_tariff_options view so that binding
     * doesn't search the view tree again.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView tariffItemName;
        TextView tariffItemPrice;
        TextView tariffItemDescription;
        RelativeLayout tariffsExpandedLayout;

        TextView tariffChangePromo1;
        TextView tariffChangePromo2;
        RelativeLayout changeTariffButton;
        View redLine;

        TextView itemExpandedDescription;


        public ViewHolder(final View parent) {
            super(parent);
            tariffItemName = parent.findViewById(R.id.tariff_item_name);
            tariffItemDescription = parent.findViewById(R.id.tariff_item_description);
            tariffItemPrice = parent.findViewById(R.id.tariff_item_price);
            tariffsExpandedLayout = parent.findViewById(R.id.tariff_item_expanded_layout);

            tariffChangePromo1 = parent.findViewById(R.id.tariff_change_promo1);
            tariffChangePromo2 = parent.findViewById(R.id.tariff_change_promo2);
            changeTariffButton = parent.findViewById(R.id.change_tariff_button);
            redLine = parent.findViewById(R.id.red_line_vertical);
            itemExpandedDescription = parent.findViewById(R.id.tariff_item_expanded_description);
        }
    }
}
