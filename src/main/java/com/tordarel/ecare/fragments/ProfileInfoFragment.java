/*
 * Shows a read-only list of profile name/value rows and closes when OK is pressed. create
 * serializes the ProfileInfo into a string argument, and onCreate deserializes it, so the data is
 * rebuilt along with the fragment. updateViews inflates one row per item, maps known item names to
 * localized labels and sets each value. onOkClicked then pops the back stack.
 */
package com.tordarel.ecare.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.tordarel.ecare.App;
import com.tordarel.ecare.R;
import com.tordarel.ecare.model.ProfileInfo;
import com.tordarel.ecare.model.ProfileType;
import com.tordarel.ecare.util.FirebaseLogHelper;
import com.tordarel.ecare.util.SerializationUtils;

public class ProfileInfoFragment extends Fragment {

    /**
     * Bundle key for the serialized ProfileInfo; create and onCreate must both use it.
     */
    private static final String PROFILE_INFO_KEY = "profile_info";

    private Tracker mTracker;

    private ProfileInfo mProfileInfo;

    public ProfileInfoFragment() {
    }

    public static ProfileInfoFragment create(ProfileInfo profileInfo) {
        ProfileInfoFragment profileInfoFragment = new ProfileInfoFragment();

        Bundle data = new Bundle();
        data.putString(PROFILE_INFO_KEY, SerializationUtils.serializeProfileInfo(profileInfo));
        profileInfoFragment.setArguments(data);

        return profileInfoFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mTracker = App.getApplication().getDefaultTracker();

        // This runs before onCreateView, so mProfileInfo is ready for updateViews. getArguments
        // must be non-null, which holds when the fragment is built through create.
        mProfileInfo = SerializationUtils.deserializeProfileInfo(getArguments().getString(PROFILE_INFO_KEY));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_profile_info, null);

        updateViews(root);
        setViewHandlers(root);

        return root;
    }

    @Override public void onResume() {
        super.onResume();
        mTracker.setScreenName("Profile Info Screen");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        FirebaseLogHelper.screenEvent(getActivity(), "Profile Info Screen");
    }

    private void updateViews(View root) {
        ViewGroup profileInfoList = root.findViewById(R.id.profile_info_list);

        // One row is inflated for each ProfileInfoItem and appended to the list in iteration
        // order.
        for (ProfileInfo.ProfileInfoItem profileInfoItem : mProfileInfo) {
            View profileInfoItemView = LayoutInflater.from(getActivity()).inflate(R.layout.item_profile_info, null);
            TextView nameTextView = profileInfoItemView.findViewById(R.id.name_text_view);
            TextView valueTextView = profileInfoItemView.findViewById(R.id.value_text_view);
            // Names are compared against fixed keys, ignoring case. A name that matches none of
            // them leaves the row's label at its layout default, but its value is still shown.
            if (profileInfoItem.mName.equalsIgnoreCase("txt_my_profile_name")){
                nameTextView.setText(getString("txt_my_profile_name"));
            }
            if (profileInfoItem.mName.equalsIgnoreCase("txt_my_profile_surname")){
                nameTextView.setText(getString("txt_my_profile_surname"));
            }
            if (profileInfoItem.mName.equalsIgnoreCase("txt_my_profile_address")){
                nameTextView.setText(getString("txt_my_profile_address"));
            }
            if (profileInfoItem.mName.equalsIgnoreCase("txt_my_profile_tariff_name")){
                nameTextView.setText(getString("txt_my_profile_tariff_name"));
            }
            // The contract label depends on the profile type: PREPAID uses the pre-paid key and
            // every other type uses the plain contract key.
            if (profileInfoItem.mName.equalsIgnoreCase("txt_my_profile_contract")){
                if (App.getApplication().getProfileType().equals(ProfileType.PREPAID)) {
                    nameTextView.setText(getString("txt_my_profile_contract_pre_paid"));
                } else {
                    nameTextView.setText(getString("txt_my_profile_contract"));
                }
            }
            if (profileInfoItem.mName.equalsIgnoreCase("txt_my_profile_puk")){
                nameTextView.setText(getString("txt_my_profile_puk"));
            }
            valueTextView.setText(profileInfoItem.mValue);
            profileInfoList.addView(profileInfoItemView);
        }

        Button okButton = root.findViewById(R.id.ok_button);
        okButton.setText(getString("ok"));
    }

    private void setViewHandlers(View root) {
        Button okButton = root.findViewById(R.id.ok_button);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                onOkClicked();
            }
        });
    }

    /**
     * Returns to the previous back-stack entry; if the fragment is detached, getFragmentManager is
     * null and the click does nothing.
     */
    private void onOkClicked() {
        if (getFragmentManager() != null) {
            getFragmentManager().popBackStack();
        }
    }

    /**
     * Looks text up by a string key through the application object rather than by resource id.
     */
    private String getString (String key){
        return App.getApplication().getString(key);
    }
}
