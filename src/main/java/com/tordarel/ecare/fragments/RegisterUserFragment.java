/*
 * Runs a sign-up form that collects first and last name, email, username and a password typed
 * twice. Each field is checked when it loses focus and marked with a green or red status icon.
 * Leaving the username field also starts a server loader that checks the name is unique, and its
 * answer sets mIsUsernameUnique, which the register button requires. The register button repeats
 * every check and then starts the registration loader, which sends the request fields filled at
 * that click. Loader results appear in dialogs that report back to this fragment, so
 * onActivityResult either retries registration or restarts the login activity after success.
 */
package com.tordarel.ecare.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.tordarel.ecare.App;
import com.tordarel.ecare.R;
import com.tordarel.ecare.network.HttpsAsyncTaskLoader;
import com.tordarel.ecare.network.RegisterUserRequest;
import com.tordarel.ecare.network.ReturnInfo;
import com.tordarel.ecare.ui.LogInActivity;
import com.tordarel.ecare.util.FirebaseLogHelper;
import com.tordarel.ecare.util.JsonUtils;
import com.tordarel.ecare.util.OnScrollChangedCallback;
import com.tordarel.ecare.util.Utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterUserFragment extends Fragment {

    /**
     * Request codes passed to displayErrorDialog as the dialog's target request code.
     * onActivityResult acts on 0 (retry on cancel) and on 3 (leave after success); nothing there
     * handles 2.
     */
    private static final int ERROR_DIALOG_REQUEST_CODE = 0;
    private static final int ERROR_DIALOG_REQUEST_CODE_IS_USERNAME_UNIQUE = 2;
    private static final int DIALOG_REGISTER_SUCCESS = 3;

    /**
     * Separate ids let the registration loader and the username-check loader exist side by side in
     * this fragment's LoaderManager. Each one is destroyed after its result arrives.
     */
    private static final int LOADER_ID = 0;
    private static final int LOADER_ID_IS_USERNAME_UNIQUE = 1;

    private RelativeLayout storesLayout;
    private View mProgressBar;
    private View mButtonRegister;
    private TextView mTextViewRegisterHeaderTitle;
    private TextView mTextViewHeaderTitle;
    private TextView mTextViewForgotPassword;
    private TextView mTextViewLogIn;
    private EditText mEditTextUsername;
    private EditText mEditTextPassword;
    private EditText mEditTextConfirmPassword;
    private EditText mEditTextEmail;
    private EditText mEditTextFirstName;
    private EditText mEditTextLastName;
    /**
     * Created in onCreate, filled from the fields at each register click, and serialized by
     * createParamsRegisterUser when the registration loader is created. A retry therefore sends
     * the values from the last click.
     */
    private RegisterUserRequest userRequest;
    /**
     * Bound to the thread that constructs the fragment. Loader results post their dialog work
     * through it, and onPause drops anything still queued.
     */
    private Handler mHandler = new Handler();
    /**
     * Changed only by a successful reply from the uniqueness loader, to true or false; a failed
     * check leaves the previous value. The register button refuses to submit while it is false.
     */
    private boolean mIsUsernameUnique = false;
    private InfoDialog infoDialog;
    private Tracker mTracker;
    private ScrollView mainScrollView;
    /**
     * Host activity, cast in onAttach and cleared in onDetach. It receives the scroll view and its
     * offsets.
     */
    private OnScrollChangedCallback mCallback;
    private ImageView image_view_register_user_username, image_view_register_user_password, image_view_register_user_email,
            image_view_register_user_confirm_password, image_view_register_user_first_name, image_view_register_user_last_name;

    /**
     * Arguments are read under the keys "hasPassProvided" (in onCreate) and "msisdn" (on register
     * click and after success), so callers should supply both.
     */
    public static RegisterUserFragment newInstance(Bundle bundle) {
        RegisterUserFragment f = new RegisterUserFragment();
        f.setArguments(bundle);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.register_user_layout_fragment, null);
        initRegisterUserLayout(view);
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Arguments may be null here. A missing bundle or key leaves hasPassProvided false,
        // because Bundle.getBoolean defaults to false.
        Bundle bundle = getArguments();

        userRequest = new RegisterUserRequest();

        if (bundle != null) {

            userRequest.hasPassProvided = bundle.getBoolean("hasPassProvided");
        }

        mTracker = App.getApplication().getDefaultTracker();

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            mCallback = (OnScrollChangedCallback) context;
        } catch (ClassCastException e) {
            throw new RuntimeException("Must implement callback");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        mCallback = null; // => avoid leaking
    }

    @Override
    public void onResume() {
        // The scroll listener added here is removed in onPause, so the two calls must stay paired
        // to avoid registering it twice.
        super.onResume();

        // Start listening for scroll changes
        mainScrollView.getViewTreeObserver().addOnScrollChangedListener(onScrollChangedListener);

        // Inform the Activity about the scroll state
        mCallback.onScrollListener(mainScrollView, 0, 0);
        // The screen view is reported to both analytics paths on every resume.
        mTracker.setScreenName("Register User Screen");
        FirebaseLogHelper.screenEvent(getActivity(), "Register User Screen");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        // If the registration loader still exists, a request started before a pause or
        // configuration change is still pending. The spinner is shown again and the callbacks are
        // reconnected; initLoader reuses that loader rather than sending a new request.
        LoaderManager loaderManager = LoaderManager.getInstance(this);
        Loader<Object> loader = (Loader<Object>) loaderManager.getLoader(LOADER_ID);
        if (loader != null) {
            showProgressBar();
            loaderManager.initLoader(LOADER_ID, null, mLoaderCallbacks);
        }

    }

    // Listen for scroll changes
    private ViewTreeObserver.OnScrollChangedListener onScrollChangedListener = new ViewTreeObserver.OnScrollChangedListener() {
        @Override
        public void onScrollChanged() {

            // Inform the Activity about the scroll state
            mCallback.onScrollListener(mainScrollView, mainScrollView.getScrollX(), mainScrollView.getScrollY());

        }
    };

    @Override
    public void onPause() {

        // Drops queued dialog runnables from the loader callbacks so that no dialog is shown while
        // the fragment is paused.
        mHandler.removeCallbacksAndMessages(null);

        // Stop listening for scroll changes
        mainScrollView.getViewTreeObserver().removeOnScrollChangedListener(onScrollChangedListener);

        // The spinner is hidden on pause. onResume shows it again only if the registration loader
        // is still present.
        hideProgressBar();

        super.onPause();
    }

    /**
     * mProgressBar is assigned in onActivityCreated, so these helpers must not run before that.
     */
    private void showProgressBar() {
        mProgressBar.setVisibility(View.VISIBLE);
    }

    private void hideProgressBar() {
        mProgressBar.setVisibility(View.INVISIBLE);
    }

    /**
     * The spinner lives in the root view of the whole window, not in this fragment's layout. It is
     * therefore looked up from getView().getRootView() once the view exists.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getView() != null) {
            View rootView = getView().getRootView();
            mProgressBar = rootView.findViewById(R.id.progress_bar);
        }
    }

    /**
     * Resolves text through App by string key rather than by Android resource id; every label,
     * hint and dialog text here comes through this method. It overloads Fragment.getString(int)
     * rather than overriding it.
     */
    private String getString(String key) {
        return App.getApplication().getString(key);
    }

    private boolean isValidEmail(CharSequence target) {
        if (TextUtils.isEmpty(target)) {
            return false;
        } else {
            return Patterns.EMAIL_ADDRESS.matcher(target).matches();
        }
    }

    /**
     * Binds every view, sets texts from string keys, hides the status icons and attaches
     * listeners. It is called from onCreateView before the view is returned, so all view fields
     * are set by the time any lifecycle method after it runs.
     */
    private void initRegisterUserLayout(View view) {

        mainScrollView = view.findViewById(R.id.main_scroll_view);
        mTextViewRegisterHeaderTitle = view.findViewById(R.id.textViewRegisterTitle);
        mTextViewHeaderTitle = view.findViewById(R.id.title_header_text);
        mTextViewRegisterHeaderTitle.setText(getString("txt_action_bar_title"));
        mTextViewLogIn = view.findViewById(R.id.textView_registration_log_in);
        mTextViewLogIn.setPaintFlags(mTextViewLogIn.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        mTextViewLogIn.setText(getString("txt_log_in_button_text"));
        mTextViewForgotPassword = view.findViewById(R.id.textView_registration_forgot_password);
        mTextViewForgotPassword.setText(getString("txt_log_in_forgot_password"));
        mTextViewForgotPassword.setPaintFlags(mTextViewForgotPassword.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        mEditTextUsername = view.findViewById(R.id.editText_register_user_username);
        mEditTextUsername.setHint(getString("txt_log_in_username_hint"));
        mEditTextPassword = view.findViewById(R.id.editText_register_user_password);
        mEditTextPassword.setHint(getString("txt_log_in_password_hint"));
        mEditTextConfirmPassword = view.findViewById(R.id.editText_register_user_confirm_password);
        mEditTextConfirmPassword.setHint(getString("txt_log_in_confirm_password_hint"));
        mEditTextEmail = view.findViewById(R.id.editText_register_user_email);
        mEditTextEmail.setHint(getString("txt_log_in_email_hint"));
        mEditTextFirstName = view.findViewById(R.id.editText_register_user_first_name);
        mEditTextFirstName.setHint(getString("txt_first_name_hint"));
        mEditTextLastName = view.findViewById(R.id.editText_register_user_last_name);
        mEditTextLastName.setHint(getString("txt_last_name_hint"));
        mButtonRegister = view.findViewById(R.id.button_register_user);

        TextView txt_title = view.findViewById(R.id.stores_title_text_view);
        txt_title.setText(getString("shops"));
        TextView txt_bottom_title = view.findViewById(R.id.txt_bottom_stores);
        txt_bottom_title.setText(getString("stores"));
        TextView txt_description = view.findViewById(R.id.stores_description_text_view);
        txt_description.setText(getString("vip_stores_front_msg"));

        ImageView store_map = view.findViewById(R.id.store_map);

        // Only the two named themes change the map image; any other value keeps the layout's own
        // drawable.
        String theme = App.getApplication().getApplicationTheme();

        if (theme.equals("LIGHT_THEME")) {
            store_map.setImageResource(R.drawable.img_login_stores);
        } else if (theme.equals("DARK_THEME")) {
            store_map.setImageResource(R.drawable.img_login_stores_dark);
        }

        // Status icons start hidden. They appear only once a field has been checked on focus loss
        // or by the register button.
        image_view_register_user_first_name = view.findViewById(R.id.image_view_register_user_first_name);
        image_view_register_user_first_name.setVisibility(View.GONE);
        image_view_register_user_last_name = view.findViewById(R.id.image_view_register_user_last_name);
        image_view_register_user_last_name.setVisibility(View.GONE);
        image_view_register_user_email = view.findViewById(R.id.image_view_register_user_email);
        image_view_register_user_email.setVisibility(View.GONE);
        image_view_register_user_username = view.findViewById(R.id.image_view_register_user_username);
        image_view_register_user_username.setVisibility(View.GONE);
        image_view_register_user_password = view.findViewById(R.id.image_view_register_user_password);
        image_view_register_user_password.setVisibility(View.GONE);
        image_view_register_user_confirm_password = view.findViewById(R.id.image_view_register_user_confirm_password);
        image_view_register_user_confirm_password.setVisibility(View.GONE);

        // Both the stores card and its inner layout (further below) open the store locator.
        storesLayout = view.findViewById(R.id.stores_view);
        storesLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openStoresFragment();
            }
        });
        // The register button is a composite view, and its label lives in a child text view.
        TextView buttonRegisterText = mButtonRegister.findViewById(R.id.button_text_view);
        buttonRegisterText.setText(getString("txt_button_register_user"));

        mTextViewForgotPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                openRegistrationFragment(RegisterUserMsisdnFragment.VerificationCase.FORGOT_PASSWORD);
            }
        });

        mTextViewLogIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                openLogInFragment();
            }
        });

        // The username is checked on focus loss. A name that passes isUsernameValid starts the
        // server uniqueness check, whose result sets the icon and mIsUsernameUnique. A name that
        // fails gets a red icon and the policy dialog, and no request is made.
        mEditTextUsername.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            int count = 0;

            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                if (!hasFocus) {
                    String username = mEditTextUsername.getText().toString();

                    if (isUsernameValid(username)) {
                        Bundle bundle = new Bundle();
                        bundle.putString("username", mEditTextUsername.getText().toString());
                        LoaderManager loaderManager = LoaderManager.getInstance(RegisterUserFragment.this);
                        // initLoader with an id that still exists would reuse that loader instead
                        // of sending again. The callbacks destroy the loader after each result, so
                        // every valid focus loss makes a fresh request.
                        loaderManager.initLoader(LOADER_ID_IS_USERNAME_UNIQUE, bundle, mLoaderCallbacksIsUniqueUsername);
                    } else {

                        image_view_register_user_username.setImageDrawable(getResources().getDrawable(R.drawable.ic_exclamation_red));
                        image_view_register_user_username.setVisibility(View.VISIBLE);
                        showInfoDialog(getString("txt_username_policy"), getString("txt_username_policy_message"));
                    }
                    // Clears an earlier "required" error from the register button once something
                    // is typed, even when the name still fails the policy.
                    if (username.length() > 0) {
                        mEditTextUsername.setError(null);
                    }
                }
            }
        });

        // On focus loss, a password that passes isPasswordValid gets a green icon, and the confirm
        // field also turns green if it already holds the same text. Otherwise the field gets a red
        // icon and the policy message as its error.
        mEditTextPassword.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                                                       @Override
                                                       public void onFocusChange(View v, boolean hasFocus) {
                                                           if (!hasFocus) {
                                                               boolean isPassValid = isPasswordValid(mEditTextPassword.getText().toString());
                                                               if (isPassValid) {

                                                                   image_view_register_user_password.setImageDrawable(getResources().getDrawable(R.drawable.ic_checkmark_green));
                                                                   image_view_register_user_password.setVisibility(View.VISIBLE);
                                                                   // Clearing the listener undoes the click handler
                                                                   // that the failure branch below sets.
                                                                   image_view_register_user_password.setOnClickListener(null);
                                                                   if (mEditTextPassword.getText().toString().equals(mEditTextConfirmPassword.getText().toString())) {
                                                                       image_view_register_user_confirm_password.setImageDrawable(getResources().getDrawable(R.drawable.ic_checkmark_green));
                                                                       image_view_register_user_confirm_password.setVisibility(View.VISIBLE);

                                                                   }

                                                               } else {

                                                                   image_view_register_user_password.setImageDrawable(getResources().getDrawable(R.drawable.ic_exclamation_red));
                                                                   image_view_register_user_password.setVisibility(View.VISIBLE);
                                                                   image_view_register_user_password.setOnClickListener(new View.OnClickListener() {
                                                                       @Override
                                                                       public void onClick(View v) {
                                                                       }
                                                                   });

                                                                   mEditTextPassword.setError(getString("txt_password_policy_message"), getResources().getDrawable(R.drawable.ic_exclamation_red_error));


                                                               }
                                                           }
                                                       }
                                                   }

        );

        // The confirm field turns green only when it meets the password policy and also equals the
        // password; the password icon is then set green too. A failure marks the confirm field red
        // with the policy message, even when the cause is only a mismatch.
        mEditTextConfirmPassword.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                                                              @Override
                                                              public void onFocusChange(View v, boolean hasFocus) {
                                                                  if (!hasFocus) {

                                                                      boolean isPassButtonValid = (isPasswordValid(mEditTextConfirmPassword.getText().toString())) && (mEditTextConfirmPassword.getText().toString().equals(mEditTextPassword.getText().toString()));

                                                                      if (isPassButtonValid) {


                                                                          image_view_register_user_confirm_password.setImageDrawable(getResources().getDrawable(R.drawable.ic_checkmark_green));
                                                                          image_view_register_user_confirm_password.setVisibility(View.VISIBLE);
                                                                          image_view_register_user_confirm_password.setOnClickListener(null);
                                                                          if (mEditTextPassword.getText().toString().equals(mEditTextConfirmPassword.getText().toString())) {
                                                                              image_view_register_user_password.setImageDrawable(getResources().getDrawable(R.drawable.ic_checkmark_green));
                                                                              image_view_register_user_password.setVisibility(View.VISIBLE);
                                                                          }
                                                                      } else {

                                                                          image_view_register_user_confirm_password.setImageDrawable(getResources().getDrawable(R.drawable.ic_exclamation_red));
                                                                          image_view_register_user_confirm_password.setVisibility(View.VISIBLE);
                                                                          mEditTextConfirmPassword.setError(getString("txt_password_policy_message"), getResources().getDrawable(R.drawable.ic_exclamation_red_error));
                                                                          image_view_register_user_confirm_password.setOnClickListener(new View.OnClickListener() {
                                                                              @Override
                                                                              public void onClick(View v) {
                                                                              }
                                                                          });


                                                                      }
                                                                  }
                                                              }
                                                          }

        );
        // The email icon reflects isValidEmail on focus loss. The error from the register button
        // is cleared once any text is present, even if the address is still invalid.
        mEditTextEmail.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                if (!hasFocus) {

                    if (isValidEmail(mEditTextEmail.getText().toString())) {

                        image_view_register_user_email.setImageDrawable(getResources().getDrawable(R.drawable.ic_valid_password_check_mark));
                        image_view_register_user_email.setVisibility(View.VISIBLE);

                    } else {
                        image_view_register_user_email.setImageDrawable(getResources().getDrawable(R.drawable.ic_exclamation_red));
                        image_view_register_user_email.setVisibility(View.VISIBLE);


                    }

                    if (mEditTextEmail.getText().toString().length() > 0) {
                        mEditTextEmail.setError(null);
                    }
                }
            }
        });
        // Because of trim(), a name made only of spaces counts as empty for the icon.
        mEditTextFirstName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                if (!hasFocus) {

                    if (!mEditTextFirstName.getText().toString().trim().isEmpty()) {

                        image_view_register_user_first_name.setImageDrawable(getResources().getDrawable(R.drawable.ic_checkmark_green));
                        image_view_register_user_first_name.setVisibility(View.VISIBLE);

                    } else {
                        image_view_register_user_first_name.setImageDrawable(getResources().getDrawable(R.drawable.ic_exclamation_red));
                        image_view_register_user_first_name.setVisibility(View.VISIBLE);
                    }

                }
                // Runs on any focus change, including gaining focus, and uses the untrimmed
                // length. A name made of spaces therefore clears the error while keeping the red
                // icon.
                if (mEditTextFirstName.getText().toString().length() > 0) {

                    mEditTextFirstName.setError(null);

                }
            }

        });
        mEditTextLastName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                if (!hasFocus) {

                    if (!mEditTextLastName.getText().toString().trim().isEmpty()) {

                        image_view_register_user_last_name.setImageDrawable(getResources().getDrawable(R.drawable.ic_checkmark_green));
                        image_view_register_user_last_name.setVisibility(View.VISIBLE);


                    } else {
                        image_view_register_user_last_name.setImageDrawable(getResources().getDrawable(R.drawable.ic_exclamation_red));
                        image_view_register_user_last_name.setVisibility(View.VISIBLE);

                    }

                }
                // As with the first name, any focus change with non-empty untrimmed text clears
                // the error.
                if (mEditTextLastName.getText().toString().length() > 0) {

                    mEditTextLastName.setError(null);

                }
            }

        });

        // On register click, all fields are copied into userRequest. The handler then either flags
        // empty fields, starts registration, or explains the first failing rule in a dialog.
        mButtonRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Bundle arguments = getArguments();

                // getArguments() is used here without a null check, so the fragment must be
                // created with arguments. The msisdn goes into the request unchanged.
                String msisdn = arguments.getString("msisdn");

                userRequest.email = mEditTextEmail.getText().toString();
                userRequest.username = mEditTextUsername.getText().toString();
                userRequest.password = mEditTextPassword.getText().toString();
                userRequest.msisdn = msisdn;
                userRequest.firstName = mEditTextFirstName.getText().toString();
                userRequest.lastName = mEditTextLastName.getText().toString();

                boolean isEmailValid = isValidEmail(userRequest.email);

                // This branch runs only when username, password, confirm and email are all empty.
                // Those four are then always flagged as required, and first and last name are
                // flagged only if they are empty too.
                if (userRequest.username.length() == 0 && userRequest.password.length() == 0 && mEditTextConfirmPassword.length() == 0 &&
                        userRequest.email.length() == 0) {

                    String error = getString("required_field");

                    if (userRequest.firstName.length() == 0) {
                        image_view_register_user_first_name.setImageDrawable(getResources().getDrawable(R.drawable.ic_exclamation_red));
                        image_view_register_user_first_name.setVisibility(View.VISIBLE);
                        mEditTextFirstName.setError(error, getResources().getDrawable(R.drawable.ic_exclamation_red_error));
                    }
                    if (userRequest.lastName.length() == 0) {
                        image_view_register_user_last_name.setImageDrawable(getResources().getDrawable(R.drawable.ic_exclamation_red));
                        image_view_register_user_last_name.setVisibility(View.VISIBLE);
                        mEditTextLastName.setError(error, getResources().getDrawable(R.drawable.ic_exclamation_red_error));
                    }
                    if (userRequest.username.length() == 0) {
                        image_view_register_user_username.setImageDrawable(getResources().getDrawable(R.drawable.ic_exclamation_red));
                        image_view_register_user_username.setVisibility(View.VISIBLE);
                        mEditTextUsername.setError(error, getResources().getDrawable(R.drawable.ic_exclamation_red_error));
                    }
                    if (userRequest.email.length() == 0) {
                        image_view_register_user_email.setImageDrawable(getResources().getDrawable(R.drawable.ic_exclamation_red));
                        image_view_register_user_email.setVisibility(View.VISIBLE);
                        mEditTextEmail.setError(error, getResources().getDrawable(R.drawable.ic_exclamation_red_error));
                    }
                    if (userRequest.password.length() == 0) {
                        image_view_register_user_password.setImageDrawable(getResources().getDrawable(R.drawable.ic_exclamation_red));
                        image_view_register_user_password.setVisibility(View.VISIBLE);
                        mEditTextPassword.setError(error, getResources().getDrawable(R.drawable.ic_exclamation_red_error));
                    }
                    if (mEditTextConfirmPassword.length() == 0) {
                        image_view_register_user_confirm_password.setImageDrawable(getResources().getDrawable(R.drawable.ic_exclamation_red));
                        image_view_register_user_confirm_password.setVisibility(View.VISIBLE);
                        mEditTextConfirmPassword.setError(error, getResources().getDrawable(R.drawable.ic_exclamation_red_error));
                    }

                } else {

                    String username = mEditTextUsername.getText().toString();
                    String password1 = mEditTextPassword.getText().toString();
                    String password2 = mEditTextConfirmPassword.getText().toString();

                    // Names here use the raw length, so unlike in the focus listeners a name made
                    // of spaces counts as filled.
                    boolean isFirstNameFilled = mEditTextFirstName.getText().toString().length() > 0;
                    boolean isLastNameFilled = mEditTextLastName.getText().toString().length() > 0;


                    if (isFirstNameFilled && isLastNameFilled &&

                            isUsernameValid(mEditTextUsername.getText().toString()) &&
                            mIsUsernameUnique &&
                            password1.equals(password2)
                            && isPasswordValid(password1) && isPasswordValid(password2) && !password1.equals(username) && isEmailValid) {

                        mTracker.send(new HitBuilders.EventBuilder()
                                .setCategory("ui_action")
                                .setLabel("Sign Up")
                                .setAction("button_press")
                                .build());
                        FirebaseLogHelper.buttonPressEvent("Sign Up");

                        LoaderManager loaderManager = LoaderManager.getInstance(RegisterUserFragment.this);
                        // initLoader starts the request only if no registration loader exists.
                        // onLoadFinished destroys the loader, so a later click sends again.
                        loaderManager.initLoader(LOADER_ID, null, mLoaderCallbacks);

                    } else {

                        // Only the first failing rule in this order is reported. For example,
                        // mismatched passwords together with a bad email shows only the mismatch
                        // dialog.
                        if (!password1.equals(password2)) {
                            showInfoDialog(getString("txt_password_error"), getString("txt_password_error_message"));
                        } else if (isPasswordValid(password1) && isPasswordValid(password2)) {
                            // Passwords that break the policy are already flagged on their fields
                            if (password1.equals(username)) {
                                // A password equal to the username is reported with the policy
                                // message under a change-password title.
                                showInfoDialog(getString("change_password"), getString("txt_password_policy_message"));
                            } else if (!isEmailValid) {

                                showInfoDialog(getString("txt_email_error"), getString("txt_email_error_message"));

                            } else if (!isUsernameValid(username)) {
                                showInfoDialog(getString("txt_username_policy"), getString("txt_username_policy_message"));
                            } else if (!mIsUsernameUnique) {
                                // Also reached when no successful uniqueness answer has arrived
                                // yet, because mIsUsernameUnique starts false.
                                showInfoDialog(getString("txt_username_policy"), getString("username_already_exists"));
                            } else if (!isFirstNameFilled) {
                                String error = getString("required_field");
                                image_view_register_user_first_name.setImageDrawable(getResources().getDrawable(R.drawable.ic_exclamation_red));
                                image_view_register_user_first_name.setVisibility(View.VISIBLE);
                                mEditTextFirstName.setError(error, getResources().getDrawable(R.drawable.ic_exclamation_red_error));
                            } else if (!isLastNameFilled) {
                                String error = getString("required_field");
                                image_view_register_user_last_name.setImageDrawable(getResources().getDrawable(R.drawable.ic_exclamation_red));
                                image_view_register_user_last_name.setVisibility(View.VISIBLE);
                                mEditTextLastName.setError(error, getResources().getDrawable(R.drawable.ic_exclamation_red_error));
                            }
                        }
                    }
                }
            }
        });
        LinearLayout layout = view.findViewById(R.id.stores_main_layout);
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                openStoresFragment();
            }
        });

    }

    /**
     * Each navigation helper replaces this fragment in the activity's container and adds the
     * transaction to the back stack, so Back returns to the form.
     */
    private void openRegistrationFragment(RegisterUserMsisdnFragment.VerificationCase verificationCase) {
        RegisterUserMsisdnFragment registerUserMsisdnFragment = RegisterUserMsisdnFragment.create(verificationCase);

        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.fragment_container, registerUserMsisdnFragment);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    private void openLogInFragment() {
        LogInFragment logInFragment = new LogInFragment();

        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.fragment_container, logInFragment);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    /**
     * The host must be a LogInActivity, because the cast throws otherwise. Its scroll setting is
     * turned off before the store locator is shown.
     */
    private void openStoresFragment() {
        ((LogInActivity) getActivity()).setOnStartScrollAttributs(false);
        StoreLocatorFragment storeLocatorFragment = new StoreLocatorFragment();

        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.fragment_container, storeLocatorFragment);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    // validating password
    public boolean isPasswordValid(String password) {

        // Password rule: at least 8 characters, with at least one letter, one digit and one of the
        // symbols in this class; capitalFlag counts letters of either case. For example,
        // "secret12!" has 9 characters, 6 letters, 2 digits and '!', so it is valid, while
        // "secret123" has no symbol and fails.
        Pattern p = Pattern.compile("[!@#$%^&*._-]");
        char ch;
        int capitalFlag = 0;
        int digitsCount = 0;


        for (int i = 0; i < password.length(); i++) {
            ch = password.charAt(i);
            if (Character.isLetter(ch)) {
                capitalFlag++;

            }
            if (Character.isDigit(ch)) {
                digitsCount++;
            }
        }

        // find() looks for a symbol anywhere in the password; the whole string does not have to
        // match.
        Matcher matcher = p.matcher(password);
        return password.length() >= 8 && capitalFlag > 0 && digitsCount > 0 &&
                matcher.find();
    }

    /**
     * Username rule: at least 4 characters, including at least one letter; digits and other
     * characters are allowed. For example, "ab12" passes, "1234" fails (no letter) and "abc" fails
     * (too short).
     */
    public boolean isUsernameValid(String username) {

        int capFlag = 0;
        char ch;

        for (int j = 0; j < username.length(); j++) {

            ch = username.charAt(j);
            if (Character.isLetter(ch)) {
                capFlag++;

            }

        }
        return ((username.length() >= 4) && (capFlag >= 1));

    }

    /**
     * Info dialogs use a fixed tag and receive App by casting the activity's application, so the
     * fragment must be attached to an activity.
     */
    private void showInfoDialog(String title, String message) {

        String dialogTag = "PasswordInfoDialog";

        InfoDialog dialog = InfoDialog.createInfoDialog((App) getActivity().getApplication(), title, message);
        dialog.show(getFragmentManager(), dialogTag);
    }

    /**
     * Registration loader callbacks build the HTTPS request from userRequest, then turn the
     * server's return info into a success dialog or an error dialog.
     */
    private LoaderManager.LoaderCallbacks<JSONObject> mLoaderCallbacks =
            new LoaderManager.LoaderCallbacks<JSONObject>() {
                @Override
                public Loader<JSONObject> onCreateLoader(int id, Bundle args) {

                    // The spinner is shown here because onCreateLoader runs for each new request,
                    // including the retry from onActivityResult.
                    showProgressBar();

                    // The request body is built at this point from userRequest, so values changed
                    // after this call are not sent by this loader.
                    Loader<JSONObject> loader = new HttpsAsyncTaskLoader(getActivity(), "https://www.ecare.example/mcarev3/api/api/ecare/registerUser", createParamsRegisterUser(userRequest));

                    return loader;
                }

                @Override
                public void onLoadFinished(Loader<JSONObject> loader, JSONObject data) {

                    String errorMessage = null;
                    boolean isSuccess = true;

                    try {
                        // A parse failure is treated like a server error but has no description,
                        // which later selects the generic failure text.
                        ReturnInfo returnInfo = JsonUtils.extractReturnInfo(data);

                        if (returnInfo.mReturnCode == ReturnInfo.RETURN_CODE_OK) {

                            isSuccess = true;
                        } else {

                            isSuccess = false;

                            errorMessage = returnInfo.mDescription;
                        }

                    } catch (JsonUtils.InvalidDataException e) {
                        e.printStackTrace();
                        isSuccess = false;
                    }

                    // Dialogs are posted to the handler instead of being shown directly. Showing
                    // them, which is a fragment transaction, therefore happens after
                    // onLoadFinished has returned.
                    if (isSuccess) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                Bundle bundle = getArguments();

                                // The msisdn argument decides which registration event is logged
                                // below.
                                final String phoneNumber = bundle.getString("msisdn");

                                // A non-null marker means registration started from a
                                // create-username prompt. Its value picks the analytics event, and
                                // any other value logs nothing. In every case the marker is then
                                // cleared and the without-username login flag is reset.
                                if (App.getApplication().getRegistrationFromCreateUsername() != null) {
                                    String login_createUsername = App.getApplication().getRegistrationFromCreateUsername();

                                    switch (login_createUsername) {
                                        case "createUsernameFromSettings":
                                            mTracker.send(new HitBuilders.EventBuilder()
                                                    .setCategory("Povekje")
                                                    .setLabel("Create_Profile_Settings_YES_successful")
                                                    .setAction("Create_Profile_Settings_YES_successful")
                                                    .build());
                                            FirebaseLogHelper.eventStatusEventWithCategory("Create_Profile_Settings_YES_successful", "Povekje");
                                            break;
                                        case "createUsernameFromLogin":
                                            mTracker.send(new HitBuilders.EventBuilder()
                                                    .setCategory("Before Login")
                                                    .setLabel("Create_Profile_Banner_YES_successful")
                                                    .setAction("Create_Profile_Banner_YES_successful")
                                                    .build());
                                            FirebaseLogHelper.eventStatusEventWithCategory("Create_Profile_Banner_YES_successful", "Before Login");

                                            break;

                                    }

                                    App.getApplication().saveUserLoggedInWithoutUsername(false);
                                    App.getApplication().setRegistrationFromCreateUsername(null);
                                }

                                // Utils.isMobileNumber selects between the two success event
                                // names.
                                if (Utils.isMobileNumber(phoneNumber)) {

                                    FirebaseLogHelper.eventStatusEventWithCategory("Registration_mobile_successfull", "Registration");
                                } else {
                                    FirebaseLogHelper.eventStatusEventWithCategory("Registration_fix_pin_successful", "Registration");

                                }
                                // The success dialog's request code makes onActivityResult restart
                                // LogInActivity when the dialog closes.
                                displayErrorDialog(getString("registration_successful"), DIALOG_REGISTER_SUCCESS);
                            }

                        });

                    } else {

                        // The server's description is looked up as a string key through App. When
                        // there is no description, including after a parse failure, the generic
                        // failure key is used.
                        final String errorMsg = getString(errorMessage == null ? "register_user_request_failed" : errorMessage);
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {

                                displayErrorDialog(errorMsg, ERROR_DIALOG_REQUEST_CODE);
                            }
                        });
                    }

                    // destroyLoader removes the finished request so that the next initLoader with
                    // LOADER_ID sends a new one. It also means onResume no longer finds the loader
                    // and does not show the spinner again.
                    hideProgressBar();

                    LoaderManager loaderManager = LoaderManager.getInstance(RegisterUserFragment.this);
                    loaderManager.destroyLoader(LOADER_ID);
                }

                @Override
                public void onLoaderReset(Loader<JSONObject> loader) {
                }
            };

    /**
     * Username uniqueness loader: it sends the typed username together with the msisdn held by App
     * (not the one in the fragment arguments), the locale and the channel. The answer is recorded
     * in mIsUsernameUnique and shown on the username icon.
     */
    private LoaderManager.LoaderCallbacks<JSONObject> mLoaderCallbacksIsUniqueUsername =
            new LoaderManager.LoaderCallbacks<JSONObject>() {
                @Override
                public Loader<JSONObject> onCreateLoader(int id, Bundle args) {

                    showProgressBar();
                    // A JSONException leaves the object partly filled, and the request is still
                    // sent.
                    JSONObject object = new JSONObject();
                    try {
                        object.put("username", args.getString("username"));
                        object.put("msisdn", App.getApplication().getMsisdn());
                        object.put("language", App.getApplication().getLocale());
                        object.put("channel", JsonUtils.CHANNEL);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    Loader<JSONObject> loader = new HttpsAsyncTaskLoader(getActivity(), "https://www.ecare.example/mcarev3/api/api/ecare/isUniqueUsername", object);

                    return loader;
                }

                @Override
                public void onLoadFinished(Loader<JSONObject> loader, JSONObject data) {
                    String errorMessage = null;
                    boolean isSuccess = false;
                    boolean isUsernameUnique = false;

                    try {
                        ReturnInfo returnInfo = JsonUtils.extractReturnInfo(data);

                        if (returnInfo.mReturnCode == ReturnInfo.RETURN_CODE_OK) {

                            // getBoolean throws JSONException when IsUnique is missing or not
                            // convertible to a boolean. isSuccess then stays false and the generic
                            // check-failed text is shown.
                            isUsernameUnique = data.getBoolean("IsUnique");
                            isSuccess = true;
                        } else {

                            isSuccess = false;
                            errorMessage = returnInfo.mDescription;
                        }

                    } catch (JsonUtils.InvalidDataException e) {
                        e.printStackTrace();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // Only a successful reply changes mIsUsernameUnique. The failure branch below
                    // only marks the icon red and shows the error.
                    if (isSuccess) {

                        final boolean finalIsUsernameUnique = isUsernameUnique;
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {

                                if (!finalIsUsernameUnique) {
                                    mIsUsernameUnique = false;
                                    image_view_register_user_username.setImageDrawable(getResources().getDrawable(R.drawable.ic_exclamation_red));
                                    image_view_register_user_username.setVisibility(View.VISIBLE);
                                    displayErrorDialog(getString("username_already_exists"), ERROR_DIALOG_REQUEST_CODE_IS_USERNAME_UNIQUE);
                                } else {
                                    mIsUsernameUnique = true;
                                    image_view_register_user_username.setImageDrawable(getResources().getDrawable(R.drawable.ic_checkmark_green));
                                    image_view_register_user_username.setVisibility(View.VISIBLE);
                                }
                            }
                        });


                    } else {

                        // As in registration, the server description is used as a string key, with
                        // the generic key as a fallback.
                        final String error = getString(errorMessage == null ? "is_unique_username_request_failed" : errorMessage);

                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                image_view_register_user_username.setImageDrawable(getResources().getDrawable(R.drawable.ic_exclamation_red));
                                image_view_register_user_username.setVisibility(View.VISIBLE);
                                displayErrorDialog(error, ERROR_DIALOG_REQUEST_CODE_IS_USERNAME_UNIQUE);
                            }
                        });
                    }

                    // Destroying the loader lets the next focus loss start a new check instead of
                    // receiving this cached result.
                    hideProgressBar();

                    LoaderManager loaderManager = LoaderManager.getInstance(RegisterUserFragment.this);
                    loaderManager.destroyLoader(LOADER_ID_IS_USERNAME_UNIQUE);
                }

                @Override
                public void onLoaderReset(Loader<JSONObject> loader) {
                }
            };

    /**
     * Builds the registration body, with key names, including the capitalised "LastName", sent
     * exactly as written. isContractPwdEntered carries the hasPassProvided argument. A
     * JSONException is logged and the partly filled object is returned.
     */
    private JSONObject createParamsRegisterUser(RegisterUserRequest request) {
        JSONObject object = new JSONObject();
        try {
            object.put("msisdn", request.msisdn);
            object.put("username", request.username);
            object.put("password", request.password);
            object.put("isContractPwdEntered", request.hasPassProvided);
            object.put("email", request.email);
            object.put("firstName", request.firstName);
            object.put("LastName", request.lastName);
            object.put("channel", JsonUtils.CHANNEL);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object;
    }

    /**
     * Receives the closing result from dialogs that displayErrorDialog targets at this fragment.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // When the registration error dialog returns RESULT_CANCELED, the request is retried.
        // restartLoader discards any existing loader and creates a new request from the current
        // userRequest.
        if (requestCode == ERROR_DIALOG_REQUEST_CODE && resultCode == Activity.RESULT_CANCELED) {

            LoaderManager loaderManager = LoaderManager.getInstance(this);
            loaderManager.restartLoader(LOADER_ID, null, mLoaderCallbacks);
        }

        // Any result code from the success dialog leads here: the current activity is finished and
        // a fresh LogInActivity is started.
        if (requestCode == DIALOG_REGISTER_SUCCESS) {

            // Skipped when the fragment is already detached, because both calls need the activity.
            if (getActivity() != null) {

                Intent intent = new Intent(getActivity(), LogInActivity.class);
                getActivity().finish();
                startActivity(intent);

            }
        }
    }

    /**
     * Does nothing when there is no FragmentManager, so a late result shows no dialog.
     * setTargetFragment routes the dialog's result back to onActivityResult with the given request
     * code.
     */
    private void displayErrorDialog(String errorMessage, int requestCode) {
        if (getFragmentManager() != null) {

            DialogFragment chooseDialog = ChoiseDialog.createOkDialog(App.getApplication(), errorMessage);

            chooseDialog.setTargetFragment(this, requestCode);

            chooseDialog.show(getFragmentManager(), null);
        }
    }
}
