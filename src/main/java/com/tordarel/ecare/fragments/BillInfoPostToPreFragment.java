/*
 * Runs a credit-transfer screen where the user enters a recipient number, steps an amount between
 * 100 and 300 in 50-unit steps, adds an optional message, and sends it as a JSON POST through a
 * loader. Sending goes through validation, then a confirmation dialog. The dialog result comes
 * back in onActivityResult, which restarts the transfer loader. Loader results are posted to a
 * Handler, so the success reset or the error dialog runs as a later main-thread message, and
 * onPause drops any still pending. After a successful transfer, a second loader may fetch a survey
 * and hand it to MainActivity.
 */
package com.tordarel.ecare.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.tordarel.ecare.App;
import com.tordarel.ecare.R;
import com.tordarel.ecare.model.Survey;
import com.tordarel.ecare.network.HttpsAsyncTaskLoader;
import com.tordarel.ecare.network.ReturnInfo;
import com.tordarel.ecare.ui.MainActivity;
import com.tordarel.ecare.util.FirebaseLogHelper;
import com.tordarel.ecare.util.JsonUtils;
import com.tordarel.ecare.util.OnScrollChangedCallback;
import com.tordarel.ecare.util.SurveyUtil;
import com.tordarel.ecare.util.ValidationUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.HttpURLConnection;

/**
 * Needs a host that implements OnScrollChangedCallback, and the MainActivity casts need that host
 * to be MainActivity as well.
 */
public class BillInfoPostToPreFragment extends Fragment {

    /**
     * Request codes set on the dialogs' target fragment so onActivityResult can tell which dialog
     * answered.
     */
    private static final int CONFIRMATION_DIALOG_REQUEST_CODE = 0;

    private static final int ERROR_DIALOG_REQUEST_CODE = 1;

    private static final String ERROR_DIALOG_TAG = "error_dialog";

    /**
     * Loader ids share one LoaderManager, so they must stay distinct from SURVEY_LOADER_ID.
     */
    private static final int POST_TO_PRE_LOADER_ID = 0;

    /**
     * Bundle keys that carry the form values from initiatePostToPreRequest into the transfer
     * loader's onCreateLoader.
     */
    private static final String MSISDN_KEY = "msisdn";

    private static final String AMOUNT_KEY = "amount";

    private static final String MESSAGE_KEY = "smsText";

    private static final int SURVEY_LOADER_ID = 1;

    private Tracker mTracker;

    /**
     * Looked up from the activity's root view in onActivityCreated, so show and hide calls need
     * that to have run first.
     */
    private View mProgressBar;

    private TextView charCountTextView;

    private NestedScrollView mainScrollView;

    /**
     * Tinted gray or cleared by setButtonsWithCurrentAmmount to match each button's enabled state.
     */
    ImageView plusButtonIcon;
    ImageView minusButtonIcon;

    private EditText msisdnEditText;

    private TextView amountEditText;

    private EditText messageEditText;

    /**
     * Fetches survey S47 once a transfer has succeeded; started from checkForSurvey.
     */
    private final LoaderManager.LoaderCallbacks<JSONObject> mSurveyLoaderCallbacks = new
            LoaderManager.LoaderCallbacks<JSONObject>() {

                @NonNull
                @Override
                public Loader<JSONObject> onCreateLoader(int id, @Nullable Bundle args) {
                    String url = SurveyUtil.getSurveyUrl(SurveyUtil.SurveyNumber.S47.toString());
                    return new HttpsAsyncTaskLoader(getActivity(), url, null, null, true);
                }

                @Override
                public void onLoadFinished(@NonNull Loader<JSONObject> loader,
                                           JSONObject data) {
                    Log.d("Survey", "data:" + data);
                    if (data != null) {
                        Survey survey = SurveyUtil.parseSurvey(data);
                        // The survey is shown only when parsing gave no error, there is at least
                        // one question, the survey is not finished and the host is MainActivity.
                        if (survey.error == null && survey.questions != null && survey.questions.size() > 0 && !survey.finish
                                && getActivity() instanceof MainActivity) {
                            ((MainActivity)getActivity()).displaySurvey(survey);
                        }
                    }
                    // Destroying the loader means the next checkForSurvey starts a fresh request
                    // instead of having initLoader hand back this finished result.
                    LoaderManager.getInstance(BillInfoPostToPreFragment.this).destroyLoader(SURVEY_LOADER_ID);
                }

                @Override
                public void onLoaderReset(@NonNull Loader<JSONObject> loader) {
                    // nothing to restore
                }
            };

    /**
     * Read once when the fragment is built. Any value other than the two theme strings checked
     * below leaves the disabled button's default look.
     */
    String appChosenTheme = App.getApplication().getApplicationTheme();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With a null parent the layout's root layout params are not applied; the view is attached
        // by the fragment system.
        View root = inflater.inflate(R.layout.fragment_bill_info_post_to_pre, null);
        // updateViews must run before setViewHandlers, because the theme branch there tints
        // plusButtonIcon, which updateViews assigns.
        updateViews(root);
        setViewHandlers(root);

        return root;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mTracker = App.getApplication().getDefaultTracker();
    }


    /**
     * Set in onAttach and cleared in onDetach; the scroll listener and onResume call it without a
     * null check.
     */
    private OnScrollChangedCallback mCallback;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails fast when attached to a host that cannot receive scroll updates.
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

        // Registered here and removed in onPause, so the scroll listener is active only while the
        // fragment is resumed.
        mainScrollView.getViewTreeObserver().addOnScrollChangedListener(onScrollChangedListener);
        // Reports a zero offset so the host starts from the top-of-page state before any scroll
        // happens.
        mCallback.onScrollListener(mainScrollView, 0, 0);
        mTracker.setScreenName("PostToPre Screen");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        FirebaseLogHelper.screenEvent(getActivity(), "PostToPre Screen");
        if (getActivity() != null) {
            ((MainActivity) getActivity()).setOnStartScrollAttributes();
        }

        LoaderManager loaderManager = LoaderManager.getInstance(this);
        // A loader still existing here means a transfer was sent and has not delivered yet,
        // because onLoadFinished destroys it. initLoader reconnects the callbacks, and a result
        // that has already arrived is delivered again.
        Loader<JSONObject> loader = loaderManager.getLoader(POST_TO_PRE_LOADER_ID);
        if (loader != null) {
            showProgressBar();
            loaderManager.initLoader(POST_TO_PRE_LOADER_ID, null, mPostToPreLoaderCallbacks);
        }
    }

    /**
     * Focuses the number field and then clears that focus, so no field on the screen keeps focus.
     */
    public void clearSelection() {
        if (isAdded() && msisdnEditText != null) {
            msisdnEditText.requestFocus();
            msisdnEditText.clearFocus();
        }
    }

    @Override
    public void onPause() {
        // Drops success or error runnables still queued from onLoadFinished, so they do not touch
        // views after the fragment pauses.
        mHandler.removeCallbacksAndMessages(null);
        mainScrollView.getViewTreeObserver().removeOnScrollChangedListener(onScrollChangedListener);

        // The progress bar belongs to the activity, so it is hidden here in case a request was in
        // flight.
        hideProgressBar();
        super.onPause();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mProgressBar = getView().getRootView().findViewById(R.id.progress_bar);
    }

    /**
     * Fills static texts from the app's string lookup, sets the starting amount text from the
     * amount field, and collects the views that other methods use later.
     */
    private void updateViews(View root) {
        String stringFromResources = getString("txt_post2pre");
        // The first line of the text becomes the title. A second line, if present, becomes the
        // description, and any further lines are ignored.
        String[] split = stringFromResources.split("\n");

        ((TextView) root.findViewById(R.id.title_text_view)).setText(getString("post_to_pre"));

        TextView floatingButtonTitleTextView = root.findViewById(R.id.post_to_pre_title_text_view);
        floatingButtonTitleTextView.setText(split[0]);

        TextView descriptionTextView = root.findViewById(R.id.post_to_pre_description_text_view);
        if (split.length > 1) {
            String secondString = split[1];
            descriptionTextView.setText(secondString);
        }

        msisdnEditText = root.findViewById(R.id.msisdn);
        msisdnEditText.setHint(getString("msisdn_389"));

        amountEditText = root.findViewById(R.id.amount);
        // The amount is stored as display text, a number followed by the lowercased currency
        // label. getAmount and the plus and minus handlers strip that label to read it back.
        amountEditText.setText(amount + getString("mkd").toLowerCase());

        ((TextView) root.findViewById(R.id.post_to_pre_hint)).setText(getString("txt_post2pre_popUp_message_hint"));

        charCountTextView = root.findViewById(R.id.char_count_text_view);

        // Starts at zero; the TextWatcher below updates it on each edit.
        charCountTextView.setText("0/120");

        TextView buttonTextView = root.findViewById(R.id.transfer_button).findViewById(R.id.button_text_view);

        buttonTextView.setText(getString("support_button_send"));

        // Any failure, such as a host that is not MainActivity, is only logged, so the screen
        // still builds.
        try {
            // Make the previous background transparent
            ((MainActivity) getActivity()).updateBackgroundImage(getResources().getDrawable(R.drawable.transparent));
        } catch (Exception e) {
            e.printStackTrace();
        }

        plusButtonIcon = root.findViewById(R.id.plus_button_icon);
        minusButtonIcon = root.findViewById(R.id.minus_button_icon);
    }

    /**
     * Wires the send button, the amount stepper and the message counter, and keeps the scroll view
     * for the scroll listener.
     */
    private void setViewHandlers(View root) {
        View transferButton = root.findViewById(R.id.transfer_button);
        transferButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onTransferButtonClicked();
            }
        });

        FrameLayout plus_button = root.findViewById(R.id.plus_button);
        FrameLayout minus_button = root.findViewById(R.id.minus_button);

        // The amount starts at 300, the top of the range, so plus starts disabled and gray while
        // minus stays enabled.
        plus_button.setEnabled(false);
        if (appChosenTheme.equals("LIGHT_THEME")) {
            plus_button.setBackground(getResources().getDrawable(R.drawable.button_gray_shape));
        } else if (appChosenTheme.equals("DARK_THEME")) {
            plus_button.setBackgroundColor(getResources().getColor(R.color.lava_gray));
            plusButtonIcon.setColorFilter(getResources().getColor(R.color.lava_heavy_gray));
        }

        plus_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Reads the current amount back from the text. If parsing fails, the empty
                    // catch leaves the amount and buttons unchanged.
                    int amount_int = Integer.valueOf(amountEditText.getText().toString().replace(getString("mkd").toLowerCase(), ""));
                    amount_int += 50;

                    amountEditText.setText(String.valueOf(amount_int) + getString("mkd").toLowerCase());

                    // For example, going from 250 to 300 disables and grays plus. Plus cannot go
                    // past 300 because it is disabled at that value.
                    setButtonsWithCurrentAmmount(plus_button, minus_button, amount_int);

                } catch (Exception e) {

                }
            }
        });

        minus_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    int amount_int = Integer.valueOf(amountEditText.getText().toString().replace(getString("mkd").toLowerCase(), ""));
                    amount_int -= 50;

                    amountEditText.setText(String.valueOf(amount_int) + getString("mkd").toLowerCase());

                    // For example, going from 150 to 100 disables minus, and going from 300 to 250
                    // takes the else branch and enables both.
                    setButtonsWithCurrentAmmount(plus_button, minus_button, amount_int);

                } catch (Exception e) {

                }
            }
        });

        messageEditText = root.findViewById(R.id.message_edit_text);
        messageEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Counts characters of the whole text after every edit, shown against 120.
                charCountTextView.setText(s.toString().length() + "/120");
            }
        });

        // Assigned here, so onResume and onPause depend on onCreateView having run.
        mainScrollView = root.findViewById(R.id.main_scroll_view);
    }

    /**
     * Only the exact bounds 300 and 100 disable a button. Any other value enables and restyles
     * both, which is why the success path passes 250 before the real amount.
     */
    private void setButtonsWithCurrentAmmount(FrameLayout plus_button, FrameLayout minus_button, int amount_int) {
        if (amount_int == 300) {
            plus_button.setEnabled(false);

            if (appChosenTheme.equals("LIGHT_THEME")) {
                plus_button.setBackground(getResources().getDrawable(R.drawable.button_gray_shape));
            } else if (appChosenTheme.equals("DARK_THEME")) {
                plus_button.setBackgroundColor(getResources().getColor(R.color.lava_gray));
                plusButtonIcon.setColorFilter(getResources().getColor(R.color.lava_heavy_gray));
            }

        } else if (amount_int == 100) {
            // Only minus is changed here. Plus keeps its state, which was already enabled on the
            // usual step down from 150.
            minus_button.setEnabled(false);

            if (appChosenTheme.equals("LIGHT_THEME")) {
                minus_button.setBackground(getResources().getDrawable(R.drawable.button_gray_shape));
            } else if (appChosenTheme.equals("DARK_THEME")) {
                minus_button.setBackgroundColor(getResources().getColor(R.color.lava_gray));
                minusButtonIcon.setColorFilter(getResources().getColor(R.color.lava_heavy_gray));
            }

        } else {
            // Both icons lose any gray tint and both buttons get the same background, whatever the
            // theme.
            minus_button.setEnabled(true);
            plus_button.setEnabled(true);
            plusButtonIcon.clearColorFilter();
            minusButtonIcon.clearColorFilter();
            plus_button.setBackground(getResources().getDrawable(R.drawable.xml_black_button));
            minus_button.setBackground(getResources().getDrawable(R.drawable.xml_black_button));
        }
    }

    /**
     * Checks run in order: recipient number, then amount range with a non-fixed sender, then fixed
     * sender, and otherwise the amount is invalid. An invalid number is reported even for a fixed
     * sender.
     */
    private void onTransferButtonClicked() {

        if (getActivity() != null) {
            ((MainActivity) getActivity()).closeHeaderNavigationMenu();
        }

        FirebaseLogHelper.buttonPressEventWithCategory("Credit_transfer", "Kredit");
        // Every dialog below needs a FragmentManager, so without one the click does nothing after
        // logging.
        if (getFragmentManager() == null) {
            return;
        }

        if (!ValidationUtils.isMsisdnValid(getMsisdn())) {
            DialogFragment infoDialogFragment = InfoDialog.createInfoDialog(App.getApplication(), getString("transfer"), getString("invalid_msisdn"));
            infoDialogFragment.show(getFragmentManager(), null);
        } else if (getAmount() >= 100 && getAmount() <= 300 && !App.getApplication().isMsisdnFixed()) {
            // Only this branch sets the target fragment, so only the confirmation, and not the
            // info dialogs, reaches onActivityResult.
            DialogFragment dialogFragment = ChoiseDialog.createYesNoDialog(
                    App.getApplication(), getString("post_to_pre"),
                    String.format(getString("txt_post2pre_popUp_message"), (int) getAmount(), getMsisdn())
            );
            dialogFragment.setTargetFragment(BillInfoPostToPreFragment.this, CONFIRMATION_DIALOG_REQUEST_CODE);
            dialogFragment.show(getFragmentManager(), null);
        } else if (App.getApplication().isMsisdnFixed()) {
            // Reached only with an amount in range, because a fixed sender with an out-of-range
            // amount already took the branch above.
            DialogFragment infoDialogFragment = InfoDialog.createInfoDialog(App.getApplication(), getString("transfer"), getString("transfer_from_fixed_number_error"));
            infoDialogFragment.show(getFragmentManager(), "InfoDialog");
        } else {
            DialogFragment infoDialogFragment = InfoDialog.createInfoDialog(App.getApplication(), getString("transfer"), getString("invalid_amount"));
            infoDialogFragment.show(getFragmentManager(), "InfoDialog");
        }


    }

    /**
     * A result of 0 from either the confirmation dialog or the error dialog sends the request
     * again with the current field values.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // the dialogs report a confirmed choice with result code 0
        if ((requestCode == CONFIRMATION_DIALOG_REQUEST_CODE || requestCode == ERROR_DIALOG_REQUEST_CODE)
                && resultCode == 0) {
            initiatePostToPreRequest();
        }
    }

    /**
     * restartLoader discards any existing transfer loader and builds a new one from these args, so
     * each confirmation sends one new request.
     */
    private void initiatePostToPreRequest() {
        String msisdn = getMsisdn();
        double amount = getAmount();
        String message = getMessage();
        Bundle args = new Bundle();
        args.putString(MSISDN_KEY, msisdn);
        args.putDouble(AMOUNT_KEY, amount);
        args.putString(MESSAGE_KEY, message);

        // Second check for a fixed sender, so a result that comes back while the sender is fixed
        // sends nothing.
        if (!App.getApplication().isMsisdnFixed())
            LoaderManager.getInstance(this).restartLoader(POST_TO_PRE_LOADER_ID, args, mPostToPreLoaderCallbacks);
    }

    /**
     * getView is used without a null check here, so callers must run while the view exists.
     */
    private String getMsisdn() {
        return ((EditText) getView().findViewById(R.id.msisdn)).getText().toString();
    }

    /**
     * Returns 0 when the text does not parse after the label is removed. 0 falls outside 100 to
     * 300, so the click handler shows the invalid-amount dialog.
     */
    private double getAmount() {
        String amountString = ((TextView) getView().findViewById(R.id.amount)).getText().toString();
        double amount = 0;
        amountString = amountString.replace(getString("mkd").toLowerCase(), "");
        try {
            amount = Double.parseDouble(amountString);
        } catch (NumberFormatException ignored) {
        }
        return amount;
    }

    private String getMessage() {
        if (getView() != null) {
            return ((EditText) getView().findViewById(R.id.message_edit_text)).getText().toString();
        } else {
            return "";
        }
    }

    private void showProgressBar() {
        mProgressBar.setVisibility(View.VISIBLE);
    }

    private void hideProgressBar() {
        mProgressBar.setVisibility(View.GONE);
    }

    private void displaySuccessDialog() {
        DialogFragment dialogFragment = InfoDialog.createInfoDialog(
                App.getApplication(), getString("mcare"),
                getString("post_to_pre_successful"));
        if (getFragmentManager() != null) {
            dialogFragment.show(getFragmentManager(), null);
        }
    }

    private void checkForSurvey() {
        if (SurveyUtil.shouldCreateSurvey(SurveyUtil.SurveyNumber.S47)) {
            LoaderManager.getInstance(this).initLoader(SURVEY_LOADER_ID, null, mSurveyLoaderCallbacks);
        }
    }

    private void displayErrorDialog(String errorMessage) {
        if (getFragmentManager() != null) {
            DialogFragment existingErrorDialog = (DialogFragment) getFragmentManager().findFragmentByTag(ERROR_DIALOG_TAG);
            if (existingErrorDialog == null) {
                DialogFragment errorDialogFragment = ChoiseDialog.createOkDialog(
                        App.getApplication(), errorMessage);
                errorDialogFragment.setTargetFragment(BillInfoPostToPreFragment.this, ERROR_DIALOG_REQUEST_CODE);
                errorDialogFragment.show(getFragmentManager(), ERROR_DIALOG_TAG);
            }
        }
    }

    /**
     * Looks texts up by key through App rather than by resource id; server error descriptions are
     * also passed through it.
     */
    private String getString(String resourceString) {
        return App.getApplication().getString(resourceString);
    }

    /**
     * Sets the starting amount text and the value restored after a successful transfer; the
     * stepper reads the text, not this field.
     */
    private int amount = 300;

    /**
     * Created when the fragment is built, so its runnables run on that thread's looper, the main
     * thread for a fragment.
     */
    private Handler mHandler = new Handler();

    /**
     * Sends the transfer, then either resets the form or shows an error.
     */
    LoaderManager.LoaderCallbacks<JSONObject> mPostToPreLoaderCallbacks = new LoaderManager.LoaderCallbacks<JSONObject>() {

        @NonNull
        @Override
        public Loader<JSONObject> onCreateLoader(int id, final Bundle args) {
            App app = App.getApplication();
            // The body holds the recipient, the amount, the current user's number as sender, the
            // message text, the locale and the channel.
            JSONObject postData = new JSONObject();
            try {
                postData.put("recipientMsisdn", args.getString(MSISDN_KEY));
                postData.put("amount", args.getDouble(AMOUNT_KEY));
                postData.put("msisdn", app.getCurrentMsisdn());
                postData.put("smsText", args.getString(MESSAGE_KEY));
                postData.put("language", app.getLocale());
                postData.put("channel", JsonUtils.CHANNEL);
            } catch (JSONException e) {
                // A failed put is only logged, and the loader is still created with whatever
                // fields were already added.
                e.printStackTrace();
            }

            Loader<JSONObject> loader = new HttpsAsyncTaskLoader(getActivity(),
                    "https://www.ecare-operator.example/mcarev3/api/api/ecare/transferCreditPostpaidToPrepaid", postData);
            // Shown as soon as the loader is made; onLoadFinished and onPause hide it.
            showProgressBar();
            return loader;
        }

        @Override
        public void onLoadFinished(@NonNull Loader<JSONObject> loader, final JSONObject result) {

            hideProgressBar();
            ReturnInfo returnInfo;

            // Success needs a return code equal to HTTP 200. A parse failure leaves both success
            // false and the message null, which leads to the generic failure text.
            boolean requestSuccessful = false;
            String errorMessage = null;
            try {
                returnInfo = JsonUtils.extractReturnInfo(result);
                if (returnInfo.mReturnCode == HttpURLConnection.HTTP_OK) {
                    requestSuccessful = true;
                } else {
                    errorMessage = returnInfo.mDescription;
                }
            } catch (JsonUtils.InvalidDataException e) {
                e.printStackTrace();
            }

            if (requestSuccessful) {
                // The UI work is posted instead of run inline, so it happens outside the loader
                // callback, and onPause can cancel it.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        FirebaseLogHelper.eventStatusEventWithCategory("Credit_transfer_successful", "Kredit");

                        // For example, after a 150 transfer the text goes back to 300, plus is
                        // disabled and minus is enabled.
                        amount = 300;

                        amountEditText.setText(String.valueOf(amount) + getString("mkd").toLowerCase());
                        // Re-enable both buttons first, then apply the state for the reset amount.
                        FrameLayout plusButton = getView().findViewById(R.id.plus_button);
                        FrameLayout minusButton = getView().findViewById(R.id.minus_button);
                        setButtonsWithCurrentAmmount(plusButton, minusButton, 250);
                        setButtonsWithCurrentAmmount(plusButton, minusButton, amount);
                        messageEditText.setText("");
                        msisdnEditText.setText("");

                        displaySuccessDialog();
                        // Runs only after a success, so the survey request follows a completed
                        // transfer.
                        checkForSurvey();
                    }
                });
            } else {

                // The server's description is used as a key for the string lookup, and the fixed
                // failure key is used when there is none.
                if (errorMessage == null) {
                    errorMessage = getString("post_to_pre_request_failed");
                } else {
                    errorMessage = getString(errorMessage);
                }

                // Copied into a final local so the anonymous Runnable can capture it.
                final String finalErrorMessage = errorMessage;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        FirebaseLogHelper.eventStatusEventWithCategory("Credit_transfer_unsuccessful", "Kredit");

                        displayErrorDialog(finalErrorMessage);
                    }
                });
            }

            // Destroying the loader here means onResume finds none and does not show the progress
            // bar or deliver this result again.
            LoaderManager.getInstance(BillInfoPostToPreFragment.this).destroyLoader(POST_TO_PRE_LOADER_ID);
        }

        @Override
        public void onLoaderReset(@NonNull Loader<JSONObject> loader) {
            // nothing to restore
        }
    };

    /**
     * Forwards each scroll change to the host with the current offsets; it is registered only
     * between onResume and onPause.
     */
    private final ViewTreeObserver.OnScrollChangedListener onScrollChangedListener = new ViewTreeObserver.OnScrollChangedListener() {
        @Override
        public void onScrollChanged() {
            mCallback.onScrollListener(mainScrollView, mainScrollView.getScrollX(), mainScrollView.getScrollY());
        }
    };
}
