/*
 * Builds the user-settings menu: rows for push notifications, direct marketing, profiling and
 * privilege upgrade. Each row closes the header menu and replaces the current fragment through
 * MainActivity. The direct marketing and profiling rows show only for some profile types. The
 * upgrade row also depends on a menu-visibility rule, on saved credentials and on how many MSISDNs
 * the account JSON holds. Scroll changes go to the host's OnScrollChangedCallback between onResume
 * and onPause.
 */
package com.tordarel.ecare.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.tordarel.ecare.App;
import com.tordarel.ecare.R;
import com.tordarel.ecare.model.Ban;
import com.tordarel.ecare.model.Ben;
import com.tordarel.ecare.model.MsisdnObject;
import com.tordarel.ecare.model.ProfileType;
import com.tordarel.ecare.ui.MainActivity;
import com.tordarel.ecare.util.OnScrollChangedCallback;

public class SettingsUserSettingsChooseFragment extends Fragment {

    private OnScrollChangedCallback mCallback;

    private ScrollView mainScrollView;
    private LinearLayout user_settings_layout;
    private View user_settings_layout_separator;
    private TextView title_text_view;
    private TextView title_user_settings_text_view;

    private ImageView user_settings_push_notifications_icon;
    private TextView user_settings_push_notifications_text;

    private ImageView user_settings_direct_marketing_icon;
    private TextView user_settings_direct_marketing_text;

    private ImageView user_settings_upgarde_privileges_icon;
    private TextView user_settings_upgarde_privileges_text;

    private ImageView user_settings_profiling_icon;
    private TextView user_settings_profiling_text;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Fails at attach time, so the scroll listener never calls a host that lacks the callback.
        if (context instanceof OnScrollChangedCallback) {
            mCallback = (OnScrollChangedCallback) context;
        } else {
            throw new RuntimeException("Must implement callback");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings_user_settings_choose, null);
        // Must run here, because onResume uses the mainScrollView that init sets.
        init(view);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        mainScrollView.getViewTreeObserver().addOnScrollChangedListener(onScrollChangedListener);
    }

    @Override
    public void onPause() {
        // Mirrors onResume, so no scroll reports arrive while paused; here the listener is removed
        // before super.onPause runs.
        mainScrollView.getViewTreeObserver().removeOnScrollChangedListener(onScrollChangedListener);
        super.onPause();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Releases the reference to the activity once the fragment is detached.
        mCallback = null;
    }

    private void init(View view) {
        mainScrollView = view.findViewById(R.id.main_scroll_view);

        user_settings_layout = view.findViewById(R.id.user_settings_layout);
        user_settings_layout_separator = view.findViewById(R.id.user_settings_layout_separator);

        title_text_view = view.findViewById(R.id.title_text_view);
        title_text_view.setText(getString("user_settings"));

        title_user_settings_text_view = view.findViewById(R.id.title_user_settings_text_view);
        title_user_settings_text_view.setText(getString("consent"));

        user_settings_push_notifications_icon = view.findViewById(R.id.user_settings_push_notifications_icon);
        user_settings_push_notifications_text = view.findViewById(R.id.user_settings_push_notifications_text);
        user_settings_push_notifications_text.setText(getString("push_notifications"));

        user_settings_direct_marketing_icon = view.findViewById(R.id.user_settings_direct_marketing_icon);
        user_settings_direct_marketing_text = view.findViewById(R.id.user_settings_direct_marketing_text);
        user_settings_direct_marketing_text.setText(getString("direct_marketing"));

        user_settings_upgarde_privileges_icon = view.findViewById(R.id.user_settings_upgarde_privileges_icon);
        user_settings_upgarde_privileges_text = view.findViewById(R.id.user_settings_upgarde_privileges_text);

        user_settings_upgarde_privileges_text.setText(getString("txt_upgrade_privileges"));

        user_settings_profiling_icon = view.findViewById(R.id.user_settings_profiling_icon);
        user_settings_profiling_text = view.findViewById(R.id.user_settings_profiling_text);
        user_settings_profiling_text.setText(getString("settings_name_profiling"));

        // This row's visibility is not changed here, so it stays as the layout defines it; unlike
        // the other rows, it navigates before closing the header menu.
        View vUserSettingsPushNotifications = view.findViewById(R.id.user_settings_push_notifications);
        vUserSettingsPushNotifications.setOnClickListener(v -> {
            onUserSettingsButtonClicked();

            if (getActivity() != null) {
                ((MainActivity) getActivity()).closeHeaderNavigationMenu();
            }
        });

        View vUserSettingsDM = view.findViewById(R.id.user_settings_direct_marketing);
        vUserSettingsDM.setOnClickListener(v -> {
            if (getActivity() != null) {
                ((MainActivity) getActivity()).closeHeaderNavigationMenu();
            }

            onUserSettingsDirectMarketingButtonClicked();
        });
        // Direct marketing shows only for RESIDENTIAL_ADVANCED, RESIDENTIAL_MASTER or PREPAID; any
        // other profile type hides the row.
        boolean isAdvancedProfile = App.getApplication().getProfileType()
                .equals(ProfileType.RESIDENTIAL_ADVANCED);
        boolean isMasterProfile = App.getApplication().getProfileType().equals(ProfileType.RESIDENTIAL_MASTER);
        boolean isPrepaidProfile = App.getApplication().getProfileType().equals(ProfileType.PREPAID);

        if (isAdvancedProfile || isMasterProfile || isPrepaidProfile) {
            vUserSettingsDM.setVisibility(View.VISIBLE);
        } else {
            vUserSettingsDM.setVisibility(View.GONE);
        }

        View vUserSettingsProfiling = view.findViewById(R.id.user_settings_profiling);
        vUserSettingsProfiling.setOnClickListener(v -> {
            if (getActivity() != null) {
                ((MainActivity) getActivity()).closeHeaderNavigationMenu();
            }

            onUserSettingsProfilingButtonClicked();
        });

        // The profiling row uses the same three-profile rule, with the flags read from App again.
        isAdvancedProfile = App.getApplication().getProfileType().equals(ProfileType.RESIDENTIAL_ADVANCED);
        isMasterProfile = App.getApplication().getProfileType().equals(ProfileType.RESIDENTIAL_MASTER);
        isPrepaidProfile = App.getApplication().getProfileType().equals(ProfileType.PREPAID);

        if (isAdvancedProfile || isMasterProfile || isPrepaidProfile) {
            vUserSettingsProfiling.setVisibility(View.VISIBLE);
        } else {
            vUserSettingsProfiling.setVisibility(View.GONE);
        }

        //Logic for showing upgrade advanced privileges

        boolean hasMultipleMsisdns = false;
        // hasMultipleMsisdns returns true only when this account JSON holds more than one MSISDN in
        // total.
        String billingAccountStr = App.getApplication().getAccountBanBenMsisdn(null);
        // The account string is parsed as a Ban; a null string yields no Ban, so the count is 0
        // and the result is false.
        hasMultipleMsisdns = hasMultipleMsisdns(billingAccountStr);

        boolean showUpgradeOption = false;
        // All three conditions are required: an advanced profile, more than one MSISDN, and saved
        // credentials.
        if (App.getApplication().getProfileType() == ProfileType.RESIDENTIAL_ADVANCED &&//For advanced profile
                hasMultipleMsisdns && //if user has linked multiple msisdns
                App.getApplication().hasSavedCredentials()) {          //if user has saved credentials
            showUpgradeOption = true;
        }


        View vUserSettingsUpgradePrivileges = view.findViewById(R.id.user_settings_upgarde_privileges);
        // Hidden by default. Because && binds tighter than ||, the row shows when the menu rule
        // for "9.3.2" reports VISIBLE and credentials are saved, or when showUpgradeOption is
        // true. For example, an advanced profile with two MSISDNs and saved credentials shows the
        // row whatever the menu rule says.
        vUserSettingsUpgradePrivileges.setVisibility(View.GONE);
        if (App.getApplication().getMenuItemVisibilityForCurrentProfile("9.3.2") == View.VISIBLE
                && App.getApplication().hasSavedCredentials()
                || showUpgradeOption) {
            vUserSettingsUpgradePrivileges.setVisibility(View.VISIBLE);
        }

        // The click listener is set even when the row is hidden; a GONE view cannot be tapped, so
        // it only matters when the row is shown.
        vUserSettingsUpgradePrivileges.setOnClickListener(v -> {
            if (getActivity() != null) {
                ((MainActivity) getActivity()).closeHeaderNavigationMenu();
            }

            onUpgradePrivilegiesClicked();
        });

        if (getActivity() != null) {
            ((MainActivity) getActivity()).setOnStartScrollAttributes();
        }
    }

    /**
     * Overloads Fragment.getString with a String key resolved by App, so all labels here are
     * looked up by key.
     */
    private String getString(String text) {
        App application = App.getApplication();
        return application.getString(text);
    }

    /**
     * Each navigation helper does nothing once the fragment has lost its activity.
     */
    private void onUserSettingsButtonClicked() {
        if (getActivity() != null) {
            ((MainActivity) getActivity()).replaceFragment(SettingsUserSettingsFragment.create(), true);
        }
    }

    private void onUserSettingsDirectMarketingButtonClicked() {
        if (getActivity() != null) {
            ((MainActivity) getActivity()).replaceFragment(SettingsUserSettingsDirectMarketingFragment.create(), true);
        }
    }

    private void onUserSettingsProfilingButtonClicked() {
        if (getActivity() != null) {
            ((MainActivity) getActivity()).replaceFragment(SettingsUserSettingsProfilingFragment.create(), true);
        }
    }

    private void onUpgradePrivilegiesClicked() {
        if (getActivity() != null) {
            ((MainActivity) getActivity()).replaceFragment(SettingsUpgradePrivilegeFragment.create(), true);
        }
    }

    /**
     * Counts MSISDNs across every Ben in the Ban. For example, one Ben with two MSISDNs gives 2
     * and true, two Bens with one each also give 2 and true, and a single Ben with one MSISDN
     * gives 1 and false.
     */
    private boolean hasMultipleMsisdns(String billingAccountStr) {
        Ban billingAccount = new Gson().fromJson(billingAccountStr, Ban.class);
        int countMsisdns = 0;
        if (billingAccount != null) {
            for (Ben billingEntity : billingAccount.mBens) {
                for (MsisdnObject msisdnObject : billingEntity.mMsisdns) {
                    countMsisdns++;
                }
            }
        }
        return countMsisdns > 1;
    }

    /**
     * Forwards the scroll view's current offsets to the host on each scroll change, between
     * onResume and onPause.
     */
    private ViewTreeObserver.OnScrollChangedListener onScrollChangedListener = new ViewTreeObserver.OnScrollChangedListener() {
        @Override
        public void onScrollChanged() {
            mCallback.onScrollListener(mainScrollView,
                    mainScrollView.getScrollX(),
                    mainScrollView.getScrollY());
        }
    };
}
