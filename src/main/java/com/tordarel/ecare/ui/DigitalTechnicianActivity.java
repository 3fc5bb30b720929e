/*
 * Lists the fixed-line numbers of the stored account, fills in each number's installation address
 * from a separate profile request, and on a tap requests a token and opens the troubleshooting
 * screen with it. The flow starts with the account JSON from the application, parsed with Gson,
 * filtered to fixed numbers and given to the adapter. One profile loader per number then updates
 * the adapter as each response arrives. A tap runs the token loader, which stores the token in a
 * field and either starts TroubleshootActivity or shows a single error dialog. Both kinds of
 * loader share one progress overlay that they show and hide.
 */
package com.tordarel.ecare.ui;

import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;
import com.squareup.picasso.Picasso;
import com.tordarel.ecare.App;
import com.tordarel.ecare.R;
import com.tordarel.ecare.adapters.DigitalTechnicianMsisdnAdapter;
import com.tordarel.ecare.fragments.DigitalTechnicianDialog;
import com.tordarel.ecare.model.Ban;
import com.tordarel.ecare.model.Ben;
import com.tordarel.ecare.model.MsisdnObject;
import com.tordarel.ecare.model.ProfileInfo;
import com.tordarel.ecare.network.HttpsAsyncTaskLoader;
import com.tordarel.ecare.network.ReturnInfo;
import com.tordarel.ecare.util.FirebaseLogHelper;
import com.tordarel.ecare.util.JsonUtils;
import com.tordarel.ecare.util.LocaleUtil;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DigitalTechnicianActivity extends AppCompatActivity implements DigitalTechnicianMsisdnAdapter.Listener {
    /**
     * Token requests always use this id with restartLoader, while profile loaders use per-number
     * hash codes.
     */
    private static final int TOKEN_LOADER_ID = 0;
    /**
     * Tag used to find an error dialog that is already showing, so that failures never stack
     * dialogs.
     */
    private static final String ERROR_DIALOG_TAG = "errorDialog";
    private String title = "";
    private Tracker mTracker;
    private RecyclerView mListViewMsisdns;
    private ArrayList<MsisdnObject> mAvailableMsisdns;
    /**
     * Set only by a successful token response and read when opening the troubleshooting or web
     * view screen.
     */
    private String token = "";
    private DigitalTechnicianMsisdnAdapter digitalTechnicianMsisdnAdapter;
    private View mProgressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_digital_technician);
        mTracker = ((App) getApplication()).getDefaultTracker();
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }


        // Extras may be absent; the title then stays empty.
        Bundle extras = getIntent().getExtras();
        if (null != extras) {
            title = extras.getString("title", "");
        }
        init();
    }

    private void init() {
        // The overlay hosts a web view that plays a local loader page on a transparent background
        // (colour 0).
        mProgressBar = findViewById(R.id.progress_bar);
        LollipopFixedWebView webView = mProgressBar.findViewById(R.id.loader_web_view);
        webView.setBackgroundColor(0);
        webView.loadUrl("file:///android_asset/loader.html");
        ImageView back = findViewById(R.id.backImageView);
        back.setOnClickListener(view -> onBackPressed());
        TextView title_textView = findViewById(R.id.digitalTechnicianTitleTextView);
        title_textView.setText(title);
        TextView choice = findViewById(R.id.digitalTechnicianTextView);
        choice.setText(getString("cem_tech_choice_title"));

        TextView cancel = findViewById(R.id.digitalTechnicianCancelTextView);
        cancel.setText(getString("cancel"));
        cancel.setPaintFlags(cancel.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        cancel.setOnClickListener(view -> onBackPressed());
        mListViewMsisdns = findViewById(R.id.listViewMsisdns);
        mListViewMsisdns.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));

        digitalTechnicianMsisdnAdapter = new DigitalTechnicianMsisdnAdapter(this);
        mListViewMsisdns.setAdapter(digitalTechnicianMsisdnAdapter);
        mAvailableMsisdns = new ArrayList<>();


        // Gson returns null for a null or empty string. In that case no numbers are listed and no
        // profile requests are made.
        String banBenFixedMsisdn = App.getApplication().getAccountBanBenMsisdn(null);
        Ban account = new Gson().fromJson(banBenFixedMsisdn, Ban.class);
        if (account != null) {
            // Collects fixed numbers from every Ben in account order; non-fixed numbers are never
            // shown.
            for (Ben be : account.mBens) {
                for (MsisdnObject msisdnObject : be.mMsisdns) {
                    if (msisdnObject.isFixed) {
                        mAvailableMsisdns.add(msisdnObject);
                    }
                }
            }
            digitalTechnicianMsisdnAdapter.setData(mAvailableMsisdns);
            fetchInstallationAddresses(mAvailableMsisdns);
        }
    }


    /**
     * Filters by isFixed again so callers may pass mixed lists, and starts one profile request per
     * fixed number. Each response hides the overlay, so it disappears after the first response
     * rather than the last.
     */
    public void fetchInstallationAddresses(List<MsisdnObject> msisdns) {

        List<MsisdnObject> fixedMsisdnList = new ArrayList<>();
        for (MsisdnObject msisdnObject : msisdns) {
            if (msisdnObject.isFixed) {
                fixedMsisdnList.add(msisdnObject);
            }
        }

        for (MsisdnObject msisdn : fixedMsisdnList) {
            fetchProfileInfo(msisdn);
        }

        if (!fixedMsisdnList.isEmpty()) {
            showProgressBar();
        }
    }

    public void fetchProfileInfo(final MsisdnObject msisdn) {

        // one loader per number, keyed by the object's hash
        int loaderId = msisdn.hashCode();

        // Callbacks capture this particular MsisdnObject, so the address is written back onto the
        // same object the adapter holds.
        LoaderManager.getInstance(this).initLoader(loaderId, null, new LoaderManager.LoaderCallbacks<JSONObject>() {
            @Override
            public Loader<JSONObject> onCreateLoader(int id, Bundle args) {
                String msisd = msisdn.mMsisdn;

                // Request body for the profile call; a JSONException is only logged, and the
                // request is still sent with whatever fields were set.
                JSONObject obj = new JSONObject();
                try {
                    obj.put("msisdn", msisd);
                    obj.put("language", App.getApplication().getLocale());
                    obj.put("channel", JsonUtils.CHANNEL);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                return new HttpsAsyncTaskLoader(DigitalTechnicianActivity.this, "https://www.operator.example/mcarev3/api/api/ecare/getProfileInfo", obj);
            }

            @Override
            public void onLoadFinished(Loader<JSONObject> loader, JSONObject data) {

                // The id is kept so the loader can be destroyed at the end; a later initLoader for
                // the same number then sends a fresh request instead of redelivering this result.
                int id = loader.getId();

                hideProgressBar();

                try {
                    com.tordarel.ecare.network.ReturnInfo returnInfo = JsonUtils.extractReturnInfo(data);

                    // The address is applied only on the OK return code and only when non-empty;
                    // an InvalidDataException is logged and the loader is still destroyed.
                    if (returnInfo.mReturnCode == ReturnInfo.RETURN_CODE_OK) {
                        String installationAddress = parseProfileInfoResponse(data);
                        if (!installationAddress.isEmpty()) {
                            msisdn.setInstallationAddress(installationAddress);
                            if (DigitalTechnicianActivity.this.digitalTechnicianMsisdnAdapter != null) {
                                digitalTechnicianMsisdnAdapter.updateAdapterWithInstallationAddress(msisdn);
                            }
                        }
                    }
                } catch (JsonUtils.InvalidDataException e) {
                    e.printStackTrace();

                }
                LoaderManager.getInstance(DigitalTechnicianActivity.this).destroyLoader(id);


            }

            @Override
            public void onLoaderReset(Loader<JSONObject> loader) {
            }
        });
    }

    /**
     * Scans ProfileInfo.accountDetails for items named "txt_my_installation_address" ignoring
     * case. The loop keeps overwriting, so with two matches the second wins. Without "ProfileInfo"
     * it returns "". On a JSONException, such as a missing accountDetails array, it returns
     * whatever was found before the error.
     */
    private String parseProfileInfoResponse(JSONObject jsonObject) {

        String installationAddress = "";
        try {
            if (jsonObject.has("ProfileInfo")) {
                JSONObject profileInfo = jsonObject.getJSONObject("ProfileInfo");
                JSONArray accountDetailsArray = profileInfo.getJSONArray("accountDetails");

                for (int i = 0; i < accountDetailsArray.length(); i++) {
                    JSONObject accountDetailsObj = accountDetailsArray.getJSONObject(i);
                    if (accountDetailsObj.has("itemName") && accountDetailsObj.has("itemValue")) {
                        ProfileInfo.ProfileInfoItem profileInfoItem = new ProfileInfo.ProfileInfoItem();
                        profileInfoItem.mName = accountDetailsObj.has("itemName") ? accountDetailsObj.getString("itemName") : "";
                        profileInfoItem.mValue = accountDetailsObj.has("itemValue") ? accountDetailsObj.getString("itemValue") : "";

                        if (((profileInfoItem.mName).equalsIgnoreCase("txt_my_installation_address"))) {
                            installationAddress = profileInfoItem.mValue;
                        }

                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return installationAddress;
    }

    /**
     * restartLoader discards any earlier token loader, so every tap sends a new request for the
     * tapped number.
     */
    @Override
    public void onMsisdnClickListener(MsisdnObject numberToBeEnabled) {
        Bundle bundle = new Bundle();
        bundle.putString("msisdn", numberToBeEnabled.mMsisdn);
        LoaderManager lm = LoaderManager.getInstance(this);
        lm.restartLoader(TOKEN_LOADER_ID, bundle, mTokenForCemSelfcareLoaderCallbacks);
    }

    LoaderManager.LoaderCallbacks<JSONObject> mTokenForCemSelfcareLoaderCallbacks = new LoaderManager.LoaderCallbacks<JSONObject>() {
        @Override
        public Loader<JSONObject> onCreateLoader(int id, Bundle args) {
            App application = App.getApplication();
            // A null bundle yields an empty msisdn, which is still sent.
            String msisdn = (null == args) ? "" : args.getString("msisdn");
            JSONObject jo = new JSONObject();
            try {
                jo.put("msisdn", msisdn);
                jo.put("channel", "mcare_android");
                // Uses a literal channel value and a locale mapped by LocaleUtil, unlike the
                // profile request, which uses JsonUtils.CHANNEL and the raw locale.
                jo.put("language", LocaleUtil.getDigitalTechnicianLocale(application.getLocale()));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The overlay is shown when the loader is created, that is once per tap, and hidden
            // again in onLoadFinished.
            showProgressBar();

            return new HttpsAsyncTaskLoader(DigitalTechnicianActivity.this, "https://www.operator.example/mcarev3/api/api/ecare/getTokenForCemSelfcare", jo);

        }

        @Override
        public void onLoadFinished(Loader<JSONObject> loader, JSONObject data) {
            hideProgressBar();
            boolean tokenReceived = false;
            try {
                com.tordarel.ecare.network.ReturnInfo returnInfo = JsonUtils.extractReturnInfo(data);
                int returnCode = returnInfo.mReturnCode;
                // The return code is compared with HTTP_OK (200). A token is accepted only when
                // the GetTokenForCemSelfcare object has status "ok" ignoring case and a "token"
                // field; any exception leaves tokenReceived false and leads to the error dialog.
                if (returnCode == HttpURLConnection.HTTP_OK) {

                    if (data.has("GetTokenForCemSelfcare")) {
                        JSONObject getTokeforCemSelefcare = data.getJSONObject("GetTokenForCemSelfcare");
                        if (getTokeforCemSelefcare.has("status") && (getTokeforCemSelefcare.getString("status")).equalsIgnoreCase("ok")
                                && getTokeforCemSelefcare.has("token")) {
                            token = getTokeforCemSelefcare.getString("token");
                            tokenReceived = true;
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (tokenReceived) {
                openTroubleshootActivity();
            } else {
                displayDigitalTechnicianErrorDialog();
            }
            // Destroying the finished loader prevents its result from being delivered again to
            // these callbacks.
            LoaderManager.getInstance(DigitalTechnicianActivity.this).destroyLoader(loader.getId());

        }

        @Override
        public void onLoaderReset(Loader<JSONObject> loader) {

        }
    };

    public void openTroubleshootActivity() {
        Intent troubleshoot = new Intent(this, TroubleshootActivity.class);
        troubleshoot.putExtra("token", token);
        startActivity(troubleshoot);
    }

    /**
     * Does nothing without a token. The base link comes from "cem_link", or from the built-in
     * fallback when the lookup contains "missing", and the token is appended directly, so the base
     * must end where the token belongs, as in "...?token=".
     */
    public void openDigitalTechnicianActivity() {
        if (token != null && !token.isEmpty()) {

            String digitalTechnicianUrl = getString("cem_link");
            if (digitalTechnicianUrl.contains("missing")) {
                digitalTechnicianUrl = "https://cemsc.operator.example/self-care/?token=";
            }

            digitalTechnicianUrl += token;

            Intent digitalTechnician = new Intent(this, DigitalTechnicianWebViewActivity.class);
            digitalTechnician.putExtra("theUrl", digitalTechnicianUrl);
            digitalTechnician.putExtra("title", getString("cem_name"));
            startActivity(digitalTechnician);
        }
    }

    /**
     * If a dialog with the error tag is already attached, a second one is not shown.
     */
    private void displayDigitalTechnicianErrorDialog()
    {
        DialogFragment previousDialog = (DialogFragment) getSupportFragmentManager().findFragmentByTag(ERROR_DIALOG_TAG);

        if (null != previousDialog) {
            return;
        }

        DigitalTechnicianDialog.create().show(getSupportFragmentManager(), ERROR_DIALOG_TAG);
    }

    /**
     * Loads the configured image into the given view with Picasso only when the value is non-blank
     * and contains neither "missing" nor "Missing".
     */
    public void setSlavchoImg(ImageView img1) {
        String imgInline = getString("A1_Guru_Slavco_img");
        if (imgInline != null && !imgInline.trim().isEmpty() && !imgInline.contains("missing") && !imgInline.contains("Missing")) {
            Picasso.get().load(imgInline).into(img1);
        }
    }

    /**
     * Logs the button press to both the analytics tracker and Firebase, then opens the configured
     * link with ACTION_VIEW. Any failure, such as no app handling the link, is swallowed.
     */
    public void openSlavcoSupport() {
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("ui_action")
                .setLabel("BM_Support_Chatbot")
                .setAction("button_press")
                .build());

        FirebaseLogHelper.buttonPressEvent("BM_Support_Chatbot");

        String detectSlavcoLink = getString("slavco_link");
        try {
            Uri appScheme = Uri.parse(detectSlavcoLink);
            Intent slavco = new Intent(Intent.ACTION_VIEW, appScheme);
            startActivity(slavco);
        } catch (Exception ignored) {

        }
    }

    /**
     * Overloads Activity.getString(int) with a String key that is resolved through the application
     * object, not through Android resources.
     */
    private String getString(String key) {
        return ((App) getApplication()).getString(key);
    }

    /**
     * The null check covers calls made before init has assigned the overlay.
     */
    private void showProgressBar() {
        if (null != mProgressBar) {
            mProgressBar.setVisibility(View.VISIBLE);
        }
    }

    private void hideProgressBar() {
        if (null != mProgressBar) {
            mProgressBar.setVisibility(View.GONE);
        }
    }

}
