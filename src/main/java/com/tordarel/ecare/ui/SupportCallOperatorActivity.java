/*
 * Lets the user request a free call to the contact centre. A button tap restarts a loader that
 * posts the subscriber number to the insertFreeCall endpoint, and a progress bar shows while it
 * runs. When the loader finishes, a successful response opens the phone dialer and logs success
 * events; any other outcome shows a single error dialog and logs failure events. Both UI steps are
 * posted through a Handler, and the loader is destroyed after each result so the next tap starts a
 * fresh request.
 */
package com.tordarel.ecare.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.tordarel.ecare.App;
import com.tordarel.ecare.R;
import com.tordarel.ecare.fragments.ChoiseDialog;
import com.tordarel.ecare.network.HttpsAsyncTaskLoader;
import com.tordarel.ecare.util.FirebaseLogHelper;
import com.tordarel.ecare.util.JsonUtils;

import org.json.JSONObject;

public class SupportCallOperatorActivity extends AppCompatActivity {

    /**
     * The one loader id used here: onFreeCallButtonClicked restarts it and onLoadFinished destroys
     * it, so each tap runs one new request.
     */
    private static final int LOADER_ID_INSERT_FREE_CALL = 0;

    private View mProgressBar;

    /**
     * Bound to the looper of the thread that constructs the activity, and used to run the dial or
     * dialog step after onLoadFinished returns rather than inside it.
     */
    private final Handler mHandler = new Handler();

    /**
     * Set in onCreate, which runs before any button tap can start the loader, so it is ready when
     * onLoadFinished or openDialPad sends events.
     */
    private Tracker mTracker;

    private final LoaderManager.LoaderCallbacks<JSONObject> mLoaderCallbacksInsertFreeCall =
            new LoaderManager.LoaderCallbacks<JSONObject>() {

                @Override
                public Loader<JSONObject> onCreateLoader(int id, Bundle args) {
                    App application = App.getApplication();
                    // The request body carries the current subscriber number and a fixed channel
                    // value; if put throws, the exception is only printed and the loader still
                    // sends whatever was filled in.
                    JSONObject jsonObject = new JSONObject();
                    try {
                        jsonObject.put("msisdn", application.getCurrentMsisdn());
                        jsonObject.put("channel", "mcare");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    HttpsAsyncTaskLoader httpsAsyncTaskLoader =
                            new HttpsAsyncTaskLoader(SupportCallOperatorActivity.this, "https://www.operator.example/mcarev3/api/api/ecare/insertFreeCall", jsonObject);
                    // Shown here because onCreateLoader runs on each restart; onLoadFinished hides
                    // it again.
                    showProgressBar();

                    return httpsAsyncTaskLoader;
                }

                @Override
                public void onLoadFinished(Loader<JSONObject> loader, JSONObject data) {
                    // Stays false unless every check passes: return code 200, an InsertFreeCall
                    // object, and isSuccessful true. For example, a body of {"InsertFreeCall":{}}
                    // with code 200 still leaves it false and leads to the error dialog.
                    boolean isFreeCallOk = false;

                    hideProgressBar();
                    // Read before branching so the posted lambda captures fixed text.
                    final String errorDialogPopupText = getString("drop_call");

                    try {
                        // A malformed response throws InvalidDataException, which is printed and
                        // leaves the flag false, so control falls through to the error branch.
                        int status = JsonUtils.extractReturnInfo(data).mReturnCode;

                        if (status == 200) {
                            try {
                                if (data.has("InsertFreeCall")) {
                                    JSONObject jsonFreeCallResult = data.getJSONObject("InsertFreeCall");

                                    if (jsonFreeCallResult.has("isSuccessful")) {
                                        isFreeCallOk = jsonFreeCallResult.getBoolean("isSuccessful");
                                    }
                                }
                            } catch (Exception e) {
                                // keep free call status set to false.
                            }
                        }
                    } catch (JsonUtils.InvalidDataException ex) {
                        ex.printStackTrace();
                    }

                    // The failure path records the unsuccessful call in Analytics and Firebase
                    // here, while the success path records its events inside openDialPad.
                    if (isFreeCallOk) {
                        mHandler.post(SupportCallOperatorActivity.this::openDialPad);
                    } else {
                        mHandler.post(() -> displayDialog(errorDialogPopupText));
                        mTracker.send(new HitBuilders.EventBuilder()
                                .setCategory("Povekje")
                                .setLabel("profile_CallContactCentar_unsuccessful")
                                .setAction("profile_CallContactCentar_unsuccessful").build());
                        FirebaseLogHelper.eventStatusEventWithCategory("BM_My profile_CallContactCentar_unsuccessful", "Povekje");
                    }

                    // Destroying the loader stops its result from being delivered again, and the
                    // next tap builds a new one through restartLoader.
                    LoaderManager.getInstance(SupportCallOperatorActivity.this).destroyLoader(LOADER_ID_INSERT_FREE_CALL);
                }

                @Override
                public void onLoaderReset(Loader<JSONObject> loader) {
                }
            };


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_support_call_operator);

        // The layout supplies its own close icon and title, so the action bar is hidden whenever
        // one exists.
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        mTracker = App.getApplication().getDefaultTracker();

        mProgressBar = findViewById(R.id.progress_bar);

        init();
    }

    private void init() {
        ImageView closeIcon = findViewById(R.id.close_icon);
        closeIcon.setOnClickListener(v -> SupportCallOperatorActivity.this.finish());

        // All texts on this screen come from the key-based getString at the end of the class, not
        // from resource ids.
        TextView titleTextView = findViewById(R.id.title_text_view);
        titleTextView.setText(getString("qa"));

        TextView descriptionCallOperatorTextView = findViewById(R.id.description_call_operator_text_view);
        descriptionCallOperatorTextView.setText(getString("call_contact_centar_agent"));

        View callOperatorButton = findViewById(R.id.call_operator_button);
        callOperatorButton.setOnClickListener(v -> SupportCallOperatorActivity.this.onFreeCallButtonClicked());

        TextView callOperatorButtonTextView = callOperatorButton.findViewById(R.id.button_text_view);
        callOperatorButtonTextView.setText(getString("speak_with_agent"));

        TextView descriptionFreeCallTextView = findViewById(R.id.description_free_call_text_view);
        descriptionFreeCallTextView.setText(getString("call_contact_centar_free"));
    }

    private void onFreeCallButtonClicked() {
        LoaderManager.getInstance(this).restartLoader(LOADER_ID_INSERT_FREE_CALL, null, mLoaderCallbacksInsertFreeCall);
    }

    private void openDialPad() {
        String contactCentarPrepaid = getString("contact_centar_prepaid");
        // If the looked-up text contains "missing", the number is left empty and the dialer opens
        // from a bare tel: URI with nothing filled in.
        boolean isNumberMissing = contactCentarPrepaid.contains("missing");
        String procentarPrepaidNumber = isNumberMissing ? "" : getString("contact_centar_prepaid");

        // ACTION_DIAL only opens the dialer with the number filled in; the user still places the
        // call.
        Intent intent = new Intent(Intent.ACTION_DIAL);
        intent.setData(Uri.parse(String.format("tel:%s", procentarPrepaidNumber)));
        this.startActivity(intent);

        // Reached only after a successful insertFreeCall response, so these events count
        // successful attempts.
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("Povekje")
                .setLabel("profile_CallContactCentar_successful")
                .setAction("profile_CallContactCentar_successful").build());

        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("ui_action")
                .setAction("button_press")
                .setLabel("PRP_call_contact_centar_GA4").build());

        FirebaseLogHelper.eventStatusEventWithCategory("BM_My profile_CallContactCentar_successful", "Povekje");
    }

    private void displayDialog(String text) {
        // A dialog with this tag is already added, so repeated failures do not stack dialogs.
        if (getSupportFragmentManager().findFragmentByTag("SupportErrorCallDialog") != null) {
            return;
        }

        ChoiseDialog errorCallDialog = ChoiseDialog.createOkDialog(App.getApplication(), text);
        errorCallDialog.show(getSupportFragmentManager(), "SupportErrorCallDialog");
    }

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

    /**
     * Overloads Activity.getString(int) with a lookup by key name on App; every call in this class
     * passes a key such as "qa".
     */
    private String getString(String key) {
        return App.getApplication().getString(key);
    }
}
