/*
 * Shows the first-run language choice for Macedonian, English and Albanian and switches the app to
 * the one picked. A tap highlights the button, stores the language code and restarts the single
 * loader, whose callbacks post the code to getResourceByLanguage, install the returned string
 * table, change the app language and open LogInActivity. Push-notification extras that started
 * this screen, such as openScreen, offer details, url and fcmId, are held in fields and forwarded
 * to the login screen. On a failed reply a toast shows the server's message or a fallback text,
 * and the user can tap again.
 */
package com.tordarel.ecare.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.tordarel.ecare.App;
import com.tordarel.ecare.R;
import com.tordarel.ecare.network.HttpsAsyncTaskLoader;
import com.tordarel.ecare.network.ReturnInfo;
import com.tordarel.ecare.util.JsonUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class ChooseLanguageActivity extends AppCompatActivity {
    /**
     * Preference file and key marking that this screen has been shown; the flag is set on every
     * onCreate, before any language is picked.
     */
    private static final String PREFERENCES_NAME = "splash_shared_preferences"; //$NON-NLS-1$
    private static final String CHOOSE_LANG_SCREEN_SHOWN = "choose_lang_shown"; //$NON-NLS-1$
    /**
     * One loader id serves every tap, so a new choice replaces the running request instead of
     * starting a second one.
     */
    private static final int LOADER_ID = 0;
    TextView macedonianTextView;
    TextView macedonianButton;
    TextView englishTextView;
    TextView englishButton;
    TextView albanianTextView;
    TextView albanianButton;
    View mProgressBar;
    String mLanguageToSwitchTo;
    /**
     * Copied from the launch intent extras in onCreate and passed unchanged to LogInActivity;
     * title, body, id, imageUrl and selected are read only when openScreen is "offers".
     */
    private String openScreen, fcmId, pushNotificationsUrl, title, body, id, imageUrl;
    private int selected;
    private Tracker mTracker;
    private Handler mHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_language);

        //Mark the language selection screen as shown in Shared Preferences.
        SharedPreferences prefs = getSharedPreferences(
                PREFERENCES_NAME, Context.MODE_PRIVATE);
        // commit writes synchronously, so the flag is stored before this method continues.
        prefs.edit().putBoolean(CHOOSE_LANG_SCREEN_SHOWN, true).commit();

        mTracker = App.getApplication().getDefaultTracker();

        if (getIntent().getExtras() != null) {
            openScreen = getIntent().getExtras().getString("openScreen");
            fcmId = getIntent().getExtras().getString("fcmId");
            if (openScreen != null) {
                if (openScreen.equals("offers")) {
                    title = getIntent().getExtras().getString("title");
                    body = getIntent().getExtras().getString("body");
                    id = getIntent().getExtras().getString("offerId");
                    imageUrl = getIntent().getExtras().getString("offerImageUrl");
                    selected = getIntent().getExtras().getInt("offerSelected");
                }
            }
            pushNotificationsUrl = getIntent().getExtras().getString("url");
        }

        mProgressBar = findViewById(R.id.progress_bar);

        //Set macedonian views' texts and onClick listener
        macedonianTextView = findViewById(R.id.macedonian_text_view);
        // getString here is the private String overload below, which forwards the key to
        // App.getString rather than looking up a resource id.
        macedonianTextView.setText(getString("Choose_language_intro_mk"));

        macedonianButton = findViewById(R.id.choose_macedonian_button);
        macedonianButton.setText(getString("Choose_language_button_mk"));
        macedonianButton.setOnClickListener(view -> chooseLanguage("mk", macedonianButton));

        //Set English views' texts and onClick listener
        englishTextView = findViewById(R.id.english_text_view);
        englishTextView.setText(getString("Choose_language_intro_en"));

        englishButton = findViewById(R.id.choose_english_button);
        englishButton.setText(getString("Choose_language_button_en"));
        englishButton.setOnClickListener(view -> chooseLanguage("en", englishButton));

        //Set albanian views' texts and onClick listener
        albanianTextView = findViewById(R.id.albanian_text_view);
        albanianTextView.setText(getString("Choose_language_intro_sq"));

        albanianButton = findViewById(R.id.choose_albanian_button);
        albanianButton.setText(getString("Choose_language_button_sq"));
        albanianButton.setOnClickListener(view -> chooseLanguage("sq", albanianButton));
    }

    /**
     * onCreateLoader ignores its Bundle, which chooseLanguage passes as null, and reads the
     * language from mLanguageToSwitchTo instead.
     */
    private LoaderManager.LoaderCallbacks<JSONObject> mLoaderCallbacks = new LoaderManager.LoaderCallbacks<JSONObject>() {
        @Override
        public Loader<JSONObject> onCreateLoader(int id, Bundle args) {
            // The progress bar is shown when the loader is created and hidden as soon as the reply
            // arrives, whatever its outcome.
            showProgressBar();
            JSONObject paramsJson = new JSONObject();
            try {
                paramsJson.put("language", mLanguageToSwitchTo);
                paramsJson.put("channel", JsonUtils.CHANNEL);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return new HttpsAsyncTaskLoader(ChooseLanguageActivity.this, "https://www.ecare.example/mcarev3/api/api/ecare/getResourceByLanguage", paramsJson);
        }

        @Override
        public void onLoadFinished(Loader<JSONObject> loader, JSONObject data) {
            hideProgressBar();

            boolean isDataValid = false;
            String statusMessage = null;
            try {
                // If the reply can't be parsed, the exception skips both navigation and the toast,
                // so the screen stays with the bar hidden and the tapped button still highlighted.
                ReturnInfo returnInfo = JsonUtils.extractReturnInfo(data);
                if (returnInfo.mReturnCode == ReturnInfo.RETURN_CODE_OK) {
                    isDataValid = parseData(data);
                } else {
                    statusMessage = returnInfo.mDescription;
                }

                // Not valid covers both a non-OK return code and an OK reply whose stringTable
                // could not be read; in the second case statusMessage is null, so the fallback key
                // language_change_failed is shown.
                if (isDataValid) {
                    openLoginActivity();
                } else {
                    // The server description is itself looked up as a string-table key before it
                    // is shown.
                    Toast.makeText(albanianButton.getContext(), getString((statusMessage != null) ? statusMessage : "language_change_failed"), Toast.LENGTH_LONG).show();
                }
            } catch (JsonUtils.InvalidDataException e) {
                e.printStackTrace();
            }

            // Destroying the loader lets a later tap create a new loader with the newly chosen
            // language. A tap while a request runs replaces that loader through restartLoader.
            LoaderManager.getInstance(ChooseLanguageActivity.this).destroyLoader(LOADER_ID);
        }

        @Override
        public void onLoaderReset(Loader<JSONObject> loader) {

        }
    };

    /**
     * The string table is installed before changeLanguage is called; a reply without a stringTable
     * object throws at the first line and returns false before the app state is touched.
     */
    private boolean parseData(JSONObject data) {
        try {
            //Save new StringTable from data to the App
            JSONObject stringTableJson = data.getJSONObject("stringTable");
            StringTable stringTable = new StringTable(stringTableJson);
            App.getApplication().setStringTable(stringTable);

            //Change language of the App
            App.getApplication().changeLanguage(mLanguageToSwitchTo);

            return true;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Forwards only the extras that were present; offer details are attached just when openScreen
     * is "offers".
     */
    private void openLoginActivity() {
        Intent loginActivityIntent = new Intent(ChooseLanguageActivity.this, LogInActivity.class);
        if (openScreen != null) {
            loginActivityIntent.putExtra("openScreen", openScreen);
            if (openScreen.equals("offers")) {
                loginActivityIntent.putExtra("title", title);
                loginActivityIntent.putExtra("body", body);
                loginActivityIntent.putExtra("offerId", id);
                loginActivityIntent.putExtra("offerImageUrl", imageUrl);
                // offerSelected was read with getInt, so it is 0 when the launch intent lacked it.
                loginActivityIntent.putExtra("offerSelected", selected);
            }
        }
        if (pushNotificationsUrl != null)
            loginActivityIntent.putExtra("url", pushNotificationsUrl);

        if (fcmId != null)
            loginActivityIntent.putExtra("fcmId", fcmId);

        startActivity(loginActivityIntent);
        // finish removes this screen so back navigation from the login screen does not return to
        // it.
        finish();
    }

    /**
     * mLanguageToSwitchTo must be set before restartLoader because onCreateLoader reads it to build
     * the request. The highlight on the tapped button is never reset.
     */
    private void chooseLanguage(String language, TextView selectedButton) {
        selectedButton.setBackgroundColor(getResources().getColor(R.color.lava_red));
        selectedButton.setTextColor(Color.parseColor("#FFFFFF"));
        mLanguageToSwitchTo = language;

        LoaderManager.getInstance(this).restartLoader(LOADER_ID, null, mLoaderCallbacks);

        // An analytics event is sent on each tap, whether or not the request later succeeds.
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("Before Login")
                .setLabel("button clicked").setAction("Choose language").build());
    }

    private void showProgressBar() {
        // Guarded because findViewById returns null when the layout has no progress_bar view.
        if (mProgressBar != null)
            mProgressBar.setVisibility(View.VISIBLE);
    }

    private void hideProgressBar() {
        if (mProgressBar != null)
            mProgressBar.setVisibility(View.INVISIBLE);
    }

    /**
     * Shortens text lookups; because the parameter is a String, the inherited getString(int) stays
     * available.
     */
    private String getString(String textKey) {
        return App.getApplication().getString(textKey);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Clears anything queued on mHandler when the screen leaves the foreground, and again on
        // destroy.
        mHandler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mHandler.removeCallbacksAndMessages(null);
    }
}
