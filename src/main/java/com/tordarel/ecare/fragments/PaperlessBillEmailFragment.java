/*
 * Collects an email address for paperless billing and hands it back to the fragment that opened
 * this screen. onCreateView inflates the layout, sets its labels from string-key lookups and wires
 * the OK button. A valid address goes to the target fragment through onActivityResult, using the
 * request code the target registered, and then this screen pops itself off the back stack. An
 * invalid address keeps the screen open and shows an info dialog instead.
 */
package com.tordarel.ecare.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.tordarel.ecare.App;
import com.tordarel.ecare.R;
import com.tordarel.ecare.util.FirebaseLogHelper;
import com.tordarel.ecare.util.ValidationUtils;

public class PaperlessBillEmailFragment extends Fragment {

    /**
     * Result code passed to the target's onActivityResult when a valid address is returned; it is
     * the only code this class sends.
     */
    public static final int RESPONSE_CODE_POSITIVE = 0;

    /**
     * Intent extra key that carries the entered address, so the receiving fragment must read it
     * with this same key.
     */
    public static final String EMAIL_KEY = "email";

    private Tracker mTracker;

    public PaperlessBillEmailFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_paperless_bill_email, null);

        updateViews(root);
        setViewHandlers(root);

        return root;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The tracker is fetched here because onResume uses it, and onCreate always runs before
        // onResume.
        mTracker = App.getApplication().getDefaultTracker();
    }

    @Override
    public void onResume() {
        super.onResume();
        mTracker.setScreenName("Paperless Bill Screen");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        FirebaseLogHelper.screenEvent(getActivity(), "Paperless Bill Screen");
    }

    private void updateViews(View root) {
        EditText emailEditText = root.findViewById(R.id.email_edit_text);
        emailEditText.setHint(getString("email"));

        Button okButton = root.findViewById(R.id.ok_button);
        okButton.setText(getString("ok"));
    }

    private void setViewHandlers(View root) {
        Button okButton = ((Button) root.findViewById(R.id.ok_button));
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                onOkButtonClicked();
            }
        });
    }

    private void onOkButtonClicked() {
        // getView is null before onCreateView and after the view is destroyed, so a click that
        // arrives then is ignored instead of dereferencing null.
        if (getView() == null) {
            return;
        }

        EditText emailEditText = getView().findViewById(R.id.email_edit_text);
        String email = emailEditText.getText().toString();
        if (ValidationUtils.isEmailValid(email)) {
            Intent intent = new Intent();
            intent.putExtra(EMAIL_KEY, email);
            // With no target fragment set, the valid address is dropped, but the screen still
            // closes below.
            if (getTargetFragment() != null) {
                getTargetFragment().onActivityResult(getTargetRequestCode(), RESPONSE_CODE_POSITIVE, intent);
            }
            if (getFragmentManager() != null) {
                getFragmentManager().popBackStack();
            }
        } else {
            if (getFragmentManager() != null) {
                InfoDialog.create(getString("paperless_bill"), getString("invalid_email_address"), getString("ok")).show(getFragmentManager(), null);
            }
        }
    }

    /**
     * Looks text up by a string key through the application object rather than by resource id.
     */
    private String getString (String key){
        return App.getApplication().getString(key);
    }
}
