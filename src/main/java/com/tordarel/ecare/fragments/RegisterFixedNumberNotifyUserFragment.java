/*
 * Shows a notification screen for a user with a fixed-line number, with all texts looked up by key
 * from App, and offers four ways on: dialing the contact center, opening the store locator,
 * logging in, or starting the forgot-password flow. Each screen change replaces the content of
 * fragment_container and adds the change to the back stack, so Back returns here. Between onResume
 * and onPause the scroll position of the main ScrollView is forwarded to the host activity through
 * OnScrollChangedCallback, which the host must implement or onAttach throws. onResume also reports
 * a screen view to Google Analytics and Firebase under the same screen name.
 */
package com.tordarel.ecare.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.tordarel.ecare.App;
import com.tordarel.ecare.R;
import com.tordarel.ecare.ui.LogInActivity;
import com.tordarel.ecare.util.FirebaseLogHelper;
import com.tordarel.ecare.util.OnScrollChangedCallback;

public class RegisterFixedNumberNotifyUserFragment extends Fragment {

    /**
     * Host activity, set in onAttach and cleared in onDetach; onResume and the scroll listener
     * call it, so both rely on the fragment being attached.
     */
    private OnScrollChangedCallback mCallback;
    private Tracker mTracker;
    private ScrollView mainScrollView;
    private static final int MY_PERMISSIONS_REQUEST_CALL_PHONE = 7;

    public static RegisterFixedNumberNotifyUserFragment create() {
        return new RegisterFixedNumberNotifyUserFragment();
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);

        // The fragment can only be hosted by an activity that implements OnScrollChangedCallback;
        // any other host fails at attach time with a RuntimeException.
        if (activity instanceof OnScrollChangedCallback) {
            mCallback = (OnScrollChangedCallback) activity;
        } else {
            throw new RuntimeException("Must implement callback");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the reference means the fragment holds no link to the activity after detaching.
        mCallback = null;
    }

    /**
     * Looks up a localized text by string key through App instead of by resource id; every text on
     * this screen comes from it.
     */
    private String getString(String key) {
        return App.getApplication().getString(key);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.register_user_fixed_number_notify_registration_layout, null);

        String theme;
        mainScrollView = fragmentView.findViewById(R.id.main_scroll_view);

        TextView titleTextView = fragmentView.findViewById(R.id.title_text_view);
        titleTextView.setText(getString("notification"));

        TextView descriptionTextView = fragmentView.findViewById(R.id.description_text_view);
        descriptionTextView.setText(getString("contact_center_fix_registration"));

        final TextView numberTextView = fragmentView.findViewById(R.id.number_text_view);
        // ORing with the current flags adds underlining while keeping any paint flags already set
        // on the view.
        numberTextView.setPaintFlags(numberTextView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        numberTextView.setText(getString("contact_center_info_number"));

        TextView storesTitleTextView = fragmentView.findViewById(R.id.stores_title_text_view);
        storesTitleTextView.setText(getString("shops"));

        TextView txtBottomStores = fragmentView.findViewById(R.id.txt_bottom_stores);
        txtBottomStores.setText(getString("stores"));


        TextView storesDescriptionTextView = fragmentView.findViewById(R.id.stores_description_text_view);
        storesDescriptionTextView.setText(getString("vip_stores_front_msg"));

        LinearLayout storesMainLayout = fragmentView.findViewById(R.id.stores_main_layout);
        storesMainLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openStoresFragment();
            }
        });

        ImageView storeMapImageView = fragmentView.findViewById(R.id.store_map);
        theme = App.getApplication().getApplicationTheme();
        // Only these two theme names pick an image; for any other value the image view keeps
        // whatever the layout gives it.
        if (theme.equals("LIGHT_THEME")) {
            storeMapImageView.setImageResource(R.drawable.img_login_stores);
        } else if (theme.equals("DARK_THEME")) {
            storeMapImageView.setImageResource(R.drawable.img_login_stores_dark);
        }

        numberTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                Intent callIntent = new Intent(Intent.ACTION_DIAL);
                // Spaces are stripped so the tel: URI carries one continuous number, e.g. a
                // display text "02 123 456" becomes "tel:02123456". ACTION_DIAL only opens the
                // dialer with the number filled in and places no call.
                callIntent.setData(Uri.parse("tel:" + getString("contact_center_info_number").replace(" ", "")));

                // The click can arrive after the fragment has left its activity, in which case
                // nothing is started.
                if (getActivity() != null) {
                    getActivity().startActivity(callIntent);
                }

            }
        });

        SpannableString spanString = new SpannableString(getString("txt_log_in_button_text"));
        // The underline spans the whole text, from index 0 to its length.
        spanString.setSpan(new UnderlineSpan(), 0, spanString.length(), 0);

        TextView logInTextView = fragmentView.findViewById(R.id.textView_log_in);
        logInTextView.setText(spanString);
        logInTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openLogInFragment();
            }
        });

        SpannableString passwordSpanString = new SpannableString(getString("txt_log_in_forgot_password"));
        passwordSpanString.setSpan(new UnderlineSpan(), 0, passwordSpanString.length(), 0);
        TextView forgotPasswordTextView = fragmentView.findViewById(R.id.textView_forgot_password);
        forgotPasswordTextView.setText(passwordSpanString);
        forgotPasswordTextView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Forgot password reuses the MSISDN registration screen, switched into its
                // FORGOT_PASSWORD case.
                openRegistrationFragment(RegisterUserMsisdnFragment.VerificationCase.FORGOT_PASSWORD);
            }
        });

        return fragmentView;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Tracker is taken once here and used on each onResume.
        mTracker = App.getApplication().getDefaultTracker();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Added here and removed in onPause so scroll events reach the host only while this screen
        // is visible; the immediate call with 0, 0 lets the host set its scroll-dependent state
        // before any scrolling happens.
        mainScrollView.getViewTreeObserver().addOnScrollChangedListener(onScrollChangedListener);
        mCallback.onScrollListener(mainScrollView, 0, 0);

        mTracker.setScreenName("Register User Fixed Msisdn Notify Screen");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        FirebaseLogHelper.screenEvent(getActivity(), "Register User Fixed Msisdn Notify Screen");
    }

    /**
     * Kept in a field so onPause can remove the same instance that onResume added.
     */
    private ViewTreeObserver.OnScrollChangedListener onScrollChangedListener = new ViewTreeObserver.OnScrollChangedListener() {
        @Override
        public void onScrollChanged() {
            mCallback.onScrollListener(mainScrollView, mainScrollView.getScrollX(), mainScrollView.getScrollY());
        }
    };

    /**
     * Opens the MSISDN screen for the given case; adding to the back stack lets Back return to
     * this notification.
     */
    private void openRegistrationFragment(RegisterUserMsisdnFragment.VerificationCase registrationCase) {
        RegisterUserMsisdnFragment registerUserMsisdnFragment = RegisterUserMsisdnFragment.create(registrationCase);
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(R.id.fragment_container, registerUserMsisdnFragment);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    private void openLogInFragment() {
        LogInFragment logInFragment = new LogInFragment();
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(R.id.fragment_container, logInFragment);
        transaction.addToBackStack(null);
        transaction.commit();
    }


    @Override
    public void onPause() {
        // Removing before super.onPause stops scroll reports once the screen is no longer in
        // front.
        mainScrollView.getViewTreeObserver().removeOnScrollChangedListener(onScrollChangedListener);
        super.onPause();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    private void openStoresFragment() {
        // The host must be a LogInActivity here, since the activity is cast to it; the flag is
        // turned off before the store locator is shown.
        if (getActivity() != null) {
            ((LogInActivity) getActivity()).setOnStartScrollAttributs(false);
        }

        StoreLocatorFragment storeLocatorFragment = new StoreLocatorFragment();
        // Without a fragment manager the store locator is not opened and the click has no effect.
        if (getFragmentManager() != null) {
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.fragment_container, storeLocatorFragment);
            transaction.addToBackStack(null);
            transaction.commit();
        }
    }
}
