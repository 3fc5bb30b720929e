package com.tordarel.ecare.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.tordarel.ecare.App;
import com.tordarel.ecare.R;
import com.tordarel.ecare.ui.LockCodeField;
import com.tordarel.ecare.ui.MainActivity;
import com.tordarel.ecare.util.FirebaseLogHelper;

/**
 * Sets, changes or removes the 4-digit lock code that LockScreenActivity asks for. MainActivity
 * opens it only after the current code was confirmed (or when none is set). A new code is typed
 * twice; a mismatch starts over. Remove is offered only while a code is active. Either change
 * closes the screen.
 */
public class SettingsLockScreenFragment extends Fragment {

    private Tracker mTracker;
    private LockCodeField mLockCodeField;
    private TextView mInstructionTextView;
    /**
     * The first entry of the new code, null until it is typed.
     */
    private String mFirstEntry;

    public static SettingsLockScreenFragment create() {
        return new SettingsLockScreenFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mTracker = App.getApplication().getDefaultTracker();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings_lock_screen, container, false);
        ((TextView) view.findViewById(R.id.title_text_view)).setText(getString("lock_screen"));
        mInstructionTextView = view.findViewById(R.id.enter_lock_code_text);
        mInstructionTextView.setText(getString("enter_lock_code"));
        mLockCodeField = LockCodeField.attach((ViewGroup) view.findViewById(R.id.lock_code_field), this::onLockCodeEntered);

        View removeButton = view.findViewById(R.id.remove_lock_code_button);
        ((TextView) removeButton.findViewById(R.id.button_text_view)).setText(getString("deactivate_button"));
        removeButton.setVisibility(App.getApplication().isLockCodeActive() ? View.VISIBLE : View.GONE);
        removeButton.setOnClickListener(v -> saveAndClose(null));

        if (getActivity() != null)
            ((MainActivity) getActivity()).setOnStartScrollAttributes();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        mLockCodeField.requestFocus();
        mTracker.setScreenName("Lock Screen Settings");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        FirebaseLogHelper.screenEvent(getActivity(), "Lock Screen Settings");
    }

    private void onLockCodeEntered(String lockCode) {
        // LockCodeField reports when the last box is filled, so an earlier empty box gives a
        // shorter code; only four digits are taken.
        if (lockCode.length() != 4) {
            return;
        }
        if (mFirstEntry == null) {
            mFirstEntry = lockCode;
            mInstructionTextView.setText(getString("txt_hint_confirm_password"));
        } else if (mFirstEntry.equals(lockCode)) {
            saveAndClose(lockCode);
            return;
        } else {
            mFirstEntry = null;
            mInstructionTextView.setText(getString("enter_lock_code"));
            Toast.makeText(getContext(), getString("wrong_lock_code"), Toast.LENGTH_LONG).show();
        }
        mLockCodeField.clear();
        mLockCodeField.requestFocus();
    }

    /**
     * A null code removes the lock.
     */
    private void saveAndClose(String lockCode) {
        App.getApplication().setLockCode(lockCode);
        if (getFragmentManager() != null) {
            getFragmentManager().popBackStack();
        }
    }

    private String getString(String key) {
        return App.getApplication().getString(key);
    }
}
