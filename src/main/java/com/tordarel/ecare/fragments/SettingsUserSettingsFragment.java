/*
 * Shows a push-notification consent switch and keeps the Firebase Cloud Messaging registration and
 * a backend record in step with it. Turning the switch on fetches a messaging token, marks
 * notifications enabled in App and posts the token to the backend through a loader. Turning it off
 * deletes the Firebase installation and token on a worker thread and asks the backend to drop the
 * device's tokens. The doSomethingOnCheck flag lets the code flip the switch back after a failure
 * without the listener starting the opposite request. Scroll offsets of the main scroll view go to
 * the host activity while the fragment is resumed.
 */
package com.tordarel.ecare.fragments;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.google.android.gms.tasks.Tasks;
import com.google.firebase.installations.FirebaseInstallations;
import com.google.firebase.messaging.FirebaseMessaging;
import com.tordarel.ecare.App;
import com.tordarel.ecare.R;
import com.tordarel.ecare.network.HttpsAsyncTaskLoader;
import com.tordarel.ecare.util.JsonUtils;
import com.tordarel.ecare.util.OnScrollChangedCallback;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingsUserSettingsFragment extends Fragment {

    /**
     * Bundle key that carries the token from the completion listener to the add loader's
     * onCreateLoader.
     */
    private static final String TOKEN_KEY = "token";
    /**
     * The two loader IDs differ so an add and a remove request can exist in the fragment's
     * LoaderManager at the same time.
     */
    private static final int ADD_DEVICE_TOKEN_LOADER_ID = 0;
    private static final int REMOVE_DEVICE_TOKEN_LOADER_ID = 1;

    // Cleared before the switch is reset in code, so the listener skips that one change
    private boolean doSomethingOnCheck = true;

    private Switch activateOptionSwitch;

    private ScrollView mainScrollView;
    private OnScrollChangedCallback mCallback;
    private View mProgressBar;

    /**
     * Forwards the scroll view's current offsets to the host. It is registered in onResume and
     * removed in onPause.
     */
    private final ViewTreeObserver.OnScrollChangedListener onScrollChangedListener = new ViewTreeObserver.OnScrollChangedListener() {
        @Override
        public void onScrollChanged() {
            mCallback.onScrollListener(mainScrollView, mainScrollView.getScrollX(), mainScrollView.getScrollY());
        }
    };

    public SettingsUserSettingsFragment() {}

    /**
     * Arguments are set to an empty bundle, so getArguments() is non-null even though no values
     * are read.
     */
    public static SettingsUserSettingsFragment create() {
        SettingsUserSettingsFragment fragment = new SettingsUserSettingsFragment();
        Bundle bundle = new Bundle();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The progress bar is looked up from the root of the whole view hierarchy, not from this
        // fragment's layout. It stays null if no such view exists, and showProgressBar and
        // hideProgressBar check for that.
        if (getView() != null) {
            mProgressBar = getView().getRootView().findViewById(R.id.progress_bar);
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The host activity must implement OnScrollChangedCallback. Any other host makes attaching
        // throw, so mCallback is non-null between onAttach and onDetach.
        if(context instanceof OnScrollChangedCallback) {
            mCallback = (OnScrollChangedCallback)context;
        } else {
            throw new RuntimeException("Must implement callback");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCallback = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_settings_user_settings, null);
        updateViews(rootView);
        setViewHandlers(rootView);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        mainScrollView.getViewTreeObserver().addOnScrollChangedListener(onScrollChangedListener);
        // Reports a 0,0 position right away so the host starts from the top even before the user
        // scrolls.
        mCallback.onScrollListener(mainScrollView, 0, 0);
    }

    private void updateViews(View rootView) {

        RelativeLayout descriptionTextViewLayout = rootView.findViewById(R.id.user_settings_description_layout);
        RelativeLayout activateOptionTextViewLayout = rootView.findViewById(R.id.user_settings_activate_layout);
        TextView titleTextView = rootView.findViewById(R.id.title_text_view);
        TextView descriptionTextView = rootView.findViewById(R.id.user_settings_description_text_view);
        TextView numberTextTextView = rootView.findViewById(R.id.number_text_text_view);
        // Uses the private getString(String) below, which looks text up by key through App rather
        // than by resource ID.
        numberTextTextView.setText(getString("ben_ban"));
        TextView numberTextView = rootView.findViewById(R.id.number_text_view);
        numberTextView.setText(App.getApplication().getCurrentMsisdn());
        descriptionTextView.setText(getString("consent_for_push_notifications"));
        titleTextView.setText(getString("push_notifications"));
        // The number label and value are filled but then hidden, so neither is shown on screen.
        numberTextTextView.setVisibility(View.GONE);
        numberTextView.setVisibility(View.GONE);
        ((TextView)rootView.findViewById(R.id.activate_option_text_view)).setText(getString("activate_option_txt_info"));

        mainScrollView = rootView.findViewById(R.id.main_scroll_view);
    }

    private void setViewHandlers(View rootView) {
        activateOptionSwitch = rootView.findViewById(R.id.activate_option_switch);
        // The initial state is set before the listener is attached, so restoring the saved
        // preference starts no network work.
        activateOptionSwitch.setChecked(App.getApplication().arePushNotificationsEnabled());
        activateOptionSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (doSomethingOnCheck) {
                // The switch's state is read here rather than isChecked. Both hold the same value,
                // because the listener runs after the change.
                if (activateOptionSwitch.isChecked())
                    getTokenAndSendItToBackend();
                else
                    removeToken();
            } else {
                doSomethingOnCheck = true;
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        mainScrollView.getViewTreeObserver().removeOnScrollChangedListener(onScrollChangedListener);
    }

    private void getTokenAndSendItToBackend() {
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(task -> {
                    // The token arrives asynchronously and may come after the fragment has left
                    // its activity. It then drops the result rather than touching views or its
                    // LoaderManager.
                    if (!isAdded())
                        return;
                    if (!task.isSuccessful()) {
                        Log.w("Firebase", "getInstanceId failed", task.getException());
                        // Clear the flag only where setChecked really flips the switch. Only
                        // if it is still on does the listener fire and set the flag back to
                        // true. If the switch did not change, the flag would stay false and the
                        // next user toggle would be ignored.
                        if (activateOptionSwitch.isChecked()) {
                            doSomethingOnCheck = false;
                            activateOptionSwitch.setChecked(false);
                        }
                        return;
                    }

                    // A null or empty token is treated like a failure. The switch is turned off
                    // with the flag cleared so the listener does not call removeToken.
                    if (task.getResult() == null || task.getResult().isEmpty()) {
                        doSomethingOnCheck = false;
                        activateOptionSwitch.setChecked(false);
                        return;
                    }

                    // Get new FCM registration token
                    String token = task.getResult();
                    Log.d("Salesforce", "firebase token received");

                    Bundle bundle = new Bundle();
                    bundle.putString(TOKEN_KEY, token);

                    // The preference is marked enabled before the backend answers. onLoadFinished
                    // does not inspect the response.
                    App.getApplication().setPushNotificationsEnabled(true);

                    // initLoader reuses an existing loader with the same ID and would ignore this
                    // new bundle. onLoadFinished destroys the loader so that every later toggle
                    // builds a fresh request.
                    LoaderManager.getInstance(this).initLoader(ADD_DEVICE_TOKEN_LOADER_ID, bundle, mAddFCMDeviceTokenLoaderCallbacks);
                });
    }

    private void removeToken() {
        try {
            // Tasks.await blocks, so the two deletions run on a new thread, in order, and the
            // token is deleted only after the installation delete succeeds.
            new Thread(() -> {
                    try {
                        Tasks.await(FirebaseInstallations.getInstance().delete());
                        Tasks.await(FirebaseMessaging.getInstance().deleteToken());
                        App.getApplication().setPushNotificationsEnabled(false);
                    } catch (Exception e) {
                        // Example: the installation delete throws. The post runs on the UI thread,
                        // clears the flag and re-checks the switch. The listener sees the flag
                        // false and only resets it, so no token fetch starts. The preference is
                        // restored to enabled.
                        activateOptionSwitch.post(() -> {
                            if (isAdded()) {
                                doSomethingOnCheck = false;
                                activateOptionSwitch.setChecked(true);
                                App.getApplication().setPushNotificationsEnabled(true);
                            }
                        });
                        e.printStackTrace();
                    }
                }
            ).start();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The backend removal starts at once on the UI thread and does not wait for the worker
        // thread's deletions to finish or succeed.
        LoaderManager.getInstance(this).initLoader(REMOVE_DEVICE_TOKEN_LOADER_ID, null, mRemoveFCMDeviceTokensLoaderCallbacks);
    }

    private final LoaderManager.LoaderCallbacks<JSONObject> mAddFCMDeviceTokenLoaderCallbacks = new LoaderManager.LoaderCallbacks<JSONObject>() {
        @NonNull
        @Override
        public Loader<JSONObject> onCreateLoader(int id, Bundle args) {
            App app = App.getApplication();
            JSONObject json = new JSONObject();
            try {
                json.put("msisdn", app.getCurrentMsisdn());
                json.put("language", app.getLocale());
                json.put("channel", JsonUtils.CHANNEL);
                // The token comes from the bundle built in getTokenAndSendItToBackend. A put
                // failure is only printed, so the loader may be sent a partly filled body.
                json.put("token", args.getString(TOKEN_KEY));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            HttpsAsyncTaskLoader loader = new HttpsAsyncTaskLoader(getActivity(), "https://ecare.example/mcarev3/api/api/ecare/addFCMDeviceToken", json);
            // The progress bar is shown when the loader is created and hidden in onLoadFinished
            // whatever the response holds.
            showProgressBar();
            return loader;
        }

        @Override
        public void onLoadFinished(@NonNull Loader<JSONObject> loader, JSONObject data) {
            hideProgressBar();
            // Destroying the loader here makes the next initLoader with this ID call
            // onCreateLoader again with its new arguments.
            LoaderManager.getInstance(SettingsUserSettingsFragment.this).destroyLoader(ADD_DEVICE_TOKEN_LOADER_ID);
        }

        @Override
        public void onLoaderReset(@NonNull Loader<JSONObject> loader) {}
    };

    private final LoaderManager.LoaderCallbacks<JSONObject> mRemoveFCMDeviceTokensLoaderCallbacks = new LoaderManager.LoaderCallbacks<JSONObject>() {
        @NonNull
        @Override
        public Loader<JSONObject> onCreateLoader(int id, Bundle args) {
            App app = App.getApplication();
            JSONObject json = new JSONObject();
            try {
                json.put("msisdn", app.getCurrentMsisdn());
                json.put("language", app.getLocale());
                json.put("channel", JsonUtils.CHANNEL);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            HttpsAsyncTaskLoader loader = new HttpsAsyncTaskLoader(getActivity(), "https://ecare.example/mcarev3/api/api/ecare/removeFCMDeviceTokens", json);
            showProgressBar();
            return loader;
        }

        @Override
        public void onLoadFinished(@NonNull Loader<JSONObject> loader, JSONObject data) {
            hideProgressBar();
            // Destroyed for the same reason as the add loader, so turning notifications off a
            // second time sends a new request.
            LoaderManager.getInstance(SettingsUserSettingsFragment.this).destroyLoader(REMOVE_DEVICE_TOKEN_LOADER_ID);
        }

        @Override
        public void onLoaderReset(@NonNull Loader<JSONObject> loader) {}
    };

    private String getString(String key) {
        return App.getApplication().getString(key);
    }

    private void showProgressBar() {
        if (mProgressBar != null)
            mProgressBar.setVisibility(View.VISIBLE);
    }

    /**
     * INVISIBLE hides the bar but keeps the space it takes in the layout.
     */
    private void hideProgressBar() {
        if (mProgressBar != null)
            mProgressBar.setVisibility(View.INVISIBLE);
    }
}
