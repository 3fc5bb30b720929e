/*
 * Asks for a contract password and checks it with a server before moving on to user registration.
 * A tap on the send button puts the typed password and the msisdn from the arguments into a Bundle
 * and restarts a loader. The loader callback builds a JSON request, shows the host's progress bar,
 * and on the result either opens RegisterUserFragment, shows a toast or shows an error dialog. The
 * host activity must implement OnScrollChangedCallback, and it gets this screen's scroll position
 * while the fragment is resumed. Other links replace this screen with the login, forgot-password,
 * register or store-locator screens.
 */
package com.tordarel.ecare.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.tordarel.ecare.App;
import com.tordarel.ecare.R;
import com.tordarel.ecare.network.HttpsAsyncTaskLoader;
import com.tordarel.ecare.network.ReturnInfo;
import com.tordarel.ecare.util.JsonUtils;
import com.tordarel.ecare.util.OnScrollChangedCallback;

import org.json.JSONException;
import org.json.JSONObject;

public class ContractPasswordFragment extends Fragment {

    /**
     * Passed to the error dialog as its target request code, so a reply can be told apart by the
     * target fragment.
     */
    private static final int ERROR_DIALOG_REQUEST_CODE_VERIFY_CONTRACT_PWD = 0;

    /**
     * One key serves three places: reading this fragment's arguments, the loader's Bundle and the
     * arguments handed to RegisterUserFragment.
     */
    private static final String MSISDN_KEY = "msisdn";
    private static final String HAS_PASS_PROVIDED = "hasPassProvided";

    /**
     * The same id is used to restart and then destroy the loader, so only one verification request
     * is tracked at a time.
     */
    private static final int LOADER_VERIFY_CONTRACT_PWD_ID = 1;

    private static final String USER_TOKEN_KEY = "userToken";

    /**
     * Created with the fragment, so it posts to the looper of the thread that built the fragment;
     * the loader results are handed on through it.
     */
    private Handler mHandler = new Handler();

    private String mMsisdn;
    private OnScrollChangedCallback mCallback;
    private ScrollView mainScrollView;
    private View mProgressBar;
    private EditText mEditTextContractPass;

    public ContractPasswordFragment() {}

    public static ContractPasswordFragment newInstance(Bundle bundle) {
        ContractPasswordFragment fragment = new ContractPasswordFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent, so layout parameters from the container are not applied to the
        // root view.
        View view = inflater.inflate(R.layout.fragment_contract_password,null);
        initLayout(view);
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // With no arguments, mMsisdn stays null and null is sent as the msisdn.
        if(args != null) mMsisdn = args.getString(MSISDN_KEY);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast below needs the host to implement the callback, so a host that does not fails
        // at attach time rather than on the first scroll.
        if(!(context instanceof OnScrollChangedCallback)) {
            throw new RuntimeException("Must implement callback");
        }

        mCallback = (OnScrollChangedCallback) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the detached fragment keeps no reference to the activity.
        mCallback = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The listener is active only between onResume and onPause, the only window in which
        // mCallback is used for scrolling.
        mainScrollView.getViewTreeObserver().addOnScrollChangedListener(onScrollChangedListener);
        // Reports an initial position of 0,0 at once, so the host can set its state before the
        // user scrolls.
        mCallback.onScrollListener(mainScrollView, 0, 0);
    }

    @Override
    public void onPause() {
        super.onPause();
        mainScrollView.getViewTreeObserver().removeOnScrollChangedListener(onScrollChangedListener);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if(getView() != null) {
            // The progress bar is looked up from the window's root view, not from this fragment's
            // layout, so it belongs to the host's layout. showProgressBar and hideProgressBar rely
            // on this having run.
            mProgressBar = getView().getRootView().findViewById(R.id.progress_bar);
        }
    }

    private LoaderManager.LoaderCallbacks<JSONObject> mLoaderCallbackVerifyContractPwd = new LoaderManager.LoaderCallbacks<JSONObject>() {
        @NonNull
        @Override
        public Loader<JSONObject> onCreateLoader(int id, @Nullable final Bundle data) {
            // The progress bar is shown when the loader is created, which happens on each
            // restartLoader call from the send button.
            showProgressBar();
            JSONObject rootJsonObject = new JSONObject();
            try {
                rootJsonObject.put("contractPwd", data.getString("contract_password"));
                rootJsonObject.put("msisdn", data.getString(MSISDN_KEY));
                rootJsonObject.put("language", App.getApplication().getLocale());
                rootJsonObject.put("channel", JsonUtils.CHANNEL);
            } catch (JSONException e) {
                // If a put fails, the exception is only printed and the request is still sent with
                // the fields that were already set.
                e.printStackTrace();
            }
            return new HttpsAsyncTaskLoader(getActivity(), "https://ecare.example/mcarev3/api/api/ecare/verifyContractPwd", rootJsonObject);
        }

        @Override
        public void onLoadFinished(@NonNull Loader<JSONObject> loader, @Nullable final JSONObject data) {
            hideProgressBar();
            String returnDescription = null;
            boolean success = false;
            try {
                // Success needs a return code equal to RETURN_CODE_OK. If the data cannot be read,
                // success stays false and returnDescription stays null.
                ReturnInfo info = JsonUtils.extractReturnInfo(data);
                if (info.mReturnCode == ReturnInfo.RETURN_CODE_OK) {
                    success = true;
                } else {
                    returnDescription = info.mDescription;
                }
            } catch (JsonUtils.InvalidDataException e) {
                e.printStackTrace();
            }
            if (success) {
                // The result is posted to the handler rather than acted on in this callback, so
                // the fragment transaction or toast runs on a later pass of the message loop.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Only an "IsCorrect" value of true opens registration, with
                            // hasPassProvided set to true. If the key is missing, the
                            // JSONException is printed and nothing is shown.
                            boolean isCorrect = data.getBoolean("IsCorrect");
                            if (isCorrect) {
                                openRegisterUserFragment(mMsisdn, App.getApplication().getUserToken(), isCorrect);
                            } else {
                                Toast.makeText(getActivity(), getString("invalid_contract_code"), Toast.LENGTH_LONG).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                });
            } else {
                // The server's description is passed to getString as the text key. With no
                // description (for example, unreadable data), the "get_usernames_request_failed"
                // key is used.
                final String errorMessage = getString(returnDescription == null ? "get_usernames_request_failed" : returnDescription);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        displayErrorDialog(errorMessage, ERROR_DIALOG_REQUEST_CODE_VERIFY_CONTRACT_PWD);
                    }
                });
            }
            // The loader is destroyed once its result has been handled, so the old result is not
            // delivered again. The next tap starts a fresh loader through restartLoader.
            LoaderManager.getInstance(ContractPasswordFragment.this).destroyLoader(LOADER_VERIFY_CONTRACT_PWD_ID);
        }

        @Override
        public void onLoaderReset(@NonNull Loader<JSONObject> loader) {}
    };

    private void initLayout(View view) {
        mainScrollView = view.findViewById(R.id.main_scroll_view);
        TextView textViewTitle = view.findViewById(R.id.registerTitleTextView);
        textViewTitle.setText(getString("txt_action_bar_title"));

        mEditTextContractPass = view.findViewById(R.id.editTextContractPassword);
        mEditTextContractPass.setHint(getString("txt_hint_contract_pass"));
        View loginButtonLayout = view.findViewById(R.id.buttonSendContractPass);
        TextView textViewLoginButtonText = loginButtonLayout.findViewById(R.id.button_text_view);
        textViewLoginButtonText.setText(getString("button_contract_pass"));
        loginButtonLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only input of at least two characters is sent. For example, "7" is ignored and
                // "72" starts a request; shorter input gives no feedback.
                if(mEditTextContractPass.getText().toString().length()>1) {
                    Bundle bundle = new Bundle();
                    bundle.putString("contract_password",mEditTextContractPass.getText().toString());
                    bundle.putString(MSISDN_KEY,mMsisdn);
                    // restartLoader replaces any loader already running under this id, so each tap
                    // sends a new request.
                    LoaderManager.getInstance(ContractPasswordFragment.this).restartLoader(LOADER_VERIFY_CONTRACT_PWD_ID, bundle, mLoaderCallbackVerifyContractPwd);
                }
            }
        });

        SpannableString buttonTextLogIn = new SpannableString(getString("txt_log_in_button_text"));
        buttonTextLogIn.setSpan(new UnderlineSpan(), 0, buttonTextLogIn.length(), 0);
        TextView textViewLogIn = view.findViewById(R.id.textView_log_in);
        textViewLogIn.setText(buttonTextLogIn);
        textViewLogIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openLoginFragment();
            }
        });

        TextView storesTitle = view.findViewById(R.id.stores_title_text_view);
        storesTitle.setText(getString("shops"));

        SpannableString underlineText = new SpannableString(getString("txt_log_in_forgot_password"));
        underlineText.setSpan(new UnderlineSpan(), 0, underlineText.length(), 0);
        TextView textViewForgotPassword = view.findViewById(R.id.textView_forgot_password);
        textViewForgotPassword.setText(underlineText);
        textViewForgotPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openForgotPasswordFragment();
            }
        });

        TextView descriptionTextView = view.findViewById(R.id.stores_description_text_view);
        descriptionTextView.setText(getString("vip_stores_front_msg"));

        View storesButton = view.findViewById(R.id.open_stores_blue_layout);
        TextView storeButtonTextView = storesButton.findViewById(R.id.button_text_view);
        storeButtonTextView.setText(getString("look"));

        ImageView map = view.findViewById(R.id.store_map);
        String appTheme = App.getApplication().getApplicationTheme();

        // Only these two theme values pick an image; any other value keeps the image set in the
        // layout.
        if(appTheme.equals("LIGHT_THEME")) {
            map.setImageResource(R.drawable.img_login_stores);
        } else if(appTheme.equals("DARK_THEME")) {
            map.setImageResource(R.drawable.img_login_stores_dark);
        }

        TextView skipTextView = view.findViewById(R.id.textViewSkip);
        SpannableString skipTextSpannable = new SpannableString(getString("next_step"));
        skipTextSpannable.setSpan(new UnderlineSpan(), 0, skipTextSpannable.length(), 0);
        skipTextView.setText(skipTextSpannable);
        skipTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Skipping this optional step opens registration with hasPassProvided false,
                // without calling the server.
                openRegisterUserFragment(mMsisdn, App.getApplication().getUserToken(), false);
            }
        });

        TextView registerDescriptionTextView = view.findViewById(R.id.registerDescriptionTextView);
        registerDescriptionTextView.setText(getString("optional_step"));

        View storesView = view.findViewById(R.id.stores_view);
        storesView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openStoresFragment();
            }
        });

    }


    private void displayErrorDialog(String errorMessage, int requestCode) {
        // The dialog targets this fragment with the given request code.
        DialogFragment dialogErrorFragment = ChoiseDialog.createOkDialog(App.getApplication(), errorMessage);
        dialogErrorFragment.setTargetFragment(this, requestCode);
        dialogErrorFragment.show(getFragmentManager(), null);
    }

    /**
     * Takes a text key and looks it up in the application's strings, not a resource id.
     */
    private String getString(String key) {
        return App.getApplication().getString(key);
    }

    private void showProgressBar() {
        mProgressBar.setVisibility(View.VISIBLE);
    }

    private void hideProgressBar() {
        // INVISIBLE keeps the bar's space in the host layout, unlike GONE.
        mProgressBar.setVisibility(View.INVISIBLE);
    }

    /**
     * Each navigation method replaces the content of fragment_container and adds the change to the
     * back stack, so Back returns to this screen.
     */
    private void openRegisterUserFragment(String msisdn, String token, boolean hasPassProvided) {
        RegisterUserFragment fragment = new RegisterUserFragment();
        Bundle args = new Bundle();
        args.putString(MSISDN_KEY,msisdn);
        args.putString(USER_TOKEN_KEY,token);
        args.putBoolean(HAS_PASS_PROVIDED,hasPassProvided);
        fragment.setArguments(args);
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(R.id.fragment_container, fragment);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    private void openLoginFragment() {
        LogInFragment logInFragment = new LogInFragment();
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(R.id.fragment_container, logInFragment);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    private void openForgotPasswordFragment() {
        RegisterUserMsisdnFragment msisdnFragment = RegisterUserMsisdnFragment.create(RegisterUserMsisdnFragment.VerificationCase.FORGOT_PASSWORD);
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(R.id.fragment_container, msisdnFragment);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    private void openStoresFragment() {
        StoreLocatorFragment storeLocatorFragment = new StoreLocatorFragment();
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(R.id.fragment_container, storeLocatorFragment);
        transaction.addToBackStack(null);
        transaction.commit();
    }


    /**
     * Forwards the current scroll offsets on each scroll change; it uses mCallback, which onAttach
     * guarantees for an attached fragment.
     */
    private ViewTreeObserver.OnScrollChangedListener onScrollChangedListener = new ViewTreeObserver.OnScrollChangedListener() {
        @Override
        public void onScrollChanged() {
            mCallback.onScrollListener(
                    mainScrollView,
                    mainScrollView.getScrollX(),
                    mainScrollView.getScrollY()
            );
        }
    };
}
