/*
 * Shows one targeted offer, passed through the arguments Bundle by create and read back in
 * onCreateView. When no offer is passed, the first of the app's targeted offers is used, or the
 * profile default if that list is null or empty. The offer's name and description fill the texts,
 * and its image key is resolved to a URL and loaded with Picasso. onResume sends the screen view
 * to both analytics trackers.
 */
package com.tordarel.ecare.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.squareup.picasso.Picasso;
import com.tordarel.ecare.App;
import com.tordarel.ecare.R;
import com.tordarel.ecare.model.TargetedOffer;
import com.tordarel.ecare.ui.MainActivity;
import com.tordarel.ecare.util.FirebaseLogHelper;
import com.tordarel.ecare.util.Utils;

import java.util.ArrayList;

/**
 * Details of one targeted offer: image, name and description. Opened without an offer (side menu
 * "targeted_offers") it shows the user's first targeted offer, or the profile's default offer
 * when there is none.
 */
public class TargetedOffersFragment extends Fragment {

    /**
     * Bundle key for the offer; create may store null, which onCreateView treats as "pick one".
     */
    private static final String TARGETED_OFFER = "targetedOffer";

    private Tracker mTracker;

    public static TargetedOffersFragment create(TargetedOffer targetedOffer) {
        TargetedOffersFragment fragment = new TargetedOffersFragment();
        Bundle args = new Bundle();
        args.putSerializable(TARGETED_OFFER, targetedOffer);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mTracker = App.getApplication().getDefaultTracker();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_targeted_offers, container, false);
        // A missing Bundle or a missing key both give null and lead to the fallback below.
        TargetedOffer offer = getArguments() != null ? (TargetedOffer) getArguments().getSerializable(TARGETED_OFFER) : null;
        if (offer == null) {
            ArrayList<TargetedOffer> offers = App.getApplication().getTargetedOffers();
            // For example, a list of three offers shows offers.get(0); an empty list or null shows
            // the default for the current profile type.
            offer = offers != null && !offers.isEmpty() ? offers.get(0) : Utils.getDefaultTargetedOfferForProfileType(App.getApplication());
        }

        ((TextView) view.findViewById(R.id.title_text_view)).setText(getString("targeted_offers"));
        ((TextView) view.findViewById(R.id.offer_name_text_view)).setText(offer.name);
        ((TextView) view.findViewById(R.id.offer_description_text_view)).setText(offer.description);
        // imageKey is a string-table key for server offers, but already a URL for the default
        // and banner offers.
        String image = offer.imageKey == null || offer.imageKey.startsWith("http") ? offer.imageKey : getString(offer.imageKey);
        // Only an http value is loaded; a null key, or a table entry that is not a URL, leaves the
        // image view as the layout defines it.
        if (image != null && image.startsWith("http")) {
            Picasso.get().load(image).into((ImageView) view.findViewById(R.id.offer_image_view));
        }

        // The cast requires MainActivity as the host whenever an activity is attached.
        if (getActivity() != null)
            ((MainActivity) getActivity()).setOnStartScrollAttributes();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Sent on every resume, so returning to this screen counts as a new view.
        mTracker.setScreenName("Targeted Offer Screen");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        FirebaseLogHelper.screenEvent(getActivity(), "Targeted Offer Screen");
    }

    private String getString(String key) {
        return App.getApplication().getString(key);
    }
}
