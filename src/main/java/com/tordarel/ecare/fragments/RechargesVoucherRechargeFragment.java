/*
 * Runs the voucher recharge screen: it shows the stored MSISDN and a voucher code field, checks
 * both, and asks for confirmation in a yes/no dialog that reports back to this fragment. A
 * confirmed result restarts a loader that posts the code, MSISDN, locale and channel as JSON over
 * HTTPS. The loader result is read with JsonUtils.extractReturnInfo, and a success or error dialog
 * is posted through mHandler. The loader is then destroyed, so onResume reattaches only to a
 * request whose result has not yet been handled. Scroll offsets of the main scroll view are
 * forwarded to the host activity, which must implement OnScrollChangedCallback.
 */
package com.tordarel.ecare.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.tordarel.ecare.App;
import com.tordarel.ecare.R;
import com.tordarel.ecare.network.HttpsAsyncTaskLoader;
import com.tordarel.ecare.network.ReturnInfo;
import com.tordarel.ecare.ui.VoucherCodeField;
import com.tordarel.ecare.util.FirebaseLogHelper;
import com.tordarel.ecare.util.JsonUtils;
import com.tordarel.ecare.util.OnScrollChangedCallback;
import com.tordarel.ecare.util.ValidationUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class RechargesVoucherRechargeFragment extends Fragment {

    /**
     * Both request codes are handled the same way in onActivityResult; they only tell apart which
     * dialog answered.
     */
    private static final int CONFIRMATION_DIALOG_REQUEST_CODE = 0;
    private static final int ERROR_DIALOG_REQUEST_CODE = 1;
    /**
     * A single loader id is used, so restartLoader replaces any earlier recharge request and
     * onResume can find a pending one.
     */
    private static final int VOUCHER_RECHARGE_LOADER_ID = 0;
    /**
     * Bundle keys written by initiateRechargeRequest and read back in onCreateLoader.
     */
    private static final String MSISDN_KEY = "msisdn";
    private static final String VOUCHER_CODE_KEY = "voucher_code";

    private Tracker mTracker;
    private View mProgressBar;
    /**
     * Runs the result dialogs after onLoadFinished returns; onPause clears it, which drops any
     * dialog that was posted but has not run yet.
     */
    private Handler mHandler = new Handler();
    /**
     * Read from the arguments in onCreateView; picks the analytics category and tag for the send
     * and success events.
     */
    private boolean isFromAccountStatus;

    private VoucherCodeField mVoucherCodeField;
    private ScrollView mainScrollView;
    private OnScrollChangedCallback mCallback;

    /**
     * The flag is stored in the argument bundle rather than a field so that it is restored when
     * the system recreates the fragment.
     */
    public static RechargesVoucherRechargeFragment create(boolean isFromAccountStatus) {
        RechargesVoucherRechargeFragment fragment = new RechargesVoucherRechargeFragment();
        Bundle args = new Bundle();
        args.putBoolean("isFromAccountStatus", isFromAccountStatus);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_recharges_voucher_recharge, null);

        if (getArguments() != null) {
            isFromAccountStatus = getArguments().getBoolean("isFromAccountStatus");
        }

        updateViews(view);
        setViewHandlers(view);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savdInstanceState) {
        super.onActivityCreated(savdInstanceState);

        // The progress bar is looked up from the window's root view, not from this fragment's
        // layout, so it belongs to the host's view tree; showProgressBar and hideProgressBar
        // depend on this lookup.
        if (getView() != null) {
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

        // Attaching to a host that lacks OnScrollChangedCallback fails at once with a
        // RuntimeException, so mCallback is non-null from here until onDetach.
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
    public void onResume() {
        super.onResume();
        // The listener is added here and removed in onPause so each resume registers it once; the
        // call with 0, 0 reports the top position before any scroll happens.
        mainScrollView.getViewTreeObserver().addOnScrollChangedListener(onScrollChangedListener);
        mCallback.onScrollListener(mainScrollView, 0, 0);

        mTracker.setScreenName("Voucher Recharge Screen");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        FirebaseLogHelper.screenEvent(getActivity(), "Voucher Recharge Screen");

        // A loader that still exists means a request whose result was not handled (onLoadFinished
        // destroys it), so the progress bar is shown again and initLoader reconnects the callbacks
        // without sending a new request.
        LoaderManager loaderManager = LoaderManager.getInstance(this);
        Loader rechargeLoader = loaderManager.getLoader(VOUCHER_RECHARGE_LOADER_ID);
        if (rechargeLoader != null) {
            showProgressBar();
            loaderManager.initLoader(VOUCHER_RECHARGE_LOADER_ID, null, mLoaderCallbacks);
        }
    }

    @Override
    public void onPause() {
        mHandler.removeCallbacksAndMessages(null);
        mainScrollView.getViewTreeObserver().removeOnScrollChangedListener(onScrollChangedListener);
        hideProgressBar();
        super.onPause();
    }

    /**
     * Requesting focus and then clearing it moves focus off the voucher field; nothing happens
     * when the fragment is not added.
     */
    public void clearSelection() {
        if (!isAdded()) {
            return;
        }
        if (mVoucherCodeField != null) {
            mVoucherCodeField.requestFocus();
            mVoucherCodeField.clearFocus();
        }
    }

    private void updateViews(View rootView) {
        App application = (App) getActivity().getApplication();
        EditText msisdnEditText = rootView.findViewById(R.id.msisdn_edit_text);
        // A stored value of 10 or more characters is shown with a leading "+", a 9-character one
        // as stored; getMsisdn strips the "+" again, so the value sent matches the stored one.
        if (application.getMsisdn().length() > 9) {
            msisdnEditText.setText("+" + application.getMsisdn());
        } else {
            msisdnEditText.setText(application.getMsisdn());
        }
        msisdnEditText.setHint(getString("msisdn"));

        TextView voucherCodeTextView = rootView.findViewById(R.id.voucher_code_text_view);
        voucherCodeTextView.setText(getString("voucher_code"));

        TextView rechargeButtonTextView =
                rootView.findViewById(R.id.recharge_button)
                        .findViewById(R.id.button_text_view);
        rechargeButtonTextView.setText(getString("make_recharge_info_text"));

        TextView voucherTextView = rootView.findViewById(R.id.text_voucher_recharge);
        voucherTextView.setText(getString("text_voucher_recharge"));

        TextView titleTextView = rootView.findViewById(R.id.title_text_view);
        titleTextView.setText(getString("voucher_recharge_info_text"));

        // onResume and onPause use mainScrollView without a null check, so it must be assigned
        // here during onCreateView.
        mainScrollView = rootView.findViewById(R.id.main_scroll_view);
    }

    private void setViewHandlers(View view) {
        View rechargeButton = view.findViewById(R.id.recharge_button);
        rechargeButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String category;
                        String tag;
                        // The analytics category and tag depend on whether the screen was opened
                        // from the account status flow.
                        if (isFromAccountStatus) {
                            category = "Sostojba";
                            tag = "Status_Recharge vaucher_send";
                        } else {
                            category = "Nadopolni";
                            tag = "Recharge_Recharge vaucher_send";
                        }
                        FirebaseLogHelper.buttonPressEventWithCategory(tag, category);
                        onRechargeClicked();
                    }
                }
        );

        mVoucherCodeField = VoucherCodeField.createAndAttach((ViewGroup) view.findViewById(R.id.voucher_code_field));
    }

    /**
     * Logs the press first, then checks the MSISDN before the voucher code and shows only the
     * first failing message; with both valid, the confirmation dialog targets this fragment so its
     * result arrives in onActivityResult.
     */
    private void onRechargeClicked() {
        mTracker.send(
                new HitBuilders.EventBuilder()
                        .setCategory("ui_action")
                        .setLabel("Make Recharge Voucher")
                        .setAction("button_press")
                        .build()
        );

        FirebaseLogHelper.buttonPressEvent("Make Recharge Voucher");

        // Without a fragment manager no dialog can be shown, so the click ends after logging.
        if (getFragmentManager() == null) {
            return;
        }

        if (!ValidationUtils.isMsisdnValid(getMsisdn())) {
            InfoDialog.createInfoDialog(
                    App.getApplication(),
                    getString("mcare"),
                    getString("invalid_msisdn")
            ).show(getFragmentManager(), null);
        } else if (!isVoucherCodeValid()) {
            InfoDialog.createInfoDialog(
                    App.getApplication(),
                    getString("mcare"),
                    getString("invalid_voucher_code")
            ).show(getFragmentManager(), null);
        } else {
            DialogFragment dialogFragment =
                    ChoiseDialog.createYesNoDialog(
                            getActivity().getApplication(),
                            getString("voucher_recharge"),
                            getString("txt_voucher_recharge_popUp_message")
                    );
            dialogFragment.setTargetFragment(this, CONFIRMATION_DIALOG_REQUEST_CODE);
            dialogFragment.show(getFragmentManager(), null);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == CONFIRMATION_DIALOG_REQUEST_CODE ||
                requestCode == ERROR_DIALOG_REQUEST_CODE) {
            // Result code 0 from either dialog starts a request, so an error dialog that reports 0
            // leads into a new attempt with the current field values.
            if (resultCode == 0) {
                initiateRechargeRequest();
            }
        }
    }

    private String getMsisdn() {
        // Removes every "+" from the field text, undoing the prefix added in updateViews; getView
        // must be non-null, which holds while the fragment has a view.
        return ((EditText) getView().findViewById(R.id.msisdn_edit_text))
                .getText().toString().replace("+", "");
    }

    private String getVoucherCode() {
        return mVoucherCodeField.getVoucherCode();
    }

    private boolean isVoucherCodeValid() {
        return ValidationUtils.isVoucherCodeValid(getVoucherCode());
    }

    private void initiateRechargeRequest() {
        try {
            String msisdn = getMsisdn();
            String voucherCode = getVoucherCode();

            Bundle args = new Bundle();
            args.putString(MSISDN_KEY, msisdn);
            args.putString(VOUCHER_CODE_KEY, voucherCode);
            // restartLoader discards any earlier loader with this id and builds a new one from
            // args, so each confirmation sends a fresh request.
            LoaderManager.getInstance(this).restartLoader(VOUCHER_RECHARGE_LOADER_ID, args, mLoaderCallbacks);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }

    private void showProgressBar() {
        mProgressBar.setVisibility(View.VISIBLE);
    }

    private void hideProgressBar() {
        mProgressBar.setVisibility(View.GONE);
    }

    /**
     * The OK dialog uses ERROR_DIALOG_REQUEST_CODE so that its result also goes through
     * onActivityResult.
     */
    private void displayErrorDialog(String msg) {
        if (getFragmentManager() == null) {
            return;
        }

        DialogFragment ok = ChoiseDialog.createOkDialog(App.getApplication(), msg);
        ok.setTargetFragment(this, ERROR_DIALOG_REQUEST_CODE);
        ok.show(getFragmentManager(), null);
    }

    private void displaySuccessDialog() {
        if (getFragmentManager() == null) {
            return;
        }

        InfoDialog.createInfoDialog(
                App.getApplication(),
                getString("mcare"),
                getString("voucher_recharge_successful")
        ).show(getFragmentManager(), null);
    }

    /**
     * Looks up texts by string key through App; this overload takes a String, so
     * Fragment.getString(int) stays separate.
     */
    private String getString(String key) {
        return App.getApplication().getString(key);
    }

    /**
     * Forwards the current scroll offsets to the host on every scroll change.
     */
    private ViewTreeObserver.OnScrollChangedListener onScrollChangedListener =
            new ViewTreeObserver.OnScrollChangedListener() {
                @Override
                public void onScrollChanged() {
                    int scrollY = mainScrollView.getScrollY();
                    int scrollX = mainScrollView.getScrollX();

                    mCallback.onScrollListener(mainScrollView, scrollX, scrollY);
                }
            };

    private LoaderManager.LoaderCallbacks<JSONObject> mLoaderCallbacks =
            new LoaderManager.LoaderCallbacks<JSONObject>() {
                @Override
                public Loader<JSONObject> onCreateLoader(int id, Bundle args) {
                    // Builds the request body; a JSONException is only printed, so the loader is
                    // still created with whatever fields were put before it.
                    JSONObject data = new JSONObject();
                    try {
                        data.put("rechargeCode", args.getString(VOUCHER_CODE_KEY));
                        data.put("msisdn", args.getString(MSISDN_KEY));
                        data.put("language", App.getApplication().getLocale());
                        data.put("channel", JsonUtils.CHANNEL);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    Loader loader =
                            new HttpsAsyncTaskLoader(
                                    getActivity(),
                                    "https://www.operator.example/mcarev3/api/api/ecare/voucherRecharge",
                                    data
                            );
                    // The progress bar shown here is hidden in onLoadFinished or in onPause.
                    showProgressBar();
                    return loader;
                }

                @Override
                public void onLoadFinished(Loader<JSONObject> loader, JSONObject data) {
                    hideProgressBar();
                    ReturnInfo info;

                    // success stays true only when parsing works and the return code equals
                    // RETURN_CODE_OK. A parse failure leaves errorMessage null and gives the
                    // generic failed message. A non-OK code uses the server description as a
                    // string key.
                    boolean success = true;
                    String errorMessage = null;
                    try {
                        info = JsonUtils.extractReturnInfo(data);
                        if (info.mReturnCode != ReturnInfo.RETURN_CODE_OK) {
                            success = false;
                            errorMessage = info.mDescription;
                        }
                    } catch (JsonUtils.InvalidDataException e) {
                        e.printStackTrace();
                        success = false;
                    }

                    if (success) {
                        // The dialog is posted through mHandler so that it is shown after
                        // onLoadFinished returns rather than inside the loader callback.
                        mHandler.post(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        String category;
                                        String tag;
                                        if (isFromAccountStatus) {
                                            category = "Sostojba";
                                            tag = "Status_Recharge vaucher_successful";
                                        } else {
                                            category = "Nadopolni";
                                            tag = "Recharge_Recharge vaucher_successful";
                                        }
                                        FirebaseLogHelper.eventStatusEventWithCategory(tag, category);
                                        displaySuccessDialog();
                                    }
                                }
                        );
                    } else {
                        if (errorMessage == null) {
                            errorMessage = getString("voucher_recharge_request_failed");
                        } else {
                            errorMessage = getString(errorMessage);
                        }
                        final String finalErrorMessage = errorMessage;
                        mHandler.post(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        displayErrorDialog(finalErrorMessage);
                                    }
                                }
                        );
                    }

                    // Destroying the loader stops a later initLoader in onResume from delivering
                    // this same result again and repeating the dialog.
                    LoaderManager.getInstance(RechargesVoucherRechargeFragment.this).destroyLoader(VOUCHER_RECHARGE_LOADER_ID);
                }

                @Override
                public void onLoaderReset(Loader<JSONObject> loader) {

                }
            };
}
