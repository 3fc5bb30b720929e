/*
 * Shows one promotional banner image and sends a tap on it to the screen that fits it. onCreate
 * records a screen view on the application's shared Tracker. onViewCreated reads the "text",
 * "image" and "link" arguments into fields, loads the banner image and attaches the click handler.
 * On a tap, redirectUserOnClick logs a banner event and then picks a destination from substrings
 * of the stored image key: the packages tab, a web view with subscriber parameters, a plain web
 * view, a default targeted offer, or the targeted offer whose imageKey matches.
 */
package com.tordarel.ecare.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.Nullable;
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
import java.util.LinkedHashMap;
import java.util.Map;

public class BannerOffersFragment extends Fragment {

    /**
     * These start empty, so the click path still has a value to test when no arguments were
     * supplied.
     */
    String offerText = "";
    String offerLink = "";
    String offerImageUrl = "";

    private Tracker mTracker;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Obtain the shared Tracker instance.
        App application = App.getApplication();
        // The tracker is kept in mTracker because the click handlers send their event hits through
        // it later.
        mTracker = application.getDefaultTracker();
        mTracker.setScreenName("Banner Offers Screen");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_offer, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ImageView imageView = view.findViewById(R.id.imageView);
        imageView.setVisibility(View.VISIBLE);

        // Without arguments, the fields keep their empty defaults and the click listener is still
        // attached below.
        if (getArguments() != null) {

            offerText = getArguments().getString("text");
            // The "image" value is a key, not a URL. It is passed through this class's
            // getString(String) before loading, and the same key later selects the click
            // destination and the analytics label.
            offerImageUrl = getArguments().getString("image", "");
            // An empty key loads no image, but the view stays visible and clickable.
            if (offerImageUrl != null && !offerImageUrl.isEmpty()) {
                Picasso.get()
                        .load(getString(offerImageUrl))
                        .into(imageView);
            }
            offerLink = getArguments().getString("link");
        }

        imageView.setOnClickListener(v -> redirectUserOnClick());
    }

    private void redirectUserOnClick() {
        // The helper methods below cast getActivity() to MainActivity without checking, so they
        // must only be reached after this check has passed.
        if (getActivity() != null && getActivity() instanceof MainActivity) {
            MainActivity activity = (MainActivity) getActivity();

            // The link key is resolved once, before branching. Only the two web branches use the
            // result.
            String offerLinkR = getString(offerLink);
            sendGAEventOnBannerClick(offerImageUrl);
            // Branch order decides overlapping keys: "fixed_paketi_1" contains "paketi", so it
            // goes to the packages tab. "fixed_to_web_1" does not contain "banner_to_web", so it
            // reaches the plain web view branch.
            if (offerImageUrl.contains("paketi")) {
                navigateToFragment(activity, new PurchasingOfServicesFragment(), R.id.navigation_packages);
            } else if (offerImageUrl.contains("banner_to_web")) {
                openCoverCardBanner(offerLinkR);
            } else if (offerImageUrl.contains("fixed_to_web")) {
                openWebViewFragment(offerLinkR);
            } else if (offerImageUrl.contains("banner_to_screen")) {
                openDefaultTargetedOffer();
            } else {
                // Otherwise match the banner against the user's own targeted offers
                redirectToMatchingTargetedOffer(offerImageUrl);
            }
        }
    }

    /**
     * The bottom navigation item is selected after the switch so that the highlighted tab matches
     * the fragment being shown.
     */
    private void navigateToFragment(MainActivity activity, Fragment fragment, int itemId) {
        activity.switchFragment(fragment);
        activity.bottomNavigationMenuView().setSelectedItemId(itemId);
    }

    private void openCoverCardBanner(String linkR) {
        if (linkR != null && !linkR.isEmpty()) {
            // The three %s placeholders are filled in order with the subscriber id, the rewritten
            // MSISDN and the locale.
            String url = linkR + "?SUBID=%s&MSISDN=%s&lan=%s";
            String prefix = App.getApplication().getCurrentMsisdn();
            // A leading "07" becomes "3897". For example, "071234567" turns into "38971234567",
            // and a number without that prefix is used unchanged.
            if (prefix.startsWith("07")){
                 prefix = prefix.replaceFirst("07", "3897");
            }

            url = String.format(url, App.getApplication().getSubscriberId(), prefix, App.getApplication().getLocale());
            MainActivity activity = (MainActivity) getActivity();
            activity.openWebViewFragment(url);
        }
    }

    private void openWebViewFragment(String linkR) {
        if (linkR != null && !linkR.isEmpty()) {
            MainActivity activity = (MainActivity) getActivity();
            activity.openWebViewFragment(linkR);
        }
    }

    private void openDefaultTargetedOffer() {
        // No lookup is done here: the offer is built by Utils from the current image key and
        // banner text.
        TargetedOffer targetedOffer = Utils.geDefaultBannerOffer(App.getApplication(),offerImageUrl,offerText);
        MainActivity activity = (MainActivity) getActivity();
        activity.openTargetedOffersFragment(targetedOffer);
    }

    private void redirectToMatchingTargetedOffer(String offerImageUrl) {
        ArrayList<TargetedOffer> targetedOffers =  App.getApplication().getTargetedOffers();
        // With no offers loaded, the tap ends here, after only the banner event has been logged.
        if (targetedOffers == null || targetedOffers.isEmpty()) {
            // No targeted offers available
        } else {
            TargetedOffer targetedOffer = null;
            for (TargetedOffer offer: targetedOffers) {
                // The first offer whose imageKey equals the key, ignoring case, is used. If no
                // offer matches, nothing opens.
                if (offer.imageKey.equalsIgnoreCase(offerImageUrl)) {
                   targetedOffer = offer;
                   break;
                }
            }

            if (targetedOffer != null) {

                // Add-on offers log one extra Firebase event before the common targeted-offer
                // events.
                if (TargetedOffer.ADDON.equalsIgnoreCase(targetedOffer.offerType)) {
                    FirebaseLogHelper.buttonPressEventWithCategory("Banner_upsell_Screen", "Sostojba");
                }
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("ui_action")
                        .setAction("button_press")
                        .setLabel("open_banner_targeted")
                        .build());
                FirebaseLogHelper.buttonPressEventWithCategory("open_banner_targeted", "ui_action");

                MainActivity activity = (MainActivity) getActivity();
                activity.openTargetedOffersFragment(targetedOffer);
            }
        }
    }

    private void sendGAEventOnBannerClick(String label) {
        Map<String, String> labels = new LinkedHashMap<>();
        labels.put("fixed_paketi", "open_banner_fixed_paketi_1");
        labels.put("paketi_1", "open_banner_paketi_1");
        labels.put("paketi_2", "open_banner_paketi_2");
        labels.put("paketi_3", "open_banner_paketi_3");
        labels.put("paketi_4", "open_banner_paketi_4");
        labels.put("fixed_to_web_1", "open_banner_fixed_to_web_1");
        labels.put("fixed_to_web_2", "open_banner_fixed_to_web_2");
        labels.put("fixed_to_web_3", "open_banner_fixed_to_web_3");
        labels.put("fixed_to_web_4", "open_banner_fixed_to_web_4");
        labels.put("to_web_1", "open_banner_to_web_1");
        labels.put("to_web_2", "open_banner_to_web_2");
        labels.put("to_web_3", "open_banner_to_web_3");
        labels.put("to_web_4", "open_banner_to_web_4");
        labels.put("to_web_5", "open_banner_to_web_5");
        labels.put("to_screen_1", "open_banner_to_screen_1");
        labels.put("to_screen_2", "open_banner_to_screen_2");
        labels.put("to_screen_3", "open_banner_to_screen_3");
        labels.put("to_screen_4", "open_banner_to_screen_4");
        labels.put("to_screen_5", "open_banner_to_screen_5");

        // Only the first matching key in insertion order is logged. Keys overlap:
        // "to_web_1" is a substring of "fixed_to_web_1", so the "fixed_" keys are put first. A
        // label with no matching key logs nothing.
        for (Map.Entry<String, String> labelEntry : labels.entrySet()) {
            // The label is the banner's image key. For example, "banner_to_web_2" matches no
            // earlier key and then matches "to_web_2", so "open_banner_to_web_2" is sent to both
            // trackers.
            if (label.contains(labelEntry.getKey())) {
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("ui_action")
                        .setAction("button_press")
                        .setLabel(labelEntry.getValue())
                        .build());
                FirebaseLogHelper.buttonPressEventWithCategory(labelEntry.getValue(), "ui_action");
                break;
            }
        }
    }

    /**
     * String keys are looked up through the application object's getString(String), which is a
     * different method from Fragment's getString(int) resource lookup.
     */
    private String getString(String key) {
        return App.getApplication().getString(key);
    }

}
