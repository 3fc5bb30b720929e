/*
 * Binds a list of TargetedOffer items into inbox rows for a RecyclerView. Each row shows a title,
 * the first sentence of the description, a Picasso-loaded image and yes/no answer buttons. The
 * adapter holds the offer list and a map from offer id to a stored answer. onBindViewHolder
 * combines that map, each offer's mSelected default and two profile visibility checks from App to
 * set button colours, enabled state and visibility. The buttons carry the adapter position as a
 * view tag, which the shared click listeners read back and pass to the Listener.
 */
package com.tordarel.ecare.adapters;

import android.app.Application;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;
import com.tordarel.ecare.App;
import com.tordarel.ecare.R;
import com.tordarel.ecare.model.TargetedOffer;

import java.util.HashMap;
import java.util.List;

public class InboxOfferAdapter extends RecyclerView.Adapter<InboxOfferAdapter.ViewHolder> {

    /**
     * Maps an offer id to its stored answer as a string. onBindViewHolder parses it with
     * Integer.valueOf, so each value must be a decimal integer.
     */
    private HashMap<String, String> mMarkedOffers;
    private List<TargetedOffer> mTargetedOffers;
    /**
     * Cast from the Application given to the constructor, so that object must be an App or
     * construction throws ClassCastException.
     */
    private App mApp;
    private Context mContext;
    private Listener mListener;

    public InboxOfferAdapter(Application application, Context context,
                             Listener listener,
                             List<TargetedOffer> targetedOffers,
                             HashMap<String, String> markedOffers) {
        mApp = (App) application;
        mContext = context;
        mListener = listener;
        mTargetedOffers = targetedOffers;
        mMarkedOffers = markedOffers;
    }

    /**
     * Swaps both references without copying, then rebinds every row. Later edits to the passed
     * collections appear only at the next bind.
     */
    public void setData(List<TargetedOffer> targetedOffers, HashMap<String, String> markedOffers) {
        mTargetedOffers = targetedOffers;
        mMarkedOffers = markedOffers;
        notifyDataSetChanged();
    }


    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_inbox_offer, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {

        holder.offer_date_text_view.setText("22.05.2019");
        TargetedOffer targetedOffer = mTargetedOffers.get(position);

        // The listener objects are shared by all rows, so a row is known only by the tag set
        // below. That tag is reset on every bind because a recycled holder still carries its
        // previous position.
        holder.yes_text_view.setOnClickListener(mOnInterestedClickListener);
        holder.no_text_view.setOnClickListener(mOnNotInterestedClickListener);

        holder.yes_text_view.setText(getString("yes"));
        holder.no_text_view.setText(getString("no"));

        holder.offers_title_text_view.setText(targetedOffer.name);

        // Splitting on a literal dot keeps the text before the first period. For example, "Fast
        // data. Valid 30 days" shows "Fast data", and text with no dot is shown whole.
        String[] description = targetedOffer.description.split("\\.");
        holder.offers_description_text_view.setText(description[0]);

        holder.are_you_interested_text_view.setText(getString("offer_question"));

        // Stored as a boxed Integer, which the click listeners unbox with an (int) cast.
        holder.yes_text_view.setTag(position);
        holder.no_text_view.setTag(position);

        Picasso.get().load(getString("mcare_offer_img_bus")).into(holder.offer_image_view);

        boolean isOfferClicked = mMarkedOffers.containsKey(targetedOffer.id);
        int defaultSelectedOption = targetedOffer.mSelected;
        boolean isClickableOption = mApp.isMenuItemVisibleForCurrentProfile("8.2");
        boolean isRejectableOption = mApp.isMenuItemVisibleForCurrentProfile("8.1");

        // First styled from the offer's own mSelected; a stored answer in the map overrides it a
        // few lines below.
        setSelectedOfferDrawable(holder, defaultSelectedOption);

        // A marked offer always shows the yes button, even when the first profile check would hide
        // it. For example, a stored "1" paints no red, disables both buttons and keeps yes
        // visible.
        if (isOfferClicked) {
            int selectedOption = Integer.valueOf(mMarkedOffers.get(targetedOffer.id));
            setSelectedOfferDrawable(holder, selectedOption);
            holder.yes_text_view.setVisibility(View.VISIBLE);
        } else {
            holder.yes_text_view.setVisibility(isClickableOption ? View.VISIBLE : View.GONE);
        }

        // The no button depends only on the second profile check, whether or not the offer is
        // marked.
        holder.no_text_view.setVisibility(isRejectableOption ? View.VISIBLE : View.GONE);
    }

    /**
     * A value of 0 paints yes red and 1 paints no red; both of these disable the two buttons. Any
     * other value restores red yes, gray no and enables both, which also resets a recycled holder
     * left disabled by an earlier row.
     */
    private void setSelectedOfferDrawable(ViewHolder holder, int selectedOptions) {
        if (selectedOptions == 0) {
            holder.yes_text_view.setBackgroundResource(R.drawable.rounded_red_10_button);
            holder.no_text_view.setBackgroundResource(R.drawable.rounded_gray_10_button);
            holder.yes_text_view.setEnabled(false);
            holder.no_text_view.setEnabled(false);
        } else if (selectedOptions == 1) {
            holder.yes_text_view.setBackgroundResource(R.drawable.rounded_gray_10_button);
            holder.no_text_view.setBackgroundResource(R.drawable.rounded_red_10_button);
            holder.yes_text_view.setEnabled(false);
            holder.no_text_view.setEnabled(false);
        } else {
            holder.yes_text_view.setBackgroundResource(R.drawable.rounded_red_10_button);
            holder.no_text_view.setBackgroundResource(R.drawable.rounded_gray_10_button);
            holder.yes_text_view.setEnabled(true);
            holder.no_text_view.setEnabled(true);
        }
    }

    /**
     * Forwards the click to the registered listener, if any.
     */
    private View.OnClickListener mOnNotInterestedClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mListener != null) {
                // The tag must be a set Integer; an untagged view would make the unboxing cast
                // throw.
                int index = (int) v.getTag();
                mListener.onNotInterested(index);
            }
        }
    };

    /**
     * Forwards the click to the registered listener, if any.
     */
    private View.OnClickListener mOnInterestedClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mListener != null) {
                int index = (int) v.getTag();
                mListener.onInterested(index);
            }
        }
    };

    /**
     * Forwards the click to the registered listener, if any.
     */
    private View.OnClickListener mOnDetailsOfferClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mListener != null) {
                int index = (int) v.getTag();
                mListener.onDetailsOffer(index);
            }
        }
    };

    @Override
    public int getItemCount() {
        // A null list counts as empty, so no rows are bound before data arrives.
        return mTargetedOffers != null ? mTargetedOffers.size() : 0;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        public TextView offer_date_text_view, offers_title_text_view, offers_description_text_view;
        public ImageView offer_image_view;
        public TextView are_you_interested_text_view, yes_text_view, no_text_view;

        ViewHolder(View v) {
            super(v);
            offer_date_text_view = v.findViewById(R.id.offer_date_text_view);
            offers_title_text_view = v.findViewById(R.id.offers_title_text_view);
            offer_image_view = v.findViewById(R.id.offer_image_view);
            offers_description_text_view = v.findViewById(R.id.offers_description_text_view);
            are_you_interested_text_view = v.findViewById(R.id.are_you_interested_text_view);
            yes_text_view = v.findViewById(R.id.yes_text_view);
            no_text_view = v.findViewById(R.id.no_text_view);
        }

    }

    public interface Listener {
        void onInterested(int position);

        void onNotInterested(int position);

        void onDetailsOffer(int position);
    }

    /**
     * Resolves display text by string key through App instead of Android resource ids; it also
     * supplies the image URL above.
     */
    private String getString(String key) {
        return mApp.getString(key);
    }
}
