/*
 * Shows targeted offers as RecyclerView cards with a title, the first sentence of the description,
 * an image, and Interested, Not interested and details buttons. Each bind stores the row position
 * in each button's tag. Three shared click listeners read that tag back and forward the position
 * to the Listener. The highlighted answer comes from the offer's own mSelected value, overridden
 * by the marked-offers map keyed by offer id. Button visibility follows profile menu-item checks
 * in App.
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
import com.tordarel.ecare.model.ProfileType;
import com.tordarel.ecare.model.TargetedOffer;
import com.tordarel.ecare.util.StringUtils;

import java.util.HashMap;
import java.util.List;

public class TargetedOffersAdapter extends RecyclerView.Adapter<TargetedOffersAdapter.ViewHolder> {

    public interface Listener {

        void onInterested(int position);

        void onNotInterested(int position);

        void onDetailsOffer(int position);
    }

    private List<TargetedOffer> mTargetedOffers;

    /**
     * Maps an offer id to a stored answer held as a numeric string, which is read with
     * Integer.valueOf in onBindViewHolder.
     */
    private HashMap<String, String> mMarkedOffers;

    private Listener mListener;

    private Context mContext;

    private App mApp;

    public TargetedOffersAdapter(Application application, Context context, Listener listener, List<TargetedOffer> items, HashMap<String, String> hashMap) {
        mApp = (App) application;
        mContext = context;
        mListener = listener;
        mTargetedOffers = items;
        mMarkedOffers = hashMap;
    }

    /**
     * Replaces both the offers and the marked map together, then redraws every row.
     */
    public void setData(List<TargetedOffer> items, HashMap<String, String> hashMap) {
        mTargetedOffers = items;
        mMarkedOffers = hashMap;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public TargetedOffersAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_targeted_offer, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull TargetedOffersAdapter.ViewHolder holder, int position) {

        TargetedOffer targetedOffer = mTargetedOffers.get(position);
        holder.mInterestedButton.setOnClickListener(mOnInterestedClickListener);
        holder.mInterestedButton.setText(getString("yes"));
        // Tags are reset on every bind, so a recycled holder reports its current position to the
        // shared listeners.
        holder.mInterestedButton.setTag(position);
        holder.mTitle.setText(targetedOffer.name);
        // Only the text before the first period is shown, so "Get 5 GB. Valid 30 days" shows "Get
        // 5 GB".
        String[] split = targetedOffer.description.split("\\.");
        holder.mDescription.setText(split[0]);
        holder.mInterestedTextView.setText(getString("offer_question"));
        holder.mNotInterestedButton.setOnClickListener(mOnNotInterestedClickListener);
        holder.mNotInterestedButton.setText(StringUtils.toSentenceCase(getString("no")));

        holder.mNotInterestedButton.setTag(position);
        holder.openTargetedOfferDetailsButton.setTag(position);
        TextView button_text_view = holder.openTargetedOfferDetailsButton.findViewById(R.id.button_text_view);
        button_text_view.setText(getString("more_txt_button"));

        holder.openTargetedOfferDetailsButton.setOnClickListener(mOnDetailsOfferClickListener);

        ProfileType profileType = mApp.getProfileType();

        // The image is the looked-up value for the offer's imageKey when both the key and its
        // value are non-empty. Otherwise it is the business image key for the three business
        // profile types, or the residential image key for any other profile. The looked-up text is
        // passed to Picasso as the image location.
        if(targetedOffer.imageKey != null && !targetedOffer.imageKey.isEmpty() && !getString(targetedOffer.imageKey).isEmpty()){

            Picasso.get().load(getString(targetedOffer.imageKey)).into(holder.mOfferImageView);
        }
        else if((profileType == ProfileType.BUSINESS_ADVANCED) || (profileType == ProfileType.BUSINESS_BASIC) || (profileType == ProfileType.BUSINESS_MASTER)){
            Picasso.get().load(getString("mcare_offer_img_bus")).into(holder.mOfferImageView);
        }
        else {
            Picasso.get().load(getString("mcare_offer_img_res")).into(holder.mOfferImageView);
        }


        boolean hasMarkedOffer = mMarkedOffers.containsKey(targetedOffer.id);


        int swapSelectedId = targetedOffer.mSelected;

        boolean primaryFun = mApp.isMenuItemVisibleForCurrentProfile("8.2");
        boolean secondaryFun = mApp.isMenuItemVisibleForCurrentProfile("8.1");

        // Styling from mSelected is applied first, so a marked answer applied next can overwrite
        // it.
        setSelectedOfferDrawable(holder, swapSelectedId);


        // A marked offer shows the Interested button with its answer.
        if (hasMarkedOffer) {
            // For a marked offer the map value decides the styling and the Interested button is
            // always shown. Unmarked offers show it only when menu item "8.2" is visible for the
            // current profile.
            setSelectedOfferDrawable(holder, Integer.valueOf(mMarkedOffers.get(targetedOffer.id)));
            holder.mInterestedButton.setVisibility(View.VISIBLE);
        }
        else {
            holder.mInterestedButton.setVisibility(primaryFun ? View.VISIBLE : View.GONE);
        }

        // Not interested visibility depends on menu item "8.1" alone, whether or not the offer is
        // marked.
        holder.mNotInterestedButton.setVisibility(secondaryFun ? View.VISIBLE : View.GONE);

    }

    /**
     * Value 0 highlights and disables Interested, and 1 highlights and disables Not interested.
     * Any other value gives Interested the red style with both buttons enabled, so a disabled
     * button marks the chosen answer.
     */
    private void setSelectedOfferDrawable(@NonNull TargetedOffersAdapter.ViewHolder holder, int value){
        if(value == 0){
            holder.mInterestedButton.setBackgroundColor(mContext.getResources().getColor(R.color.lava_red));
            holder.mInterestedButton.setTextColor(mContext.getResources().getColor(R.color.lava_white));
            holder.mNotInterestedButton.setBackgroundResource(R.drawable.xml_white_button_light_gray_border);
            holder.mNotInterestedButton.setTextColor(mContext.getResources().getColor(R.color.lava_light_gray));

            holder.mInterestedButton.setEnabled(false);
            holder.mNotInterestedButton.setEnabled(true);
        }
        else if(value == 1){
            holder.mNotInterestedButton.setBackgroundColor(mContext.getResources().getColor(R.color.lava_red));
            holder.mNotInterestedButton.setTextColor(mContext.getResources().getColor(R.color.lava_white));
            holder.mInterestedButton.setBackgroundResource(R.drawable.xml_white_button_light_gray_border);
            holder.mInterestedButton.setTextColor(mContext.getResources().getColor(R.color.lava_light_gray));

            holder.mInterestedButton.setEnabled(true);
            holder.mNotInterestedButton.setEnabled(false);
        }
        else{
            holder.mInterestedButton.setBackgroundColor(mContext.getResources().getColor(R.color.lava_red));
            holder.mInterestedButton.setTextColor(mContext.getResources().getColor(R.color.lava_white));
            holder.mNotInterestedButton.setBackgroundResource(R.drawable.xml_white_button_light_gray_border);
            holder.mNotInterestedButton.setTextColor(mContext.getResources().getColor(R.color.lava_light_gray));

            holder.mInterestedButton.setEnabled(true);
            holder.mNotInterestedButton.setEnabled(true);
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero rows, so the adapter can be attached before offers are set.
        if (mTargetedOffers != null) {
            return mTargetedOffers.size();
        }
        return 0;
    }

    private String getString(String key){
        return mApp.getString(key);
    }

    /**
     * The three listeners are shared by all rows. Each checks for a null Listener at click time
     * and reads the position from the tag set in onBindViewHolder.
     */
    private View.OnClickListener mOnInterestedClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mListener != null) {
                int position = (int) v.getTag();
                mListener.onInterested(position);
            }
        }
    };

    private View.OnClickListener mOnNotInterestedClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mListener != null) {
                int position = (int) v.getTag();
                mListener.onNotInterested(position);
            }
        }
    };

    private View.OnClickListener mOnDetailsOfferClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mListener != null) {
                int position = (int) v.getTag();
                mListener.onDetailsOffer(position);
            }
        }
    };

    /**
     * Holds the card's views, looked up once at creation; the details button's inner label is
     * found at bind time instead.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView mTitle;
        public TextView mDescription;
        public TextView mInterestedButton;
        public TextView mNotInterestedButton;
        public TextView mInterestedTextView;
        public View openTargetedOfferDetailsButton;
        public ImageView mOfferImageView;


        ViewHolder(View v) {
            super(v);
            mTitle = v.findViewById(R.id.title_text_view);
            mDescription = v.findViewById(R.id.description_text_view);
            mInterestedButton = v.findViewById(R.id.interested_button);
            mNotInterestedButton = v.findViewById(R.id.not_interested_button);
            mInterestedTextView = v.findViewById(R.id.interestedTextView);
            mOfferImageView = v.findViewById(R.id.offer_image_view);
            openTargetedOfferDetailsButton = v.findViewById(R.id.open_targeted_offer_details_button);
        }
    }

}
