/*
 * Shows the outcome of automatic login over the mobile network and drives the sign-in that follows
 * it. The case passed to create picks the screen in onCreateView: the success panel, or the
 * unsuccessful panel with a button to the manual login screen and a link to the store locator. In
 * the not-recognized case, a network callback waits for cellular data and then runs the auto-login
 * request. A successful auto-login stores the session and requests subscriber info. Non-prepaid
 * profiles then load the billing-account tree before the host activity's menu request; prepaid
 * profiles go straight to the menu request.
 */
package com.tordarel.ecare.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkRequest;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;
import com.tordarel.ecare.App;
import com.tordarel.ecare.R;
import com.tordarel.ecare.model.Ban;
import com.tordarel.ecare.model.Ben;
import com.tordarel.ecare.model.MsisdnObject;
import com.tordarel.ecare.model.ProfileType;
import com.tordarel.ecare.model.SubscriberInfo;
import com.tordarel.ecare.network.ConnectionHelper;
import com.tordarel.ecare.network.HttpsAsyncTaskLoader;
import com.tordarel.ecare.network.ReturnInfo;
import com.tordarel.ecare.ui.LogInActivity;
import com.tordarel.ecare.util.FirebaseLogHelper;
import com.tordarel.ecare.util.JsonUtils;
import com.tordarel.ecare.util.OnScrollChangedCallback;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The host must be a LogInActivity, because several methods cast getActivity() to that class. The
 * three loaders run in a chain: auto-login, then subscriber info, then account/ben/msisdn.
 */
public class LoginAutoStatusFragment extends androidx.fragment.app.Fragment {
    /**
     * Values for the "autoLoginCase" argument. onCreateView has branches only for SUCCESSFUL, WIFI
     * and NOT_RECOGNIZED, so CASE_PROXY or any other value leaves both layouts as inflated.
     */
    public static final int CASE_SUCCESSFUL = 0;
    public static final int CASE_WIFI = 1;
    public static final int CASE_PROXY = 2;
    public static final int CASE_NOT_RECOGNIZED = 3;
    private static final String MSISDN_KEY = "msisdn";
    private static final String USER_TOKEN_KEY = "userToken";
    private static final String TOKEN_ROLE_KEY = "role";
    /**
     * Passed to setTargetFragment so the OK dialog's result comes back to this fragment under code
     * 0.
     */
    private static final int ERROR_DIALOG_REQUEST_CODE = 0;
    /**
     * Each request has its own loader id, so the three chains can be started, restarted and
     * destroyed independently within this fragment's LoaderManager.
     */
    private static final int LOADER_ID_AUTO_LOGIN = 0;
    private static final int LOADER_ID_GET_SUBSCRIBER_INFO = 1;
    private static final int LOADER_ID_ACCOUNT_BAN_BEN_MSISDN = 2;
    private TextView description_text_view;
    private LinearLayout successful_layout;
    private LinearLayout unsuccessful_layout;
    private LinearLayout stores_main_layout;
    private View open_msisdn_login_button;
    private TextView description_successful_text_view;
    private OnScrollChangedCallback mCallback;
    private Handler mHandler;
    private App mApplication;
    private int autoLoginCase;
    private Ban mBan;
    /**
     * Starts empty and is replaced by the argument in onCreateView, then by the msisdn in a
     * successful auto-login response, before setCaseSuccessFull shows it.
     */
    private String msisdn = "";
    /**
     * Built in onCreateView; it is registered for the not-recognized case and then unregistered
     * and re-registered across pause and resume.
     */
    ConnectivityManager.NetworkCallback networkCallback = null;
    /**
     * Set by onPause once the callback is unregistered; onResume reads it to decide whether to
     * register the callback again.
     */
    private boolean networkCallbackPaused = false;
    /**
     * Connectivity broadcast listener that starts the auto-login loader as soon as the device
     * reports cellular data; any other action is ignored.
     */
    final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null || intent.getAction() == null) {
                return;
            }

            switch (intent.getAction()) {
                case ConnectivityManager.CONNECTIVITY_ACTION: {
                    // The context is null once the fragment is detached. The check avoids using
                    // ConnectionHelper or the LoaderManager after that point.
                    if (getContext() != null) {
                        if (ConnectionHelper.isConnectedToCellularData(getContext())) {
                            LoaderManager.getInstance(LoginAutoStatusFragment.this)
                                    .initLoader(LOADER_ID_AUTO_LOGIN, null, mLoaderCallbacksAutoLogin);
                            Log.i("Network status: ", "Connected");
                        } else {
                            Log.i("Network status: ", "Disconnected");
                        }
                    }
                    break;
                }
            }
        }

    };

    /**
     * Packs the case and msisdn into the arguments Bundle, so the values survive when the system
     * recreates the fragment. onCreateView reads them back under the same keys.
     */
    public static LoginAutoStatusFragment create(int case_status, String msisdn){
        LoginAutoStatusFragment loginAutoStatusFragment = new LoginAutoStatusFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("autoLoginCase", case_status);
        bundle.putString(MSISDN_KEY, msisdn);
        loginAutoStatusFragment.setArguments(bundle);
        return loginAutoStatusFragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails fast at attach time if the host does not implement OnScrollChangedCallback,
        // instead of failing later when the callback is needed.
        if (!(context instanceof OnScrollChangedCallback)) {
            throw new RuntimeException("Must implement callback");
        } else {
            mCallback = (OnScrollChangedCallback) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCallback = null;
        // unregisterReceiver throws IllegalArgumentException when the receiver is not currently
        // registered, so the call is wrapped and any error is only logged.
        if(getActivity() != null) {
            try {
                getActivity().unregisterReceiver(broadcastReceiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Looks up a localized text by tag through App. While detached it returns "", so callbacks
     * that arrive late do not fail.
     */
    private String getString(String tag) {
        return getActivity() != null ? App.getApplication().getString(tag) : "";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_auto_login_error, null);
        mApplication = App.getApplication();
        // Created on the thread that builds the view, which is the main thread. Loader results
        // post UI work and dialogs through it.
        mHandler = new Handler();

        // Without arguments autoLoginCase keeps its default of 0, which equals CASE_SUCCESSFUL,
        // and msisdn stays "".
        if (getArguments() != null) {
            autoLoginCase = getArguments().getInt("autoLoginCase");
            msisdn = getArguments().getString(MSISDN_KEY);
        }

        if (getActivity() != null) {
            ((LogInActivity) getActivity()).setSupportImageViewBlack();
        }

        // The system calls onAvailable on a ConnectivityManager thread, not the UI thread, so the
        // loader start is posted to the main looper.
        networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                if (getContext() != null && isAdded()) {
                    if (ConnectionHelper.isConnectedToCellularData(getContext())) {
                        (new Handler(Looper.getMainLooper())).post(new Runnable() {
                            @Override
                            public void run() {
                                // By the time the posted task runs the fragment may be gone, and
                                // LoaderManager.getInstance on a fragment that is not added would
                                // then fail.
                                if (!isAdded()) return;
                                // initLoader reuses a loader that already has this id. The result
                                // handler destroys that loader, so a later trigger starts a fresh
                                // request. The callback is then unregistered, so one available
                                // cellular network triggers one login attempt.
                                LoaderManager.getInstance(LoginAutoStatusFragment.this)
                                        .initLoader(LOADER_ID_AUTO_LOGIN, null, mLoaderCallbacksAutoLogin);
                                ((ConnectivityManager)getContext().getSystemService(Context.CONNECTIVITY_SERVICE))
                                        .unregisterNetworkCallback(networkCallback);
                            }
                        });
                        Log.i("Network status: ", "Connected");
                    } else {
                        Log.i("Network status: ", "not connected or wifi");
                    }
                }
            }

            @Override
            public void onLost(Network network) {
            }
        };


        unsuccessful_layout = root.findViewById(R.id.unsuccessful_layout);
        successful_layout = root.findViewById(R.id.successful_layout);

        TextView title_text_view = root.findViewById(R.id.title_text_view);
        title_text_view.setText(getString("automatic_login"));

        TextView stores_title_text_view = root.findViewById(R.id.stores_title_text_view);
        stores_title_text_view.setText(getString("shops"));

        TextView stores_description_text_view = root.findViewById(R.id.stores_description_text_view);
        stores_description_text_view.setText(getString("vip_stores_front_msg"));

        description_successful_text_view = root.findViewById(R.id.description_successful_text_view);
        description_text_view = root.findViewById(R.id.description_text_view);
        open_msisdn_login_button = root.findViewById(R.id.open_msisdn_login_button);
        ((TextView)open_msisdn_login_button.findViewById(R.id.button_text_view)).setText(getString("unsuccessful_autologin3_button"));
        open_msisdn_login_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openLoginFragment();
            }
        });

        stores_main_layout = root.findViewById(R.id.stores_main_layout);
        ((TextView) root.findViewById(R.id.open_stores_blue_layout).findViewById(R.id.button_text_view)).setText(getString("look"));
        stores_main_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openStoresFragment();
            }
        });

        ImageView store_map_image_view = root.findViewById(R.id.store_map);
        String applicationTheme = App.getApplication().getApplicationTheme();
        // Only these two theme names select a stores image; any other value keeps the image set in
        // the layout.
        if (applicationTheme.equals("LIGHT_THEME")) {
            store_map_image_view.setImageResource(R.drawable.img_login_stores);
        } else if (applicationTheme.equals("DARK_THEME")) {
            store_map_image_view.setImageResource(R.drawable.img_login_stores_dark);
        }

        if (getContext() != null) {
            Display display = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            DisplayMetrics outMetrics = new DisplayMetrics();
            display.getMetrics(outMetrics);
            // Compact mode for short screens. For example, a height of 800 px shrinks the logo to
            // padding_40dp and the status icon to padding_60dp, and text drops to 14/12 sp; a
            // height of exactly 1280 px keeps the normal sizes.
            if (outMetrics.heightPixels < 1280) {
                int paddingLogo = (int) getResources().getDimension(R.dimen.padding_40dp);
                ImageView logoImageView = root.findViewById(R.id.logo_image_view);
                logoImageView.getLayoutParams().width = paddingLogo;
                logoImageView.getLayoutParams().height = paddingLogo;
                logoImageView.requestLayout();

                int statusPadding = (int) getResources().getDimension(R.dimen.padding_60dp);
                ImageView statusImageView = root.findViewById(R.id.status_image_view);
                statusImageView.getLayoutParams().width = statusPadding;
                statusImageView.getLayoutParams().height = statusPadding;
                statusImageView.requestLayout();

                title_text_view.setTextSize(14);
                description_text_view.setTextSize(12);
                ((TextView) open_msisdn_login_button.findViewById(R.id.button_text_view)).setTextSize(12);
            }
        }

        // Only the not-recognized case listens for networks here, because it is the case that can
        // retry once cellular data comes up.
        if (autoLoginCase == CASE_NOT_RECOGNIZED) {
            if (getContext() != null) {
                ConnectivityManager connectivityManager =
                        (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
                // registerDefaultNetworkCallback exists only from API 24 (N). Older versions use
                // an empty NetworkRequest, which matches networks with the default capabilities.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    connectivityManager.registerDefaultNetworkCallback(networkCallback);
                } else {
                    connectivityManager.registerNetworkCallback(new NetworkRequest.Builder().build(), networkCallback);
                }
                // Clears the paused flag so that a pause before the first resume is handled the
                // same way as any later one.
                networkCallbackPaused = false;
            }

            setCaseNotRecognized();
        } else if (autoLoginCase == CASE_SUCCESSFUL) {
            setCaseSuccessFull();
        } else if (autoLoginCase == CASE_WIFI) {//WIFI CASE
            unsuccessful_layout.setVisibility(View.VISIBLE);
            successful_layout.setVisibility(View.GONE);
            description_text_view.setText(getString("unsuccessful_autologin3_text"));
        }
        return root;
    }

    /**
     * Marks the user as logged in by msisdn and switches the UI to the success panel. It then
     * starts the subscriber-info request, which continues the login chain.
     */
    private void setCaseSuccessFull() {
        FirebaseLogHelper.eventStatusEventWithCategory("Login_network (automatic login)", "Login");
        App.getApplication().saveUserLoggedInWithoutUsername(true);
        App.getApplication().setMsisdnLogin(true);
        // Clears the stores click listener, so the stores layout no longer opens the store locator
        // once login has succeeded.
        stores_main_layout.setOnClickListener(null);
        successful_layout.setVisibility(View.VISIBLE);
        unsuccessful_layout.setVisibility(View.GONE);
        // The localized label is joined with ": %s" and the msisdn fills the placeholder. For
        // example, a msisdn of "123" gives "<label>: 123".
        description_successful_text_view.setText(String.format(getString("successful_msisdn_login") + ": %s", msisdn));
        LoaderManager.getInstance(this).initLoader(LOADER_ID_GET_SUBSCRIBER_INFO, null, mLoaderCallbacksSubscriberInfo);
    }

    /**
     * Logs the failure event and shows the unsuccessful panel. This can run again from the
     * auto-login result after being shown initially.
     */
    private void setCaseNotRecognized() {
        FirebaseLogHelper.eventStatusEventWithCategory("Unsuccessful login through network (automatic login)", "Login");
        unsuccessful_layout.setVisibility(View.VISIBLE);
        successful_layout.setVisibility(View.GONE);
        description_text_view.setText(getString("unsuccessful_autologin3_text"));
    }

    private Tracker mTracker;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mTracker = App.getApplication().getDefaultTracker();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The same screen name goes both to the analytics Tracker set up in onCreate and to the
        // Firebase helper. mTracker therefore must be set before onResume, which the lifecycle
        // order guarantees.
        mTracker.setScreenName("Register User Fixed Msisdn Notify Screen");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        FirebaseLogHelper.screenEvent(getActivity(), "Register User Fixed Msisdn Notify Screen");
        // onPause sets the flag whenever a context exists, so resuming re-registers the callback
        // in every case, not only CASE_NOT_RECOGNIZED, using the same API-level split as
        // onCreateView.
        if (networkCallbackPaused && getContext() != null) {
            networkCallbackPaused = false;
            ConnectivityManager connectivityManager =
                    (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                connectivityManager.registerDefaultNetworkCallback(networkCallback);
            } else {
                connectivityManager.registerNetworkCallback(new NetworkRequest.Builder().build(), networkCallback);
            }
        }
    }

    @Override
    public void onPause() {
        // Unregistering a callback that is not registered, for instance one already removed after
        // a successful onAvailable, throws IllegalArgumentException. The try keeps onPause from
        // failing and still reaches super.onPause().
        try {
            if (getContext() != null) {
                ConnectivityManager connectivityManager =
                        (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    connectivityManager.unregisterNetworkCallback(networkCallback);
                } else {
                    connectivityManager.unregisterNetworkCallback(networkCallback);
                }
                // Set only when a context was available. Without a context nothing was
                // unregistered, so there is nothing for onResume to restore.
                networkCallbackPaused = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onPause();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    private LoaderManager.LoaderCallbacks<JSONObject> mLoaderCallbacksSubscriberInfo = new LoaderManager.LoaderCallbacks<JSONObject>() {
        @Override
        public Loader<JSONObject> onCreateLoader(int id, Bundle args) {
            // The request body carries the session msisdn, locale and channel. A JSONException
            // while building it is only logged, so the request is sent with whatever fields were
            // added.
            JSONObject headerObject = new JSONObject();
            try {
                headerObject.put("msisdn", mApplication.getMsisdn());
                headerObject.put("language", mApplication.getLocale());
                headerObject.put("channel", JsonUtils.CHANNEL);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return new HttpsAsyncTaskLoader(getActivity()
                    , "https://www.mobile-operator.example/mcarev3/api/api/ecare/getSubscriberInfo", headerObject);
        }

        @Override
        public void onLoadFinished(Loader<JSONObject> loader, JSONObject data) {
            boolean success = false;
            String errorMessage = null;
            try {
                // extractReturnInfo throws InvalidDataException for unusable data. In that case
                // success stays false and errorMessage stays null, which leads to the generic
                // "subscriber_request_failed" text.
                ReturnInfo returnInfo = JsonUtils.extractReturnInfo(data);
                if (returnInfo.mReturnCode == ReturnInfo.RETURN_CODE_OK) {
                    success = true;
                } else {
                    errorMessage = returnInfo.mDescription;
                }
            } catch (JsonUtils.InvalidDataException e) {
                e.printStackTrace();
            }

            // On success, SubscriberInfo is filled from the "SubscriberInfo" object, and the
            // profile type decides the next step.
            if (success) {
                try {
                    SubscriberInfo subscriberInfo = new SubscriberInfo();
                    JSONObject subscriberInfoObject = data.getJSONObject("SubscriberInfo");
                    // subscriberId is optional. When it is present it is also handed to the
                    // activity as its contact key, but only while attached.
                    if (subscriberInfoObject.has("subscriberId") && getActivity() != null) {
                        ((LogInActivity) getActivity()).setContactKey(subscriberInfoObject.getString("subscriberId"));
                        subscriberInfo.subscriberId = subscriberInfoObject.getString("subscriberId");
                    }
                    // These three fields are required. A missing one throws, which the catch below
                    // only logs, so setSubscriberInfo and the next request are both skipped.
                    subscriberInfo.subscriberType = subscriberInfoObject.getString("subscriberType");
                    subscriberInfo.customerSegment = subscriberInfoObject.getString("customerSegment");
                    subscriberInfo.isFixed = subscriberInfoObject.getBoolean("isFixed");
                    mApplication.setSubscriberInfo(subscriberInfo);

                    // Non-prepaid profiles need the billing account tree before the menu can load.
                    // restartLoader discards any earlier loader with this id, so every login run
                    // sends a fresh request.
                    if (!mApplication.getProfileType().equals(ProfileType.PREPAID)) {
                        LoaderManager.getInstance(LoginAutoStatusFragment.this)
                                .restartLoader(LOADER_ID_ACCOUNT_BAN_BEN_MSISDN, null, mLoaderCallbacksBanBenMsisidn);
                    } else {

                        if (getActivity() != null) {
                            ((LogInActivity) getActivity()).initiateMenuRequest(2, true);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // The server description is itself used as the lookup tag for the localized text.
                // The dialog is posted through mHandler rather than shown directly inside
                // onLoadFinished.
                final String finalMessage = getString(errorMessage == null ?
                        "subscriber_request_failed" : errorMessage);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        displayErrorDialog(finalMessage, ERROR_DIALOG_REQUEST_CODE);
                    }
                });
            }
            // Destroying the loader after each result lets a later initLoader with this id send a
            // new request instead of returning the cached result.
            LoaderManager.getInstance(LoginAutoStatusFragment.this)
                    .destroyLoader(LOADER_ID_GET_SUBSCRIBER_INFO);
        }

        @Override
        public void onLoaderReset(Loader<JSONObject> loader) {

        }
    };

    private LoaderManager.LoaderCallbacks<JSONObject> mLoaderCallbacksAutoLogin = new LoaderManager.LoaderCallbacks<JSONObject>() {
        @Override
        public Loader<JSONObject> onCreateLoader(int id, Bundle args) {

            // The login fields are nested under "LogInObject", unlike the flat bodies of the other
            // two requests.
            JSONObject object = new JSONObject();

            try {

                JSONObject loginObject = new JSONObject();
                loginObject.put("msisdn", mApplication.getMsisdn());
                loginObject.put("language", mApplication.getLocale());
                loginObject.put("channel", JsonUtils.CHANNEL);

                object.put("LogInObject", loginObject);

            } catch (JSONException e) {
                e.printStackTrace();
            }

            return new HttpsAsyncTaskLoader(getActivity(),
                    "https://www.mobile-operator.example/mcarev3/api/autoLogIn", object);
        }

        @Override
        public void onLoadFinished(Loader<JSONObject> loader, final JSONObject data) {
            // Any failure, whether a non-OK code or invalid data, falls through to
            // setCaseNotRecognized; the error message is not displayed here.
            boolean success = false;
            String errorMessage = null;
            try {
                ReturnInfo returnInfo = JsonUtils.extractReturnInfo(data);
                if (returnInfo.mReturnCode == ReturnInfo.RETURN_CODE_OK) {
                    success = true;
                } else {
                    errorMessage = returnInfo.mDescription;
                }
            } catch (JsonUtils.InvalidDataException e) {
                e.printStackTrace();
            }

            if (success) {
                // The parsing runs on mHandler's thread. The final JSONObject is captured, so
                // destroying the loader right after posting does not affect it.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // All five keys are read before setSessionData. If any of them is
                            // missing, the JSONException skips both the session save and the
                            // switch to the success panel.
                            String userToken = data.getString(USER_TOKEN_KEY);
                            msisdn = data.getString(MSISDN_KEY);
                            String banID = data.getString("banID");
                            String benID = data.getString("benID");
                            String role = data.getString(TOKEN_ROLE_KEY);

                            mApplication.setSessionData(userToken, role, msisdn, banID, benID);

                            if (data.has(MSISDN_KEY)) {
                                setCaseSuccessFull();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });

            } else {
                // Shows the not-recognized panel again. The network callback may already be
                // unregistered at this point, so no further automatic retry is set up here.
                setCaseNotRecognized();
            }
            // Destroyed on both paths, so the next cellular trigger calls initLoader and sends a
            // new auto-login request.
            LoaderManager.getInstance(LoginAutoStatusFragment.this)
                    .destroyLoader(LOADER_ID_AUTO_LOGIN);
        }

        @Override
        public void onLoaderReset(Loader<JSONObject> loader) {
        }
    };

    private LoaderManager.LoaderCallbacks<JSONObject> mLoaderCallbacksBanBenMsisidn =
            new LoaderManager.LoaderCallbacks<JSONObject>() {
                @Override
                public Loader<JSONObject> onCreateLoader(int id, Bundle args) {
                    // Uses getCurrentMsisdn rather than getMsisdn, which the two other requests
                    // use.
                    App app = App.getApplication();
                    JSONObject object = new JSONObject();
                    try {
                        object.put(MSISDN_KEY, app.getCurrentMsisdn());
                        object.put("language", app.getLocale());
                        object.put("channel", JsonUtils.CHANNEL);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    return new HttpsAsyncTaskLoader(getActivity(), "https://www.mobile-operator.example/mcarev3/api/api/ecare/accountBanBenMsisdn", object);
                }

                @Override
                public void onLoadFinished(Loader<JSONObject> loader, final JSONObject data) {
                    boolean success = false;
                    String errorMessage = null;
                    try {
                        ReturnInfo info = JsonUtils.extractReturnInfo(data);
                        if (info.mReturnCode == ReturnInfo.RETURN_CODE_OK) {
                            success = true;
                            // mBan is reset before parsing, so a leftover account from an earlier
                            // run cannot count as success.
                            mBan = null;
                            parseData(data);
                            // An OK return code alone is not enough: success also requires that
                            // parseData produced a complete account tree.
                            success = mBan != null;
                        } else {
                            errorMessage = info.mDescription;
                        }
                    } catch (JsonUtils.InvalidDataException e) {
                        e.printStackTrace();
                    }

                    // Both outcomes are posted through mHandler. Success continues to the
                    // activity's menu request with the same arguments as the prepaid path.
                    if (success) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {

                                if (getActivity() != null) {
                                    ((LogInActivity) getActivity()).initiateMenuRequest(2, true);
                                }
                            }
                        });
                    } else {
                        final String finalMessage = getString(errorMessage == null ?
                                "failed_to_load_data" : errorMessage);
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                displayErrorDialog(finalMessage, ERROR_DIALOG_REQUEST_CODE);

                            }
                        });
                        // The loader is destroyed only on failure. On success it stays registered,
                        // and the next run's restartLoader replaces it.
                        LoaderManager.getInstance(LoginAutoStatusFragment.this).destroyLoader(LOADER_ID_ACCOUNT_BAN_BEN_MSISDN);
                    }
                }

                @Override
                public void onLoaderReset(Loader<JSONObject> loader) {

                }
            };

    /**
     * Builds a Ban from "ban" → "bens"[] → "msisdns"[]. For example, one ben with two msisdns
     * gives a Ban with one Ben holding two MsisdnObjects. The tree is then stored through App as
     * JSON.
     */
    private void parseData(JSONObject data) {
        try {
            Ban billingAccount = new Ban();
            JSONObject ban = data.getJSONObject("ban");
            billingAccount.mBanId = ban.getString("banId");

            JSONArray bens = ban.getJSONArray("bens");
            // Any missing key or type mismatch at any level throws JSONException. That abandons
            // the whole tree, so mBan stays null and nothing is saved.
            for (int i = 0; i < bens.length(); ++i) {
                JSONObject bensObject = bens.getJSONObject(i);
                Ben billingEntity = new Ben();
                billingEntity.mBenId = bensObject.getString("benId");

                JSONArray msisdns = bensObject.getJSONArray("msisdns");
                for (int j = 0; j < msisdns.length(); ++j) {
                    JSONObject msisdnObject = msisdns.getJSONObject(j);
                    MsisdnObject msisdn = new MsisdnObject(msisdnObject.getString(MSISDN_KEY),
                            msisdnObject.getBoolean("isFixed"));
                    billingEntity.mMsisdns.add(msisdn);
                }

                billingAccount.mBens.add(billingEntity);
            }

            // mBan is assigned only after every level parsed, which is the condition the
            // ban/ben/msisdn result handler tests.
            mBan = billingAccount;

            // Gson turns the Ban, with its Bens and MsisdnObjects, into a JSON string, and App
            // saves that string.
            Gson gson = new Gson();
            String accountString = gson.toJson(mBan);
            App.getApplication().saveAccountBanBenMsisdn(accountString);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    private void openStoresFragment() {
        if (getActivity() != null) {
            ((LogInActivity) getActivity()).setOnStartScrollAttributs(false);
        }
        // The store locator replaces this screen in fragment_container. Adding the transaction to
        // the back stack lets Back return here.
        StoreLocatorFragment storeLocatorFragment = new StoreLocatorFragment();
        if (getFragmentManager() != null) {
            androidx.fragment.app.FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.fragment_container, storeLocatorFragment);
            fragmentTransaction.addToBackStack(null);
            fragmentTransaction.commit();
        }
    }

    private void openLoginFragment() {
        if (getActivity() != null) {
            ((LogInActivity) getActivity()).setOnStartScrollAttributs(false);
        }
        // The login form replaces this screen on the back stack, the same way the store locator
        // does. The activity's scroll-start behaviour is switched off first.
        LogInFragment logInFragment = new LogInFragment();
        if (getFragmentManager() != null) {
            androidx.fragment.app.FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.fragment_container, logInFragment);
            fragmentTransaction.addToBackStack(null);
            fragmentTransaction.commit();
        }
    }

    private void openWifiSettings() {
        Intent intent = new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS);
        startActivity(intent);
    }

    /**
     * Shows a single-button dialog through ChoiseDialog, but only while a fragment manager is
     * available. Otherwise the message is dropped.
     */
    private void displayErrorDialog(String message, int requestCode) {
        DialogFragment dialogFragment = ChoiseDialog.createOkDialog(App.getApplication(), message);
        // Setting the target fragment routes the dialog's result back to this fragment with the
        // given request code.
        dialogFragment.setTargetFragment(this, requestCode);
        if (getFragmentManager() != null) {
            dialogFragment.show(getFragmentManager(), null);
        }
    }
}
