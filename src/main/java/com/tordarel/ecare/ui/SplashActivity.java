/*
 * Shows a panning splash image and decides where the app goes next: the terms of service first,
 * then the cached or downloaded string table, then the update dialog, the language chooser or
 * login. Until the terms are accepted, only TosDialog is shown. Once they are, onResume or the
 * dialog's result starts the version loader, whose reply either reuses the string table held by
 * App or starts the language loader to fetch a new one. Loader results reach the main thread
 * through mHandler, and every dialog reports back through the headless ActivityResultFragment into
 * handleErrorDialogResponse, keyed by request code. Push-notification extras read in onCreate are
 * passed on to whichever screen opens next.
 */
package com.tordarel.ecare.ui;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.tordarel.ecare.App;
import com.tordarel.ecare.R;
import com.tordarel.ecare.fragments.AppUpdateDialog;
import com.tordarel.ecare.fragments.ChoiseDialog;
import com.tordarel.ecare.fragments.TosDialog;
import com.tordarel.ecare.network.HttpsAsyncTaskLoader;
import com.tordarel.ecare.network.ReturnInfo;
import com.tordarel.ecare.util.FirebaseLogHelper;
import com.tordarel.ecare.util.JsonUtils;
import com.tordarel.ecare.util.JsonUtils.InvalidDataException;
import com.tordarel.ecare.util.Utils;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.HttpURLConnection;

/**
 * Opening activity for the ecare mobile app. Responsible for the logic to
 * obtain the correct language file and opening the login activity.
 */
public class SplashActivity extends AppCompatActivity {

    /**
     * Shared-preferences file holding the terms-acceptance state; the language-chooser flag is
     * read from the same file by its literal name.
     */
    private static final String PREFERENCES_NAME = "splash_shared_preferences";
    private static final String IS_TOS_ACCEPTED_FOR_VERSION_KEY = "is_tos_accepted_for_version";
    private static final String IS_TOS_ACCEPTED_KEY = "is_tos_accepted";
    private static final String TOS_DIALOG_TAG = "tos_dialog_tag";
    private static final String ERROR_DIALOG_TAG = "error_dialog_tag";
    /**
     * Loader ids: 0 checks the resource version, 1 downloads the string table for the current
     * locale.
     */
    private static final int RESOURCE_BY_LANGUAGE_VERSION_LOADER_ID = 0;
    private static final int RESOURCE_BY_LANGUAGE_LOADER_ID = 1;
    private static final String ACTIVITY_RESULT_FRAGMENT_TAG = "activity_result_tag";
    /**
     * Request codes given to dialogs as target-fragment codes and matched in
     * handleErrorDialogResponse.
     */
    private static final int TOS_REQUEST_CODE = 2;
    private static final int ERROR_DIALOG_RESOURCE_BY_LANGUAGE_VERSION_REQUEST_CODE = 0;
    private static final int ERROR_DIALOG_RESOURCE_BY_LANGUAGE_REQUEST_CODE = 1;
    private final static String CHOOSE_LANG_SCREEN_SHOWN = "choose_lang_shown";

    private ImageView background_image_view;
    private ImageView background_image_view_second;
    private LinearLayout second_image_linear_layout;
    /**
     * Push-notification extras copied from the launch intent in onCreate and passed on by
     * openLoginActivity and openChooseLanguageActivity; title, body, id, imageUrl and selected are
     * filled only when openScreen is "offers".
     */
    private String openScreen, fcmId, title, body, id, imageUrl;
    private int selected;
    /**
     * Headless fragment kept in the FragmentManager under ACTIVITY_RESULT_FRAGMENT_TAG, so that
     * dialog results reach this activity; after recreation it is found by tag again.
     */
    private ActivityResultFragment mActivityResultFragment;
    /**
     * Set by checkIfTosAccepted or by accepting the terms dialog; it gates refreshLoaders in
     * onResume.
     */
    private boolean mIsTosAccepted = false;
    private App mApp;
    /**
     * Created along with the activity on the main thread, so posted loader results run there;
     * onPause drops all pending posts.
     */
    private Handler mHandler = new Handler();
    private boolean loopAnimationFlag = true;
    private String pushNotificationsUrl;
    private Tracker mTracker;

    /**
     * Downloads the string table for the locale built by createLocaleParams. On success it stores
     * the table in App and routes onward; otherwise it shows an error dialog with request code 1.
     */
    private LoaderManager.LoaderCallbacks<JSONObject> mResourceByLanguageLoaderCallbacks = new LoaderManager.LoaderCallbacks<JSONObject>() {
        @Override
        public Loader<JSONObject> onCreateLoader(final int i, Bundle bundle) {

            Log.d("onLoadFinished","onLoadFinished onCreateLoader ");
            return new HttpsAsyncTaskLoader(SplashActivity.this, "https://www.carrier.example/mcarev3/api/api/ecare/getResourceByLanguage", createLocaleParams());
        }

        @Override
        public void onLoadFinished(Loader<JSONObject> loader, final JSONObject data) {
            JSONObject stringTableJson;
            boolean success = false;
            final String errorMessage;
            stringTableJson = new JSONObject();
            Log.d("onLoadFinished","onLoadFinished data "+ data);
            String errorText = null;
            try {
                final ReturnInfo returnInfo = JsonUtils.extractReturnInfo(data);
                if (returnInfo.mReturnCode == HttpURLConnection.HTTP_OK) {
                    stringTableJson = data.getJSONObject("stringTable");
                    success = true;

                } else {
                    // A non-OK return code keeps the server description as the message, unless the
                    // description is absent or is the connection_problem key itself; in those
                    // cases the localized connection_problem text is used.
                    if (returnInfo.mDescription == null || returnInfo.mDescription.equals("connection_problem")) {
                        errorText = getLocalString("connection_problem");
                    } else {
                        errorText = returnInfo.mDescription;
                    }

                }
            } catch (InvalidDataException e) {
                // An unparseable reply leaves success false and errorText null, which falls back
                // to the connection_problem text below.
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (success) {
                final JSONObject localStringTableJson = stringTableJson;

                // UI work and navigation are posted to mHandler. If the activity pauses before the
                // post runs, the post is removed, and refreshLoaders in the next onResume
                // re-attaches this loader so its result is delivered again.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        final StringTable localStringTable = new StringTable(localStringTableJson);
                        mApp.setStringTable(localStringTable);
                        // Same file as PREFERENCES_NAME.
                        SharedPreferences prefs = SplashActivity.this.getSharedPreferences("splash_shared_preferences", Context.MODE_PRIVATE);
                        boolean chooseLangShown = prefs.getBoolean(CHOOSE_LANG_SCREEN_SHOWN, false);

                        // Routing order: the update dialog first when the version comparison asks
                        // for it, then the language chooser while the choose_lang_shown preference
                        // is false, otherwise login.
                        if (shouldShowAppUpdateDialog()) {
                            AppUpdateDialog.createAppUpdateDialog("app_update", getString("old_version_app_img"), "", getString("btn_update_personal_info"))
                                    .show(getSupportFragmentManager(), null);
                        } else if (!chooseLangShown) {
                            openChooseLanguageActivity();

                        } else {
                            openLoginActivity();
                        }
                    }
                });

            } else {

                if (errorText == null) {
                    errorText = getLocalString("connection_problem");
                }

                errorMessage = errorText;

                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Request code 1 tells handleErrorDialogResponse that the string-table
                        // download failed.
                        displayErrorDialog(errorMessage, ERROR_DIALOG_RESOURCE_BY_LANGUAGE_REQUEST_CODE);
                    }

                });
            }
        }

        @Override
        public void onLoaderReset(Loader<JSONObject> loader) {

        }

    };

    /**
     * Asks the server for the current resource version with an empty request body. If App already
     * holds a non-empty string table for that version, it routes onward directly; otherwise it
     * records the version and starts the language loader.
     */
    private LoaderManager.LoaderCallbacks<JSONObject> mResourceByLanguageVersionLoaderCallbacks = new LoaderManager.LoaderCallbacks<JSONObject>() {
        @Override
        public Loader<JSONObject> onCreateLoader(int i, Bundle bundle) {
            return new HttpsAsyncTaskLoader(SplashActivity.this, "https://www.carrier.example/mcarev3/api/api/ecare/getResourceByLanguageVersion", new JSONObject());
        }

        @Override
        public void onLoadFinished(Loader<JSONObject> loader, final JSONObject data) {
            Log.d("onLoadFinished","onLoadFinished2 "+ data);
            boolean success = false;
            String errorText = null;
            try {
                final ReturnInfo returnInfo = JsonUtils.extractReturnInfo(data);
                if (returnInfo.mReturnCode == HttpURLConnection.HTTP_OK) {
                    success = true;
                } else {
                    final String connectionProblemDescription = getLocalString("connection_problem");
                    if (returnInfo.mDescription == null || returnInfo.mDescription.equals("connection_problem")) {
                        errorText = connectionProblemDescription;
                    } else {
                        errorText = returnInfo.mDescription;
                    }
                }
            } catch (InvalidDataException invalidStringTableException) {
                // Only InvalidDataException is caught here; with success false and no text, the
                // fallback below applies.
                invalidStringTableException.printStackTrace();
            }
            if (success) {
                mHandler.post(() -> {

                    String version;
                    try {
                        version = data.getString("version");
                        // Cached strings are reused only when App reports this version as current
                        // and the table is non-empty; for example, a current version with an empty
                        // table still fetches again.
                        if ((mApp.isResourceByLanguageVersionUpToDate(version)) && mApp.getStringTable() != null && mApp.getStringTable().hasStrings()) {

                            SharedPreferences prefs = SplashActivity.this.getSharedPreferences("splash_shared_preferences", Context.MODE_PRIVATE);
                            boolean chooseLangShown = prefs.getBoolean(CHOOSE_LANG_SCREEN_SHOWN, false);

                            // Same routing as the language loader's success path.
                            if (shouldShowAppUpdateDialog()) {
                                AppUpdateDialog.createAppUpdateDialog("app_update", getString("old_version_app_img"), "", getString("btn_update_personal_info"))
                                        .show(getSupportFragmentManager(), null);
                            } else if (!chooseLangShown) {
                                openChooseLanguageActivity();
                            } else {
                                openLoginActivity();
                            }

                        } else {
                            // The table is cleared before the new version is saved. If the
                            // download then fails, the empty table fails the hasStrings check on
                            // the next run, so the strings are fetched again.
                            mApp.clearStringTable();
                            mApp.setResourceByLanguageVersion(version);
                            // restartLoader discards any earlier language result, so a new request
                            // is made.
                            LoaderManager.getInstance(SplashActivity.this).restartLoader(RESOURCE_BY_LANGUAGE_LOADER_ID, null, mResourceByLanguageLoaderCallbacks);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                });
            } else {
                final String errorMessage;
                if (errorText == null) {
                    errorText = getLocalString("connection_problem");
                }
                errorMessage = errorText;
                mHandler.post(() -> {
                    displayErrorDialog(errorMessage, ERROR_DIALOG_RESOURCE_BY_LANGUAGE_VERSION_REQUEST_CODE);
                });
            }
        }

        @Override
        public void onLoaderReset(Loader<JSONObject> loader) {

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mApp = (App) getApplication();
        setContentView(R.layout.activity_splash);
        TextView environmentText = findViewById(R.id.environment_text_view);

        final String applicationTheme = App.getApplication().getApplicationTheme();

        // Only these two theme values force a night mode; any other value leaves the default mode
        // untouched.
        if (applicationTheme.equals("LIGHT_THEME")) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        } else if (applicationTheme.equals("DARK_THEME")) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        }

        Bundle extras = getIntent()
                .getExtras();

        if (extras != null) {
            openScreen = extras.getString("openScreen");
            fcmId = extras.getString("fcmId");

            // Offer details are read only for the offers screen; other screens carry just
            // openScreen, fcmId and url.
            if (openScreen != null && openScreen.equals("offers")) {
                title = extras.getString("title");
                body = extras.getString("body");
                id = extras.getString("offerId");
                imageUrl = extras.getString("offerImageUrl");
                selected = extras.getInt("offerSelected");
            }

            pushNotificationsUrl = extras.getString("url");

        } else {
            Log.d("PUSH", "no extras");
        }


        background_image_view = findViewById(R.id.background_image_view);
        background_image_view.setImageDrawable(getResources().getDrawable(R.drawable.splash_img));

        // Pans the wide splash image. The offset is the image width minus the screen width in
        // pixels: for example, 1500 - 1080 = 420, so X moves from 0 to -420 and back every 9 s,
        // linearly (a null interpolator means linear), forever.
        float width = getResources().getDimension(R.dimen.spalsh_image_width);
        int screenWidth = Resources.getSystem().getDisplayMetrics().widthPixels;
        float offset = width - screenWidth;


        ObjectAnimator animation = ObjectAnimator.ofFloat(background_image_view, "X", 0, -1 * offset);
        animation.setDuration(9000);
        animation.setRepeatCount(ObjectAnimator.INFINITE);
        animation.setRepeatMode(ObjectAnimator.REVERSE);
        animation.setInterpolator(null);
        animation.start();

        mTracker = mApp.getDefaultTracker();

        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        // Must run before the terms check below, which reads mIsTosAccepted.
        checkIfTosAccepted();

        FragmentManager fragmentManager = getSupportFragmentManager();

        // Reuses the fragment restored after recreation, so only one result fragment is added
        // under the tag.
        mActivityResultFragment = (ActivityResultFragment) fragmentManager.findFragmentByTag(ACTIVITY_RESULT_FRAGMENT_TAG);
        if (mActivityResultFragment == null) {
            mActivityResultFragment = new ActivityResultFragment();
            fragmentManager.beginTransaction().add(mActivityResultFragment, ACTIVITY_RESULT_FRAGMENT_TAG).commit();
        }

        // If the terms are not yet accepted, logs the screen and shows TosDialog, unless a
        // restored one is already attached; its result arrives with TOS_REQUEST_CODE.
        if (!mIsTosAccepted) {
            mTracker.setScreenName("TOS Presented");
            mTracker.send(new HitBuilders.ScreenViewBuilder().build());
            FirebaseLogHelper.screenEvent(SplashActivity.this, "TOS Presented");
            DialogFragment tosDialogFragment = (DialogFragment) fragmentManager.findFragmentByTag(TOS_DIALOG_TAG);

            if (tosDialogFragment == null) {
                tosDialogFragment = new TosDialog();
                tosDialogFragment.setTargetFragment(mActivityResultFragment, TOS_REQUEST_CODE);
                tosDialogFragment.setStyle(DialogFragment.STYLE_NO_FRAME, 0);
                tosDialogFragment.show(getSupportFragmentManager(), TOS_DIALOG_TAG);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Nothing loads until the terms are accepted; accepting them in the dialog calls
        // refreshLoaders directly.
        if (mIsTosAccepted) {
            refreshLoaders();
        }

    }

    /**
     * If the language loader already exists because the version step started it, re-attaches to it
     * so its result is delivered again; otherwise begins with the version check. initLoader reuses
     * an existing loader with the same id instead of starting a new request.
     */
    private void refreshLoaders() {
        Log.d("","onLoadFinished refreshLoaders");
        LoaderManager lm = LoaderManager.getInstance(this);

        Loader<JSONObject> languageLoader = lm.getLoader(RESOURCE_BY_LANGUAGE_LOADER_ID);
        if (languageLoader != null) {

            lm.initLoader(RESOURCE_BY_LANGUAGE_LOADER_ID, null, mResourceByLanguageLoaderCallbacks);
        } else {

            lm.initLoader(RESOURCE_BY_LANGUAGE_VERSION_LOADER_ID, null, mResourceByLanguageVersionLoaderCallbacks);
        }
    }

    /**
     * Acceptance is tied to the current terms text: the stored text must equal tos_text plus
     * tos_text2, and the accepted flag must be true. On first run the current text is stored while
     * the flag is still false, so the dialog shows. If the text later changes, the comparison
     * fails and the terms must be accepted again.
     */
    private void checkIfTosAccepted() {
        final String newTos = App.getApplication().getLocalString("tos_text") + App.getApplication().getLocalString("tos_text2");
        final SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        String isTosAcceptedForVersion = prefs.getString(IS_TOS_ACCEPTED_FOR_VERSION_KEY, null);
        boolean isTosAccepted = prefs.getBoolean(IS_TOS_ACCEPTED_KEY, false);

        if (isTosAcceptedForVersion == null) {
            prefs.edit()
                    .putString(IS_TOS_ACCEPTED_FOR_VERSION_KEY, newTos)
                    .commit();
            isTosAcceptedForVersion = newTos;
        }
        if (isTosAccepted && newTos.equals(isTosAcceptedForVersion)) {
            mIsTosAccepted = true;

        }
    }


    @Override
    protected void onPause() {
        super.onPause();

        // Drops pending posted navigation so it cannot run while the activity is in the
        // background; onResume starts loading again.
        mHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Passes on the push extras and finishes the splash, so Back does not return to it.
     */
    private void openLoginActivity() {
        Intent intent = new Intent(this, LogInActivity.class);

        if (openScreen != null) {
            intent.putExtra("openScreen", openScreen);

            if (openScreen.equals("offers")) {
                intent.putExtra("title", title);
                intent.putExtra("body", body);
                intent.putExtra("offerId", id);
                intent.putExtra("offerImageUrl", imageUrl);
                intent.putExtra("offerSelected", selected);
            }
        }

        if (pushNotificationsUrl != null) {
            intent.putExtra("url", pushNotificationsUrl);
        }

        if (fcmId != null) {
            intent.putExtra("fcmId", fcmId);

        }

        startActivity(intent);
        finish();
    }

    /**
     * Same forwarding as openLoginActivity, but to the language chooser.
     */
    private void openChooseLanguageActivity() {
        Intent intent = new Intent(this, ChooseLanguageActivity.class);

        if (openScreen != null) {

            intent.putExtra("openScreen", openScreen);

            if (openScreen.equals("offers")) {
                intent.putExtra("title", title);
                intent.putExtra("body", body);
                intent.putExtra("offerId", id);
                intent.putExtra("offerImageUrl", imageUrl);
                intent.putExtra("offerSelected", selected);
            }
        }

        if (pushNotificationsUrl != null) {
            intent.putExtra("url", pushNotificationsUrl);
        }

        if (fcmId != null) {
            intent.putExtra("fcmId", fcmId);

        }
        startActivity(intent);
        finish();
    }

    /**
     * Request body for the language loader: the app locale and the channel constant. A JSON error
     * is logged and leaves a partial object.
     */
    private JSONObject createLocaleParams() {
        JSONObject localeJson = new JSONObject();

        try {
            localeJson.put("language", mApp.getLocale());
            localeJson.put("channel", JsonUtils.CHANNEL);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return localeJson;
    }

    /**
     * For either error dialog, result code 1 continues to login with whatever strings App holds,
     * and any other code finishes this activity. For the terms dialog, 0 records acceptance and
     * starts loading, and any other code finishes. Unknown request codes also finish.
     */
    public void handleErrorDialogResponse(int requestCode, int resultCode) {
        switch (requestCode) {
            case ERROR_DIALOG_RESOURCE_BY_LANGUAGE_VERSION_REQUEST_CODE:
                if (resultCode == 1) {
                    openLoginActivity();
                    return;
                }
                finish();
                break;
            case ERROR_DIALOG_RESOURCE_BY_LANGUAGE_REQUEST_CODE:
                if (resultCode == 1) {
                    openLoginActivity();
                    return;
                }
                finish();
                break;
            case TOS_REQUEST_CODE:
                if (resultCode == 0) {
                    mIsTosAccepted = true;
                    final SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
                    final String newTos = App.getApplication().getLocalString("tos_text") + App.getApplication().getLocalString("tos_text2");

                    // Both the accepted text and the flag are written, so checkIfTosAccepted
                    // matches on the next launch.
                    prefs.edit()
                            .putString(IS_TOS_ACCEPTED_FOR_VERSION_KEY, newTos)
                            .commit();

                    prefs.edit()
                            .putBoolean(IS_TOS_ACCEPTED_KEY, true)
                            .commit();
                    refreshLoaders();
                    return;
                } else {
                    finish();
                }
                break;
            default:
                finish();
                break;
        }
    }

    /**
     * Shows at most one error dialog: if one with ERROR_DIALOG_TAG is already attached, the new
     * message is dropped. The request code tells handleErrorDialogResponse which load failed.
     */
    private void displayErrorDialog(String errorMessage, int requestCode) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        DialogFragment errorDialogFragment = (DialogFragment) fragmentManager.findFragmentByTag(ERROR_DIALOG_TAG);

        if (errorDialogFragment != null) {
            return;
        }

        errorDialogFragment = ChoiseDialog.createOkDialog(App.getApplication(), errorMessage);
        errorDialogFragment.setTargetFragment(mActivityResultFragment, requestCode);

        errorDialogFragment.show(getSupportFragmentManager(), ERROR_DIALOG_TAG);
    }

    /**
     * Target fragment for every dialog; it relays results to its hosting activity, which it casts
     * to SplashActivity.
     */
    public static class ActivityResultFragment extends Fragment {

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            ((SplashActivity) getActivity()).handleErrorDialogResponse(requestCode, resultCode);
        }
    }

    private String getLocalString(String key) {
        return mApp.getLocalString(key);
    }

    /**
     * Not the framework getString(int): it looks the key up through App.
     */
    private String getString(String key) {
        return mApp.getString(key);
    }

    /**
     * True only when Utils.compareVersions returns exactly 1 for the server's android_version
     * compared with the app's version name.
     */
    private boolean shouldShowAppUpdateDialog() {

        int response = Utils.compareVersions((App.getApplication().getString("android_version")), JsonUtils.APP_VERSION_NAME);
        if (response == 1) {
            return true;
        }
        return false;
    }

}
