package com.tordarel.ecare.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.tordarel.ecare.App;
import com.tordarel.ecare.R;
import com.tordarel.ecare.util.FirebaseLogHelper;

/**
 * One-time offer, after a remembered username login, to unlock the app with a fingerprint. The
 * host (LogInActivity) is the FingerprintAuthenticationListener: onSuccess turns biometric unlock
 * on and onError turns it off; both go on to the main screen, and "cancel" is reported as onError.
 * The push arguments LogInActivity sets here are the ones it forwards itself when it continues.
 */
public class ActivateBiometricsFragment extends Fragment {

    private static final String PREFERENCES_NAME = "touch_biometrics_shared_preferences";
    private static final String ACTIVATE_BIOMETRICS_SCREEN_SHOWN = "activate_biometrics_shown";

    private Tracker mTracker;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mTracker = App.getApplication().getDefaultTracker();
        // The offer counts as made once it is opened, whatever the answer.
        requireContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit()
                .putBoolean(ACTIVATE_BIOMETRICS_SCREEN_SHOWN, true).apply();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_activate_biometrics, container, false);
        ((TextView) view.findViewById(R.id.title_text_view)).setText(getString("lock_screen"));
        ((TextView) view.findViewById(R.id.description_text_view)).setText(getString("using_fingerprint"));

        View activateButton = view.findViewById(R.id.activate_button);
        ((TextView) activateButton.findViewById(R.id.button_text_view)).setText(getString("activate"));
        activateButton.setOnClickListener(v -> {
            if (getActivity() instanceof FingerprintDialog.FingerprintAuthenticationListener) {
                FingerprintDialog.authenticate(getActivity(), getString("unlock_the_screen_fingerprint_recognized"),
                        getString("using_fingerprint"), (FingerprintDialog.FingerprintAuthenticationListener) getActivity());
            }
        });

        TextView cancelTextView = view.findViewById(R.id.cancel_text_view);
        cancelTextView.setText(getString("cancel"));
        cancelTextView.setOnClickListener(v -> {
            if (getActivity() instanceof FingerprintDialog.FingerprintAuthenticationListener) {
                ((FingerprintDialog.FingerprintAuthenticationListener) getActivity()).onError();
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        mTracker.setScreenName("Activate Biometrics Screen");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        FirebaseLogHelper.screenEvent(getActivity(), "Activate Biometrics Screen");
    }

    private String getString(String key) {
        return App.getApplication().getString(key);
    }
}
