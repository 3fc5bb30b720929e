/*
 * Shows a dialog listing every number of the stored account, marks the current one, offers a
 * phone-number search once there are more than nine, and fills in installation addresses for
 * fixed-line numbers from one network request per number. onCreateDialog builds the views, decodes
 * the stored account JSON with Gson, hands the list to the adapter and then calls
 * fetchInstallationAddresses. That method shows the loader animation and starts one loader per
 * fixed line through fetchProfileInfo. Those calls and their callbacks share the activeRequests
 * counter: each request raises it, each finished load lowers it, and the progress view is hidden
 * when it gets back to zero. Successful responses go through parseProfileInfoResponse, and a
 * non-empty address is pushed into the adapter for that number.
 */
package com.tordarel.ecare.fragments;

import android.app.Dialog;
import android.content.Context;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;
import com.tordarel.ecare.App;
import com.tordarel.ecare.R;
import com.tordarel.ecare.adapters.SideMenuMsisdnAdapter;
import com.tordarel.ecare.model.Ban;
import com.tordarel.ecare.model.Ben;
import com.tordarel.ecare.model.MsisdnObject;
import com.tordarel.ecare.model.ProfileInfo;
import com.tordarel.ecare.network.HttpsAsyncTaskLoader;
import com.tordarel.ecare.network.ReturnInfo;
import com.tordarel.ecare.ui.LollipopFixedWebView;
import com.tordarel.ecare.util.JsonUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MsisdnsDialog extends DialogFragment {

    /**
     * Used by onCreateDialog, the search filter and the loader callbacks; onLoadFinished checks it
     * for null before updating a row.
     */
    private SideMenuMsisdnAdapter mSideMenuMsisdnAdapter;
    private RecyclerView msisdns_list_view;
    /**
     * Built once in onCreateDialog from every Ben of the account; the search filter reads it, and
     * an empty query puts it back into the adapter unchanged.
     */
    private ArrayList<MsisdnObject> mAvailableMsisdns;
    private Tracker mTracker;
    private RelativeLayout main_layout;
    private ConstraintLayout transparent_layout;
    private View progressBar;
    public View.OnClickListener onMsisdnClickListener;
    /**
     * Stays null when the current number is not found among the account's numbers, and the adapter
     * is then given null as its active item.
     */
    private String mActiveMsisdn;
    /**
     * Number of profile-info loads started and not yet finished; when it returns to 0 the progress
     * view is hidden.
     */
    private int activeRequests = 0;

    public MsisdnsDialog() {}

    public static MsisdnsDialog create() {
        MsisdnsDialog fragment = new MsisdnsDialog();
        return fragment;
    }


    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle bundle = getArguments();
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view;

        view = inflater.inflate(R.layout.dialog_msisdns, null);
        Dialog dialog = new Dialog(getActivity(), R.style.MyDialogTheme);

        // The progress layout holds a web view that plays a local HTML animation; showProgressBar
        // and hideProgressBar show and hide the whole layout.
        progressBar = view.findViewById(R.id.progress_bar_layout);
        LollipopFixedWebView webView = progressBar.findViewById(R.id.loader_web_view);
        // A colour value of 0 is fully transparent, so the animation is drawn over the dialog
        // content with no box behind it.
        webView.setBackgroundColor(0);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setLoadWithOverviewMode(true);
        webView.setLayerType(WebView.LAYER_TYPE_HARDWARE, null);

        webView.loadUrl("file:///android_asset/loader.html");

        ImageView close_image_view = view.findViewById(R.id.close_image_view);
        close_image_view.setOnClickListener(v -> {
            hideProgressBar();
            dismiss();
        });
        main_layout = view.findViewById(R.id.main_layout);

        transparent_layout = view.findViewById(R.id.transparent_layout);

        msisdns_list_view = view.findViewById(R.id.msisdns_list_view);
        msisdns_list_view.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));

        // Taps on the transparent backdrop, on the main layout or on the close icon all dismiss
        // the dialog.
        view.findViewById(R.id.transparent_layout).setOnClickListener(v -> dismiss());
        main_layout.setOnClickListener(v -> dismiss());

        mSideMenuMsisdnAdapter = new SideMenuMsisdnAdapter(getActivity(), this);

        msisdns_list_view.setAdapter(mSideMenuMsisdnAdapter);

        mAvailableMsisdns = new ArrayList<>();
        Gson gson = new Gson();
        // Gson returns null for null or empty JSON, so with no stored account the list stays
        // empty, no search is shown and no requests start.
        Ban account = gson.fromJson(App.getApplication().getAccountBanBenMsisdn(null),Ban.class);
        String activeMsisdnAsString = App.getApplication().getCurrentMsisdn();
        if (account != null){

            // Flattens the numbers of every Ben into one list, keeping their order; the active
            // number is matched with exact string equality, so the same number written in another
            // format is not marked.
            for (Ben ban : account.mBens) {
                List<MsisdnObject> tempList = ban.mMsisdns;
                for (MsisdnObject item  : tempList) {
                    mAvailableMsisdns.add(item);
                    if (item.mMsisdn.equals(activeMsisdnAsString)){
                        mActiveMsisdn = item.mMsisdn;
                    }
                }
            }

            mSideMenuMsisdnAdapter.setActiveItem(mActiveMsisdn);
            mSideMenuMsisdnAdapter.setData(mAvailableMsisdns);
            // Address lookups start only after the adapter already holds the full list.
            fetchInstallationAddresses(mAvailableMsisdns);
        }

        final SearchView searchView = view.findViewById(R.id.search_msisdn_view);

        // The search view appears only for ten or more numbers: with 10 it is shown, with 9 it is
        // hidden.
        if (mAvailableMsisdns.size() > 9){
            searchView.setVisibility(View.VISIBLE);

            // Each styling step has its own try, so if one inner SearchView view is missing, only
            // that step is skipped and the rest still run.
            try {
                EditText searchInput = searchView.findViewById(R.id.search_src_text);
                searchInput.setHintTextColor(getResources().getColor(R.color.lava_white));
                searchInput.setTextColor(getResources().getColor(R.color.lava_white));
                searchInput.setBackgroundColor(getResources().getColor(R.color.lava_transparent));
            }catch (Exception e){

            }

            try {
                ImageView closeButton = searchView.findViewById(R.id.search_close_btn);
                closeButton.setColorFilter(getResources().getColor(R.color.lava_white), PorterDuff.Mode.SRC_ATOP);
            }catch (Exception e){

            }

            try {
                ImageView searchButton = searchView.findViewById(R.id.search_go_btn);
                searchButton.setColorFilter(getResources().getColor(R.color.lava_white), PorterDuff.Mode.SRC_IN);
            }catch (Exception e){
                Log.d("te","Tefd0");
            }

            // The hint goes through the private getString helper, which gives an empty string if
            // the lookup throws.
            searchView.setQueryHint(getString("search_no"));
            searchView.setIconifiedByDefault(false);

            // The phone input type brings up the numeric keypad for the query.
            searchView.setInputType(InputType.TYPE_CLASS_PHONE);
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    // Filtering runs on each text change, so submitting does nothing extra and the
                    // default handling is kept.
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String query) {
                    // On an empty query the adapter is given the full list again.
                    if (!query.isEmpty()) {

                        // A new list is built from the full list on each keystroke, so deleting
                        // characters widens the results again.
                        ArrayList<MsisdnObject> suggestions = new ArrayList<>();
                        for (MsisdnObject item : mAvailableMsisdns) {
                            String temp = item.mMsisdn;
                            String tempDb = item.mMsisdn;

                            // Compare numbers in local format (leading 0 instead of the 389 country code)
                            if (temp.startsWith("+389")) {
                                tempDb = temp.replace("+389", "0");
                            } else if (temp.startsWith("389")) {
                                tempDb = temp.replaceFirst("389", "0");
                            }
                            // A query starting with 389 matches either by its local form as a
                            // prefix or by the raw query as a substring, while +389 matches only
                            // by prefix, and +, +3 or +38 match every number. Example: the number
                            // +38970123456 becomes 070123456, so the queries 38970, +38970 and 701
                            // all match it, and +38 matches all numbers.
                            if (query.startsWith("389")) {
                                String localQuery = query.replaceFirst("389", "0");

                                if (tempDb.startsWith(localQuery)) {
                                   suggestions.add(item);
                                }
                                if (tempDb.contains(query)) {
                                    // The substring check can hit an item the prefix check already
                                    // added, so it is added only if it is not in the list yet.
                                    if(!suggestions.contains(item)){
                                        suggestions.add(item);
                                    }
                                }
                            } else if (query.startsWith("+389")) {
                                String localQuery = query.replace("+389", "0");

                                if (tempDb.startsWith(localQuery)) {
                                    suggestions.add(item);
                                }
                            } else if (query.startsWith("+") || query.startsWith("+3") || query.startsWith("+38")) {
                                suggestions.add(item);
                            } else  {
                                if (tempDb.contains(query)) {
                                    suggestions.add(item);
                                }
                            }
                        }

                        // The filtered list replaces the adapter data; the full list in
                        // mAvailableMsisdns is not changed.
                        mSideMenuMsisdnAdapter.setData(suggestions);
                    } else {
                        mSideMenuMsisdnAdapter.setData(mAvailableMsisdns);
                    }
                    return true;
                }
            });
        }else{
            searchView.setVisibility(View.GONE);
        }

        // Android requires window features to be requested before content is set, so this call has
        // to come before setContentView.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(view);
        if(dialog.getWindow() != null){
            dialog.setCanceledOnTouchOutside(true);
        }

        dialog.show();
        return dialog;
    }

    /**
     * Only numbers flagged isFixed are looked up, and the progress view is shown only if at least
     * one exists. Example: three numbers with one fixed line start a single request, and
     * activeRequests becomes 1.
     */
    public void fetchInstallationAddresses(List<MsisdnObject> availableMsisdns) {

        List<MsisdnObject> fixedLineMsisdns = new ArrayList<>();
        for (MsisdnObject msisdn: availableMsisdns){
            if (msisdn.isFixed){
                fixedLineMsisdns.add(msisdn);
            }
        }

        if (!fixedLineMsisdns.isEmpty()) {
            showProgressBar();
        }
        for(MsisdnObject fixedMsisdn: fixedLineMsisdns) {
            fetchProfileInfo(fixedMsisdn);
        }
    }

    /**
     * The counter is raised before initLoader, so it already counts this request when the
     * callbacks arrive. The loader id is the object's hashCode, and initLoader reuses an existing
     * loader that has the same id instead of creating a new one.
     */
    public void fetchProfileInfo(final MsisdnObject msisdn){
        activeRequests++;
        final int loaderId = msisdn.hashCode();
        LoaderManager.getInstance(this).initLoader(loaderId, null, new LoaderManager.LoaderCallbacks<JSONObject>() {

            @Override
            public Loader<JSONObject> onCreateLoader(int id, Bundle args) {
                String msisdnNumber = msisdn.mMsisdn;

                // A JSONException here is only logged, and the request still goes out with
                // whatever fields were set before the failure.
                JSONObject requestPayload = new JSONObject();
                try {
                    requestPayload.put("msisdn", msisdnNumber);
                    requestPayload.put("language", App.getApplication().getLocale());
                    requestPayload.put("channel", JsonUtils.CHANNEL);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                return new HttpsAsyncTaskLoader(getActivity(), "https://www.ecare.example/mcarev3/api/api/ecare/getProfileInfo", requestPayload);
            }

            @Override
            public void onLoadFinished(Loader<JSONObject> loader, JSONObject data) {
                // The decrement sits in finally, so the counter drops even when the return info
                // cannot be read. Example: with two fixed lines, the first load brings the counter
                // to 1 and the second to 0, which hides the progress view.
                boolean responseOk = false;
                try{
                    if (JsonUtils.extractReturnInfo(data).mReturnCode == ReturnInfo.RETURN_CODE_OK) {
                        responseOk = true;
                    }
                } catch (JsonUtils.InvalidDataException e) {
                    e.printStackTrace();
                } finally {
                    activeRequests--;
                    if (activeRequests == 0) {
                        hideProgressBar();
                    }
                }

                // The address is parsed only for OK responses; an empty result leaves both the
                // number object and the adapter untouched.
                if (responseOk) {
                    String installationAddress = parseProfileInfoResponse(data);
                    if (!installationAddress.isEmpty()) {
                        msisdn.setInstallationAddress(installationAddress);
                        if(mSideMenuMsisdnAdapter != null)
                        mSideMenuMsisdnAdapter.updateAdapterWithInstallationAddress(msisdn);
                    }
                }

                LoaderManager.getInstance(getActivity()).destroyLoader(loader.getId());
            }

            @Override
            public void onLoaderReset(Loader<JSONObject> loader) {

            }
        });
    }

    /**
     * Scans ProfileInfo.accountDetails for entries that have both itemName and itemValue; the last
     * entry whose name matches txt_my_installation_address, ignoring case, gives the value. It
     * returns an empty string when there is no such entry or when a JSONException occurs, for
     * example when accountDetails is missing.
     */
    private String parseProfileInfoResponse(JSONObject data) {

        String installationAddress = "";
        try {
            if (data.has("ProfileInfo")) {

                JSONArray jsonArray = data.getJSONObject("ProfileInfo").getJSONArray("accountDetails");

                for (int n = 0; n < jsonArray.length(); n++) {

                    JSONObject itemValuePair = jsonArray.getJSONObject(n);
                    if (!itemValuePair.has("itemName") || !itemValuePair.has("itemValue")) {
                        continue;
                    }
                    ProfileInfo.ProfileInfoItem item = new ProfileInfo.ProfileInfoItem();
                    item.mName = itemValuePair.has("itemName") ? itemValuePair.getString("itemName") : "";
                    item.mValue = itemValuePair.has("itemValue") ? itemValuePair.getString("itemValue") : "";

                    if (item.mName.equalsIgnoreCase("txt_my_installation_address")){
                        installationAddress = item.mValue;
                    }
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return installationAddress;
    }

    /**
     * Looks the key up through App and returns an empty string if that throws, so callers always
     * get a non-null text.
     */
    private String getString(String key) {
        String result = "";
        try {
            result = App.getApplication().getString(key);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * progressBar is assigned only in onCreateDialog, so calls made before that do nothing.
     */
    public void showProgressBar() {
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    public void hideProgressBar() {
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Adds the fragment with a plain commit. If the commit throws, for example after the activity
     * state has been saved, the exception is logged and the dialog is simply not shown.
     */
    @Override
    public void show(@NonNull FragmentManager manager, @Nullable String tag) {
        try {
            FragmentTransaction transaction = manager.beginTransaction();
            transaction.add(this, tag);
            transaction.commit();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
