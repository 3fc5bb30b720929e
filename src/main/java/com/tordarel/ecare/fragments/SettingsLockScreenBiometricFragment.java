package com.tordarel.ecare.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.tordarel.ecare.App;
import com.tordarel.ecare.R;
import com.tordarel.ecare.ui.MainActivity;
import com.tordarel.ecare.util.FirebaseLogHelper;

/**
 * Turns fingerprint unlock of the lock screen on or off. Either change needs a recognised finger
 * first; a failed or cancelled check puts the switch back. A passed check also counts as the
 * biometric unlock of this session, so the return from the prompt does not lock the app.
 */
public class SettingsLockScreenBiometricFragment extends Fragment implements FingerprintDialog.FingerprintAuthenticationListener {

    private Tracker mTracker;
    private Switch mBiometricSwitch;

    public static SettingsLockScreenBiometricFragment create() {
        return new SettingsLockScreenBiometricFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mTracker = App.getApplication().getDefaultTracker();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings_lock_screen_biometric, container, false);
        ((TextView) view.findViewById(R.id.title_text_view)).setText(getString("lock_screen"));
        ((TextView) view.findViewById(R.id.description_text_view)).setText(getString("lock_screen_info_text"));
        ((TextView) view.findViewById(R.id.biometric_text_view)).setText(getString("using_fingerprint"));
        mBiometricSwitch = view.findViewById(R.id.biometric_switch);
        mBiometricSwitch.setChecked(App.getApplication().isBiometricUnlockEnabled());
        mBiometricSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // Only a change the user made asks for a finger; resetting the switch in code does not.
            if (isChecked != App.getApplication().isBiometricUnlockEnabled() && getActivity() != null) {
                FingerprintDialog.authenticate(getActivity(), getString("unlock_the_screen_fingerprint_recognized"),
                        getString("using_fingerprint"), this);
            }
        });

        if (getActivity() != null)
            ((MainActivity) getActivity()).setOnStartScrollAttributes();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        mTracker.setScreenName("Lock Screen Biometric Settings");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        FirebaseLogHelper.screenEvent(getActivity(), "Lock Screen Biometric Settings");
    }

    @Override
    public void onSuccess() {
        App.getApplication().setBiometricUnlockEnabled(mBiometricSwitch.isChecked());
        App.getApplication().setBiometricUnlockPassed(true);
    }

    @Override
    public void onError() {
        mBiometricSwitch.setChecked(App.getApplication().isBiometricUnlockEnabled());
    }

    private String getString(String key) {
        return App.getApplication().getString(key);
    }
}
