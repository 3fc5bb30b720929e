/*
 * Shows an SOS recharge form where the user enters up to three numbers and a prefilled message,
 * and sends them to the server as a JSON request once the user confirms. A send click validates
 * the fields and opens a confirmation dialog. A confirming result in onActivityResult starts a
 * loader that posts the request, and its result is shown in a success or error dialog. Confirming
 * the error dialog sends the request again. onAttach requires the host to implement
 * OnScrollChangedCallback, and onActivityCreated must find the progress bar before onResume or the
 * loader show it.
 */
package com.tordarel.ecare.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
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
import com.tordarel.ecare.util.FirebaseLogHelper;
import com.tordarel.ecare.util.JsonUtils;
import com.tordarel.ecare.util.OnScrollChangedCallback;
import com.tordarel.ecare.util.ValidationUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RechargesSosRechargeFragment extends Fragment {

    /**
     * These bundle keys connect initiateRequest, which writes the arguments, with onCreateLoader,
     * which reads them; MESSAGE_KEY is also the JSON field name for the message.
     */
    private static final String MESSAGE_KEY = "message";
    private static final String MSISDNS_KEY = "msisdns";

    /**
     * The same id is used to detect a pending request in onResume, to start one in initiateRequest
     * and to destroy it in onLoadFinished.
     */
    private static final int SOS_RECHARGE_LOADER_ID = 0;

    /**
     * Both request codes lead to the same handling in onActivityResult: a result code of 0 starts
     * the request.
     */
    private static final int CONFIRMATION_DIALOG_REQUEST_CODE = 0;
    private static final int ERROR_DIALOG_REQUEST_CODE = 1;
    /**
     * The tag lets displayErrorDialog find an error dialog that is already showing.
     */
    private static final String ERROR_DIALOG_TAG = "error_dialog";

    /**
     * -1 can never be a field position, so findFirstInvalidMsisdn uses it to mean that no field is
     * invalid.
     */
    private static final int INVALID_INDEX = -1;
    /**
     * This count sizes mMsisdnEditTexts and bounds the loops, so it must match the three view ids
     * read in initReferencesToMsisdnEditTexts.
     */
    private static final int MSISDN_COUNT = 3;
    
    /**
     * It is read from the arguments in onCreateView and only chooses which Firebase action and
     * category labels are logged.
     */
    private boolean isFromAccountStatus;

    /**
     * Контейнерот за полињата за внесување броеви.
     */
    private EditText[] mMsisdnEditTexts;

    /**
     * Бројач за карактери.
     */
    private TextView charCountTextView;

    /**
     * ProgressBar кој се прикажува додека се извршува барањето.
     */
    private View mProgressBar;

    /**
     * Трекер за следење кој ќе го користиме за да ги следиме корисничките интеракции
     */
    private Tracker mTracker;
    
    /**
     * Success and error dialogs are posted here rather than shown inside the loader callback, and
     * onPause clears every pending post.
     */
    private Handler mHandler = new Handler();

    private ScrollView mainScrollView;

    private OnScrollChangedCallback mCallback;
    
    /**
     * The flag is stored in the arguments bundle rather than a field, so onCreateView can read it
     * again when the fragment is recreated.
     */
    public static RechargesSosRechargeFragment create(boolean isFromAccountStatus) {
    	RechargesSosRechargeFragment rsr = new RechargesSosRechargeFragment();
    	Bundle bundle = new Bundle();
    	bundle.putBoolean("isFromAccountStatus", isFromAccountStatus);
    	rsr.setArguments(bundle);
    	return rsr;
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_recharges_sos_recharge, null);

        if (getArguments() != null) {
        	isFromAccountStatus = getArguments().getBoolean("isFromAccountStatus");
        }
        
        initReferencesToMsisdnEditTexts(view);
        setViewHandlers(view);

        // The same localized string is used as the hint for all three number fields.
        String msisdn = getString("msisdn");
        for (int i = 0; i < MSISDN_COUNT; ++i) {
            mMsisdnEditTexts[i].setHint(msisdn);
        }

        App app = App.getApplication();

        charCountTextView = view.findViewById(R.id.char_count_text_view);
        // This sets the counter before any text exists; the watcher keeps it up to date later, and
        // 120 is only shown, not enforced.
        charCountTextView.setText("0/120");

        EditText msgSms = view.findViewById(R.id.message_edit_text);

        msgSms.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            @Override
            public void afterTextChanged(Editable editable) {
                // The whole current text is counted, so a 45-character message shows "45/120".
                charCountTextView.setText(editable.toString().length() + "/120");
            }
        });

        // msisdn
        if (app.getMsisdn().length() > 9){
            // The watcher is already attached, so setting the prefilled text also updates the
            // counter. A subscriber number longer than nine characters is inserted with a leading
            // "+"; shorter ones are inserted as they are.
            msgSms.setText(String.format(getString("sos_recharge_sms"), "+" + app.getMsisdn()));
        }else{
            msgSms.setText(String.format(getString("sos_recharge_sms"), app.getMsisdn()));
        }

        TextView explText = view.findViewById(R.id.message_explanation_text_view);
        explText.setText(getString("txt_sos_msg_msisdns"));

        TextView title = view.findViewById(R.id.title_text_view);
        title.setText(getString("sos_recharge"));

        TextView sendTextView = view.findViewById(R.id.send_button).findViewById(R.id.button_text_view);
        sendTextView.setText(getString("support_button_send"));

        // onResume, onPause and the scroll listener use this reference, so the view must be
        // created before onResume.
        mainScrollView = view.findViewById(R.id.main_scroll_view);

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Земаме трекер во овој фрагмент со цел следење на навигацијата
        App application = App.getApplication();
        // The tracker is fetched here, before onResume and onSendClicked use it.
        mTracker = application.getDefaultTracker();
    }

    /**
     * The listener passes each scroll offset of the main scroll view to the host. It is registered
     * only between onResume and onPause.
     */
    private ViewTreeObserver.OnScrollChangedListener onScrollChangedListener = new ViewTreeObserver.OnScrollChangedListener() {
        @Override
        public void onScrollChanged() {
            mCallback.onScrollListener(mainScrollView, mainScrollView.getScrollX(), mainScrollView.getScrollY());
        }
    };

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        // Any host that does not implement the callback makes attaching fail with a
        // RuntimeException.
        if (!(activity instanceof OnScrollChangedCallback)) {
            throw new RuntimeException("Must implement callback");
        }
        mCallback = (OnScrollChangedCallback) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCallback = null;
    }

    @Override
    public void onResume() {
        super.onResume();

        mainScrollView.getViewTreeObserver().addOnScrollChangedListener(onScrollChangedListener);
        // On resume the host is sent zero offsets, so it starts from the scrolled-to-top state
        // even before the user scrolls.
        mCallback.onScrollListener(mainScrollView, 0, 0);

        // Го поставуваме името на овој скрин и го праќаме како извештај до аналитиката и фајрбејс
        mTracker.setScreenName("SOS Recharge Screen");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        FirebaseLogHelper.screenEvent(getActivity(), "SOS Recharge Screen");

        LoaderManager loaderManager = LoaderManager.getInstance(this);
        // A non-null loader means a request started earlier is still registered. initLoader then
        // reconnects the callbacks without calling onCreateLoader, and the progress bar is shown
        // again because onPause hid it.
        Loader loader = loaderManager.getLoader(SOS_RECHARGE_LOADER_ID);

        if (loader != null) {
            showProgressBar();
            loaderManager.initLoader(SOS_RECHARGE_LOADER_ID, null, mLoaderCallbacks);
        }
    }

    @Override
    public void onPause() {
        // Dropping queued posts stops a success or error dialog from being shown while the
        // fragment is paused.
        mHandler.removeCallbacksAndMessages(null);
        mainScrollView.getViewTreeObserver().removeOnScrollChangedListener(onScrollChangedListener);
        hideProgressBar();
        super.onPause();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getView() != null) {
            // The progress bar is looked up from the root view, so it belongs to the host layout
            // rather than to this fragment's view.
            mProgressBar = getView().getRootView().findViewById(R.id.progress_bar);
        }
    }

    /**
     * Ги чува референците на полињата за броеви
     * во контејнерот mMsisdnEditTexts.
     * @param view
     */
    private void initReferencesToMsisdnEditTexts(View view) {
        mMsisdnEditTexts = new EditText[MSISDN_COUNT];
        // Array order sets the position reported in the invalid-number message, which is the index
        // plus one.
        mMsisdnEditTexts[0] = (EditText)view.findViewById(R.id.msisdn1);
        mMsisdnEditTexts[1] = (EditText)view.findViewById(R.id.msisdn2);
        mMsisdnEditTexts[2] = (EditText)view.findViewById(R.id.msisdn3);
    }

    /**
     * Го поставува листенерот на копчето за испраќање.
     * @param view
     */
    private void setViewHandlers(View view) {
        view.findViewById(R.id.send_button).setOnClickListener((View v) -> {
        	if (isFromAccountStatus) {
        		FirebaseLogHelper.buttonPressEventWithCategory("Status_Recharge SOS_send", "Sostojba");
        	} else {
        		FirebaseLogHelper.buttonPressEventWithCategory("Recharge_Recharge SOS_send", "Nadopolni");
        	}
            onSendClicked();
        });
    }

    /**
     * Ваков настан се случува кога корисникот ќе
     * го изврши настанот клик на сендот.
     */
    private void onSendClicked() {

        // Го следиме притискањето на копчето
        mTracker.send(new HitBuilders.EventBuilder().setCategory("ui_action").setLabel("Make Recharge SOS")
                .setAction("button_press").build());
        FirebaseLogHelper.buttonPressEvent("Make Recharge SOS");
        // A non-empty invalid field is reported before the no-numbers case. For fields "", "abc"
        // and "", the index is 1 and the dialog reports position 2, if "abc" fails isMsisdnValid.
        int firstInvalidIndex = findFirstInvalidMsisdn();
        FragmentManager fragmentManager = getFragmentManager();
        // Without a fragment manager, the click shows nothing and no request is started.
        if (fragmentManager != null) {
            if (firstInvalidIndex != INVALID_INDEX) {
                // Испраќаме алерт заради неправилно внесен бр
                InfoDialog.createInfoDialog(App.getApplication(), getString("mcare"),
                        getString("invalid_msisdn_at_position", firstInvalidIndex + 1)).show(fragmentManager, null);
            } else if (!hasMsisdns()) {
                // Испраќаме алерт бидејќи не е внесен ниту еден бр
                InfoDialog.createInfoDialog(App.getApplication(), getString("mcare"),
                        getString("required_at_least_1_msisdn")).show(fragmentManager, null);
            } else {

                DialogFragment dialog = ChoiseDialog.createYesNoDialog(App.getApplication(), getString("sos_recharge"),
                        getString("txt_sos_recharge_popUp_message"));
                // Setting the target fragment sends the dialog's result back through
                // onActivityResult with CONFIRMATION_DIALOG_REQUEST_CODE.
                dialog.setTargetFragment(this, CONFIRMATION_DIALOG_REQUEST_CODE);
                dialog.show(fragmentManager, null);
            }
        }
    }

    /**
     * Го проверува секој MSISDN во контејнерот mMsisdnEditTexts
     * со ValidationUtils.isMsisdnValid додека не најде неправилен бр.
     *
     * @return позицијата на првиот неисправен број. Ако сите броеви
     * се исправни, повратната вредност е INVALID_INDEX.
     */
    private int findFirstInvalidMsisdn() {
        for (int i = 0; i < MSISDN_COUNT; ++i) {
            // Празните полиња се игнорираат
            String msisdnString = mMsisdnEditTexts[i].getText().toString();
            // Empty fields are skipped, so a form with blank fields can still pass as long as
            // every filled field is valid.
            if (!msisdnString.isEmpty() && !ValidationUtils.isMsisdnValid(msisdnString)) {
                return i;
            }
        }
        return INVALID_INDEX;
    }

    /**
     * Проверува дали има barem еден MSISDN внесен y контейнерот mMsisdnEditTexts.
     *
     * @return vrnuva true ako ima barem eden MSISDN vo контейнерот. Vo sprotivno vrnuva false.
     */
    private boolean hasMsisdns() {
        for (EditText msisdnEditText : mMsisdnEditTexts) {
            // Only emptiness is checked here; validity is checked separately by
            // findFirstInvalidMsisdn.
            if (!msisdnEditText.getText().toString().isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Корисникот го потврди дијалогот за потврда или за грешка.
     *
     * @param requestCode
     * @param resultCode
     * @param data
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == CONFIRMATION_DIALOG_REQUEST_CODE || requestCode == ERROR_DIALOG_REQUEST_CODE) {
            // Each dialog that reaches this point reads the fields again, so confirming an error
            // dialog resends whatever the form holds at that moment.
            if (resultCode == 0) {
                // If an error occurred, first show the dialog, then initiate request on 'OK' click.
                initiateRequest();
            }
        }
    }

    /**
     * Со вчитувач го испраќа барањето до серверот.
     */
    private void initiateRequest() {
        ArrayList<String> msisdns = getMsisdns();
        String message = getMessage();

        Bundle args = new Bundle();
        args.putStringArrayList(MSISDNS_KEY, msisdns);
        args.putString(MESSAGE_KEY, message);

        LoaderManager loaderManager = LoaderManager.getInstance(this);
        // restartLoader replaces any loader with this id, so each confirmation creates a new
        // request with fresh arguments.
        loaderManager.restartLoader(SOS_RECHARGE_LOADER_ID, args, mLoaderCallbacks);
    }

    private ArrayList<String> getMsisdns() {

        ArrayList<String> filledMsisdns = new ArrayList<String>();
        for (EditText editText : mMsisdnEditTexts) {
            String msisdn = editText.getText().toString();
            // Numbers are checked again, so only non-empty valid entries go into the request;
            // after a passed send check, this matches all filled fields.
            if (!msisdn.isEmpty() && ValidationUtils.isMsisdnValid(msisdn)) {
                filledMsisdns.add(msisdn);
            }
        }

        return filledMsisdns;
    }

    private String getMessage() {
        // The message is read when the request starts, not when the send button was clicked.
        EditText messageEditText = getView().findViewById(R.id.message_edit_text);
        return messageEditText.getText().toString();
    }

    /* Вчитувач кој го извршува SOS Recharge API повикот. */
    private LoaderManager.LoaderCallbacks<JSONObject> mLoaderCallbacks
            = new LoaderManager.LoaderCallbacks<JSONObject>() {
        @NonNull
        @Override
        public Loader<JSONObject> onCreateLoader(int id, Bundle args) {
            HttpsAsyncTaskLoader httpsAsyncTaskLoader = null;

            App app = App.getApplication();
            JSONObject jsonRequest = new JSONObject();
            ArrayList<String> msisdns;
            String message;
            try {
                // Го креираме ЈСОНот којшто го испраќаме до сервисот
                msisdns = args.getStringArrayList(MSISDNS_KEY);

                // Each number is wrapped in its own object, so two numbers give
                // [{"sosNumber":a},{"sosNumber":b}].
                JSONArray sosNumber = new JSONArray();
                for (String msisdn : msisdns) {
                    JSONObject sos = new JSONObject();
                    sos.put("sosNumber", msisdn);
                    sosNumber.put(sos);
                }

                message = args.getString(MESSAGE_KEY);
                jsonRequest.put(MESSAGE_KEY, message);
                jsonRequest.put("sosNumbers", sosNumber);
                jsonRequest.put("msisdn", app.getCurrentMsisdn());
                jsonRequest.put("language", app.getLocale());
                jsonRequest.put("channel", JsonUtils.CHANNEL);
            } catch (JSONException e) {
                // A JSONException is only printed, and the loader is still created with the fields
                // written before the failure.
                e.printStackTrace();
            }

            // Го иницијализираме и го враќаме вчитувачот кој ќе го испрати барањето до серверот
            httpsAsyncTaskLoader = new HttpsAsyncTaskLoader(getActivity(),
                    "https://www.ecare.example/mcarev3/api/api/ecare/sosRecharge", jsonRequest);

            // The progress bar becomes visible as soon as a new request is created; onLoadFinished
            // and onPause hide it.
            showProgressBar();
            return httpsAsyncTaskLoader;
        }

        @Override
        public void onLoadFinished(@NonNull Loader<JSONObject> loader,
                                   JSONObject response) {
            hideProgressBar();

            boolean success = false;
            String errorMessage = null;
            try {
                // If the response cannot be parsed, the InvalidDataException leaves success false
                // and errorMessage null, so the generic failure text is used.
                ReturnInfo returnInfo = JsonUtils.extractReturnInfo(response);
                success = returnInfo.mReturnCode == ReturnInfo.RETURN_CODE_OK;
                if (!success) {
                    errorMessage = returnInfo.mDescription;
                }
            } catch (JsonUtils.InvalidDataException e) {
                e.printStackTrace();
            }

            if (success) {
                final String category;
                final String action;
                if (isFromAccountStatus) {
                	category = "Sostojba";
                	action = "Status_Recharge SOS_successful";
                } else {
                	category = "Nadopolni";
                	action = "Recharge_Recharge SOS_successful";
                }
            	mHandler.post(() -> {
                    FirebaseLogHelper.eventStatusEventWithCategory(action, category);
                    displaySuccessDialog();
                });
            } else {
                // The server description is passed as a key to App's getString; without one, the
                // "sos_recharge_request_failed" key is used.
                final String errorMsg = getString(errorMessage == null ?
                        "sos_recharge_request_failed" : errorMessage);
                mHandler.post(() -> displayErrorDialog(errorMsg));
            }
            LoaderManager loaderManager = LoaderManager.getInstance(RechargesSosRechargeFragment.this);
            // Destroying the finished loader stops onResume from finding it and showing the
            // progress bar again.
            loaderManager.destroyLoader(SOS_RECHARGE_LOADER_ID);
        }

        @Override
        public void onLoaderReset(@NonNull Loader<JSONObject> loader) {
        }
    };

    private void showProgressBar() {
        mProgressBar.setVisibility(View.VISIBLE);
    }

    private void hideProgressBar() {
        mProgressBar.setVisibility(View.GONE);
    }

    /**
     * Го отстранува фокусот од полињата за броеви.
     */
    public void clearSelection() {
        // When the fragment is attached and its fields exist, focus moves to the first field and
        // is then cleared, which removes focus from whichever number field had it.
        if (isAdded()) {
            if (mMsisdnEditTexts != null) {
                mMsisdnEditTexts[0].requestFocus();
                mMsisdnEditTexts[0].clearFocus();
            }
        }
    }

    private void displaySuccessDialog() {
        InfoDialog.createInfoDialog(App.getApplication(), getString("mcare"),
                getString("sos_recharge_successful")).show(getFragmentManager(), null);
    }

    private void displayErrorDialog(String errorMessage) {
        DialogFragment dialogFragment = (DialogFragment) getFragmentManager()
                .findFragmentByTag(ERROR_DIALOG_TAG);

        // An error dialog that is already showing under this tag blocks a second one.
        if (dialogFragment != null) {
            // Don't display multiple popups.
            return;
        }

        dialogFragment = ChoiseDialog.createOkDialog(App.getApplication(), errorMessage);
        dialogFragment.setTargetFragment(this, ERROR_DIALOG_REQUEST_CODE);
        // With ERROR_DIALOG_REQUEST_CODE as its target code, this dialog's result also reaches
        // onActivityResult.
        dialogFragment.show(getFragmentManager(), ERROR_DIALOG_TAG);
    }

    /**
     * Both overloads look strings up by a text key through App, not through Android resource ids.
     */
    private String getString(String key) {
        return App.getApplication().getString(key);
    }

    private String getString(String key, Object... params) {
        return App.getApplication().getString(key, params);
    }
}
