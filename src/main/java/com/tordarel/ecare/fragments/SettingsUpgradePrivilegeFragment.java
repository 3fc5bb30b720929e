/*
 * Lets the user unlock advanced privileges with a contract password. A button click validates the
 * password, then restarts a loader that posts it over HTTPS together with the account's username,
 * MSISDN, locale and channel. On a success return code, the response's "role" is stored on App and
 * MainActivity is told that the profile type changed. Otherwise an error text is looked up, shown
 * in a dialog, and the loader is destroyed. Results reach the UI through mHandler, and onPause
 * clears it, so a toast or dialog still queued when the screen pauses is dropped. The host
 * activity must implement OnScrollChangedCallback and is cast to MainActivity.
 */
package com.tordarel.ecare.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.tordarel.ecare.App;
import com.tordarel.ecare.R;
import com.tordarel.ecare.model.ProfileType;
import com.tordarel.ecare.network.HttpsAsyncTaskLoader;
import com.tordarel.ecare.network.ReturnInfo;
import com.tordarel.ecare.ui.MainActivity;
import com.tordarel.ecare.util.FirebaseLogHelper;
import com.tordarel.ecare.util.JsonUtils;
import com.tordarel.ecare.util.OnScrollChangedCallback;
import com.tordarel.ecare.util.ValidationUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingsUpgradePrivilegeFragment extends Fragment {

    /**
     * Bundle key that carries the typed password from initiaiteRequest into onCreateLoader.
     */
    private static final String CONTRACT_PASSWORD_KEY = "contract_password";

    /**
     * The one loader id used here; restartLoader with it replaces any earlier request, so only the
     * latest password attempt reports back.
     */
    private static final int LOADER_ID = 0;

    /**
     * Bound to the thread that creates the fragment; loader results post their UI work here, so
     * onPause can cancel all of it with removeCallbacksAndMessages(null).
     */
    private Handler mHandler = new Handler();

    private OnScrollChangedCallback mCallback;
    private Tracker mTracker;

    /**
     * Found on the window's root view rather than in this fragment's layout, so it can be null;
     * showProgressBar and hideProgressBar check for that.
     */
    private View mProgressBar;

    private ScrollView mainScrollView;

    /**
     * The argument bundle is empty because the screen reads everything it shows from App state.
     */
    public static SettingsUpgradePrivilegeFragment create() {
        SettingsUpgradePrivilegeFragment fragment = new SettingsUpgradePrivilegeFragment();

        Bundle args = new Bundle();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (getView() != null) {
            // getRootView climbs to the window root, so this reaches a progress bar owned by the
            // activity's layout, not by this fragment.
            mProgressBar = getView().getRootView().findViewById(R.id.progress_bar);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        App application = App.getApplication();
        mTracker = application.getDefaultTracker();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Fails at attach time, so later scroll reports through mCallback cannot reach a host of
        // the wrong type.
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
        View view = inflater.inflate(R.layout.fragment_settings_upgrade_privilege, null);

        // Must run before onResume, which relies on mainScrollView being set here.
        updateViews(view);
        setViewHandlers(view);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        mainScrollView.getViewTreeObserver().addOnScrollChangedListener(onScrollChangedListener);
        // Reports a 0,0 offset on resume, so the host's scroll-dependent state starts from the top
        // before the user scrolls.
        mCallback.onScrollListener(mainScrollView, 0, 0);

        String screenName = "Advanced Settings Screen";
        mTracker.setScreenName(screenName);
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        FirebaseLogHelper.screenEvent(getActivity(), screenName);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Paired with the registration in onResume; this prevents scroll reports while paused.
        mainScrollView.getViewTreeObserver().removeOnScrollChangedListener(onScrollChangedListener);
        // Drops any pending switchProfile or error dialog posted by onLoadFinished, so nothing
        // touches the UI after pause; hiding the progress bar covers a request that is still in
        // flight.
        mHandler.removeCallbacksAndMessages(null);
        hideProgressBar();
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Releases the reference to the activity once the fragment is detached.
        mCallback = null;
    }

    private void updateViews(View view) {
        mainScrollView = view.findViewById(R.id.main_scroll_view);

        TextView title = view.findViewById(R.id.title_text_view);
        title.setText(getString("user_settings"));

        String[] profileTypeValues = getResources().getStringArray(R.array.profile_types);
        ProfileType profileType = App.getApplication().getProfileType();

        TextView currentProfileValueText = view.findViewById(R.id.current_profile_field);
        // The ordinal indexes the profile_types array, so that array must list labels in the same
        // order as the ProfileType constants; for example, a constant with ordinal 2 shows element
        // 2.
        currentProfileValueText.setText(profileTypeValues[profileType.ordinal()]);

        TextView updateProfileTitle = view.findViewById(R.id.update_privileges_text);
        updateProfileTitle.setText(getString("txt_upgrade_privileges"));

        TextView currentProfileDescription = view.findViewById(R.id.current_profile_field_description);

        currentProfileDescription.setText(getString("current_profile_info_text"));
        currentProfileDescription.setVisibility(View.GONE);

        TextView advancedProfileDescription = view.findViewById(R.id.advanced_profile_field_description);
        advancedProfileDescription.setText(getString("advanced_options_info_text"));

        // The button is an included layout, so its label is found inside it by its own
        // button_text_view id.
        TextView updateButtonText = view.findViewById(R.id.upgrade_profile_button).findViewById(R.id.button_text_view);
        updateButtonText.setText(getString("button_contract_pass"));

        if (getActivity() != null) {
            ((MainActivity) getActivity()).setOnStartScrollAttributes();
        }
    }

    private void setViewHandlers(View view) {
        View saveUserSettingsButton = view.findViewById(R.id.upgrade_profile_button);
        saveUserSettingsButton.setOnClickListener(v -> {
            if (getActivity() != null) {
                ((MainActivity) getActivity()).closeHeaderNavigationMenu();
            }
            mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory("ui_action")
                    .setLabel("Upgrade Profile")
                    .setAction("button_press")
                    .build());
            FirebaseLogHelper.buttonPressEvent("Upgrade Profile");

            // Stays empty if the view is already gone; it then goes through the same validation as
            // typed input.
            String contractPassword = "";
            if (getView() != null) {
                EditText contactPasswordEditText = getView().findViewById(R.id.contract_password_edit_text);
                contractPassword = contactPasswordEditText.getText().toString();
            }

            // A badly formed password never reaches the network; an info dialog is shown instead,
            // and only while a FragmentManager is available.
            if (!ValidationUtils.isContractPasswordWellFormed(contractPassword)) {
                App application = App.getApplication();
                DialogFragment requiredFieldsFragment =
                        InfoDialog.createInfoDialog(application,
                                getString("mcare"),
                                getString("enter_valid_contract_password"));

                if (getFragmentManager() != null) {
                    requiredFieldsFragment.show(getFragmentManager(), null);
                }
            } else {
                FirebaseLogHelper.buttonPressEventWithCategory("BM_My profile_Password and security_profile", "Povekje");
                initiaiteRequest(contractPassword);
            }
        });
    }

    /**
     * The password reaches the loader only through this bundle; restartLoader discards any
     * existing loader with LOADER_ID and calls onCreateLoader again, so every valid click sends a
     * fresh request.
     */
    private void initiaiteRequest(String contractPassword) {
        Bundle args = new Bundle();
        args.putString(CONTRACT_PASSWORD_KEY, contractPassword);

        LoaderManager.getInstance(this).restartLoader(LOADER_ID, args, mLoaderCallbacks);
    }

    private void switchProfile(String newRole) {
        App application = App.getApplication();
        // The role is saved first, so it is stored even when the activity is gone and the toast
        // and profile refresh are skipped.
        application.setTokenRole(newRole);

        MainActivity mainActivity = (MainActivity) getActivity();
        if (mainActivity != null) {
            Toast toast = Toast.makeText(mainActivity, getString("advanced_privileges_granted"), Toast.LENGTH_LONG);
            toast.show();

            mainActivity.onProfileTypeChanged();
        }
    }

    private void displayErrorDialog(String errorDescription) {
        App application = App.getApplication();
        DialogFragment infoDialog = InfoDialog.createInfoDialog(application,
                getString("mcare"),
                errorDescription);

        if (getFragmentManager() != null) {
            infoDialog.show(getFragmentManager(), null);
        }
    }

    /**
     * Overloads Fragment.getString with a String key resolved by App, so every text on this screen
     * is looked up by key rather than by an R.string id.
     */
    private String getString(String text) {
        App application = App.getApplication();
        return application.getString(text);
    }

    private LoaderManager.LoaderCallbacks<JSONObject> mLoaderCallbacks = new LoaderManager.LoaderCallbacks<JSONObject>() {
        @Override
        public Loader<JSONObject> onCreateLoader(int id, @Nullable Bundle args) {
            App application = App.getApplication();

            String url = "https://api.operator.example/mcarev3/api/api/ecare/getProfile";

            JSONObject json = new JSONObject();
            try {
                // A JSONException is only logged below, and the loader is still built with
                // whatever fields were added before it.
                json.put("contractPassword", args.getString(CONTRACT_PASSWORD_KEY));
                json.put("username", application.getUsername());
                json.put("msisdn", application.getCurrentMsisdn());
                json.put("language", application.getLocale());
                json.put("channel", JsonUtils.CHANNEL);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            HttpsAsyncTaskLoader taskLoader = new HttpsAsyncTaskLoader(getActivity(), url, json);

            // Shown here; hidden again at the start of onLoadFinished, or in onPause if the screen
            // leaves first.
            showProgressBar();

            return taskLoader;
        }

        @Override
        public void onLoadFinished(Loader<JSONObject> loader, JSONObject objectResult) {
            hideProgressBar();

            String errorDescription = null;
            String newRole = null;
            boolean isSuccess = false;
            // Any exception while reading the result, for example a missing "role" field, is
            // caught and leaves isSuccess false, so the error path runs.
            try {
                ReturnInfo returnInfo = JsonUtils.extractReturnInfo(objectResult);

                if (returnInfo.mReturnCode == ReturnInfo.RETURN_CODE_OK) {
                    newRole = objectResult.getString("role");
                    isSuccess = true;
                } else {
                    errorDescription = returnInfo.mDescription;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (isSuccess) {
                String newProfile = newRole;

                // newProfile is a final copy of newRole, because a lambda can capture only
                // effectively final locals.
                mHandler.post(() -> switchProfile(newProfile));
            } else {
                // With no server description, a fixed key is used. Either way, the text is passed
                // through getString as a lookup key, so a server description is also treated as a
                // key.
                if (errorDescription == null) {
                    errorDescription = "failed_to_acquire_advanced_privileges";
                }
                String error = errorDescription;

                String finalErrorDescription = getString(error);

                // Posted rather than shown at once, so it runs after this callback returns and is
                // dropped if onPause clears the handler first.
                mHandler.post(() -> {
                    displayErrorDialog(finalErrorDescription);
                });

                // Destroying the loader after a failure stops LoaderManager from redelivering this
                // failed result later, which would show the same error dialog again; on success
                // the loader is kept.
                LoaderManager.getInstance(SettingsUpgradePrivilegeFragment.this).destroyLoader(LOADER_ID);
            }
        }

        @Override
        public void onLoaderReset(Loader<JSONObject> loader) {

        }
    };

    /**
     * Forwards the scroll view's current offsets to the host on each scroll change; it is
     * registered only between onResume and onPause.
     */
    private ViewTreeObserver.OnScrollChangedListener onScrollChangedListener = new ViewTreeObserver.OnScrollChangedListener() {
        @Override
        public void onScrollChanged() {
            mCallback.onScrollListener(mainScrollView,
                    mainScrollView.getScrollX(),
                    mainScrollView.getScrollY());
        }
    };

    private void showProgressBar() {
        if (mProgressBar != null) {
            mProgressBar.setVisibility(View.VISIBLE);
        }
    }

    private void hideProgressBar() {
        if (mProgressBar != null) {
            mProgressBar.setVisibility(View.GONE);
        }
    }
}
