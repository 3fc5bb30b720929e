/*
 * Runs the phone-number and SMS-code screen for registration, forgotten password, login by number
 * and fixed-number registration, picked by a VerificationCase kept in the arguments. The submit
 * button first fetches subscriber info, then asks for a code sent to the typed number or, on the
 * fixed-number path, to a contact phone. Once the code field is visible, the same button verifies
 * the code. Each step is a loader whose callbacks start the next one, destroy their own and post
 * dialogs or transactions through a Handler. Success stores session data in App and moves on.
 */
package com.tordarel.ecare.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.provider.Telephony;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;
import com.tordarel.ecare.App;
import com.tordarel.ecare.R;
import com.tordarel.ecare.model.Ban;
import com.tordarel.ecare.model.Ben;
import com.tordarel.ecare.model.MsisdnObject;
import com.tordarel.ecare.model.SubscriberInfo;
import com.tordarel.ecare.network.HttpsAsyncTaskLoader;
import com.tordarel.ecare.network.ReturnInfo;
import com.tordarel.ecare.receivesms.OnSmsReceiveCallback;
import com.tordarel.ecare.receivesms.SmsReceiver;
import com.tordarel.ecare.ui.LogInActivity;
import com.tordarel.ecare.util.FirebaseLogHelper;
import com.tordarel.ecare.util.JsonUtils;
import com.tordarel.ecare.util.OnScrollChangedCallback;
import com.tordarel.ecare.util.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnSmsReceiveCallback so the SmsReceiver registered after a code request can pass the
 * incoming message text back to onSmsReceiveListener, which fills the code field and submits it.
 */
public class RegisterUserMsisdnFragment extends Fragment implements OnSmsReceiveCallback {

    /**
     * Bundle keys shared with the arguments of the screens this one opens; RegisterUserFragment
     * and the username and contract-password screens read their values under these names.
     */
    private static final String TOKEN_ROLE_KEY = "role";
    private static final String USER_TOKEN_KEY = "userToken";
    private static final String MSISDN_KEY = "msisdn";
    private static final String HAS_PASS_PROVIDED = "hasPassProvided";
    private static final String VERIFICATION_CASE_KEY = "verificationCase";

    /**
     * Kept so onResume and onPause can add and remove the scroll listener on the same view, and so
     * the listener can report this view's scroll offsets to the host.
     */
    private ScrollView mainScrollView;

    /**
     * Each server request runs under its own loader id, so several can exist at once and onResume
     * can tell which are still in flight. Every onLoadFinished destroys its own id, so the next
     * initLoader with that id builds a new request instead of re-delivering the old result.
     */
    private static final int LOADER_ID = 0;
    private static final int LOADER_ID_VERIFY_CODE = 1;
    private static final int LOADER_ID_ACCOUNT_BAN_BEN_MSISDN = 2;
    private static final int LOADER_SUBSCRIBER_INFO_ID = 4;
    private static final int LOADER_FIXED_NUMBER_ID = 5;
    private static final int LOADER_ID_VERIFY_CONTACT_PHONE_CODE = 6;
    private static final int LOADER_ID_GET_USERNAMES = 7;
    /**
     * Request codes given to error dialogs as target request codes; onActivityResult maps 0 to a
     * getVerificationCode retry and 1 to a verifyCode retry. Dialogs raised with 2 fall through
     * both branches.
     */
    private static final int ERROR_DIALOG_REQUEST_CODE = 0;
    private static final int ERROR_DIALOG_REQUEST_CODE_VERIFY_CODE = 1;
    /**
     * Runs dialogs and fragment transactions after the loader callback returns. LoaderManager
     * forbids committing fragment transactions inside onLoadFinished. onPause clears this handler,
     * so a runnable still queued when the screen pauses is dropped.
     */
    private Handler mHandler = new Handler();

    private View mButtonVerificateMsisdn;
    private EditText mEditTextMsisdn;
    private EditText mEditTextSmsCode;
    /**
     * Its visibility is the screen's state flag: the button click handler sends a code for
     * verification when it is visible, and starts a new subscriber lookup when it is hidden.
     */
    private TextInputLayout text_input_layout_register_user_sms_code;
    private View mProgressBar;

    private TextView mTextViewLogIn;
    private TextView mTextViewNewUser;
    private TextView mTitleTextView;
    /**
     * Starts hidden; the fixed-number path shows it, and after a contact-phone code is sent it
     * shows the masked contact number.
     */
    private TextView fixed_num_register_send_code_description_textview;
    /**
     * Passed to the host's openUsernamesFragment; set to "fromForgotPassword" for the
     * forgot-password case and "fromRegister" for every other case, just before each getUsernames
     * request.
     */
    private String openUsernamesFrom;

    /**
     * Read from the arguments in onActivityCreated. It must be set before the button handlers, the
     * loader callbacks or onResume's screen-name branch read it.
     */
    private VerificationCase mVerificationCase;
    /**
     * Filled only by a successful getSubscriberInfo response. The verifyCode success path
     * dereferences subscriberType, so a subscriber lookup must have succeeded before a code is
     * verified outside the login case.
     */
    private SubscriberInfo mSubscriberInfo;
    private Tracker mTracker;
    /**
     * The typed number captured when a subscriber lookup or code request starts. Later steps reuse
     * it, for example when restoring the input text and when building the getUsernames arguments.
     */
    private String mMsisdn;
    /**
     * Returned by getContactPhoneVerificationCode and echoed back in the verifyContactPhoneCode
     * request. It stays empty until that first response succeeds.
     */
    private String contactPhone = "";

    private OnScrollChangedCallback mCallback;
    /**
     * Written by parseData for each ben, so it ends up as the msisdn count of the last ben in the
     * response. The getUsernames handler uses it to pick the contract-password screen when the
     * value is above 1.
     */
    private int mSizeMsisdns;
    /**
     * Non-null only while a code is awaited. The getVerificationCode success path creates it at
     * most once, and onPause unregisters it and resets it to null, so a later code request
     * registers a fresh one.
     */
    private SmsReceiver mSmsReceiver;

    /**
     * Stored in the arguments by ordinal and restored with values()[ordinal]. Reordering or
     * inserting constants would change which case an already saved fragment restores to.
     */
    public enum VerificationCase {
        FORGOT_PASSWORD,
        REGISTRATION,
        LOG_IN_WITH_MSISDN,
        USER_OLDER_THAN_MSISDN,
        REGISTRATION_FIXED_NUM;
    }

    /**
     * Forwards every scroll of mainScrollView to the host's OnScrollChangedCallback with the
     * current x and y offsets. It relies on mCallback being set, which onAttach guarantees while
     * the fragment is attached.
     */
    private ViewTreeObserver.OnScrollChangedListener onScrollChangedListener = new ViewTreeObserver.OnScrollChangedListener() {
        @Override
        public void onScrollChanged() {
            mCallback.onScrollListener(mainScrollView, mainScrollView.getScrollX(),
                    mainScrollView.getScrollY());
        }
    };

    /**
     * The only way the class puts the case into the arguments; a fragment built with the plain
     * constructor has no VERIFICATION_CASE_KEY. In that case getInt returns 0 and
     * onActivityCreated restores FORGOT_PASSWORD.
     */
    public static RegisterUserMsisdnFragment create(VerificationCase verificationCase) {
        RegisterUserMsisdnFragment registerUserMsisdnFragment = new RegisterUserMsisdnFragment();

        Bundle args = new Bundle();
        args.putInt(VERIFICATION_CASE_KEY, verificationCase.ordinal());
        registerUserMsisdnFragment.setArguments(args);

        return registerUserMsisdnFragment;
    }

    /**
     * The host activity must implement OnScrollChangedCallback; any other host makes attach fail
     * with a RuntimeException instead of a later NullPointerException in the scroll listener or
     * onResume.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (!(context instanceof OnScrollChangedCallback)) {
            throw new RuntimeException("Must implement callback");
        }
        mCallback = (OnScrollChangedCallback) context;
    }

    /**
     * Drops the reference to the activity so a detached fragment does not keep it alive; scroll
     * reporting must not happen after this point.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        mCallback = null;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null parent, so the root's layout parameters from XML are not applied
        // against the container; the fragment manager attaches the view itself.
        final View view = inflater.inflate(R.layout.register_user_msisdn_layout_fragment, null);
        mainScrollView = view.findViewById(R.id.main_scroll_view);

        mEditTextMsisdn = view.findViewById(R.id.editText_register_user_msisdn);
        // Calls the private getString(String) below, which looks the key up through App rather
        // than the Android resource table, so every text here is a string key.
        mEditTextMsisdn.setHint(getString("txt_register_user_msisdn_hint"));
        mButtonVerificateMsisdn = view.findViewById(R.id.button_msisdn_verification_code);
        TextView buttonTv = mButtonVerificateMsisdn.findViewById(R.id.button_text_view);
        buttonTv.setText(getString("txt_button_submit"));

        text_input_layout_register_user_sms_code = view.findViewById(R.id.text_input_layout_register_user_sms_code);
        mEditTextSmsCode = view.findViewById(R.id.editText_register_user_sms_code);
        mEditTextSmsCode.setHint(getString("txt_register_user_sms_code_hint"));
        mTitleTextView = view.findViewById(R.id.title_text_view);
        mTitleTextView.setText(getString("txt_log_in_registration"));

        // Underlines the whole text, range 0 to length, so the log-in label reads like a link.
        SpannableString spanString = new SpannableString(getString("txt_log_in_button_text"));
        spanString.setSpan(new UnderlineSpan(), 0, spanString.length(), 0);
        mTextViewLogIn = view.findViewById(R.id.textView_log_in);
        mTextViewLogIn.setText(spanString);

        // Initial text for the secondary link; onActivityCreated replaces it in every case except
        // REGISTRATION_FIXED_NUM, where showFixedUserRegistration replaces it instead.
        SpannableString spanString2 = new SpannableString(getString("txt_log_in_button_text"));
        spanString2.setSpan(new UnderlineSpan(), 0, spanString2.length(), 0);
        mTextViewNewUser = view.findViewById(R.id.log_in_registration_text_view);
        mTextViewNewUser.setText(spanString2);

        fixed_num_register_send_code_description_textview = view.findViewById(R.id.fixed_num_register_send_code_description_textview);
        fixed_num_register_send_code_description_textview.setText(getString("sms_fix_registration"));
        fixed_num_register_send_code_description_textview.setVisibility(View.GONE);

        // The stores card and its map image are the same for every verification case; a tap
        // anywhere on the card opens the store locator.
        View storesView = view.findViewById(R.id.stores_view);
        storesView.setOnClickListener(getStoresOnClickListener());
        TextView storesTitletv = view.findViewById(R.id.stores_title_text_view);
        storesTitletv.setText(getString("shops"));
        TextView storesDescriptionTv = view.findViewById(R.id.stores_description_text_view);
        storesDescriptionTv.setText(getString("vip_stores_front_msg"));
        View openStoresButton = view.findViewById(R.id.open_stores_blue_layout);
        TextView buttonOpenStores = openStoresButton.findViewById(R.id.button_text_view);
        buttonOpenStores.setText(getString("look"));
        ImageView storesMapImageView = view.findViewById(R.id.store_map);

        // Only the two named theme values swap the map image; any other theme name keeps whatever
        // image the layout declares.
        String theme = App.getApplication().getApplicationTheme();
        if (theme.equals("LIGHT_THEME")) {
            storesMapImageView.setImageResource(R.drawable.img_login_stores);
        } else if (theme.equals("DARK_THEME")) {
            storesMapImageView.setImageResource(R.drawable.img_login_stores_dark);
        }

        return view;
    }

    /**
     * mProgressBar is only found in onActivityCreated, so calling this earlier would dereference
     * null. Every caller runs from onResume or later, from a loader callback or from a click.
     */
    private void showProgressBar() {
        mProgressBar.setVisibility(View.VISIBLE);
    }

    /**
     * Uses INVISIBLE rather than GONE, so the indicator keeps its space and the surrounding layout
     * does not shift when a request ends.
     */
    private void hideProgressBar() {
        mProgressBar.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mTracker = App.getApplication().getDefaultTracker();
    }

    /**
     * Runs after onActivityCreated, so mVerificationCase and mProgressBar are set. It reattaches
     * the scroll listener, reports an initial offset of (0, 0) to the host, and logs the screen
     * views before looking for pending requests.
     */
    @Override
    public void onResume() {
        super.onResume();
        mainScrollView.getViewTreeObserver().addOnScrollChangedListener(onScrollChangedListener);
        mCallback.onScrollListener(mainScrollView, 0, 0);

        mTracker.setScreenName("Register User Msisdn Screen");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        FirebaseLogHelper.screenEvent(getActivity(), "Register User Msisdn Screen");

        // Beyond the generic screen view, the REGISTRATION, FORGOT_PASSWORD and LOG_IN_WITH_MSISDN
        // cases log one more case-specific name to both analytics sinks; USER_OLDER_THAN_MSISDN
        // and REGISTRATION_FIXED_NUM log nothing more.
        if (mVerificationCase == VerificationCase.REGISTRATION) {
            mTracker.setScreenName("Register - Msisdn Screen");
            mTracker.send(new HitBuilders.ScreenViewBuilder().build());
            FirebaseLogHelper.screenEvent(getActivity(), "Register - Msisdn Screen");
        } else if (mVerificationCase == VerificationCase.FORGOT_PASSWORD) {
            mTracker.setScreenName("Forgot Password - Msisdn Screen");
            mTracker.send(new HitBuilders.ScreenViewBuilder().build());
            FirebaseLogHelper.screenEvent(getActivity(), "Forgot Password - Msisdn Screen");
        } else if (mVerificationCase == VerificationCase.LOG_IN_WITH_MSISDN) {
            mTracker.setScreenName("Login With Msisdn Screen");
            mTracker.send(new HitBuilders.ScreenViewBuilder().build());
            FirebaseLogHelper.screenEvent(getActivity(), "Login With Msisdn Screen");
        }

        // A loader still registered under LOADER_ID or LOADER_ID_VERIFY_CODE means its result has
        // not been handled yet, because each one is destroyed on finish. initLoader then
        // reattaches the callbacks without a new request, and the result is delivered once the
        // load completes or at once if it already has.
        LoaderManager loaderManager = LoaderManager.getInstance(this);
        Loader<JSONObject> loader = loaderManager.getLoader(LOADER_ID);
        if (loader != null) {
            showProgressBar();
            loaderManager.initLoader(LOADER_ID, null, mLoaderCallbacksGetVerificationCode);
        }

        loader = loaderManager.getLoader(LOADER_ID_VERIFY_CODE);
        if (loader != null) {
            showProgressBar();
            LoaderManager.getInstance(this).initLoader(LOADER_ID_VERIFY_CODE, null, mLoaderCallbackVerifyCode);
        }
    }

    /**
     * Undoes onResume: it removes the scroll listener, drops queued dialog or navigation
     * runnables, hides the indicator and stops listening for SMS.
     */
    @Override
    public void onPause() {
        mainScrollView.getViewTreeObserver().removeOnScrollChangedListener(onScrollChangedListener);
        // A null token removes every pending callback and message, including error dialogs posted
        // by loader callbacks that finished just before the pause.
        mHandler.removeCallbacksAndMessages(null);
        hideProgressBar();
        // The receiver is registered on the activity, so it must be unregistered on the same
        // activity. Nulling it lets the next successful code request register a new receiver.
        if (mSmsReceiver != null && getActivity() != null) {
            getActivity().unregisterReceiver(mSmsReceiver);
            mSmsReceiver = null;
        }
        super.onPause();

    }

    private static final int MY_PERMISSIONS_REQUEST_READ_SMS = 123;

    /**
     * Sets up case-specific titles, hints and link text, and installs the click handlers. It runs
     * after onCreateView, so all view fields are already bound.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (getView() != null) {
            // getRootView walks to the top of the window hierarchy, so the progress bar is found
            // in the host's layout rather than inside this fragment's view.
            mProgressBar = getView().getRootView().findViewById(R.id.progress_bar);
        }

        // The integer written by create() is mapped back through the enum's declaration order; for
        // example 2 restores LOG_IN_WITH_MSISDN.
        mVerificationCase = VerificationCase.values()[getArguments().getInt(VERIFICATION_CASE_KEY)];
        if (mVerificationCase == VerificationCase.REGISTRATION) {
            mTitleTextView.setText(getString("txt_action_bar_title"));

            SpannableString spanString = new SpannableString(getString("txt_log_in_forgot_password"));
            spanString.setSpan(new UnderlineSpan(), 0, spanString.length(), 0);
            mTextViewNewUser.setText(spanString);

            mEditTextMsisdn.setHint(getString("txt_register_user_msisdn_hint"));

        } else if (mVerificationCase == VerificationCase.FORGOT_PASSWORD) {
            mTitleTextView.setText(getString("txt_log_in_forgot_password"));

            SpannableString spanString = new SpannableString(getString("txt_log_in_registration"));
            spanString.setSpan(new UnderlineSpan(), 0, spanString.length(), 0);
            mTextViewNewUser.setText(spanString);

            mEditTextMsisdn.setHint(getString("forgot_pass_phone_txt"));
        } else if (mVerificationCase == VerificationCase.LOG_IN_WITH_MSISDN) {
            mTitleTextView.setText(getString("cart_header_tittle_login"));

            SpannableString spanString = new SpannableString(getString("txt_log_in_registration"));
            spanString.setSpan(new UnderlineSpan(), 0, spanString.length(), 0);
            mTitleTextView.setText(getString("txt_log_in_with_msisdn"));
            mTextViewNewUser.setText(spanString);

            mEditTextMsisdn.setHint(getString("txt_register_user_msisdn_hint"));
        } else if (mVerificationCase == VerificationCase.REGISTRATION_FIXED_NUM) {
            showFixedUserRegistration();
        }

        // A two-stage handler. While the code field is hidden it checks the number and starts a
        // subscriber lookup. Once the field is visible it submits the code to the endpoint
        // matching the path chosen after the lookup.
        mButtonVerificateMsisdn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The code field becomes visible only after a code request succeeds, and it is
                // hidden again on an invalid code or a failed lookup. That sends the next click
                // back to the lookup stage.
                if (text_input_layout_register_user_sms_code.getVisibility() == View.VISIBLE) {
                    // Fixed-number registration, and forgotten password for a number that Utils
                    // does not treat as mobile, went through getContactPhoneVerificationCode.
                    // Those paths verify with verifyContactPhoneCode; every other case uses
                    // verifyCode.
                    if (mVerificationCase.equals(RegisterUserMsisdnFragment.VerificationCase.REGISTRATION_FIXED_NUM) ||
                            (mVerificationCase.equals(RegisterUserMsisdnFragment.VerificationCase.FORGOT_PASSWORD) && !Utils.isMobileNumber(mMsisdn))) {
                        if (getActivity() != null) {
                            InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                            if (inputMethodManager != null) {
                                inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
                            }
                        }

                        // Hides the soft keyboard first so the result dialog or the next screen is
                        // not covered. The request then reads the number, the code and
                        // contactPhone from the fields at load time.
                        LoaderManager.getInstance(RegisterUserMsisdnFragment.this).initLoader(LOADER_ID_VERIFY_CONTACT_PHONE_CODE, null, mLoaderCallbackVerifyContactPhoneCode);
                        TextView buttonTextView = mButtonVerificateMsisdn.findViewById(R.id.button_text_view);
                        buttonTextView.setText(getString(mVerificationCase == VerificationCase.FORGOT_PASSWORD ? "txt_in_button_change_pass" : "txt_log_in_button_text"));
                    } else {


                        if (mVerificationCase.equals(RegisterUserMsisdnFragment.VerificationCase.REGISTRATION)) {
                            FirebaseLogHelper.buttonPressEventWithCategory("Registration_mobile_pin", "Registration");
                        } else if (mVerificationCase.equals(RegisterUserMsisdnFragment.VerificationCase.REGISTRATION_FIXED_NUM)) {
                            FirebaseLogHelper.buttonPressEventWithCategory("Registration_fix_pin", "Registration");
                        }
                        // The code is read from mEditTextSmsCode when the loader is created; an
                        // empty field is sent as is, and the server answer decides the outcome.
                        LoaderManager.getInstance(RegisterUserMsisdnFragment.this).initLoader(LOADER_ID_VERIFY_CODE, null, mLoaderCallbackVerifyCode);
                        TextView buttonTextView = mButtonVerificateMsisdn.findViewById(R.id.button_text_view);
                        buttonTextView.setText(getString(mVerificationCase == VerificationCase.FORGOT_PASSWORD ? "txt_in_button_change_pass" : "txt_log_in_button_text"));
                    }
                } else {
                    // Only length is checked here. For example, an 8-character entry is rejected
                    // with dialog request code 2, which onActivityResult ignores, while a
                    // 9-character entry goes on to the subscriber lookup.
                    if (mEditTextMsisdn.getText().toString().length() < 9) {
                        displayErrodDialogWithMessageAndTitle("required_field", getString("invalid_msisdn"), 2);
                        return;
                    } else {
                        // Login by number is refused up front for numbers Utils does not treat as
                        // mobile. Every other case logs its own analytics event where it has one
                        // and then starts the same subscriber lookup.
                        if (mVerificationCase.equals(VerificationCase.LOG_IN_WITH_MSISDN)) {
                            if (Utils.isMobileNumber(mEditTextMsisdn.getText().toString())) {
                                getSubscriberInfo();
                            } else {
                                displayErrorDialog(getString("service_not_available_for_fix_number"), 2);
                            }
                        } else if (mVerificationCase.equals(VerificationCase.REGISTRATION)) {
                            FirebaseLogHelper.buttonPressEventWithCategory("Registration_mobile", "Registration");
                            getSubscriberInfo();

                        } else if (mVerificationCase.equals(VerificationCase.REGISTRATION_FIXED_NUM)) {
                            FirebaseLogHelper.buttonPressEventWithCategory("Registration_fix_num", "Registration");

                            getSubscriberInfo();
                        } else getSubscriberInfo();
                    }
                }
            }
        });

        // The secondary link leads elsewhere depending on the case. The registration cases open a
        // new instance of this screen in FORGOT_PASSWORD mode. Forgot-password and login-by-number
        // open the registration chooser, and USER_OLDER_THAN_MSISDN does nothing.
        mTextViewNewUser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mVerificationCase == VerificationCase.REGISTRATION || mVerificationCase == VerificationCase.REGISTRATION_FIXED_NUM) {
                    openRegistrationFragment(VerificationCase.FORGOT_PASSWORD);
                } else if (mVerificationCase == VerificationCase.FORGOT_PASSWORD) {
                    openRegistrationChooseFragment();
                } else if (mVerificationCase == VerificationCase.LOG_IN_WITH_MSISDN) {
                    openRegistrationChooseFragment();
                }
            }
        });
        mTextViewLogIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openLogInFragment();
            }
        });
    }

    /**
     * Starts the first request of every flow. It records the typed number in mMsisdn and passes it
     * in the loader arguments, so the request carries the value typed at click time.
     */
    private void getSubscriberInfo() {
        mMsisdn = mEditTextMsisdn.getText().toString();
        Bundle b = new Bundle();
        b.putString(MSISDN_KEY, mMsisdn);
        LoaderManager.getInstance(this).initLoader(LOADER_SUBSCRIBER_INFO_ID, b, mLoaderCallbacksSubscriberInfo);
    }

    /**
     * Replaces the shared container and adds the transaction to the back stack, so Back returns to
     * this screen. It does nothing if the fragment has no manager.
     */
    private void openRegistrationChooseFragment() {
        RegisterChooseScreen registerChooseScreen = RegisterChooseScreen.newInstance();

        if (getFragmentManager() != null) {
            final FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.fragment_container, registerChooseScreen);
            transaction.addToBackStack(null);
            transaction.commit();
        }
    }

    /**
     * For request code 123 the subscriber lookup starts with the current number, whatever
     * grantResults contains; other request codes only reach the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_READ_SMS:
                Log.i("TAG", "MY_PERMISSIONS_REQUEST_SMS_RECEIVE --> YES");
                mMsisdn = mEditTextMsisdn.getText().toString();
                Bundle b = new Bundle();
                b.putString(MSISDN_KEY, mMsisdn);
                LoaderManager.getInstance(this).initLoader(LOADER_SUBSCRIBER_INFO_ID, b, mLoaderCallbacksSubscriberInfo);
                break;
            default:
                break;
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Step one of every flow. It posts the number, locale and channel to getSubscriberInfo and
     * stores the parsed SubscriberInfo in both the fragment and App. It then picks the
     * contact-phone code path or the direct SMS code path.
     */
    private final LoaderManager.LoaderCallbacks<JSONObject> mLoaderCallbacksSubscriberInfo = new LoaderManager.LoaderCallbacks<JSONObject>() {
        @NonNull
        @Override
        public Loader<JSONObject> onCreateLoader(int id, @Nullable Bundle args) {
            showProgressBar();

            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("msisdn", args.getString(MSISDN_KEY));
                jsonObject.put("language", App.getApplication().getLocale());
                jsonObject.put("channel", JsonUtils.CHANNEL);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // args comes from getSubscriberInfo or onRequestPermissionsResult, both of which put
            // MSISDN_KEY; a call without arguments would fail on args.getString.
            return new HttpsAsyncTaskLoader(getActivity(), "https://ecare.example/mcarev3/api/api/ecare/getSubscriberInfo", jsonObject);
        }

        @Override
        public void onLoadFinished(@NonNull Loader<JSONObject> loader, @Nullable JSONObject json) {
            hideProgressBar();

            String errorDescription = null;
            boolean isSuccess = false;
            try {
                // Any exception from here to the end of the block, such as a missing
                // "SubscriberInfo" object or "subscriberType" field, leaves isSuccess false and
                // sends the flow to the default error key.
                ReturnInfo retInfo = JsonUtils.extractReturnInfo(json);

                if (retInfo.mReturnCode == ReturnInfo.RETURN_CODE_OK) {
                    mSubscriberInfo = new SubscriberInfo();
                    JSONObject jsonSubscriberInfo = json.getJSONObject("SubscriberInfo");

                    // The subscriber id is optional. When present, it is also handed to the host
                    // as its contact key, which requires the host to be a LogInActivity.
                    if (jsonSubscriberInfo.has("subscriberId") && getActivity() != null) {
                        ((LogInActivity) getActivity()).setContactKey(jsonSubscriberInfo.getString("subscriberId"));
                        mSubscriberInfo.subscriberId = jsonSubscriberInfo.getString("subscriberId");
                    }

                    // subscriberType and isFixed are required. getString and getBoolean throw when
                    // they are missing, which counts as a failed lookup.
                    mSubscriberInfo.subscriberType = jsonSubscriberInfo.getString("subscriberType");

                    if (jsonSubscriberInfo.has("customerSegment")) {
                        mSubscriberInfo.customerSegment = jsonSubscriberInfo.getString("customerSegment");
                    }

                    mSubscriberInfo.isFixed = jsonSubscriberInfo.getBoolean("isFixed");

                    // Success is recorded only while attached; a response arriving after detach is
                    // treated as a failure and shows the error path.
                    if (getActivity() != null) {
                        App.getApplication().setSubscriberInfo(mSubscriberInfo);
                        isSuccess = true;
                    }
                } else {
                    errorDescription = retInfo.mDescription;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (isSuccess) {
                // The same condition as in the button handler, so the lookup and the later
                // verification go through the same pair of endpoints. For example, FORGOT_PASSWORD
                // with a number Utils does not treat as mobile takes the contact-phone path.
                if (mVerificationCase.equals(VerificationCase.REGISTRATION_FIXED_NUM) || (mVerificationCase.equals(VerificationCase.FORGOT_PASSWORD) && !Utils.isMobileNumber(mMsisdn))) {
                    LoaderManager.getInstance(RegisterUserMsisdnFragment.this).initLoader(LOADER_FIXED_NUMBER_ID, null, mLoaderCallbackContactPhoneVerificationCode);
                } else {
                    LoaderManager.getInstance(RegisterUserMsisdnFragment.this).initLoader(LOADER_ID, null, mLoaderCallbacksGetVerificationCode);
                }
            } else {
                // Hiding the code field resets the button to the lookup stage, so the next click
                // starts again from a new subscriber request.
                mEditTextSmsCode.setVisibility(View.GONE);
                text_input_layout_register_user_sms_code.setVisibility(View.GONE);

                if (errorDescription == null) {
                    errorDescription = "subscriber_request_failed";
                }

                // The server's description is used as a string key for App's lookup, not shown
                // raw; without one, the key "subscriber_request_failed" is used.
                final String errorMessage = getString(errorDescription);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        displayErrorDialog(errorMessage, ERROR_DIALOG_REQUEST_CODE);
                    }
                });
            }

            // Destroyed after the result is handled, so the next getSubscriberInfo call creates a
            // fresh loader instead of receiving this response again.
            LoaderManager.getInstance(RegisterUserMsisdnFragment.this).destroyLoader(LOADER_SUBSCRIBER_INFO_ID);
        }

        @Override
        public void onLoaderReset(@NonNull Loader<JSONObject> loader) {

        }
    };

    /**
     * Asks the server to send an SMS code to the typed number. On success it reveals the code
     * field, locks the number field and starts listening for the SMS.
     */
    private final LoaderManager.LoaderCallbacks<JSONObject> mLoaderCallbacksGetVerificationCode = new LoaderManager.LoaderCallbacks<JSONObject>() {

        @Override
        public Loader<JSONObject> onCreateLoader(int id, Bundle args) {
            showProgressBar();
            // The parameter builder also copies the number into mMsisdn, so the success handler
            // below can put the exact requested number back into the field.
            return new HttpsAsyncTaskLoader(getActivity(), "https://ecare.example/mcarev3/api/api/ecare/getVerificationCode",
                    createParamsRegisterUserVerificateMsisdn(mEditTextMsisdn.getText().toString()));
        }

        @Override
        public void onLoadFinished(final Loader<JSONObject> arg0, JSONObject json) {
            hideProgressBar();

            String errorDescription = null;
            boolean isSuccess = false;

            try {
                ReturnInfo retInfo = JsonUtils.extractReturnInfo(json);
                if (retInfo.mReturnCode == ReturnInfo.RETURN_CODE_OK) {
                    isSuccess = true;
                } else {
                    errorDescription = retInfo.mDescription;
                }
            } catch (JsonUtils.InvalidDataException e) {
                e.printStackTrace();
            }

            // After this branch the button is in its second stage. Clicking it, or receiving the
            // SMS, submits the code through verifyCode.
            if (isSuccess) {
                mEditTextSmsCode.setVisibility(View.VISIBLE);
                text_input_layout_register_user_sms_code.setVisibility(View.VISIBLE);


                // Restores the number that was actually sent and disables editing, so the
                // verification request later reads the same number that received the code.
                mEditTextMsisdn.setText(mMsisdn);
                mEditTextMsisdn.setEnabled(false);
                // While the code input waits, an incoming SMS is handed to onSmsReceiveListener.
                if (mSmsReceiver == null && getActivity() != null) {
                    mSmsReceiver = new SmsReceiver();
                    mSmsReceiver.registerCallback(RegisterUserMsisdnFragment.this);
                    getActivity().registerReceiver(mSmsReceiver, new IntentFilter(Telephony.Sms.Intents.SMS_RECEIVED_ACTION));
                }
                TextView buttonTextView = mButtonVerificateMsisdn.findViewById(R.id.button_text_view);
                buttonTextView.setText(getString(mVerificationCase == VerificationCase.FORGOT_PASSWORD ? "txt_in_button_change_pass" : "txt_log_in_button_text"));
            } else {
                mEditTextMsisdn.setEnabled(true);
                if (errorDescription == null) {
                    errorDescription = "verification_code_request_failed";
                }
                final String errorMessage = getString(errorDescription);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        displayErrorDialog(errorMessage, ERROR_DIALOG_REQUEST_CODE);
                    }
                });
            }
            // Destroyed after each result. A retry from onActivityResult uses restartLoader, and a
            // new click goes through a fresh subscriber lookup.
            LoaderManager.getInstance(RegisterUserMsisdnFragment.this).destroyLoader(LOADER_ID);
        }

        @Override
        public void onLoaderReset(final Loader<JSONObject> arg0) {
        }
    };

    /**
     * The last network step of registration and forgot-password. It fetches the usernames tied to
     * the number and chooses the next screen from the list, the subscriber type and the parsed
     * account data.
     */
    private final LoaderManager.LoaderCallbacks<JSONObject> mLoaderCallbackGetUserNames = new LoaderManager.LoaderCallbacks<JSONObject>() {

        @Override
        public Loader<JSONObject> onCreateLoader(int id, Bundle args) {
            showProgressBar();

            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("msisdn", args.getString(MSISDN_KEY));
                jsonObject.put("language", App.getApplication().getLocale());
                jsonObject.put("channel", JsonUtils.CHANNEL);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return new HttpsAsyncTaskLoader(RegisterUserMsisdnFragment.this.getActivity(), "https://ecare.example/mcarev3/api/api/ecare/getUsernames", jsonObject);
        }

        @Override
        public void onLoadFinished(Loader<JSONObject> loader, JSONObject json) {
            hideProgressBar();

            String errorDescription = null;
            // optString turns a non-string entry into its text form and a null entry into an empty
            // string, so the list has exactly one entry per array element.
            final ArrayList<String> listOfUsernames = new ArrayList<String>();
            boolean isSuccess = false;

            try {
                ReturnInfo retInfo = JsonUtils.extractReturnInfo(json);
                if (retInfo.mReturnCode == ReturnInfo.RETURN_CODE_OK) {
                    JSONArray jsonUsernames = json.getJSONArray("Usernames");
                    for (int index = 0; index < jsonUsernames.length(); index++) {
                        listOfUsernames.add(jsonUsernames.optString(index));
                    }
                    isSuccess = true;
                } else {
                    errorDescription = retInfo.mDescription;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The whole choice runs in a posted runnable because it commits fragment transactions,
            // which are not allowed inside onLoadFinished.
            if (isSuccess) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() != null) {
                            // Order of choice: any usernames open the username screen. Otherwise a
                            // POSTPAID subscriber with more than one msisdn in the last ben, or a
                            // fixed line, goes to the contract password. Otherwise registration
                            // starts with the first parsed msisdn, or with the typed number when
                            // none was parsed.
                            if (listOfUsernames.size() > 0) {
                                ((LogInActivity) getActivity()).openUsernamesFragment(listOfUsernames, openUsernamesFrom);
                            } else if (mSubscriberInfo != null && mSubscriberInfo.subscriberType.equals("POSTPAID") && (mSizeMsisdns > 1 || mSubscriberInfo.isFixed)) {
                                openContractPasswordScreen(mMsisdn);
                            } else if (mListOfMsisdns.size() > 0) {
                                // The user token passed on comes from App, where the verification
                                // success handler stored it just before the getUsernames request.
                                openRegisterUserFragment(mListOfMsisdns.get(0).mMsisdn, App.getApplication().getUserToken(), false);
                            } else {
                                openRegisterUserFragment(mMsisdn, App.getApplication().getUserToken(), false);
                            }
                        } else {
                            displayErrorDialog(getString("get_usernames_request_failed"), ERROR_DIALOG_REQUEST_CODE_VERIFY_CODE);
                        }
                    }
                });
            } else {
                if (errorDescription == null) {
                    errorDescription = "get_usernames_request_failed";
                }
                final String errorMessage = getString(errorDescription);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        displayErrorDialog(errorMessage, ERROR_DIALOG_REQUEST_CODE_VERIFY_CODE);
                    }
                });
            }
            // Destroyed so that a repeated verification can run getUsernames again under the same
            // id.
            LoaderManager.getInstance(RegisterUserMsisdnFragment.this).destroyLoader(LOADER_ID_GET_USERNAMES);
        }

        @Override
        public void onLoaderReset(Loader<JSONObject> loader) {

        }
    };

    /**
     * Builds the getVerificationCode body. Assigning mMsisdn here ties the stored number to the
     * one actually requested.
     */
    private JSONObject createParamsRegisterUserVerificateMsisdn(String msisdn) {
        JSONObject paramsJson = new JSONObject();

        try {
            paramsJson.put("msisdn", msisdn);
            paramsJson.put("channel", JsonUtils.CHANNEL);
            mMsisdn = msisdn;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return paramsJson;
    }

    /**
     * Builds the verifyCode body from the raw field texts, without trimming or removing "+",
     * unlike the contact-phone requests.
     */
    private JSONObject createParamsRegisterUserVerifyCode(String msisdn, String smsCode) {
        JSONObject paramsJson = new JSONObject();

        try {
            paramsJson.put("msisdn", msisdn);
            paramsJson.put("smsCode", smsCode);
            paramsJson.put("channel", JsonUtils.CHANNEL);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return paramsJson;
    }

    /**
     * Fixed-number path, step two. The server sends a code to the contact phone linked to the
     * number and returns that contact phone, which is masked on screen and echoed back during
     * verification.
     */
    private final LoaderManager.LoaderCallbacks<JSONObject> mLoaderCallbackContactPhoneVerificationCode = new LoaderManager.LoaderCallbacks<JSONObject>() {

        @Override
        public Loader<JSONObject> onCreateLoader(int id, Bundle args) {
            showProgressBar();

            JSONObject jsonObject = new JSONObject();
            try {
                // Removes every "+" from the typed number, so "+123456789" is sent as "123456789".
                jsonObject.put("msisdn", mEditTextMsisdn.getText().toString().replace("+", ""));
                jsonObject.put("channel", JsonUtils.CHANNEL);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return new HttpsAsyncTaskLoader(getActivity(), "https://ecare.example/mcarev3/api/api/ecare/getContactPhoneVerificationCode", jsonObject);
        }

        @Override
        public void onLoadFinished(Loader<JSONObject> loader, JSONObject json) {
            hideProgressBar();

            String errorDescription = null;
            boolean isSuccess = false;

            try {
                ReturnInfo retInfo = JsonUtils.extractReturnInfo(json);
                if (retInfo.mReturnCode == ReturnInfo.RETURN_CODE_OK) {
                    // Kept in the field because verifyContactPhoneCode sends it back together with
                    // the entered code.
                    contactPhone = json.getString("contactPhone");
                    isSuccess = true;
                } else if (retInfo.mReturnCode == ReturnInfo.RETURN_CODE_CONFLICT) {
                    openRegisterFixedNumberNotifyUserFragment();
                } else {
                    errorDescription = retInfo.mDescription;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (isSuccess) {
                // The code field is revealed only when the returned contact phone is a mobile
                // number, since that is where the SMS can arrive; any other contact phone leads to
                // the notify screen instead.
                if (Utils.isMobileNumber(contactPhone)) {
                    mEditTextSmsCode.setVisibility(View.VISIBLE);
                    text_input_layout_register_user_sms_code.setVisibility(View.VISIBLE);


                    // Shows only the last three characters of the contact phone after a fixed
                    // prefix. For example, a contact phone "0700000123" gives "07Xxxx123" after
                    // the localized text. It needs a value of at least three characters, or
                    // substring throws.
                    fixed_num_register_send_code_description_textview.setText(String.format("%s 07Xxxx%s", getString("sms_code_fix_contact_number"), contactPhone.substring(contactPhone.length() - 3, contactPhone.length())));
                    fixed_num_register_send_code_description_textview.setVisibility(View.VISIBLE);
                    mEditTextMsisdn.setEnabled(false);
                    TextView buttonTextView = mButtonVerificateMsisdn.findViewById(R.id.button_text_view);
                    buttonTextView.setText(getString(mVerificationCase == VerificationCase.FORGOT_PASSWORD ? "txt_in_button_change_pass" : "txt_log_in_button_text"));
                } else {
                    openRegisterFixedNumberNotifyUserFragment();
                }
            } else {
                mEditTextSmsCode.setVisibility(View.GONE);
                text_input_layout_register_user_sms_code.setVisibility(View.GONE);
                mEditTextMsisdn.setEnabled(true);
                if (errorDescription == null) {
                    errorDescription = "verification_code_request_failed";
                }
                final String errorMessage = getString(errorDescription);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        displayErrorDialog(errorMessage, ERROR_DIALOG_REQUEST_CODE);
                    }
                });
            }
            LoaderManager.getInstance(RegisterUserMsisdnFragment.this).destroyLoader(LOADER_FIXED_NUMBER_ID);
        }

        @Override
        public void onLoaderReset(Loader<JSONObject> loader) {

        }
    };

    /**
     * Sets up the fixed-number variant. The number hint asks for a fixed line, the button text
     * describes sending to the contact number, and the description is shown from the start.
     */
    private void showFixedUserRegistration() {
        mTitleTextView.setText(getString("txt_action_bar_title"));

        mEditTextMsisdn.setHint(getString("fix_number"));
        TextView buttonTextView = mButtonVerificateMsisdn.findViewById(R.id.button_text_view);
        buttonTextView.setText(getString("sms_fix_contact_number"));
        fixed_num_register_send_code_description_textview.setVisibility(View.VISIBLE);
        SpannableString spanString = new SpannableString(getString("txt_log_in_forgot_password"));
        spanString.setSpan(new UnderlineSpan(), 0, spanString.length(), 0);
        mTextViewNewUser.setText(spanString);
    }

    /**
     * Runs after verifyCode succeeds for a subscriber that is not PREPAID. It loads the account
     * with its bens and msisdns, saves it to App, and then starts the username lookup.
     */
    private final LoaderManager.LoaderCallbacks<JSONObject> mLoaderCallbacksBanBenMsisidn = new LoaderManager.LoaderCallbacks<JSONObject>() {
        @NonNull
        @Override
        public Loader<JSONObject> onCreateLoader(int id, @Nullable Bundle args) {

            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("msisdn", args.getString(MSISDN_KEY));
                jsonObject.put("language", App.getApplication().getLocale());
                jsonObject.put("channel", JsonUtils.CHANNEL);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The loader is created before the progress indicator is shown; the order makes no
            // difference, since loading starts only after onCreateLoader returns.
            final Loader<JSONObject> loader = new HttpsAsyncTaskLoader(getActivity()
                    , "https://ecare.example/mcarev3/api/api/ecare/accountBanBenMsisdn", jsonObject);

            showProgressBar();

            return loader;

        }

        @Override
        public void onLoadFinished(@NonNull Loader<JSONObject> loader, @Nullable JSONObject json) {
            hideProgressBar();

            boolean isSuccess = false;
            String errorDescription = null;

            try {
                ReturnInfo retInfo = JsonUtils.extractReturnInfo(json);
                // mBan is cleared first, so a parse that fails partway cannot leave an account
                // from an earlier response in place.
                if (retInfo.mReturnCode == ReturnInfo.RETURN_CODE_OK) {
                    mBan = null;
                    parseData(json);
                    // Success depends on parseData having produced an account. A 200 response with
                    // a malformed body counts as failure.
                    isSuccess = mBan != null;
                } else {
                    errorDescription = retInfo.mDescription;
                }
            } catch (JsonUtils.InvalidDataException e) {
                e.printStackTrace();
            }

            // The next request is started from a posted runnable, so it begins after this callback
            // returns and after this loader is destroyed below.
            if (isSuccess) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Bundle b = new Bundle();
                        b.putString(MSISDN_KEY, mMsisdn);
                        if (mVerificationCase.equals(VerificationCase.FORGOT_PASSWORD)) {
                            openUsernamesFrom = "fromForgotPassword";
                        } else {
                            openUsernamesFrom = "fromRegister";
                        }
                        LoaderManager.getInstance(RegisterUserMsisdnFragment.this).initLoader(LOADER_ID_GET_USERNAMES, b, mLoaderCallbackGetUserNames);
                    }
                });
            } else {
                if (errorDescription == null) {
                    errorDescription = "failed_to_load_data";
                }
                final String errorMessage = getString(errorDescription);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        displayErrorDialog(errorMessage, ERROR_DIALOG_REQUEST_CODE);
                    }
                });
            }
            LoaderManager.getInstance(RegisterUserMsisdnFragment.this).destroyLoader(LOADER_ID_ACCOUNT_BAN_BEN_MSISDN);
        }

        @Override
        public void onLoaderReset(@NonNull Loader<JSONObject> loader) {
        }
    };

    private Ban mBan;
    private List<MsisdnObject> mListOfMsisdns = new ArrayList<>();

    /**
     * Walks the "ban" object, each entry of its "bens" array and each entry of every ben's
     * "msisdns" array. It builds the Ban model, a flat msisdn list and the msisdn count, and saves
     * the Ban to App as JSON. Any JSONException stops the walk before mBan is set.
     */
    private void parseData(JSONObject json) {

        try {
            mListOfMsisdns.clear();
            Ban ban = new Ban();

            JSONObject jsonBan = json.getJSONObject("ban");
            ban.mBanId = jsonBan.getString("banId");

            JSONArray jsonBens = jsonBan.getJSONArray("bens");
            for (int i = 0; i < jsonBens.length(); i++) {
                JSONObject jsobBen = jsonBens.getJSONObject(i);

                Ben ben = new Ben();
                ben.mBenId = jsobBen.getString("benId");

                JSONArray jsonMsisdns = jsobBen.getJSONArray("msisdns");
                for (int j = 0; j < jsonMsisdns.length(); j++) {
                    JSONObject jsobMsidn = jsonMsisdns.getJSONObject(j);
                    MsisdnObject msisdn = new MsisdnObject(jsobMsidn.getString("msisdn"), jsobMsidn.getBoolean("isFixed"));
                    ben.mMsisdns.add(msisdn);
                    // Every msisdn of every ben also goes into this flat list, which is cleared
                    // at the start of each parse, so get(0) is the first msisdn of this response.
                    mListOfMsisdns.add(msisdn);
                }
                // Overwritten on each ben. For example, bens holding 2 and then 1 msisdns leave
                // this at 1, while mListOfMsisdns holds 3 entries.
                mSizeMsisdns = ben.mMsisdns.size();
                ban.mBens.add(ben);
            }

            mBan = ban;
            // The account is saved as Gson JSON of the Ban model, so field changes in Ban, Ben or
            // MsisdnObject change the stored format.
            String banJson = new Gson().toJson(mBan);
            App.getApplication().saveAccountBanBenMsisdn(banJson);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Passes the number to ContractPasswordFragment through MSISDN_KEY and adds the transaction to
     * the back stack like the other navigation helpers.
     */
    private void openContractPasswordScreen(String msisdn) {
        Bundle b = new Bundle();
        b.putString(MSISDN_KEY, msisdn);

        ContractPasswordFragment contractPasswordFragment = ContractPasswordFragment.newInstance(b);

        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(R.id.fragment_container, contractPasswordFragment);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    /**
     * Overloads Fragment.getString(int) with a String key. Every text and error message in this
     * class goes through App's lookup, including server descriptions used as keys.
     */
    private String getString(String key) {
        return App.getApplication().getString(key);
    }


    /**
     * Fixed-number verification. It sends the cleaned number, the code and the stored
     * contactPhone; on success it stores the session and goes straight to the username lookup,
     * without the account request used by verifyCode.
     */
    private LoaderManager.LoaderCallbacks<JSONObject> mLoaderCallbackVerifyContactPhoneCode = new LoaderManager.LoaderCallbacks<JSONObject>() {

        @Override
        public Loader<JSONObject> onCreateLoader(int id, Bundle args) {
            showProgressBar();
            JSONObject jsonObject = new JSONObject();
            try {
                // Strips "+" and surrounding spaces, so " +123456789 " is sent as "123456789"; the
                // code is trimmed as well.
                String msisdn = mEditTextMsisdn.getText().toString().replace("+", "").trim();
                String smsCode = mEditTextSmsCode.getText().toString().trim();
                jsonObject.put("msisdn", msisdn);
                jsonObject.put("channel", JsonUtils.CHANNEL);
                jsonObject.put("smsCode", smsCode);
                jsonObject.put("contactPhone", contactPhone);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return new HttpsAsyncTaskLoader(getActivity(), "https://ecare.example/mcarev3/api/api/ecare/verifyContactPhoneCode", jsonObject);
        }

        @Override
        public void onLoadFinished(Loader<JSONObject> loader, final JSONObject json) {
            hideProgressBar();

            String errorDescription = null;
            String userToken = null;
            String msisdn = null;
            // The id and role fields default to empty strings but the token and msisdn default to
            // null; only the success branch, where all five were read, uses them.
            String banId = "";
            String benId = "";
            String role = "";
            boolean isSuccess = false;
            try {
                ReturnInfo retInfo = JsonUtils.extractReturnInfo(json);
                if (retInfo.mReturnCode == ReturnInfo.RETURN_CODE_OK) {
                    userToken = json.getString("userToken");
                    msisdn = json.getString("msisdn");
                    banId = json.getString("banID");
                    benId = json.getString("benID");
                    role = json.getString("role");
                    isSuccess = true;
                } else if (retInfo.mReturnCode == ReturnInfo.RETURN_CODE_INVALID_SMS_CODE) {
                    mEditTextSmsCode.setVisibility(View.GONE);
                    text_input_layout_register_user_sms_code.setVisibility(View.GONE);
                    errorDescription = retInfo.mDescription;
                } else {
                    errorDescription = retInfo.mDescription;
                }
            } catch (JsonUtils.InvalidDataException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // The flow continues only while attached, because storing the session and starting the
            // next loader need a live host. A detached fragment shows the generic failure instead.
            if (isSuccess) {
                final String finalUserToken = userToken;
                final String finalMsisdn = msisdn;
                final String finalBanId = banId;
                final String finalBenId = benId;
                final String finalRole = role;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        final Bundle b = new Bundle();
                        if (getActivity() != null) {
                            // Session data goes to App in the order token, role, msisdn, ban id,
                            // ben id, unlike the order in which the fields were read above.
                            App.getApplication().setSessionData(finalUserToken, finalRole, finalMsisdn, finalBanId, finalBenId);
                            b.putString(MSISDN_KEY, mMsisdn);

                            if (mVerificationCase.equals(VerificationCase.FORGOT_PASSWORD)) {
                                openUsernamesFrom = "fromForgotPassword";
                            } else {
                                openUsernamesFrom = "fromRegister";
                            }
                            LoaderManager.getInstance(RegisterUserMsisdnFragment.this).initLoader(LOADER_ID_GET_USERNAMES, b, mLoaderCallbackGetUserNames);
                        } else {
                            displayErrorDialog(getString("subscriber_request_failed"), ERROR_DIALOG_REQUEST_CODE_VERIFY_CODE);
                        }
                    }
                });
            } else {
                if (errorDescription == null) {
                    errorDescription = "subscriber_request_failed";
                }
                final String errorMessage = getString(errorDescription);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        displayErrorDialog(errorMessage, ERROR_DIALOG_REQUEST_CODE_VERIFY_CODE);
                    }
                });
            }
            LoaderManager.getInstance(RegisterUserMsisdnFragment.this).destroyLoader(LOADER_ID_VERIFY_CONTACT_PHONE_CODE);
        }

        @Override
        public void onLoaderReset(Loader<JSONObject> arg0) {
        }
    };

    /**
     * Mobile-number verification. It submits the number and code to verifyCode, stores the session
     * on success, and branches by case and subscriber type.
     */
    private final LoaderManager.LoaderCallbacks<JSONObject> mLoaderCallbackVerifyCode = new LoaderManager.LoaderCallbacks<JSONObject>() {

        @Override
        public Loader<JSONObject> onCreateLoader(int id, Bundle args) {
            showProgressBar();
            // Both values are read from the fields when the loader is created, so an SMS-triggered
            // start submits the text just written by onSmsReceiveListener.
            return new HttpsAsyncTaskLoader(getActivity(), "https://ecare.example/mcarev3/api/api/ecare/verifyCode",
                    createParamsRegisterUserVerifyCode(mEditTextMsisdn.getText().toString(),
                            mEditTextSmsCode.getText().toString()));
        }

        @Override
        public void onLoadFinished(Loader<JSONObject> loader, final JSONObject json) {
            hideProgressBar();

            String errorDescription = null;
            String userToken = null;
            String msisdn = null;
            String banId = "";
            String benId = "";
            String role = "";
            boolean isSuccess = false;
            try {
                ReturnInfo retInfo = JsonUtils.extractReturnInfo(json);
                if (retInfo.mReturnCode == ReturnInfo.RETURN_CODE_OK) {
                    userToken = json.getString("userToken");
                    msisdn = json.getString("msisdn");
                    banId = json.getString("banID");
                    benId = json.getString("benID");
                    role = json.getString("role");
                    isSuccess = true;
                } else if (retInfo.mReturnCode == ReturnInfo.RETURN_CODE_INVALID_SMS_CODE) {
                    mEditTextSmsCode.setVisibility(View.GONE);
                    text_input_layout_register_user_sms_code.setVisibility(View.GONE);
                    isSuccess = false;
                } else {
                    errorDescription = retInfo.mDescription;
                }
            } catch (JsonUtils.InvalidDataException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if (isSuccess) {
                final String finalUserToken = userToken;
                final String finalMsisdn = msisdn;
                final String finalBanId = banId;
                final String finalBenId = benId;
                final String finalRole = role;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {

                        if (getActivity() != null) {
                            App.getApplication().setSessionData(finalUserToken, finalRole, finalMsisdn, finalBanId, finalBenId);
                            // Registration and forgot-password continue to account and username
                            // lookups; login by number ends here by asking the host to load the
                            // menu.
                            if (mVerificationCase != VerificationCase.LOG_IN_WITH_MSISDN) {

                                Bundle b = new Bundle();
                                b.putString(MSISDN_KEY, finalMsisdn);
                                // A PREPAID subscriber, compared ignoring case, skips the account
                                // request and goes to getUsernames with the number returned by the
                                // server. Any other type first loads the account data.
                                if (!mSubscriberInfo.subscriberType.equalsIgnoreCase("PREPAID")) {
                                    LoaderManager.getInstance(RegisterUserMsisdnFragment.this).initLoader(LOADER_ID_ACCOUNT_BAN_BEN_MSISDN, b, mLoaderCallbacksBanBenMsisidn);
                                } else {
                                    Bundle b2 = new Bundle();
                                    b2.putString(MSISDN_KEY, finalMsisdn);
                                    if (mVerificationCase.equals(VerificationCase.FORGOT_PASSWORD)) {
                                        openUsernamesFrom = "fromForgotPassword";
                                    } else {
                                        openUsernamesFrom = "fromRegister";
                                    }
                                    LoaderManager.getInstance(RegisterUserMsisdnFragment.this).initLoader(LOADER_ID_GET_USERNAMES, b2, mLoaderCallbackGetUserNames);
                                }


                            } else {
                                // Logs the successful login before handing control to the host
                                // activity, which must be a LogInActivity.
                                FirebaseLogHelper.eventStatusEventWithCategory("Login_MSISDN", "Login");
                                ((LogInActivity) getActivity()).initiateMenuRequest(1, true);
                            }
                        } else {
                            if (mVerificationCase == VerificationCase.LOG_IN_WITH_MSISDN) {
                                FirebaseLogHelper.eventStatusEventWithCategory("Unsuccessful login with MSISDN", "Login");
                            }
                            displayErrorDialog(getString("verify_code_request_failed"), ERROR_DIALOG_REQUEST_CODE_VERIFY_CODE);
                        }
                    }
                });
            } else {
                if (errorDescription == null) {
                    errorDescription = "verify_code_request_failed";
                }
                final String errorMessage = getString(errorDescription);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        displayErrorDialog(errorMessage, ERROR_DIALOG_REQUEST_CODE_VERIFY_CODE);
                    }
                });
            }
            LoaderManager.getInstance(RegisterUserMsisdnFragment.this).destroyLoader(LOADER_ID_VERIFY_CODE);
        }

        @Override
        public void onLoaderReset(Loader<JSONObject> arg0) {
        }
    };

    /**
     * hasPassProvided is sent as false by every caller in this class; the token and number go in
     * under the shared argument keys.
     */
    private void openRegisterUserFragment(String msisdn, String userToken, boolean hasPassProvided) {
        RegisterUserFragment registerUserFragment = new RegisterUserFragment();

        Bundle args = new Bundle();
        args.putString(MSISDN_KEY, msisdn);
        args.putString(USER_TOKEN_KEY, userToken);
        args.putBoolean(HAS_PASS_PROVIDED, hasPassProvided);
        registerUserFragment.setArguments(args);

        if (getFragmentManager() != null) {
            final FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.fragment_container, registerUserFragment);
            transaction.addToBackStack(null);
            transaction.commit();
        }
    }

    /**
     * Opens a new instance of this screen with another case instead of changing the current one,
     * so Back returns to the previous case.
     */
    private void openRegistrationFragment(VerificationCase verificationCase) {
        RegisterUserMsisdnFragment registerUserMsisdnFragment = RegisterUserMsisdnFragment.create(verificationCase);

        if (getFragmentManager() != null) {
            final FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.fragment_container, registerUserMsisdnFragment);
            transaction.addToBackStack(null);
            transaction.commit();
        }
    }

    /**
     * Only the forgot-password case logs the log-in tap before navigating; every case then opens
     * LogInFragment on the back stack.
     */
    private void openLogInFragment() {
        if (mVerificationCase == VerificationCase.FORGOT_PASSWORD) {
            mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory("ui_action")
                    .setLabel("Login Forgot Password")
                    .setAction("button_press")
                    .build());
            FirebaseLogHelper.buttonPressEvent("Login Forgot Password");
        }

        if (getFragmentManager() != null) {
            LogInFragment logInFragment = new LogInFragment();
            final FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.fragment_container, logInFragment);
            transaction.addToBackStack(null);
            transaction.commit();
        }
    }

    /**
     * Tells the host to turn off its start-scroll attribute before the store locator replaces this
     * screen.
     */
    private void openStoresFragment() {
        if (getActivity() != null) {
            ((LogInActivity) getActivity()).setOnStartScrollAttributs(false);
        }
        StoreLocatorFragment storeLocatorFragment = new StoreLocatorFragment();
        if (getFragmentManager() != null) {
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.fragment_container, storeLocatorFragment);
            transaction.addToBackStack(null);
            transaction.commit();
        }
    }

    /**
     * Used on the fixed-number path when the server reports a conflict or returns a contact phone
     * that Utils does not treat as mobile.
     */
    private void openRegisterFixedNumberNotifyUserFragment() {
        if (getActivity() != null) {
            ((LogInActivity) getActivity()).setOnStartScrollAttributs(false);
        }
        RegisterFixedNumberNotifyUserFragment registerFixedNumberNotifyUserFragment = new RegisterFixedNumberNotifyUserFragment();
        if (getFragmentManager() != null) {
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.fragment_container, registerFixedNumberNotifyUserFragment);
            transaction.addToBackStack(null);
            transaction.commit();
        }
    }

    /**
     * A RESULT_CANCELED result from one of the error dialogs reissues a request; their OK and
     * cancel both answer 1, so none does today. restartLoader discards any loader
     * with that id and sends the request again using the current field contents. Request code 0
     * retries getVerificationCode, and 1 retries verifyCode. Dialogs shown with other request
     * codes, such as 2, do not retry anything.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == ERROR_DIALOG_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_CANCELED) {
                LoaderManager.getInstance(this).restartLoader(LOADER_ID, null, mLoaderCallbacksGetVerificationCode);
            }
        } else if (requestCode == ERROR_DIALOG_REQUEST_CODE_VERIFY_CODE) {
            if (resultCode == Activity.RESULT_CANCELED) {
                LoaderManager.getInstance(this).restartLoader(LOADER_ID_VERIFY_CODE, null, mLoaderCallbackVerifyCode);
            }
        }
    }

    /**
     * The title argument is passed to the dialog as given, for example "required_field", alongside
     * the already looked-up message. The target request code routes the dialog's result to
     * onActivityResult.
     */
    private void displayErrodDialogWithMessageAndTitle(String title, String message, int requestCode) {
        try {
            if (getFragmentManager() != null) {
                final DialogFragment errorDialog = ChoiseDialog.createOkWithTitleDialog(App.getApplication(), message, title);
                errorDialog.setTargetFragment(this, requestCode);
                errorDialog.show(getFragmentManager(), null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Setting this fragment as the target makes the dialog's result arrive in onActivityResult
     * with the given request code. Exceptions from show, such as a commit after state was saved,
     * are caught and printed.
     */
    private void displayErrorDialog(String message, int requestCode) {
        try {
            if (getFragmentManager() != null) {
                final DialogFragment errorDialog = ChoiseDialog.createOkDialog(App.getApplication(), message);
                errorDialog.setTargetFragment(this, requestCode);
                errorDialog.show(getFragmentManager(), null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Built once in onCreateView and attached to the whole stores card.
     */
    private View.OnClickListener getStoresOnClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openStoresFragment();
            }
        };
    }

    /**
     * Called by SmsReceiver with the received message. It writes the whole text into the code
     * field and submits it to verifyCode without a click.
     */
    @Override
    public void onSmsReceiveListener(String message) {
        Log.d("SMS", "Verification code received");
        if (mEditTextSmsCode != null) {
            mEditTextSmsCode.setText(message);
        }
        // Uses initLoader, so if a verifyCode request is already in flight under this id, no
        // second request is sent and the existing one keeps running.
        LoaderManager.getInstance(this).initLoader(LOADER_ID_VERIFY_CODE, null, mLoaderCallbackVerifyCode);
    }

}
