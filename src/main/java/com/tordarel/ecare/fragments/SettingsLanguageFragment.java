/*
 * Lets the user switch between three languages ("mk", "en", "sq"), marking the current locale on
 * open and the tapped choice right away. A tap stores the code in mLanguageToSwitchTo and restarts
 * a single loader, which posts the code and channel to the server. The reply goes to
 * onLoadFinished: on success, parseData installs the returned string table, switches the App
 * language, notifies MainActivity and posts a toast and a back-stack pop. On failure, it posts an
 * OK dialog, shown only once at a time, whose result can restart the same request. The pending
 * code survives recreation through the saved state, and onResume reattaches to a loader that is
 * still running.
 */
package com.tordarel.ecare.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.tordarel.ecare.App;
import com.tordarel.ecare.R;
import com.tordarel.ecare.network.HttpsAsyncTaskLoader;
import com.tordarel.ecare.network.ReturnInfo;
import com.tordarel.ecare.ui.MainActivity;
import com.tordarel.ecare.ui.StringTable;
import com.tordarel.ecare.util.FirebaseLogHelper;
import com.tordarel.ecare.util.JsonUtils;
import com.tordarel.ecare.util.OnScrollChangedCallback;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingsLanguageFragment extends Fragment {
    /**
     * The same tag is used to show the dialog and to look it up, which is how a second copy is
     * avoided.
     */
    private static final String ERROR_DIALOG_TAG = "error_dialog";
    private static final String STATE_LANGUAGE_TO_SWITCH_TO = "language_to_switch_to";
    /**
     * Passed with setTargetFragment so the dialog's result comes back to onActivityResult under
     * this code.
     */
    private static final int ERROR_DIALOG_REQUEST_CODE = 0;
    /**
     * The one loader id for every language request; restarting it replaces any running request, so
     * only the latest tap's result is delivered.
     */
    private static final int LOADER_ID = 0;

    /**
     * A language code set in changeLanguage before the loader restarts, then read by
     * onCreateLoader and parseData; it is saved and restored so a recreated fragment can still
     * build the request.
     */
    private String mLanguageToSwitchTo;

    /**
     * Found on the root view in onActivityCreated, so it belongs to the host's layout rather than
     * this fragment's.
     */
    private View mProgressBar;
    private ImageView englishRadioButton;
    private ImageView macedonianRadioButton;
    private ImageView albaninanRadioButton;
    private ScrollView mainScrollView;
    private FrameLayout albanianLayout;
    private FrameLayout macedonianLayout;
    private FrameLayout englishLayout;
    private TextView languageSettingsTitle;
    private LinearLayout languageSettingsTitleLayout;
    private View languageSettingsSeparator;
    private OnScrollChangedCallback mCallback;
    private Handler mHandler = new Handler();
    private Tracker mTracker;

    private ViewTreeObserver.OnScrollChangedListener onScrollChangedListener = new ViewTreeObserver.OnScrollChangedListener() {
        @Override
        public void onScrollChanged() {
            mCallback.onScrollListener(mainScrollView, mainScrollView.getScrollX(), mainScrollView.getScrollY());
        }
    };

    private LoaderManager.LoaderCallbacks<JSONObject> mLoaderCallbacks
            = new LoaderManager.LoaderCallbacks<JSONObject>() {
        @Override
        public Loader<JSONObject> onCreateLoader(int id, Bundle args) {
            // The body is {"language": code, "channel": JsonUtils.CHANNEL}; a JSONException is
            // only logged, and the request goes out with whatever was put.
            JSONObject requestBody = new JSONObject();
            try {
                requestBody.put("language", mLanguageToSwitchTo);
                requestBody.put("channel", JsonUtils.CHANNEL);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Only creates the loader; LoaderManager starts it. The progress bar is shown here, so
            // every new or restarted request shows it.
            HttpsAsyncTaskLoader httpsAsyncTaskLoader = new HttpsAsyncTaskLoader(getActivity(),
                    "https://www.operator.example/mcarev3/api/api/ecare/getResourceByLanguage", requestBody);
            showProgressBar();
            return httpsAsyncTaskLoader;
        }

        @Override
        public void onLoadFinished(Loader<JSONObject> loader, JSONObject data) {
            Log.d("onLoadFinished", "onLoadFinished " + data);
            // Hidden first, whatever the outcome.
            hideProgressBar();
            boolean success = false;
            String errorStringId = null;
            try {
                // If the reply cannot be read, the catch leaves success false and errorStringId
                // null, so the dialog falls back to the "language_change_failed" key.
                ReturnInfo returnInfo = JsonUtils.extractReturnInfo(data);
                if (returnInfo.mReturnCode == ReturnInfo.RETURN_CODE_OK) {
                    success = parseData(data);
                } else {
                    // The server's description is used as a string key for the dialog message, not
                    // as display text.
                    errorStringId = returnInfo.mDescription;
                }
            } catch (JsonUtils.InvalidDataException e) {
                e.printStackTrace();
            }
            // The pop is posted so it runs after this callback returns; onPause drops it if the
            // fragment pauses first.
            if (success) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        getFragmentManager().popBackStack();
                    }
                });
            } else {
                // A final copy is needed because the anonymous Runnable captures it.
                final String error = errorStringId;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        //Check if dialog is already shown
                        FragmentManager fragmentManager = getFragmentManager();
                        // Returns early if a dialog with the tag already exists, so repeated
                        // failures do not stack dialogs.
                        DialogFragment alreadyOpenedDialog = (DialogFragment) fragmentManager.findFragmentByTag(ERROR_DIALOG_TAG);
                        if (alreadyOpenedDialog != null) {
                            return;
                        }
                        //Show error dialog
                        DialogFragment dialog = ChoiseDialog.createOkDialog(
                                App.getApplication(), getString(error == null ? "language_change_failed" : error));
                        // Targets this fragment so the dialog's result arrives in
                        // onActivityResult.
                        dialog.setTargetFragment(SettingsLanguageFragment.this, ERROR_DIALOG_REQUEST_CODE);
                        dialog.show(fragmentManager, ERROR_DIALOG_TAG);
                    }
                });
            }
            // Destroying the finished loader makes getLoader return null in a later onResume, so
            // initLoader does not reattach and deliver the same result a second time.
            if (isAdded()) {
                LoaderManager.getInstance(SettingsLanguageFragment.this).destroyLoader(LOADER_ID);
            }
        }

        @Override
        public void onLoaderReset(Loader<JSONObject> loader) {
        }
    };

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings_language, null);
        TextView title = view.findViewById(R.id.title_text_view);
        title.setText(getString("language"));
        languageSettingsSeparator = view.findViewById(R.id.language_settings_separator);
        languageSettingsTitleLayout = view.findViewById(R.id.language_settings_title_layout);
        languageSettingsTitle = view.findViewById(R.id.language_settings_title);
        languageSettingsTitle.setText(getString("language_settings_txt"));
        albaninanRadioButton = view.findViewById(R.id.albanian_radio_button);
        macedonianRadioButton = view.findViewById(R.id.macedonian_radio_button);
        englishRadioButton = view.findViewById(R.id.english_radio_button);
        albanianLayout = view.findViewById(R.id.albanian_layout);
        macedonianLayout = view.findViewById(R.id.macedonian_layout);
        englishLayout = view.findViewById(R.id.english_layout);
        mainScrollView = view.findViewById(R.id.main_scroll_view);
        // Marks the current locale before the handlers are wired.
        setRadioButtons();
        setViewHandlers(view);
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnScrollChangedCallback) {
            mCallback = (OnScrollChangedCallback) context;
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
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onCreateView, so getView() is set and its root view can be searched for the
        // host's progress bar.
        mProgressBar = getView().getRootView().findViewById(R.id.progress_bar);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mTracker = App.getApplication().getDefaultTracker();
        // Restores the pending code so a reattached or restarted loader still sends the right
        // language.
        if (savedInstanceState != null) {
            mLanguageToSwitchTo = savedInstanceState.getString(STATE_LANGUAGE_TO_SWITCH_TO);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved even when null; in that case onCreate restores null.
        outState.putString(STATE_LANGUAGE_TO_SWITCH_TO, mLanguageToSwitchTo);
    }

    @Override
    public void onResume() {
        super.onResume();
        mainScrollView.getViewTreeObserver().addOnScrollChangedListener(onScrollChangedListener);
        mCallback.onScrollListener(mainScrollView, 0, 0);
        mTracker.setScreenName("Languages Screen");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        FirebaseLogHelper.screenEvent(getActivity(), "Languages Screen");
        // Finding a loader here means a request started before the pause has not been destroyed
        // yet.
        LoaderManager loaderManager = LoaderManager.getInstance(this);
        if (loaderManager.<JSONObject>getLoader(LOADER_ID) != null) {
            //A language request is still running, so reattach to it
            showProgressBar();
            // initLoader with an existing id keeps the running request and only reattaches these
            // callbacks, unlike restartLoader.
            loaderManager.initLoader(LOADER_ID, null, mLoaderCallbacks);
        }
    }

    @Override
    public void onPause() {
        mHandler.removeCallbacksAndMessages(null);
        mainScrollView.getViewTreeObserver().removeOnScrollChangedListener(onScrollChangedListener);
        // Hidden on pause; onResume shows it again only if the loader still exists.
        hideProgressBar();
        super.onPause();
    }

    private void setRadioButtons() {
        // An unknown locale code hits the default case and leaves all three images as inflated.
        switch (App.getApplication().getLocale()) {
            case "mk":
                albaninanRadioButton.setImageDrawable(getResources().getDrawable(R.drawable.xml_gray_ring));
                macedonianRadioButton.setImageDrawable(getResources().getDrawable(R.drawable.xml_red_circle));
                englishRadioButton.setImageDrawable(getResources().getDrawable(R.drawable.xml_gray_ring));
                break;
            case "en":
                albaninanRadioButton.setImageDrawable(getResources().getDrawable(R.drawable.xml_gray_ring));
                macedonianRadioButton.setImageDrawable(getResources().getDrawable(R.drawable.xml_gray_ring));
                englishRadioButton.setImageDrawable(getResources().getDrawable(R.drawable.xml_red_circle));
                break;
            case "sq":
                albaninanRadioButton.setImageDrawable(getResources().getDrawable(R.drawable.xml_red_circle));
                macedonianRadioButton.setImageDrawable(getResources().getDrawable(R.drawable.xml_gray_ring));
                englishRadioButton.setImageDrawable(getResources().getDrawable(R.drawable.xml_gray_ring));
                break;
            default:
                break;
        }
    }

    private void setViewHandlers(View view) {

        TextView macedonianButton = view.findViewById(R.id.macedonian_button);
        // The three button labels are fixed literals in each language's own name, so they do not
        // go through the key lookup.
        macedonianButton.setText("Македонски");
        macedonianButton.setOnClickListener(clickedView -> {
            if (getActivity() != null) {
                ((MainActivity) getActivity()).closeHeaderNavigationMenu();
            }
            onMacedonianSelected();
        });

        TextView englishButton = view.findViewById(R.id.english_button);
        englishButton.setText("English");
        englishButton.setOnClickListener(clickedView -> {
            if (getActivity() != null) {
                ((MainActivity) getActivity()).closeHeaderNavigationMenu();
            }
            onEnglishSelected();
        });

        TextView albanianButton = view.findViewById(R.id.albanian_button);
        albanianButton.setText("Shqip");
        albanianButton.setOnClickListener(clickedView -> {
            if (getActivity() != null) {
                ((MainActivity) getActivity()).closeHeaderNavigationMenu();
            }
            onAlbanianSelected();
        });
    }

    /**
     * Marks the choice before the server answers; if the request fails, the marks stay on the
     * chosen language.
     */
    private void onMacedonianSelected() {
        albaninanRadioButton.setImageDrawable(getResources().getDrawable(R.drawable.xml_gray_ring));
        macedonianRadioButton.setImageDrawable(getResources().getDrawable(R.drawable.xml_red_circle));
        englishRadioButton.setImageDrawable(getResources().getDrawable(R.drawable.xml_gray_ring));
        changeLanguage("mk");
    }

    private void onEnglishSelected() {
        albaninanRadioButton.setImageDrawable(getResources().getDrawable(R.drawable.xml_gray_ring));
        macedonianRadioButton.setImageDrawable(getResources().getDrawable(R.drawable.xml_gray_ring));
        englishRadioButton.setImageDrawable(getResources().getDrawable(R.drawable.xml_red_circle));
        changeLanguage("en");
    }

    private void onAlbanianSelected() {
        albaninanRadioButton.setImageDrawable(getResources().getDrawable(R.drawable.xml_red_circle));
        macedonianRadioButton.setImageDrawable(getResources().getDrawable(R.drawable.xml_gray_ring));
        englishRadioButton.setImageDrawable(getResources().getDrawable(R.drawable.xml_gray_ring));
        changeLanguage("sq");
    }

    private void changeLanguage(String language) {
        // Logs the press to Firebase and to the analytics tracker before the request starts.
        FirebaseLogHelper.buttonPressEventWithCategory("BM_My profile_Language change", "Povekje");
        mTracker.send(new HitBuilders.EventBuilder().setCategory("ui_action").setLabel("Language Presented")
                .setAction("button_press").build());
        FirebaseLogHelper.buttonPressEvent("Language Presented");
        // Must be set before restartLoader, because onCreateLoader reads it to build the request
        // body.
        mLanguageToSwitchTo = language;
        // Discards any request in flight and starts a new one for this code.
        LoaderManager.getInstance(this).restartLoader(LOADER_ID, null, mLoaderCallbacks);
    }

    /**
     * Returns true only if the reply has a "stringTable" object; a missing one throws
     * JSONException and returns false, so the error dialog is shown.
     */
    private boolean parseData(JSONObject data) {
        // Assigned only on the success path, because the catch returns early.
        final boolean resultValue;
        try {
            JSONObject dataArray = data.getJSONObject("stringTable");
            StringTable stringTable = new StringTable(dataArray);
            // The new table is installed before the language code changes and before MainActivity
            // is notified.
            App.getApplication().setStringTable(stringTable);
            resultValue = true;
            App.getApplication().changeLanguage(mLanguageToSwitchTo);
            if (getActivity() != null) {
                ((MainActivity) getActivity()).onLanguageChanged();
            }
            // The toast is posted, so it runs after the load callback returns.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getActivity(), getString("language_successfully_changed"), Toast.LENGTH_LONG).show();
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
        return resultValue;
    }

    /**
     * Relies on mProgressBar from onActivityCreated; it is called from onCreateLoader and
     * onResume, both of which run later.
     */
    private void showProgressBar() {
        mProgressBar.setVisibility(View.VISIBLE);
    }

    private void hideProgressBar() {
        mProgressBar.setVisibility(View.GONE);
    }

    private String getString(String key) {
        return App.getApplication().getString(key);
    }

    /**
     * A dialog result whose resultCode equals ERROR_DIALOG_REQUEST_CODE (0) restarts the loader
     * with the stored mLanguageToSwitchTo, so the same language is requested again.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case ERROR_DIALOG_REQUEST_CODE:
                if (resultCode == ERROR_DIALOG_REQUEST_CODE) {
                    //Make a request once again
                    LoaderManager.getInstance(this).restartLoader(LOADER_ID, null, mLoaderCallbacks);
                }
                break;
        }
    }
}
