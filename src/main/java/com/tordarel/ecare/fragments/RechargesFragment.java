/*
 * Shows the user's recent recharges and offers entry points for making a recharge, a voucher
 * recharge, an SOS recharge and an SOS credit request. Two loaders talk to the backend: one
 * fetches the recharge history, and one submits the SOS credit request. Each loader is destroyed
 * once its result arrives, so the next initLoader or restartLoader call sends a fresh request.
 * Results from the confirmation and error dialogs come back through onActivityResult, keyed by
 * request code, and can restart either request. The parsed history is kept in a field so it
 * survives a saved instance state and can be redrawn without another network call. Scroll offsets
 * of the main scroll view are forwarded to the host activity, which must implement
 * OnScrollChangedCallback.
 */
package com.tordarel.ecare.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.tordarel.ecare.App;
import com.tordarel.ecare.R;
import com.tordarel.ecare.model.RechargeEntry;
import com.tordarel.ecare.network.HttpsAsyncTaskLoader;
import com.tordarel.ecare.network.ReturnInfo;
import com.tordarel.ecare.ui.BoldSerifTextView;
import com.tordarel.ecare.ui.LightTextView;
import com.tordarel.ecare.ui.MainActivity;
import com.tordarel.ecare.util.Constants;
import com.tordarel.ecare.util.FirebaseLogHelper;
import com.tordarel.ecare.util.JsonUtils;
import com.tordarel.ecare.util.OnScrollChangedCallback;

import java.lang.reflect.Field;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RechargesFragment extends Fragment{

    /**
     * Bundle key under which the parsed history list is saved in onSaveInstanceState and read back
     * in onCreateView.
     */
    private static final String RECHARGE_ENTRIES_KEY            = "recharge_entrie";

    /**
     * Loader IDs; each must stay distinct, because LoaderManager keys running loaders by ID and
     * onResume checks for a live SOS loader by this ID.
     */
    private static final int    LAST_RECHARGES_LOADER_ID          = 0;
    private static final int    SOS_CREDIT_LOADER_ID            = 1;

    /**
     * Request codes tell onActivityResult which dialog produced a result; the two SOS codes share
     * one branch.
     */
    private static final String ERROR_DIALOG_TAG                = "error_dialog";
    private static final int    LAST_RECHARGES_ERROR_DIALOG_REQUEST_CODE        = 0;
    private static final int    SOS_CREDIT_CONFIRMATION_DIALOG_REQUEST_CODE = 1;
    private static final int    SOS_CREDIT_ERROR_DIALOG_REQUEST_CODE        = 2;

    /**
     * Parsed history; null means it has not been loaded yet, and that is what makes onResume start
     * the history request.
     */
    private ArrayList<RechargeEntry> mRechargeEntries;
    private ProgressBar mSosCreditProgressBar;
    /**
     * Set from the arguments built by create; it picks the analytics labels and is passed on to
     * the child recharge screens.
     */
    private boolean isFromAccountStatus;

    /**
     * Used to post dialog display out of loader callbacks; onPause clears every pending post so no
     * dialog is shown after the fragment pauses.
     */
    private Handler mHandler = new Handler();
    private Tracker mTracker;
    /**
     * True after a swipe refresh; while it is set, creating the SOS loader does not show its
     * progress bar. onActivityResult resets it before restarting the SOS request.
     */
    private boolean isRefresh = false;
    private NestedScrollView mainScrollView;
    private SwipeRefreshLayout swipe_refresh_recharges;
    private OnScrollChangedCallback mCallback;

    /**
     * Factory that stores the flag in the arguments, so the value is read back in onCreateView and
     * is kept across fragment re-creation.
     */
    public static RechargesFragment create(boolean isFromAccountStatus) {
        RechargesFragment fragment = new RechargesFragment();
        Bundle args = new Bundle();
        args.putBoolean("isFromAccountStatus", isFromAccountStatus);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null parent, so the layout's root layout parameters are not resolved
        // against the container.
        View v = inflater.inflate(R.layout.fragment_recharges, null);
        if (savedInstanceState != null) {
            try {
                // A failed cast or read is printed and skipped, leaving the list null so onResume
                // fetches the history again.
                mRechargeEntries = (ArrayList)savedInstanceState.getSerializable(RECHARGE_ENTRIES_KEY);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if(getArguments() != null) {
            isFromAccountStatus = getArguments().getBoolean("isFromAccountStatus");
        }
        // Must run before onResume, because updateViews assigns mainScrollView and onResume
        // registers the scroll listener on it.
        updateViews(v);
        setViewHandlers(v);
        return v;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App application = App.getApplication();
        mTracker = application.getDefaultTracker();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves null if the history was never loaded, which brings back the fetch-on-resume path
        // after restore.
        outState.putSerializable(RECHARGE_ENTRIES_KEY, mRechargeEntries);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Fails fast when the host lacks the callback, so mCallback is never null between attach
        // and detach.
        if (!(context instanceof OnScrollChangedCallback)) {
            throw new RuntimeException("Must implement callback");
        }

        mCallback = (OnScrollChangedCallback)context;
    }

    @Override
    public void onDetach() {
        mCallback = null;
        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();
        mTracker.setScreenName("Recharges Screen");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        FirebaseLogHelper.screenEvent(getActivity(),"Recharges Screen");
        mainScrollView.getViewTreeObserver().addOnScrollChangedListener(onScrollChangedListener);
        // Reports a 0,0 offset right away so the host can reset any scroll-dependent state for
        // this screen.
        mCallback.onScrollListener(mainScrollView, 0, 0);
        // With no cached history, start the history loader. The SOS loader is only re-attached if
        // one is still registered from an earlier request, so that its result is delivered to this
        // instance.
        if (mRechargeEntries == null) {
            LoaderManager loaderManager = LoaderManager.getInstance(this);
            loaderManager.initLoader(LAST_RECHARGES_LOADER_ID, null, mLastRechargesLoaderCallbacks);
            Loader<JSONObject> loader = loaderManager.getLoader(SOS_CREDIT_LOADER_ID);
            if (loader != null) {
                showSosCreditProgressBar();
                loaderManager.initLoader(SOS_CREDIT_LOADER_ID, null, mSosCreditLoaderCallbacks);
            }
        } else {
            hideLastRechargesProgressBar();
            hideSosCreditProgressBar();
            displayData();
            LoaderManager loaderManager = LoaderManager.getInstance(this);
            if (loaderManager.getLoader(SOS_CREDIT_LOADER_ID) != null) {
                showSosCreditProgressBar();
                loaderManager.initLoader(SOS_CREDIT_LOADER_ID, null, mSosCreditLoaderCallbacks);
            }
        }
    }

    @Override
    public void onPause() {
        // Drops queued dialog posts so none run while paused; the listener removal matches the
        // registration in onResume.
        mHandler.removeCallbacksAndMessages(null);
        mainScrollView.getViewTreeObserver().removeOnScrollChangedListener(onScrollChangedListener);
        hideSosCreditProgressBar();
        if (getActivity() != null) {
            Log.d("savedstate","saved state from recharges fragment");
            ((MainActivity)getActivity()).saveRechargesFragmentState();
        }
        super.onPause();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Looked up from the window's root view rather than this fragment's view, so the first
        // view with this ID anywhere in the window is used; it is tinted with the SRC_IN filter.
        mSosCreditProgressBar = getView().getRootView().findViewById(R.id.progress_bar);
        mSosCreditProgressBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(getActivity(), R.color.lava_red), PorterDuff.Mode.SRC_IN);
    }

    private void updateViews(View v) {
        View lastNCreditEntries = v.findViewById(R.id.last_n_recharges_container);
        View myServices = v.findViewById(R.id.make_recharge_container);
        View frequentlyUsedServices = v.findViewById(R.id.sos_credit_container);
        View frequentlyUsedServicesSeparator = v.findViewById(R.id.sos_credit_separator);
        View rechargesContainer = v.findViewById(R.id.sos_recharge_container);
        View rechargesContainerSeparator = v.findViewById(R.id.sos_recharge_separator);

        App application = App.getApplication();

        // Each section's visibility comes from the current profile's menu settings, looked up by
        // menu code; each separator uses the same code as the section below it, so the two show or
        // hide together.
        lastNCreditEntries.setVisibility(application.getMenuItemVisibilityForCurrentProfile("5.1"));
        myServices.setVisibility(application.getMenuItemVisibilityForCurrentProfile("5.2"));
        frequentlyUsedServices.setVisibility(application.getMenuItemVisibilityForCurrentProfile("5.4"));
        rechargesContainer.setVisibility(application.getMenuItemVisibilityForCurrentProfile("5.5"));

        frequentlyUsedServicesSeparator.setVisibility(application.getMenuItemVisibilityForCurrentProfile("5.4"));
        rechargesContainerSeparator.setVisibility(application.getMenuItemVisibilityForCurrentProfile("5.5"));

        BoldSerifTextView historyText = v.findViewById(R.id.history_text);
        // Label text comes from the application's string lookup by key, through the private
        // getString below, rather than from Android resources.
        historyText.setText(getString("history"));

        TextView makeRechargeText = v.findViewById(R.id.make_recharge_text);
        makeRechargeText.setText(getString("make_recharge"));

        TextView makeVoucherText = v.findViewById(R.id.voucher_recharge_text);
        makeVoucherText.setText(getString("voucher_recharge"));

        TextView sosCreditText = v.findViewById(R.id.sos_credit_text);
        sosCreditText.setText(getString("sos_credit"));

        TextView sosRechargeText = v.findViewById(R.id.sos_recharge_text);
        sosRechargeText.setText(getString("sos_recharge"));

        TextView credit_topup_txt_infoText = v.findViewById(R.id.title_text_view);
        credit_topup_txt_infoText.setText(getString("credit_topup_txt_info"));

        BoldSerifTextView rechargeOptions = v.findViewById(R.id.recharge_options_text_view);
        rechargeOptions.setText(getString("cart_header_title_prp_charges"));

        mainScrollView = v.findViewById(R.id.main_scroll_view);

        // Any failure here, such as the host not being MainActivity, is printed and ignored so the
        // screen still builds.
        try {
            ((MainActivity) getActivity()).updateBackgroundImage(getResources().getDrawable(R.drawable.transparent));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setViewHandlers(View v) {
        v.findViewById(R.id.make_recharge_container).setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String action = "Recharge_Recharge PGW";
                String category = "Nadopolni";

                // Analytics action and category change when the screen was opened from the account
                // status flow; the same pattern repeats for the voucher and SOS recharge buttons.
                if (isFromAccountStatus) {
                    action = "Status_Recharge PGW";
                    category = "Sostojba";
                }

                FirebaseLogHelper.buttonPressEventWithCategory(action, category);
                RechargesFragment.this.onMakeRechargeClicked();
            }
        });

        v.findViewById(R.id.voucher_recharge_container).setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String action = "Recharge_Recharge vaucher";
                String category = "Nadopolni";

                if (isFromAccountStatus) {
                    action = "Status_Recharge vaucher";
                    category = "Sostojba";
                }

                FirebaseLogHelper.buttonPressEventWithCategory(action, category);

                RechargesFragment.this.onVoucherRechargeClicked();
            }
        });

        // SOS credit sends no analytics event here and only asks for confirmation; the request
        // itself starts from onActivityResult.
        v.findViewById(R.id.sos_credit_container).setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                RechargesFragment.this.onSosCreditClicked();
            }
        });

        v.findViewById(R.id.sos_recharge_container).setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String action = "Recharge_Recharge SOS";
                String category = "Nadopolni";

                if (isFromAccountStatus) {
                    action = "Status_Recharge SOS";
                    category = "Sostojba";
                }

                FirebaseLogHelper.buttonPressEventWithCategory(action, category);

                RechargesFragment.this.onSosRechargeClicked();
            }
        });

        swipe_refresh_recharges = v.findViewById(R.id.swipe_refresh_recharges);

        // Both the spinner background and the arrow colour are set to the same colour.
        swipe_refresh_recharges.setProgressBackgroundColorSchemeColor(getResources().getColor(R.color.lava_transparent));
        swipe_refresh_recharges.setColorSchemeColors(getResources().getColor(R.color.lava_transparent));



        // Reads the layout's private circle view field by reflection and sets its alpha to 0, so
        // the pull-to-refresh circle is not visible; if the field is absent or cannot be accessed,
        // the error is printed and the default circle stays.
        try {
            Field mCircleViewField = swipe_refresh_recharges.getClass().getDeclaredField("mCircleView");

            mCircleViewField.setAccessible(true);

            ImageView circleView = (ImageView)mCircleViewField.get(swipe_refresh_recharges);

            //now make it invisible like this
            circleView.setAlpha(0.0f);
        } catch (NoSuchFieldException | IllegalAccessException ex) {
            ex.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }


        // Refresh stops the spinner at once and relies on the progress bars instead. initLoader
        // starts a new history request only because the last one destroyed its loader when it
        // finished; the SOS loader is re-attached only if one is still registered.
        swipe_refresh_recharges.setOnRefreshListener(() -> {
            isRefresh = true;
            swipe_refresh_recharges.setRefreshing(false);
            LoaderManager loaderManager = LoaderManager.getInstance(RechargesFragment.this);
            loaderManager.initLoader(LAST_RECHARGES_LOADER_ID, null, mLastRechargesLoaderCallbacks);
            Loader<JSONObject> loader = loaderManager.getLoader(SOS_CREDIT_LOADER_ID);
            if (loader != null) {
                showSosCreditProgressBar();
                loaderManager.initLoader(SOS_CREDIT_LOADER_ID, null, mSosCreditLoaderCallbacks);
            }
        });
    }


    /**
     * History loader: builds the request body from the entry count, current MSISDN, locale and
     * channel, then posts it with the HTTPS loader.
     */
    LoaderManager.LoaderCallbacks<JSONObject> mLastRechargesLoaderCallbacks = new LoaderManager.LoaderCallbacks<JSONObject>() {
        @Override
        public Loader<JSONObject> onCreateLoader(int id, Bundle args) {
            App application = App.getApplication();

            JSONObject data = new JSONObject();
            try {
                data.put("entryCount", Constants.RECHARGE_ENTRY_COUNT);
                data.put("msisdn", application.getCurrentMsisdn());
                data.put("language", application.getLocale());
                data.put("channel", JsonUtils.CHANNEL);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            Loader<JSONObject> loader = new HttpsAsyncTaskLoader(getActivity(), "https://www.carrier.example/mcarev3/api/api/ecare/getLastRechargeEntries", data);
            // The progress bar is shown when the loader is created, not when it is delivered, so
            // re-attaching to an existing loader does not show it again.
            showLastRechargesProgressBar();
            return loader;
        }

        @Override
        public void onLoadFinished(Loader<JSONObject> loader, JSONObject data) {
            swipe_refresh_recharges.setRefreshing(false);
            hideLastRechargesProgressBar();
            boolean success = false;
            String message = null;
            try {
                ReturnInfo info = JsonUtils.extractReturnInfo(data);
                // Only the OK return code parses and redraws; any other code keeps the server's
                // description, which is later used as a string key.
                if (info.mReturnCode == ReturnInfo.RETURN_CODE_OK) {
                    success = true;
                    parseResponse(data);
                    displayData();
                } else {
                    message = info.mDescription;
                }
            } catch (JsonUtils.InvalidDataException e) {
                e.printStackTrace();
            }
            // Invalid data and non-OK codes both end here; the generic failure text is used unless
            // the server gave a description. The dialog is posted rather than shown directly, so
            // it is not opened from inside the loader callback.
            if (!success) {
                String toDisplay = getString("failed_to_load_data");
                if (message != null) {
                    toDisplay = getString(message);
                }
                final String finalToDisplay = toDisplay;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        displayLastRechargesErrorDialog(finalToDisplay);
                    }
                });
            }
            LoaderManager loaderManager = LoaderManager.getInstance(RechargesFragment.this);
            // Destroying the loader makes the next initLoader call build a new request instead of
            // redelivering this result.
            loaderManager.destroyLoader(LAST_RECHARGES_LOADER_ID);
        }

        @Override
        public void onLoaderReset(Loader<JSONObject> loader) {

        }
    };

    private void onMakeRechargeClicked() {
        if (getActivity() != null) {
            ((MainActivity)getActivity()).replaceFragment(RechargesMakeRechargeFragment.create(isFromAccountStatus), true);
        }
    }

    private void onVoucherRechargeClicked() {
        if (getActivity() != null) {
            ((MainActivity)getActivity()).replaceFragment(RechargesVoucherRechargeFragment.create(isFromAccountStatus), true);
        }
    }

    private void onSosCreditClicked() {
        // The yes/no dialog reports back to onActivityResult with the confirmation request code.
        DialogFragment dialog = ChoiseDialog.createYesNoDialog(getActivity().getApplication(), getString("are_you_sure"));
        dialog.setTargetFragment(RechargesFragment.this, SOS_CREDIT_CONFIRMATION_DIALOG_REQUEST_CODE);
        dialog.show(getFragmentManager(), null);
    }

    private void onSosRechargeClicked() {
        if (getActivity() != null) {
            ((MainActivity)getActivity()).replaceFragment(RechargesSosRechargeFragment.create(isFromAccountStatus), true);
        }
    }

    /**
     * SOS credit loader: its body uses getMsisdn rather than getCurrentMsisdn and has no entry
     * count.
     */
    LoaderManager.LoaderCallbacks<JSONObject> mSosCreditLoaderCallbacks = new LoaderManager.LoaderCallbacks<JSONObject>() {
        @Override
        public Loader<JSONObject> onCreateLoader(int id, Bundle args) {
            App application = App.getApplication();

            JSONObject data = new JSONObject();
            try {
                data.put("msisdn", application.getMsisdn());
                data.put("language", application.getLocale());
                data.put("channel", JsonUtils.CHANNEL);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            Loader<JSONObject> loader = new HttpsAsyncTaskLoader(getActivity(), "https://www.carrier.example/mcarev3/api/api/ecare/requestSosCredit", data);

            if (!isRefresh)
                showSosCreditProgressBar();

            return loader;
        }

        @Override
        public void onLoadFinished(Loader<JSONObject> loader, JSONObject data) {
            hideSosCreditProgressBar();
            boolean success = false;
            String message = null;
            try {
                ReturnInfo info = JsonUtils.extractReturnInfo(data);
                // The only output is a dialog: success shows an info dialog, and failure shows a
                // yes/no dialog whose result can restart the request.
                if (info.mReturnCode == ReturnInfo.RETURN_CODE_OK) {
                    success = true;
                } else {
                    message = info.mDescription;
                }
            } catch (JsonUtils.InvalidDataException e) {
                e.printStackTrace();
            }
            if (success) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        displaySosCreditSuccessDialog();
                    }
                });
            } else {
                String toDisplay = getString("sos_credit_request_failed");
                if (message != null) {
                    toDisplay = getString(message);
                }
                final String finalToDisplay = toDisplay;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        displaySosCreditErrorDialog(finalToDisplay);
                    }
                });
            }
            LoaderManager loaderManager = LoaderManager.getInstance(RechargesFragment.this);
            // Removed after every result so onResume and refresh do not re-attach to a finished
            // request.
            loaderManager.destroyLoader(SOS_CREDIT_LOADER_ID);
        }

        @Override
        public void onLoaderReset(Loader<JSONObject> loader) {

        }
    };

    private void showLastRechargesProgressBar() {
        // Uses this fragment's view; the caller must run it while the view exists, or getView
        // returns null and this call throws.
        ProgressBar progressBar = getView().findViewById(R.id.progress_bar);
        if (progressBar != null) progressBar.setVisibility(View.VISIBLE);
    }

    private void hideLastRechargesProgressBar() {
        ProgressBar progressBar = getView().findViewById(R.id.progress_bar);
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
            // The progress caption is hidden only when the progress bar is found.
            getView().findViewById(R.id.textView_progress).setVisibility(View.GONE);
        }
    }

    private void showSosCreditProgressBar() {
        if (mSosCreditProgressBar != null) mSosCreditProgressBar.setVisibility(View.VISIBLE);
    }

    private void hideSosCreditProgressBar() {
        if (mSosCreditProgressBar != null) mSosCreditProgressBar.setVisibility(View.GONE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A RESULT_CANCELED result from the history error dialog restarts the history request. The
        // same result from either SOS dialog clears isRefresh and restarts the SOS request; other
        // result codes do nothing.
        switch (requestCode) {
            case LAST_RECHARGES_ERROR_DIALOG_REQUEST_CODE:
                if (resultCode == Activity.RESULT_CANCELED) {
                    LoaderManager loaderManager = LoaderManager.getInstance(RechargesFragment.this);
                    loaderManager.restartLoader(LAST_RECHARGES_LOADER_ID, null, mLastRechargesLoaderCallbacks);
                }
                break;

            case SOS_CREDIT_CONFIRMATION_DIALOG_REQUEST_CODE:
            case SOS_CREDIT_ERROR_DIALOG_REQUEST_CODE:
                if (resultCode == Activity.RESULT_CANCELED) {
                    isRefresh = false;
                    LoaderManager loaderManager = LoaderManager.getInstance(RechargesFragment.this);
                    loaderManager.restartLoader(SOS_CREDIT_LOADER_ID, null, mSosCreditLoaderCallbacks);
                }
                break;
        }
    }

    private void displayLastRechargesErrorDialog(String message) {
        if (getFragmentManager() != null) {
            // If a dialog with the error tag is already showing, this returns, so repeated
            // failures do not stack error dialogs.
            DialogFragment dialog = (DialogFragment)getFragmentManager().findFragmentByTag(ERROR_DIALOG_TAG);
            if (dialog != null) return;
            dialog = ChoiseDialog.createOkDialog(App.getApplication(), message);
            dialog.setTargetFragment(RechargesFragment.this, LAST_RECHARGES_ERROR_DIALOG_REQUEST_CODE);
            dialog.show(getFragmentManager(), ERROR_DIALOG_TAG);
        }
    }

    private void displaySosCreditSuccessDialog() {
        if (getFragmentManager() != null) {
            // Shown untagged and without a target, so no result comes back to onActivityResult.
            DialogFragment dialog = InfoDialog.createInfoDialog(App.getApplication(), getString("mcare"), getString("sos_credit_request_successful"));
            dialog.show(getFragmentManager(), null);
        }
    }

    private void displaySosCreditErrorDialog(String message) {
        if (getFragmentManager() != null) {
            // Untagged, unlike the history error dialog, so several of these can be open at once.
            DialogFragment dialog = ChoiseDialog.createYesNoDialog(App.getApplication(), message);
            dialog.setTargetFragment(RechargesFragment.this, SOS_CREDIT_ERROR_DIALOG_REQUEST_CODE);
            dialog.show(getFragmentManager(), null);
        }
    }

    /**
     * Expects a Recharges object holding a RechargeItem array; the amount key is read with the
     * spelling used in the code. The list is assigned only after every item parses, so with three
     * items where the third lacks rechargeType, the exception skips the assignment and the earlier
     * list stays unchanged.
     */
    private void parseResponse(JSONObject data) {
        try {
            JSONObject response = data.getJSONObject("Recharges");
            JSONArray rechargeItems = response.getJSONArray("RechargeItem");
            ArrayList<RechargeEntry> rechargeEntries = new ArrayList<>();
            for (int i = 0; i < rechargeItems.length(); ++i) {
                JSONObject rechargeItem = rechargeItems.getJSONObject(i);
                RechargeEntry rechargeEntry = new RechargeEntry();

                rechargeEntry.mRechargeAmount = rechargeItem.getInt("rechageAmount");
                rechargeEntry.mRechargeType = rechargeItem.getString("rechargeType");
                JSONObject date = rechargeItem.getJSONObject("DateOfRecharge");
                // Fills the entry's existing date object in place; this assumes RechargeEntry
                // creates mDate itself.
                JsonUtils.parseDate(rechargeEntry.mDate, date);
                rechargeEntries.add(rechargeEntry);
            }
            mRechargeEntries = rechargeEntries;
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void displayData() {
        // Does nothing before the history is loaded or once the view is gone; otherwise it clears
        // and rebuilds every row, so redrawing never duplicates rows.
        if (mRechargeEntries != null && getView() != null) {
            LinearLayout recharges = getView().findViewById(R.id.recharges_list);
            recharges.removeAllViews();
            for (RechargeEntry rechargeEntry : mRechargeEntries) {
                View child = LayoutInflater.from(getActivity()).inflate(R.layout.recharge_entry_item, null);
                TextView dateTextView = child.findViewById(R.id.date_text_view);
                LightTextView rechargeTypeTextView = child.findViewById(R.id.recharge_type_text_view);
                TextView amountTextView = child.findViewById(R.id.amount_text_view);
                LightTextView amountCurrencyTextView = child.findViewById(R.id.amount_currency_text_view);

                dateTextView.setText(rechargeEntry.mDate.toString());
                rechargeTypeTextView.setText(rechargeEntry.mRechargeType);
                amountTextView.setText(Integer.toString(rechargeEntry.mRechargeAmount));
                // The currency label is looked up by key and shown in lower case on every row.
                amountCurrencyTextView.setText(getString("mkd").toLowerCase());
                recharges.addView(child);
            }
            recharges.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Looks up display text by key through the application, so labels and server descriptions
     * share one lookup.
     */
    private String getString(String resourceText) {
        App application = App.getApplication();
        return application.getString(resourceText);
    }

    /**
     * Forwards every scroll change of the main scroll view, with its current X and Y offsets, to
     * the host callback; registered in onResume and removed in onPause.
     */
    private ViewTreeObserver.OnScrollChangedListener onScrollChangedListener =
            new ViewTreeObserver.OnScrollChangedListener() {
        @Override
        public void onScrollChanged() {
            mCallback.onScrollListener(mainScrollView, mainScrollView.getScrollX(), mainScrollView.getScrollY());
        }
    };
}
