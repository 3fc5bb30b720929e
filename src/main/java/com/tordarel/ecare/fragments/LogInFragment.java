/*
 * Runs the login screen: it builds the form and side drawer, checks the input, and sends login
 * requests through a chain of loaders. A username login goes to the standard endpoint and an
 * email-shaped name goes to the alias endpoint. A successful login stores session data in the App
 * and starts the subscriber-info loader. For non-prepaid profiles that loader starts the account
 * ban/ben/msisdn loader, and both chains end in the activity's menu request. Network login over
 * cellular data goes to a status fragment instead. Deferred UI work goes through one Handler, and
 * the shared progress bar is looked up in onActivityCreated, so the views from onCreateView and
 * that bar must exist before any loader callback runs.
 */
package com.tordarel.ecare.fragments;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.method.PasswordTransformationMethod;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;
import com.squareup.picasso.Picasso;
import com.tordarel.ecare.App;
import com.tordarel.ecare.R;
import com.tordarel.ecare.adapters.DrawerAdapter;
import com.tordarel.ecare.model.Ban;
import com.tordarel.ecare.model.Ben;
import com.tordarel.ecare.model.DrawerItem;
import com.tordarel.ecare.model.MsisdnObject;
import com.tordarel.ecare.model.ProfileType;
import com.tordarel.ecare.model.SubscriberInfo;
import com.tordarel.ecare.network.ConnectionHelper;
import com.tordarel.ecare.network.HttpsAsyncTaskLoader;
import com.tordarel.ecare.network.ReturnInfo;
import com.tordarel.ecare.ui.LogInActivity;
import com.tordarel.ecare.ui.RegularSerifTextView;
import com.tordarel.ecare.util.Encryption;
import com.tordarel.ecare.util.FirebaseLogHelper;
import com.tordarel.ecare.util.JsonUtils;
import com.tordarel.ecare.util.OnScrollChangedCallback;
import com.tordarel.ecare.util.StringUtils;
import com.tordarel.ecare.util.ValidationUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The host must implement OnScrollChangedCallback, which onAttach enforces. Several handlers also
 * cast the activity to LogInActivity, so the fragment expects to be hosted there.
 */
public class LogInFragment extends Fragment {
    private static final String TOKEN_ROLE_KEY = "role";
    private static final String EMAIL_REGEX = "^[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,63}$";
    /**
     * Name of the private SharedPreferences file that holds the USERNAME_LOGIN flag. The login
     * button writes true to it; the msisdn-login button and autoLogin write false.
     */
    private static final String PREFERENCES_NAME = "touch_biometrics_shared_preferences";


    /**
     * Request codes are passed to setTargetFragment on dialogs and routed back through
     * onActivityResult; each code must stay distinct from the others.
     */
    private final static int ERROR_DIALOG_REQUEST_CODE = 0;
    private final static int CHOICE_DIALOG_REQUEST_CODE = 3;
    /**
     * Used for the dialog shown when the resolved error text equals the
     * "conflict_user_older_than_msisdn" string; confirming it opens msisdn registration.
     */
    private final static int ERROR_DIALOG_CONFLICT_CODE = 409;
    /**
     * Bundle keys for the credentials that the login loaders carry from onCreateLoader to
     * onLoadFinished.
     */
    private static final String USERNAME_KEY = "username";
    private static final String PASSWORD_KEY = "password";
    private static final String SAVE_INFO_KEY = "saveInfo";
    /**
     * Also used as the JSON key read from login and auto-login responses, so it must match the
     * server field name.
     */
    private static final String MSISDN_KEY = "msisdn";


    /**
     * JSON key of the session token in the login responses.
     */
    private static final String USER_TOKEN_KEY = "userToken";
    /**
     * Preference key in PREFERENCES_NAME that records whether the last attempt was a username
     * login (true) or a msisdn or network login (false).
     */
    private static final String USERNAME_LOGIN = "username_login";


    /**
     * Loader ids, one per request type. Most callbacks destroy their loader after handling a
     * result, so a later initLoader with the same id builds a fresh request instead of
     * redelivering the old response.
     */
    private static final int LOADER_ID = 0;
    private static final int LOADER_ID_AUTO_LOGIN = 1;
    private static final int LOADER_ID_GET_SUBSCRIBER_INFO = 2;
    private static final int LOADER_ID_ACCOUNT_BAN_BEN_MSISDN = 3;
    private static final int LOADER_ID_LOGIN_WITH_ALIAS = 4;

    /**
     * Red exclamation icon passed to EditText.setError; initLayoutComponents gives it bounds,
     * which setError needs for the icon to be drawn.
     */
    private Drawable errorDrawable;

    private EditText mEditTextUserName;
    private EditText mEditTextPassword;
    private SwitchCompat mToggleButtonSaveUserInfo;
    /**
     * Progress indicator that belongs to the activity layout, not to this fragment's layout;
     * onActivityCreated finds it from the root view.
     */
    private View mProgressBar;


    /**
     * Set in onAttach and cleared in onDetach; onResume uses it, which relies on onResume running
     * only while the fragment is attached.
     */
    private OnScrollChangedCallback mCallback;
    private ScrollView mainScrollView;
    private ImageView image_view_loin_user_username;
    private ImageView image_view_loin_user_password;


    private App mApplication;
    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that
     * builds the fragment. Loader callbacks post session and dialog work here, and onPause drops
     * anything still queued.
     */
    private Handler mHandler = new Handler();
    private Tracker mTracker;
    /**
     * Set by parseData. The ban/ben callback resets it to null first, so a non-null value
     * afterwards shows that this parse succeeded.
     */
    private Ban mBan;

    /**
     * Registered in onResume and removed in onPause so the scroll view's tree observer does not
     * hold it after the screen pauses.
     */
    private ViewTreeObserver.OnScrollChangedListener onScrollChangedListener = new ViewTreeObserver.OnScrollChangedListener() {
        @Override
        public void onScrollChanged() {
        }
    };

    private TextInputLayout username_text_input_layout;
    private TextInputLayout password_text_input_layout;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The tracker is fetched once here; onResume and the click handlers use it, and they all
        // run after onCreate.
        mTracker = App.getApplication().getDefaultTracker();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflated with no parent, so the root's layout_* attributes are not resolved against the
        // container.
        View v = inflater.inflate(R.layout.fragment_login, null);
        // Must run before any other method touches the edit texts, switch, scroll view or drawer,
        // because all of them are assigned there.
        initLayoutComponents(v);

        if (getActivity() != null) {
            mApplication = App.getApplication();
        }

        // One-shot flag: it is cleared before the dialog is shown, so a recreated view does not
        // show the deletion message a second time.
        if (mApplication.isAccountDeleted()) {
            mApplication.setAccountDeleted(false);
            InfoDialog.createInfoDialog(App.getApplication(), getString("mcare"), getString("delete_user_success"))
                    .show(getFragmentManager(), null);
        }

        return v;
    }

    /**
     * Returns "v" plus versionName, for example "v3.2.1". It returns an empty string when the
     * fragment has no activity or the package lookup throws.
     */
    private String getVersionString() {
        PackageInfo pInfo = null;
        try {
            if (getActivity() != null) {
                pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
                return "v" + pInfo.versionName;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return "";
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        if (!(context instanceof OnScrollChangedCallback)) {
            throw new RuntimeException("Must implement callback");
        }
        mCallback = (OnScrollChangedCallback) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the reference keeps the detached fragment from holding on to the old activity.
        mCallback = null;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Paired with the removal in onPause.
        mainScrollView.getViewTreeObserver().addOnScrollChangedListener(onScrollChangedListener);
        // Reports a scroll position of (0,0) to the host on each resume.
        mCallback.onScrollListener(mainScrollView, 0, 0);
        mTracker.setScreenName("Login Screen");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        FirebaseLogHelper.screenEvent(getActivity(), "Login Screen");
        // Clears validation errors that were left over from before the pause.
        mEditTextUserName.setError(null);
        mEditTextPassword.setError(null);
        if (getActivity() != null) {
            ((LogInActivity) getActivity()).setSupportImageViewBlack();
        }

        // getLoader returns non-null only if a login loader from an earlier attempt was not yet
        // destroyed, for example when the screen paused mid-request. initLoader with an existing
        // id reattaches the callbacks and redelivers a finished result without sending a new
        // request. The progress bar is shown again because onPause hid it.
        LoaderManager loaderManager = LoaderManager.getInstance(this);
        Loader<JSONObject> loaderMsisdn = loaderManager.getLoader(LOADER_ID);

        if (loaderMsisdn != null) {
            showProgressBar();
            loaderManager.initLoader(LOADER_ID, null, mLoaderCallbacksLogin);

        }

        // Same reattachment for an email login that is still in progress.
        Loader<JSONObject> loaderEmail = loaderManager.getLoader(LOADER_ID_LOGIN_WITH_ALIAS);

        if (loaderEmail != null) {
            showProgressBar();
            loaderManager.initLoader(LOADER_ID_LOGIN_WITH_ALIAS, null, mLoaderCallbacksLoginWithAlias);

        }


    }

    @Override
    public void onPause() {
        mainScrollView.getViewTreeObserver().removeOnScrollChangedListener(onScrollChangedListener);
        // Drops every pending Runnable, including queued session saves and error dialogs that have
        // not run yet.
        mHandler.removeCallbacksAndMessages(null);
        // Hidden here; onResume shows it again if a login loader is still alive.
        hideProgressBar();
        super.onPause();
    }


    /**
     * Callbacks for the standard username login. login() starts them with restartLoader when the
     * name is not email-shaped.
     */
    private LoaderManager.LoaderCallbacks<JSONObject> mLoaderCallbacksLogin = new LoaderManager.LoaderCallbacks<JSONObject>() {
        @NonNull
        @Override
        public Loader<JSONObject> onCreateLoader(int loaderId, @Nullable Bundle args) {
            String URL = "https://www.operator.example/mcarev3/api/api/ecare/logIn";


            // onCreateLoader runs on the main thread, so the bar can be shown directly here.
            showProgressBar();


            // The form is read when the loader is created and copied into userData, so
            // onLoadFinished saves the credentials that were actually sent, not whatever the
            // fields hold when the response arrives.
            String userName = mEditTextUserName.getText().toString();
            String password = mEditTextPassword.getText().toString();
            boolean shouldSaveUserData = mToggleButtonSaveUserInfo.isChecked();

            Bundle userData = new Bundle();
            userData.putString(USERNAME_KEY, userName);
            userData.putString(PASSWORD_KEY, password);
            userData.putBoolean(SAVE_INFO_KEY, shouldSaveUserData);

            // false selects addLoginObjectToJSONObject inside createParamsLogIn.
            return new HttpsAsyncTaskLoader(getActivity(), URL, createParamsLogIn(userName, password, false), userData);
        }

        @Override
        public void onLoadFinished(@NonNull Loader<JSONObject> loader, JSONObject data) {
            // success turns false when the return code is not OK or extraction throws. returnInfo
            // keeps the server description only in the first case, so invalid data falls back to
            // the generic message.
            String returnInfo = null;
            boolean success = true;
            try {
                ReturnInfo shortReturnInfo = JsonUtils.extractReturnInfo(data);
                Log.i("mReturnCode ", "Login " + shortReturnInfo.mReturnCode);

                if (shortReturnInfo.mReturnCode != ReturnInfo.RETURN_CODE_OK) { // failure
                    success = false;
                    returnInfo = shortReturnInfo.mDescription;
                }
            } catch (JsonUtils.InvalidDataException e) {
                e.printStackTrace();
                success = false;
            }

            if (success) {

                // The cast matches the HttpsAsyncTaskLoader built in onCreateLoader, which is
                // where userData comes from.
                HttpsAsyncTaskLoader httpsAsyncTaskLoader = (HttpsAsyncTaskLoader) loader;
                Bundle userData = httpsAsyncTaskLoader.getUserData();

                FirebaseLogHelper.eventStatusEventWithCategory("Login_user name", "Login");

                if (userData != null) {
                    final String username = userData.getString(USERNAME_KEY);
                    final String password = userData.getString(PASSWORD_KEY);
                    final boolean shouldSaveUserData = userData.getBoolean(SAVE_INFO_KEY);

                    // The session work is posted to mHandler, so onPause can cancel it. If
                    // userToken, banID, benID or role is missing, the catch only hides the bar and
                    // no dialog appears.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Builds the encryptor and stores "username:password" in encrypted
                                // form only when both the encryptor and the cipher text are
                                // non-null; a failure here does not stop the login.
                                Encryption encryption = Encryption.getDefault(
                                        "Key",
                                        "Salt",
                                        new byte[16]
                                );
                                if (encryption != null) {
                                    String credentials =
                                            encryption.encryptOrNull(String.format("%s:%s", username, password));

                                    if (credentials != null) {
                                        mApplication.saveEncryptedCredentials(credentials);
                                    }
                                }

                                String userToken = data.getString(USER_TOKEN_KEY);
                                // optString gives "" for a missing msisdn, so the has() check
                                // below decides between the next request and the error dialog.
                                String msisdn = data.optString(MSISDN_KEY);
                                String banId = data.getString("banID");
                                String benId = data.getString("benID");
                                String role = data.getString(TOKEN_ROLE_KEY);

                                // Session data is stored before the subscriber-info loader starts;
                                // that loader's request reads mApplication.getMsisdn().
                                mApplication.saveUserLoggedInWithoutUsername(false);
                                mApplication.setUserCredentials(username, password, shouldSaveUserData);
                                mApplication.setSessionData(userToken, role, msisdn, banId, benId);
                                if (data.has(MSISDN_KEY)) {
                                    LoaderManager loaderManager = LoaderManager.getInstance(LogInFragment.this);
                                    // Continues the chain: subscriber info, then either the menu
                                    // request or the account ban/ben/msisdn loader.
                                    loaderManager.initLoader(LOADER_ID_GET_SUBSCRIBER_INFO, null, mLoaderCallbacksSubscriberInfo);
                                } else {
                                    hideProgressBar();
                                    displayErrorDialog(getString("login_request_failed"), ERROR_DIALOG_REQUEST_CODE);
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                                hideProgressBar();
                            }
                        }
                    });
                } else {
                    hideProgressBar();
                }
            } else {
                hideProgressBar();

                FirebaseLogHelper.eventStatusEventWithCategory("Unsuccessful login with user name", "Login");

                // The server description is used as a string-resource name. For example, a
                // description "x" resolves through getString("x"), and a null description uses
                // "login_request_failed".
                final String errorMessage = getString(returnInfo != null ? returnInfo : "login_request_failed");

                mHandler.post(() -> {
                    // The comparison is on resolved text, so the conflict dialog appears only when
                    // the server's description resolves to the same string as
                    // "conflict_user_older_than_msisdn".
                    if (errorMessage.equals(getString("conflict_user_older_than_msisdn"))) {
                        displayErrorDialog(errorMessage, ERROR_DIALOG_CONFLICT_CODE);
                    } else {
                        displayErrorDialog(errorMessage, ERROR_DIALOG_REQUEST_CODE);
                    }
                });
            }

            // Destroying the loader after every outcome means onResume finds no loader for this id
            // and does not redeliver or reshow progress for a finished attempt.
            LoaderManager.getInstance(LogInFragment.this).destroyLoader(LOADER_ID);
        }

        @Override
        public void onLoaderReset(Loader loader) {

        }
    };
    /**
     * Same flow as mLoaderCallbacksLogin, but it calls the alias endpoint with
     * createParamsLogIn(..., true) and destroys LOADER_ID_LOGIN_WITH_ALIAS; login() picks it for
     * email-shaped names.
     */
    private LoaderManager.LoaderCallbacks<JSONObject> mLoaderCallbacksLoginWithAlias = new LoaderManager.LoaderCallbacks<JSONObject>() {
        @NonNull
        @Override
        public Loader<JSONObject> onCreateLoader(int loaderId, @Nullable Bundle args) {
            String URL = "https://www.operator.example/mcarev3/api/api/ecare/logInWithLoginAlias";

            showProgressBar();

            String userName = mEditTextUserName.getText().toString();
            String password = mEditTextPassword.getText().toString();
            boolean shouldSaveUserData = mToggleButtonSaveUserInfo.isChecked();

            Bundle userData = new Bundle();
            userData.putString(USERNAME_KEY, userName);
            userData.putString(PASSWORD_KEY, password);
            userData.putBoolean(SAVE_INFO_KEY, shouldSaveUserData);

            // true selects addLoginAliasObjectToJSONObject inside createParamsLogIn.
            return new HttpsAsyncTaskLoader(getActivity(), URL, createParamsLogIn(userName, password, true), userData);
        }

        @Override
        public void onLoadFinished(@NonNull Loader<JSONObject> loader, JSONObject data) {
            String returnInfo = null;
            boolean success = true;
            try {
                ReturnInfo shortReturnInfo = JsonUtils.extractReturnInfo(data);
                Log.i("mReturnCode ", "logInWithLoginAlias " + shortReturnInfo.mReturnCode);

                if (shortReturnInfo.mReturnCode != ReturnInfo.RETURN_CODE_OK) { // failure
                    success = false;
                    returnInfo = shortReturnInfo.mDescription;
                }
            } catch (JsonUtils.InvalidDataException e) {
                e.printStackTrace();
                success = false;
            }

            if (success) {
                HttpsAsyncTaskLoader httpsAsyncTaskLoader = (HttpsAsyncTaskLoader) loader;
                Bundle userData = httpsAsyncTaskLoader.getUserData();

                FirebaseLogHelper.eventStatusEventWithCategory("Login_user name", "Login");

                if (userData != null) {
                    final String username = userData.getString(USERNAME_KEY);
                    final String password = userData.getString(PASSWORD_KEY);
                    final boolean shouldSaveUserData = userData.getBoolean(SAVE_INFO_KEY);

                    // As in the standard login, a missing required field ends in the catch with
                    // only the bar hidden, and an absent msisdn shows the generic failure dialog.
                    mHandler.post(() -> {
                        try {
                            Encryption encryption = Encryption.getDefault(
                                    "Key",
                                    "Salt",
                                    new byte[16]
                            );
                            if (encryption != null) {
                                String credentials =
                                        encryption.encryptOrNull(String.format("%s:%s", username, password));

                                if (credentials != null) {
                                    mApplication.saveEncryptedCredentials(credentials);
                                }
                            }

                            String userToken = data.getString(USER_TOKEN_KEY);
                            String msisdn = data.optString(MSISDN_KEY);
                            String banId = data.getString("banID");
                            String benId = data.getString("benID");
                            String role = data.getString(TOKEN_ROLE_KEY);


                            mApplication.saveUserLoggedInWithoutUsername(false);
                            mApplication.setUserCredentials(username, password, shouldSaveUserData);
                            mApplication.setSessionData(userToken, role, msisdn, banId, benId);
                            if (data.has(MSISDN_KEY)) {
                                LoaderManager loaderManager = LoaderManager.getInstance(LogInFragment.this);
                                loaderManager.initLoader(LOADER_ID_GET_SUBSCRIBER_INFO, null, mLoaderCallbacksSubscriberInfo);

                            } else {
                                hideProgressBar();
                                displayErrorDialog(getString("login_request_failed"), ERROR_DIALOG_REQUEST_CODE);
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            hideProgressBar();
                        }
                    });
                } else {
                    hideProgressBar();
                }
            } else {
                // The bar is hidden before the dialog is posted, so it is already gone when the
                // message appears.
                hideProgressBar();
                FirebaseLogHelper.eventStatusEventWithCategory("Unsuccessful login with user name", "Login");

                final String errorMessage = getString(returnInfo != null ? returnInfo : "login_request_failed");

                mHandler.post(() -> {
                    if (errorMessage.equals(getString("conflict_user_older_than_msisdn"))) {
                        displayErrorDialog(errorMessage, ERROR_DIALOG_CONFLICT_CODE);
                    } else {
                        displayErrorDialog(errorMessage, ERROR_DIALOG_REQUEST_CODE);
                    }
                });
            }

            // Destroyed after every outcome, so onResume does not reattach to a finished alias
            // login.
            LoaderManager.getInstance(LogInFragment.this).destroyLoader(LOADER_ID_LOGIN_WITH_ALIAS);
        }

        @Override
        public void onLoaderReset(Loader loader) {

        }
    };


    /**
     * Callbacks for network (cellular) login. Every outcome ends in LoginAutoStatusFragment
     * instead of the subscriber-info chain.
     */
    private LoaderManager.LoaderCallbacks<JSONObject> mLoaderCallbacksAutoLogin = new LoaderManager.LoaderCallbacks<JSONObject>() {
        @NonNull
        @Override
        public Loader<JSONObject> onCreateLoader(int loaderId, @Nullable Bundle args) {
            showProgressBar();

            String URL = "https://www.operator.example/mcarev3/api/autoLogIn";

            // Body shape: {"LogInObject":{"msisdn":..,"language":..,"channel":..}}. If a put
            // throws, the partly filled object is still sent.
            JSONObject logInObject = null;
            JSONObject JObject = new JSONObject();
            try {
                logInObject = new JSONObject();
                logInObject.put("msisdn", mApplication.getMsisdn());
                logInObject.put("language", mApplication.getLocale());

                logInObject.put("channel", JsonUtils.CHANNEL);
                JObject.put("LogInObject", logInObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return new HttpsAsyncTaskLoader(getActivity(), URL, JObject);
        }


        @Override
        public void onLoadFinished(@NonNull Loader<JSONObject> loader, JSONObject data) {
            // Hidden at once because every branch below leaves this screen for the status
            // fragment.
            hideProgressBar();
            boolean success = true;
            try {
                ReturnInfo shortReturnInfo = JsonUtils.extractReturnInfo(data);
                Log.i("mReturnCode ", "auto login " + shortReturnInfo.mReturnCode);

                if (shortReturnInfo.mReturnCode != ReturnInfo.RETURN_CODE_OK) { // failure
                    success = false;
                }
            } catch (JsonUtils.InvalidDataException e) {
                e.printStackTrace();
                success = false;
            }

            if (success) {

                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            String userToken = data.getString(USER_TOKEN_KEY);
                            // getString throws on a missing msisdn, so that case reaches the catch
                            // and opens status 3 with an empty msisdn.
                            String msisdn = data.getString(MSISDN_KEY);
                            String banId = data.getString("banID");
                            String benId = data.getString("benID");
                            String role = data.getString(TOKEN_ROLE_KEY);

                            mApplication.setSessionData(userToken, role, msisdn, banId, benId);
                            if (data.has(MSISDN_KEY)) {
                                // Status 0 is passed together with the returned msisdn; failures
                                // and parse errors pass 3 and an empty msisdn.
                                openAutoLoginErrorFragment(0, msisdn);
                            } else {
                                openAutoLoginErrorFragment(3, msisdn);
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            openAutoLoginErrorFragment(3, "");
                        }
                    }
                });
            } else {
                // Called directly rather than posted, so it also runs if the screen pauses before
                // the response arrives.
                openAutoLoginErrorFragment(3, "");
            }

            // Destroyed so a later network-login tap, which uses initLoader, builds a new request.
            LoaderManager.getInstance(LogInFragment.this).destroyLoader(LOADER_ID_AUTO_LOGIN);
        }

        @Override
        public void onLoaderReset(Loader loader) {

        }
    };


    /**
     * Starts from deviceToken and channel, then JsonUtils adds the login or alias object together
     * with the switch state. When detached it returns only those two base fields. Callers pass
     * literal true/false for emailLogin.
     */
    private JSONObject createParamsLogIn(String userName, String password, Boolean emailLogin) {
        JSONObject parametars = new JSONObject();

        try {
            parametars.put("deviceToken", "MKDPUSH123");
            parametars.put("channel", JsonUtils.CHANNEL);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (getActivity() != null) {
            if (emailLogin) {
                JsonUtils.addLoginAliasObjectToJSONObject(App.getApplication(), parametars, userName, password, mToggleButtonSaveUserInfo.isChecked());
            } else {
                JsonUtils.addLoginObjectToJSONObject(App.getApplication(), parametars, userName, password, mToggleButtonSaveUserInfo.isChecked());
            }
        }

        return parametars;
    }

    /**
     * Shared with the host activity's layout; it must not be called before onActivityCreated has
     * assigned mProgressBar.
     */
    private void showProgressBar() {
        mProgressBar.setVisibility(View.VISIBLE);
    }

    private void hideProgressBar() {
        // INVISIBLE keeps the bar's layout space, so hiding it does not shift the surrounding
        // views.
        mProgressBar.setVisibility(View.INVISIBLE);
    }

    /**
     * Checks both fields with ValidationUtils.isStirngLengtHigherThan2. Both failing marks both
     * fields; only the username failing marks it and shows its icon; only the password failing
     * marks the password. When both pass it clears the errors, logs the tap and calls login with
     * the current name.
     */
    public void logIn() {

        if (!ValidationUtils.isStirngLengtHigherThan2(mEditTextUserName.getText().toString()) &&
                !ValidationUtils.isStirngLengtHigherThan2(mEditTextPassword.getText().toString())) {
            String error = getString("required_field");
            mEditTextUserName.setError(error, errorDrawable);
            mEditTextPassword.setError(error, errorDrawable);

        } else if (!ValidationUtils.isStirngLengtHigherThan2(mEditTextUserName.getText().toString())) {
            String error = getString("required_field");
            mEditTextUserName.setError(error, errorDrawable);
            mEditTextPassword.setError(null);
            image_view_loin_user_username.setVisibility(View.VISIBLE);
            image_view_loin_user_password.setVisibility(View.GONE);

        } else if (!ValidationUtils.isStirngLengtHigherThan2(mEditTextPassword.getText().toString())) {
            String error = getString("required_field");
            mEditTextUserName.setError(null);
            mEditTextPassword.setError(error, errorDrawable);

            image_view_loin_user_username.setVisibility(View.GONE);
        } else {

            image_view_loin_user_username.setVisibility(View.GONE);
            image_view_loin_user_password.setVisibility(View.GONE);

            mEditTextUserName.setError(null);
            mEditTextPassword.setError(null);


            mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory("ui_action")
                    .setLabel("Login")
                    .setAction("button_press")
                    .build());
            FirebaseLogHelper.buttonPressEvent("Login");
            login(mEditTextUserName.getText().toString());
        }
    }

    /**
     * With no cellular data connection it opens status 3 and sends nothing. It writes
     * USERNAME_LOGIN false with commit(), which writes synchronously. It logs out before starting
     * the request. Without a context it skips the connectivity check and the preference write but
     * still sends the request.
     */
    private void autoLogin() {
        if (getContext() != null) {
            if (!ConnectionHelper.isConnectedToCellularData(getContext())) {
                openAutoLoginErrorFragment(3, "");
                return;
            }

            SharedPreferences sharedPreferences = getContext().getSharedPreferences(LogInFragment.PREFERENCES_NAME, Context.MODE_PRIVATE);
            sharedPreferences.edit().putBoolean(LogInFragment.USERNAME_LOGIN, false).commit();
        }
        removeTokenAndLogoutUser();
        LoaderManager loaderManager = LoaderManager.getInstance(this);
        // initLoader reuses a surviving auto-login loader instead of sending a second request; the
        // callback destroys it after each result.
        loaderManager.initLoader(LOADER_ID_AUTO_LOGIN, null, mLoaderCallbacksAutoLogin);
    }

    private void removeTokenAndLogoutUser() {
        App.getApplication().logout();
    }

    private boolean isEmail(String name) {
        // String.matches needs the whole string to match, not just a part of it.
        return name.matches(EMAIL_REGEX);
    }

    /**
     * restartLoader discards any loader with the same id, so each call sends a new request.
     * onCreateLoader reads the fields again, so a retry uses their current contents.
     */
    public void login(String username) {
        LoaderManager loaderManager = LoaderManager.getInstance(this);

        if (isEmail(username)) {
            loaderManager.restartLoader(LOADER_ID_LOGIN_WITH_ALIAS, null, mLoaderCallbacksLoginWithAlias);
        } else {
            loaderManager.restartLoader(LOADER_ID, null, mLoaderCallbacksLogin);
        }
    }

    /**
     * Looks up strings by name through App instead of by resource id. Several callers treat a
     * result containing "missing" as an unresolved name and fall back to a literal URL.
     */
    private String getString(String stringResourceName) {
        return App.getApplication().getString(stringResourceName);
    }

    /**
     * Assigns every view field and wires each click, focus and check listener; all later methods
     * rely on these fields.
     */
    private void initLayoutComponents(View v) {

        errorDrawable = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_exclamation_red_error, null);


        if (errorDrawable != null) {
            errorDrawable.setBounds(0, 0, errorDrawable.getIntrinsicWidth(), errorDrawable.getIntrinsicHeight());
        }

        // Both states get the same color in each list, so the password toggle tint changes with
        // focus only (red when focused, light gray otherwise), never with checked state.
        int[][] states = new int[][]{
                new int[]{-android.R.attr.state_checked}, // unchecked
                new int[]{android.R.attr.state_checked}  // checked
        };
        int[] thumbColors = new int[]{
                getResources().getColor(R.color.lava_red),
                getResources().getColor(R.color.lava_red),
        };
        int[] trackColors = new int[]{
                getResources().getColor(R.color.lava_light_gray),
                getResources().getColor(R.color.lava_light_gray),
        };

        ColorStateList thumbColorList = new ColorStateList(states, thumbColors);
        ColorStateList trackColorList = new ColorStateList(states, trackColors);

        mainScrollView = v.findViewById(R.id.main_scroll_view);
        mEditTextUserName = v.findViewById(R.id.log_in_username_edit_text);
        mEditTextUserName.setHint(getString("txt_log_in_username_hint"));

        ((TextView) v.findViewById(R.id.pay_bill_text_view)).setText(getString("bill_payment_standalone"));

        // Opens bill payment in an external viewer, using the literal URL when the "plati_smetka"
        // lookup is unresolved; when no app can handle the intent, it only logs.
        v.findViewById(R.id.open_payment_view).setOnClickListener(v1 -> {
            if (getActivity() == null) {
                return;
            }

            mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory("ui_action")
                    .setLabel("Pay bill online_out of app")
                    .setAction("button_press")
                    .build());
            FirebaseLogHelper.buttonPressEventWithCategory("Pay bill online_out of app", "Before Login");

            String paymentUrl = getString("plati_smetka");
            if (paymentUrl.contains("missing")) {
                paymentUrl = "https://www.operator.example/plati-smetka?portletAction=chooseUserType&utm_source=Ecare+app&utm_medium=Ecare+login+screen&utm_id=Plati+smetka+za+drug";
            }


            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(paymentUrl));
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException ex) {
                Log.e("LogInFragment", "Payment View: No activity to handle this intent");
            }


        });

        //Drawer fields
        final DrawerLayout drawerLayout = v.findViewById(R.id.drawer_layout);
        View drawerContent = v.findViewById(R.id.drawer_content);
        ListView drawerList = drawerContent.findViewById(R.id.drawer_list);

        // The list order is the contract for the item-click switch below: 0 support, 1 bill
        // payment, 2 prepaid registration, 3 stores. Reordering it needs the matching case
        // changes.
        ArrayList<DrawerItem> items = new ArrayList<>();
        items.add(new DrawerItem(R.drawable.ic_support, getString("send_request")));
        items.add(new DrawerItem(R.drawable.costs, getString("bill_payment_standalone")));
        items.add(new DrawerItem(R.drawable.ic_card, getString("prp_registration")));
        items.add(new DrawerItem(R.drawable.shopfinder, getString("shops")));

        drawerList.setAdapter(new DrawerAdapter(getContext(), items));

        //Action bar
        ImageView menuIcon = v.findViewById(R.id.menu_image_view);
        // Toggles the drawer on the END edge; the close icon below uses the same edge.
        menuIcon.setOnClickListener(view -> {
            if (!drawerLayout.isDrawerOpen(Gravity.END)) {
                drawerLayout.openDrawer(Gravity.END);
            } else {
                drawerLayout.closeDrawer(Gravity.END);
            }
        });

        ImageView drawerCloseIcon = drawerContent.findViewById(R.id.drawer_close_icon);
        drawerCloseIcon.setOnClickListener(view -> drawerLayout.closeDrawer(Gravity.END));

        //Drawer init
        drawerList.setOnItemClickListener((adapterView, view, i, l) -> {
            // Positions come from the items list above; any other position is ignored.
            switch (i) {
                case 0:
                    if (getActivity() != null) {
                        ((LogInActivity) getActivity()).openSupportFragment();
                    }
                    break;
                case 1:
                    mTracker.send(new HitBuilders.EventBuilder()
                            .setCategory("ui_action")
                            .setLabel("Pay bill online_out of app")
                            .setAction("button_press")
                            .build());
                    FirebaseLogHelper.buttonPressEventWithCategory("Pay bill online_out of app", "Before Login");

                    // Same unresolved-name fallback and intent handling as the payment view's
                    // click handler.
                    String paymentUrl = getString("plati_smetka");
                    if (paymentUrl.contains("missing")) {
                        paymentUrl = "https://www.operator.example/plati-smetka?portletAction=chooseUserType&utm_source=Ecare+app&utm_medium=Ecare+login+screen&utm_id=Plati+smetka+za+drug";
                    }


                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(paymentUrl));
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException ex) {
                        Log.e("LogInFragment", "Payment View: No activity to handle this intent");
                    }


                    break;
                case 2:
                    mTracker.send(new HitBuilders.EventBuilder()
                            .setCategory("ui_action")
                            .setLabel("Prepaid registration")
                            .setAction("button_press")
                            .build());
                    FirebaseLogHelper.buttonPressEventWithCategory("Prepaid registration", "Before Login");

                    // Falls back to the literal registration URL when the name does not resolve,
                    // as the prepaid view handler also does.
                    String registrationUrl = getString("prp_registracija");
                    if (registrationUrl.contains("missing")) {
                        registrationUrl = "https://www.operator.example/pripejd/registracija";
                    }

                    Intent registrationIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(registrationUrl));
                    try {
                        startActivity(registrationIntent);
                    } catch (ActivityNotFoundException ex) {
                        Log.e("LogInFragment", "Prepaid registration: No activity to handle this intent");
                    }
                    break;
                case 3:
                    FirebaseLogHelper.buttonPressEventWithCategory("Locations_map", "Before Login");
                    openStoresFragment();
                    break;
            }
        });


        ImageView a1LogoImage = v.findViewById(R.id.logo_image_view);
        // Picasso loads both images from URLs stored as named strings, so changing the artwork
        // only needs a string change.
        Picasso.get().load(getString("A1_logo")).into(a1LogoImage);
        ImageView svImage = v.findViewById(R.id.a1_image_view);
        Picasso.get().load(getString("login_screen_img_1")).into(svImage);
        username_text_input_layout = v.findViewById(R.id.username_text_input_layout);
        password_text_input_layout = v.findViewById(R.id.password_text_input_layout);
        image_view_loin_user_password = v.findViewById(R.id.image_view_loin_user_password);
        image_view_loin_user_username = v.findViewById(R.id.image_view_loin_user_username);
        mEditTextPassword = v.findViewById(R.id.log_in_password_edit_text);
        // Masks the typed password; the TextInputLayout toggle can reveal it.
        mEditTextPassword.setTransformationMethod(new PasswordTransformationMethod());
        mEditTextPassword.setHint(getString("txt_log_in_password_hint"));

        // Swaps the visibility-toggle tint between the two lists built above according to focus.
        mEditTextPassword.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    password_text_input_layout.setPasswordVisibilityToggleTintList(thumbColorList);
                } else {
                    password_text_input_layout.setPasswordVisibilityToggleTintList(trackColorList);
                }
            }
        });
        TextView forgotPasswordButton = v.findViewById(R.id.log_in_forgot_password_text_view);
        forgotPasswordButton.setText(getString("txt_log_in_forgot_password"));
        // Logs the session out before leaving. If the link name does not resolve, the tap logs out
        // and records analytics but opens nothing.
        forgotPasswordButton.setOnClickListener(v12 -> {
            App.getApplication().logout();
            mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory("ui_action")
                    .setLabel("Forgot Password")
                    .setAction("button_press")
                    .build());
            FirebaseLogHelper.buttonPressEvent("Forgot Password");
            FirebaseLogHelper.buttonPressEventWithCategory("Forgot password", "Login");

            String url = getString("forgot_password_link");
            if (!url.contains("missing")) {

                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException ex) {
                    Log.e("LogInFragment", "Forgot password: No activity to handle this intent");
                }
            }
        });

        SpannableString content = new SpannableString(getString("txt_log_in_registration"));
        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);

        TextView logInWithMsisdnButton = v.findViewById(R.id.log_in_with_msisdn_button);
        logInWithMsisdnButton.setText(getString("txt_log_in_with_msisdn"));
        // Marks the attempt as non-username, logs out, then opens msisdn verification in
        // LOG_IN_WITH_MSISDN mode on the back stack.
        logInWithMsisdnButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (getContext() != null) {
                    SharedPreferences sharedPreferences = getContext().getSharedPreferences(LogInFragment.PREFERENCES_NAME, Context.MODE_PRIVATE);
                    sharedPreferences.edit().putBoolean(LogInFragment.USERNAME_LOGIN, false).commit();
                }

                App.getApplication().logout();

                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("ui_action")
                        .setLabel("Login With Msisdn")
                        .setAction("button_press")
                        .build());
                FirebaseLogHelper.buttonPressEvent("Login With Msisdn");
                openRegistrationFragment(RegisterUserMsisdnFragment.VerificationCase.LOG_IN_WITH_MSISDN);
            }

        });


        // The switch is set to checked before its listener is attached, so this default neither
        // stores a preference nor opens the confirmation dialog.
        mToggleButtonSaveUserInfo = v.findViewById(R.id.save_credentials_switch);
        mToggleButtonSaveUserInfo.setText("");
        mToggleButtonSaveUserInfo.setChecked(true);
        mToggleButtonSaveUserInfo.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // The App preference is updated on every toggle, before the dialog's answer
                // arrives.
                App.getApplication().setRememberMeSwitchToggle(isChecked);
                if (isChecked) {
                    if (getActivity() != null) {
                        ChoiseDialog choiseDialog = ChoiseDialog.createYesNoDialog(App.getApplication(),
                                getString("save_info_title"), getString("save_info_message"));

                        // The dialog's answer comes back through onActivityResult with
                        // CHOICE_DIALOG_REQUEST_CODE.
                        choiseDialog.setTargetFragment(LogInFragment.this, CHOICE_DIALOG_REQUEST_CODE);
                        if (getFragmentManager() != null) {
                            choiseDialog.show(getFragmentManager(), null);
                        }
                    }

                } else {
                    FirebaseLogHelper.buttonPressEventWithCategory("Switch OFF \"Remember me\"", "Login");
                }
            }
        });

        TextView autoLogin = v.findViewById(R.id.auto_login_button);
        autoLogin.setText(StringUtils.toSentenceCase(getString("network_login")));
        // Network login runs from this tap, not from the username fields.
        autoLogin.setOnClickListener(v13 -> autoLogin());

        TextView registrationBtn = v.findViewById(R.id.register_with_email_btn);
        registrationBtn.setText(StringUtils.toSentenceCase(getString("register_user_btn_name")));
        registrationBtn.setOnClickListener(v14 -> {
            // The instanceof check lets this handler skip the call when the host is not
            // LogInActivity.
            if (getActivity() != null && getActivity() instanceof LogInActivity) {
                ((LogInActivity) getActivity()).openRegisterUserWebView();
            }
        });

        TextView mSaveCredentialsTextView = v.findViewById(R.id.save_credentials_text_view);
        mSaveCredentialsTextView.setText(getString("txt_log_in_save_info_text"));
        TextView prepaidRegistrationTextView = v.findViewById(R.id.prepaid_registration_text_view);
        prepaidRegistrationTextView.setText(getString("prp_registration"));
        v.findViewById(R.id.open_prepaid_registration_view).setOnClickListener(v15 -> {
            mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory("ui_action")
                    .setLabel("Prepaid registration")
                    .setAction("button_press")
                    .build());
            FirebaseLogHelper.buttonPressEventWithCategory("Prepaid registration", "Before Login");

            String registrationUrl = getString("prp_registracija");
            if (registrationUrl.contains("missing")) {
                registrationUrl = "https://www.operator.example/pripejd/registracija";
            }

            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(registrationUrl));
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Log.e("LogInFragment", "Prepaid registration: No activity to handle this intent");
            }
        });


        SpannableString spanString = new SpannableString(getString("terms_and_conditions"));

        TextView termsAndConditionsTextView = v.findViewById(R.id.terms_and_conditions_text_view);
        // Underlines the whole text through the paint flag rather than a span.
        termsAndConditionsTextView.setPaintFlags(termsAndConditionsTextView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        termsAndConditionsTextView.setText(spanString);

        // Any failure to parse the "tos" link or start the activity is caught and printed, so the
        // tap then does nothing.
        termsAndConditionsTextView.setOnClickListener(view -> {

            try {
                Intent myIntent = new Intent(Intent.ACTION_VIEW);
                myIntent.setData(Uri.parse(getString("tos")));
                startActivity(myIntent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });

        ((TextView) v.findViewById(R.id.stores_title_text_view)).setText(getString("shops"));
        ((TextView) v.findViewById(R.id.stores_description_text_view)).setText(getString("vip_stores_front_msg"));


        RegularSerifTextView logInButton = v.findViewById(R.id.log_in_button);
        logInButton.setText(getString("txt_log_in_button_text"));

        // Writes USERNAME_LOGIN true and logs out before validation runs, so a tap whose
        // validation fails has still cleared the previous session.
        logInButton.setOnClickListener(v16 -> {

                    if (getContext() != null) {
                        SharedPreferences sharedPreferences = getContext().getSharedPreferences(LogInFragment.PREFERENCES_NAME, Context.MODE_PRIVATE);
                        sharedPreferences.edit().putBoolean(LogInFragment.USERNAME_LOGIN, true).commit();
                    }

                    App.getApplication().logout();
                    logIn();
                }
        );

        ImageView storeMap = v.findViewById(R.id.store_map);
        storeMap.setOnClickListener(v17 -> {
            FirebaseLogHelper.buttonPressEventWithCategory("Locations_map", "Before Login");

            openStoresFragment();
        });


        View openStoresBlueLayout = v.findViewById(R.id.open_stores_blue_layout);
        ((TextView) openStoresBlueLayout.findViewById(R.id.button_text_view)).setText(getString("look"));
        openStoresBlueLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FirebaseLogHelper.buttonPressEventWithCategory("Locations", "Before Login");
                openStoresFragment();
            }
        });

        // Only these two theme names change the picture; any other value keeps the image set in
        // the layout.
        String appTheme = App.getApplication().getApplicationTheme();
        if (appTheme.equals("LIGHT_THEME")) {
            storeMap.setImageResource(R.drawable.img_login_stores);
        } else if (appTheme.equals("DARK_THEME")) {
            storeMap.setImageResource(R.drawable.img_login_stores_dark);
        }
    }


    /**
     * Runs after onCreateView, once the view is attached, so the progress bar from the activity
     * layout can be found through the root view; showProgressBar and hideProgressBar depend on
     * this lookup.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (getView() != null) {
            View rootView = getView().getRootView();
            mProgressBar = rootView.findViewById(R.id.progress_bar);
        }
    }

    /**
     * Replaces the fragment container with the registration chooser and adds it to the back stack,
     * so Back returns to login.
     */
    private void openRegistrationChooseFragment() {


        RegisterChooseScreen fragment = RegisterChooseScreen.newInstance();
        if (getFragmentManager() == null) {
            return;
        }
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.fragment_container, (Fragment) fragment);

        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    /**
     * Replaces the container with msisdn verification in the given mode and adds it to the back
     * stack; it does nothing when detached.
     */
    private void openRegistrationFragment(RegisterUserMsisdnFragment.VerificationCase verificationCase) {

        RegisterUserMsisdnFragment fragment = RegisterUserMsisdnFragment.create(verificationCase);
        if (getFragmentManager() == null) {
            return;
        }
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.fragment_container, fragment);

        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    /**
     * Status and msisdn go unchanged to LoginAutoStatusFragment.create; it does nothing when there
     * is no FragmentManager.
     */
    private void openAutoLoginErrorFragment(int status, String msisdn) {

        LoginAutoStatusFragment autoFragment = LoginAutoStatusFragment.create(status, msisdn);
        if (getFragmentManager() == null) {
            return;
        }
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.fragment_container, autoFragment);

        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    /**
     * Shows an OK dialog whose result returns to onActivityResult with requestCode; without a
     * FragmentManager the message is not shown.
     */
    private void displayErrorDialog(String errorMsg, int requestCode) {

        DialogFragment errorDialog = ChoiseDialog.createOkDialog(App.getApplication(), errorMsg);
        errorDialog.setTargetFragment(LogInFragment.this, requestCode);
        if (getFragmentManager() != null) {
            errorDialog.show(getFragmentManager(), null);
        }
    }

    /**
     * Opens the store locator on the back stack; the map image, the blue layout and drawer item 3
     * all use it.
     */
    private void openStoresFragment() {
        StoreLocatorFragment mStoreLocatorFragment = new StoreLocatorFragment();
        if (getFragmentManager() == null) {
            return;
        }
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.fragment_container, mStoreLocatorFragment);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case CHOICE_DIALOG_REQUEST_CODE:
                boolean isToggleButtonChecked = mToggleButtonSaveUserInfo.isChecked();
                if (resultCode == 0) {
                    mToggleButtonSaveUserInfo.setChecked(isToggleButtonChecked);
                } else {
                    mToggleButtonSaveUserInfo.setChecked(!isToggleButtonChecked);
                }
                break;
            // Result 0 from the error dialog retries through login(), which skips the logIn field
            // checks and the USERNAME_LOGIN write; the password is read again when the loader is
            // created.
            case ERROR_DIALOG_REQUEST_CODE:
                if (resultCode == 0) {
                    if (mEditTextUserName.getText() != null) {
                        String username = mEditTextUserName.getText().toString();
                        login(username);
                    }
                }
                break;
            case ERROR_DIALOG_CONFLICT_CODE:
                // Confirming the conflict dialog destroys both login loaders, so onResume cannot
                // reattach to them, and then opens msisdn verification in USER_OLDER_THAN_MSISDN
                // mode.
                if (resultCode == 1) {
                    LoaderManager.getInstance(this).destroyLoader(LOADER_ID_LOGIN_WITH_ALIAS);
                    LoaderManager.getInstance(this).destroyLoader(LOADER_ID);

                    openRegistrationFragment(RegisterUserMsisdnFragment.VerificationCase.USER_OLDER_THAN_MSISDN);
                }
                break;
        }
    }

    /**
     * Expects {"ban":{"banId":..,"bens":[{"benId":..,"msisdns":[{"msisdn":..,"isFixed":bool}]}]}}.
     * For example, one ben with two numbers gives one Ben holding two MsisdnObjects. mBan is
     * assigned and saved as Gson JSON only after the whole tree parses; a JSONException leaves
     * mBan and the stored value unchanged.
     */
    private void parseData(JSONObject result) {
        try {
            Ban billingAccount = new Ban();

            JSONObject banJson = result.getJSONObject("ban");
            billingAccount.mBanId = banJson.getString("banId");

            JSONArray billingEntitiesArray = banJson.getJSONArray("bens");
            for (int i = 0; i < billingEntitiesArray.length(); i++) {

                JSONObject benObj = billingEntitiesArray.getJSONObject(i);

                Ben billingEntity = new Ben();
                billingEntity.mBenId = benObj.getString("benId");
                JSONArray msisdnsArray = benObj.getJSONArray("msisdns");
                for (int j = 0; j < msisdnsArray.length(); j++) {
                    JSONObject msisdnJson = msisdnsArray.getJSONObject(j);

                    MsisdnObject msisdn = new MsisdnObject(
                            msisdnJson.getString("msisdn"),
                            msisdnJson.getBoolean("isFixed")
                    );

                    billingEntity.mMsisdns.add(msisdn);
                }

                billingAccount.mBens.add(billingEntity);
            }

            mBan = billingAccount;
            String bancJSON = new Gson().toJson(mBan);
            App.getApplication().saveAccountBanBenMsisdn(bancJSON);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Callbacks for the subscriber-info request started after a username or alias login; the
     * request body is built from mApplication.getMsisdn().
     */
    private LoaderManager.LoaderCallbacks<JSONObject> mLoaderCallbacksSubscriberInfo = new LoaderManager.LoaderCallbacks<JSONObject>() {
        @NonNull
        @Override
        public Loader<JSONObject> onCreateLoader(int loaderId, @Nullable Bundle args) {
            showProgressBar();

            String URL = "https://www.operator.example/mcarev3/api/api/ecare/getSubscriberInfo";

            JSONObject paramsObj = new JSONObject();

            try {
                paramsObj.put("msisdn", mApplication.getMsisdn());
                paramsObj.put("language", mApplication.getLocale());
                paramsObj.put("channel", JsonUtils.CHANNEL);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return new HttpsAsyncTaskLoader(getActivity(), URL, paramsObj);
        }

        @Override
        public void onLoadFinished(@NonNull Loader<JSONObject> loader, JSONObject data) {
            String errorMessage = null;
            boolean success = true;

            try {
                ReturnInfo shortReturnInfo = JsonUtils.extractReturnInfo(data);
                Log.i("mReturnCode ", "subscriber " + shortReturnInfo.mReturnCode);

                if (shortReturnInfo.mReturnCode != ReturnInfo.RETURN_CODE_OK) { // failure
                    success = false;
                    errorMessage = shortReturnInfo.mDescription;
                }
            } catch (JsonUtils.InvalidDataException e) {
                e.printStackTrace();
                success = false;
            }
            if (success) {
                try {
                    SubscriberInfo subscriberInfo = new SubscriberInfo();

                    JSONObject subscriberJson = data.getJSONObject("SubscriberInfo");
                    // subscriberId is optional. It is passed to the activity and stored only when
                    // present and the fragment is attached.
                    if (subscriberJson.has("subscriberId")) {
                        if (getActivity() != null) {
                            ((LogInActivity) getActivity()).setContactKey(subscriberJson.getString("subscriberId"));
                            subscriberInfo.subscriberId = subscriberJson.getString("subscriberId");
                        }

                    }
                    // These fields are required: a missing one throws into the catch below, which
                    // hides the bar without showing a dialog.
                    subscriberInfo.subscriberType = subscriberJson.getString("subscriberType");
                    subscriberInfo.customerSegment = subscriberJson.getString("customerSegment");
                    subscriberInfo.isFixed = subscriberJson.getBoolean("isFixed");
                    mApplication.setSubscriberInfo(subscriberInfo);

                    // Prepaid profiles go straight to the activity's menu request; all others
                    // fetch the account structure first.
                    if (mApplication.getProfileType().equals(ProfileType.PREPAID)) {
                        if (getActivity() != null) {
                            ((LogInActivity) getActivity()).initiateMenuRequest(2, App.getApplication().isMsisdnLogin());
                        }

                    } else {
                        LoaderManager loaderManager = LoaderManager.getInstance(LogInFragment.this);
                        // restartLoader replaces any ban/ben loader still left from an earlier
                        // login, so this request always reaches the server.
                        loaderManager.restartLoader(LOADER_ID_ACCOUNT_BAN_BEN_MSISDN, null, mLoaderCallbacksBanBenMsisidn);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    hideProgressBar();
                }
            } else {
                hideProgressBar();
                // Same name-as-resource lookup as the login callbacks, with
                // "subscriber_request_failed" as the fallback.
                String defaultMsg = getString(errorMessage != null ? errorMessage : "subscriber_request_failed");
                mHandler.post(() -> displayErrorDialog(defaultMsg, ERROR_DIALOG_REQUEST_CODE));
            }
            // Destroyed after every outcome, so the next login's initLoader sends a new request.
            LoaderManager.getInstance(LogInFragment.this).destroyLoader(LOADER_ID_GET_SUBSCRIBER_INFO);
        }

        @Override
        public void onLoaderReset(Loader loader) {

        }
    };

    /**
     * Callbacks for the account ban/ben/msisdn request. Its body uses app.getCurrentMsisdn(), and
     * a result counts as success only if parseData also builds mBan.
     */
    private LoaderManager.LoaderCallbacks<JSONObject> mLoaderCallbacksBanBenMsisidn = new LoaderManager.LoaderCallbacks<JSONObject>() {
        @NonNull
        @Override
        public Loader<JSONObject> onCreateLoader(int loaderId, @Nullable Bundle args) {
            App app = App.getApplication();
            JSONObject jsonBody = new JSONObject();

            try {
                jsonBody.put("msisdn", app.getCurrentMsisdn());
                jsonBody.put("language", app.getLocale());
                jsonBody.put("channel", JsonUtils.CHANNEL);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            Loader<JSONObject> loader = new HttpsAsyncTaskLoader(getActivity(),
                    "https://www.operator.example/mcarev3/api/api/ecare/accountBanBenMsisdn", jsonBody);
            // The bar is shown after the loader is built; the success path leaves it visible while
            // the activity's menu request takes over.
            showProgressBar();
            return loader;
        }

        @Override
        public void onLoadFinished(@NonNull Loader<JSONObject> loader, JSONObject data) {
            String returnInfo = null;
            boolean success = true;
            try {
                ReturnInfo shortReturnInfo = JsonUtils.extractReturnInfo(data);
                Log.i("mReturnCode ", "BanBen " + shortReturnInfo.mReturnCode);

                if (shortReturnInfo.mReturnCode == ReturnInfo.RETURN_CODE_OK) { // success

                    // Resetting mBan first means a non-null value after parseData can only come
                    // from this response.
                    mBan = null;
                    parseData(data);
                    if (mBan != null) {
                        success = true;
                    } else {
                        success = false;
                    }
                } else {
                    success = false;
                    returnInfo = shortReturnInfo.mDescription;
                }
            } catch (JsonUtils.InvalidDataException e) {
                e.printStackTrace();
                success = false;
            }

            if (success) {

                // The menu request is posted, so a pause before it runs cancels it; on this path
                // the loader is not destroyed here.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() != null) {
                            ((LogInActivity) getActivity()).initiateMenuRequest(2, App.getApplication().isMsisdnLogin());
                        }
                    }
                });
            } else {
                hideProgressBar();

                // Same name-as-resource lookup, with "failed_to_load_data" as the fallback.
                final String messageToRiseDialog = getString(returnInfo != null ? returnInfo : "failed_to_load_data");

                mHandler.post(() -> displayErrorDialog(messageToRiseDialog, ERROR_DIALOG_REQUEST_CODE));
                // The loader is destroyed only on failure; after a success, the subscriber
                // callback's restartLoader replaces it on the next login.
                LoaderManager.getInstance(LogInFragment.this).destroyLoader(LOADER_ID_ACCOUNT_BAN_BEN_MSISDN);
            }
        }

        @Override
        public void onLoaderReset(Loader loader) {

        }
    };
}
