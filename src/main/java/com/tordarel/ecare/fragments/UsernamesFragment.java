/*
 * Lets the user pick one of several usernames tied to the current phone number, then requests a
 * password reset for that username. The usernames arrive in the "usernames" argument and are drawn
 * as custom rows with radio images. Tapping a row stores its index and redraws the list. The
 * confirm button builds a JSON request and restarts a loader that posts it over HTTPS. The result
 * is handled through mHandler: success returns to the login screen, and failure shows an OK
 * dialog. The host activity must implement OnScrollChangedCallback and receives the main scroll
 * view's offsets while the fragment is resumed.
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
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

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
import com.tordarel.ecare.network.ReturnInfo;
import com.tordarel.ecare.ui.LogInActivity;
import com.tordarel.ecare.util.FirebaseLogHelper;
import com.tordarel.ecare.util.JsonUtils;
import com.tordarel.ecare.util.OnScrollChangedCallback;
import com.tordarel.ecare.util.Utils;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class UsernamesFragment extends Fragment {

    /**
     * Host activity, set in onAttach and cleared in onDetach; the scroll listener and onResume
     * call it only while attached.
     */
    private OnScrollChangedCallback mCallback;

    private static final String MSISDN_KEY = "msisdn";
    private static final String USER_TOKEN_KEY = "userToken";

    /**
     * The single id used by restartLoader and destroyLoader, so each confirm replaces any earlier
     * reset request.
     */
    private static final int LOADER_ID = 0;
    /**
     * Request code given to the error dialog through setTargetFragment.
     */
    private static final int ERROR_DIALOG_REQUEST_CODE = 0;

    /**
     * Comes from the "usernames" argument; its indices are the values stored in mSelectedUsername.
     */
    ArrayList<String> mUsernamesArrayList;
    /**
     * -1 means no row is chosen. In that case the confirm button shows a toast and sends nothing.
     */
    private int mSelectedUsername = -1;

    /**
     * Kept in a field because restartLoader passes a null Bundle, and onCreateLoader reads the
     * request from here.
     */
    private JSONObject mResetPassJSONObjectRequest;

    TextView mTextViewUsernamesTitle, mTextViewUsernamesLogin, mTextViewUsernamesRegister, mTextViewUsernameDesc;

    LinearLayout mListViewUsernames;

    private Tracker mTracker;

    /**
     * Main-thread handler for result actions; onPause removes all its pending callbacks, so a
     * result posted just before pausing is dropped.
     */
    private Handler mHandler = new Handler();

    // Progress bar
    private View mProgressBar;

    // Where this screen was opened from
    private String openedFrom;

    private ScrollView mainScrollView;

    /**
     * Expected argument keys are "usernames" (a string array list) and "from".
     */
    public static UsernamesFragment newInstance(Bundle details) {
        UsernamesFragment usernamesFragment = new UsernamesFragment();
        usernamesFragment.setArguments(details);
        return usernamesFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // initLayout assigns mListViewUsernames and mTextViewUsernamesRegister here, before
        // onActivityCreated uses them to fill the register link and the list.
        final View v = inflater.inflate(R.layout.fragment_usernames, null);
        mainScrollView = v.findViewById(R.id.main_scroll_view);
        mTracker = App.getApplication().getDefaultTracker();

        initLayout(v);

        return v;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws at attach time when the host lacks the callback.
        if (context instanceof OnScrollChangedCallback) mCallback = (OnScrollChangedCallback) context;
        else throw new RuntimeException("Must implement callback");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCallback = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with the removal in onPause, so scroll events reach the host only while resumed.
        mainScrollView.getViewTreeObserver().addOnScrollChangedListener(onScrollChangedListener);
        // Sends offsets 0,0 right away on each resume, so the host updates for an unscrolled view
        // before any scroll happens.
        mCallback.onScrollListener(mainScrollView, 0, 0);
    }

    @Override
    public void onPause() {
        super.onPause();
        mHandler.removeCallbacksAndMessages(null);
        // Hides the bar even while a load is running, since the posted result that would hide it
        // may have just been removed.
        hideProgressBar();
        mainScrollView.getViewTreeObserver().removeOnScrollChangedListener(onScrollChangedListener);
    }

    public void hideSoftKeyboard() {
        InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the fragment view's window token, so this runs only after the view exists, as it
        // does from onActivityCreated.
        inputMethodManager.hideSoftInputFromWindow(getView().getWindowToken(), 0);
    }

    private ViewTreeObserver.OnScrollChangedListener onScrollChangedListener = new ViewTreeObserver.OnScrollChangedListener() {
        @Override
        public void onScrollChanged() {
            mCallback.onScrollListener(mainScrollView, mainScrollView.getScrollX(), mainScrollView.getScrollY());
        }
    };

    private void displayErrorDialog(String errorMessage, int requestCode) {
        // OK-only dialog; this fragment is set as its target with the given request code.
        DialogFragment alertDialog = ChoiseDialog.createOkDialog(App.getApplication(), errorMessage);
        alertDialog.setTargetFragment(this, requestCode);
        alertDialog.show(getFragmentManager(), null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (getView() != null)
            mProgressBar = getView().getRootView().findViewById(R.id.progress_bar);

        Bundle bundle = getArguments();
        // Without arguments, the list stays null and populateUsernamesList only clears the
        // container.
        if (bundle != null) {
            mUsernamesArrayList = bundle.getStringArrayList("usernames");
            openedFrom = bundle.getString("from");
        }

        SpannableString ssLogin = new SpannableString(getString("txt_log_in_registration"));
        // An underline span over the whole text, from 0 to its length, makes it look like a link.
        ssLogin.setSpan(new UnderlineSpan(), 0, ssLogin.length(), 0);
        mTextViewUsernamesRegister.setText(ssLogin);

        mTextViewUsernamesRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openRegistrationChooseFragment();
            }
        });

        populateUsernamesList(mUsernamesArrayList);

        hideSoftKeyboard();
    }

    /**
     * Rebuilds every row on each call. For example, with three usernames, tapping the second sets
     * mSelectedUsername to 1, and the redraw gives row 1 the red circle and rows 0 and 2 the gray
     * ring.
     */
    private void populateUsernamesList(ArrayList<String> usernemsList) {
        if (mListViewUsernames != null) {
            //remove all views before populating
            mListViewUsernames.removeAllViews();
        }

        if (usernemsList != null) {
            int itemsCount = usernemsList.size();

            // An empty list hides the container; a null list leaves it visible but empty.
            if (itemsCount == 0) {
                mListViewUsernames.setVisibility(View.GONE);
            } else {
            /*make visible each item from passed data to the list and update the usernames container. */
                for (int i = 0; i < itemsCount; i++) {
                    final String username = usernemsList.get(i);

                    View item = getActivity().getLayoutInflater().inflate(R.layout.username_item, null);
                    TextView textViewUsername = item.findViewById(R.id.textViewUsername);
                    ImageView imageViewRadio = item.findViewById(R.id.radioUsername);
                    textViewUsername.setText(username);

                    // A final copy of the loop index for the click listener to capture.
                    final int index = i;

                    if (mSelectedUsername == i) {
                        imageViewRadio.setImageDrawable(getResources().getDrawable(R.drawable.xml_red_circle));
                    } else {
                        imageViewRadio.setImageDrawable(getResources().getDrawable(R.drawable.xml_gray_ring));
                    }

                    item.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            mSelectedUsername = index;
                            // Redraws from the same list so the highlight moves to the tapped row.
                            populateUsernamesList(usernemsList);
                        }
                    });

                    mListViewUsernames.addView(item);
                }
            }
        }
    }

    private void initLayout(View view) {
        mListViewUsernames = view.findViewById(R.id.usernames_list_view);

        mTextViewUsernameDesc = view.findViewById(R.id.textViewUsernamesDesc);
        mTextViewUsernameDesc.setText(getString("txt_usernames_desc"));

        View usernameConfirmButtonView = view.findViewById(R.id.button_username_confirmation);
        TextView displayText = usernameConfirmButtonView.findViewById(R.id.button_text_view);
        displayText.setText(getString("btn_confirm_username"));

        usernameConfirmButtonView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                //Log confirm username button pressed
                mTracker.send(new HitBuilders.EventBuilder().setCategory("ui_action").setLabel("Forgot Password Confirm Username").setAction("button_press").build());
                FirebaseLogHelper.buttonPressEvent("Forgot Password Confirm Username");

                // The reset request is sent only once a username is selected.
                if (mSelectedUsername != -1) {
                    App ec = App.getApplication();
                    // The msisdn comes from the application's current number, and the username is
                    // looked up by the selected index.
                    forgotPassword(ec.getCurrentMsisdn(), mUsernamesArrayList.get(mSelectedUsername));
                } else {
                    Toast.makeText(getActivity(), getString("txt_select_username"), Toast.LENGTH_SHORT).show();
                }

            }
        });

        mTextViewUsernamesTitle = view.findViewById(R.id.textViewUsernamesTitle);
        mTextViewUsernamesTitle.setText(getString("txt_log_in_forgot_password"));

        SpannableString ssLogin = new SpannableString(getString("txt_log_in_button_text"));
        ssLogin.setSpan(new UnderlineSpan(), 0, ssLogin.length(), 0);
        mTextViewUsernamesLogin = view.findViewById(R.id.textView_log_in);
        mTextViewUsernamesLogin.setText(ssLogin);

        mTextViewUsernamesLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openLogInFragment();
            }
        });

        mTextViewUsernamesRegister = (TextView) view.findViewById(R.id.textView_register);

        View storesView = view.findViewById(R.id.stores_view);
        storesView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openStoresFragment();
            }
        });

        ImageView mapImageView = view.findViewById(R.id.store_map);
        String currentTheme = App.getApplication().getApplicationTheme();
        // The theme picks the store map image; any other theme value keeps the layout's default
        // image.
        if (currentTheme.equals("LIGHT_THEME")) {
            mapImageView.setImageResource(R.drawable.img_login_stores);
        } else if (currentTheme.equals("DARK_THEME")) {
            mapImageView.setImageResource(R.drawable.img_login_stores_dark);
        }


        TextView storesTitleTextView = view.findViewById(R.id.stores_title_text_view);
        storesTitleTextView.setText(getString("shops"));

        TextView storesDescriptionTextView = view.findViewById(R.id.stores_description_text_view);
        storesDescriptionTextView.setText(getString("vip_stores_front_msg"));

        View storesButtonView = view.findViewById(R.id.open_stores_blue_layout);

        TextView storesButtonTextView = storesButtonView.findViewById(R.id.button_text_view);
        // Only the label of this button is set here.
        storesButtonTextView.setText(getString("look"));

    }

    private void openRegistrationFragment(RegisterUserMsisdnFragment.VerificationCase vc) {
        RegisterUserMsisdnFragment registerUserMsisdnFragment = RegisterUserMsisdnFragment.create(vc);

        FragmentTransaction trans = getFragmentManager().beginTransaction();
        trans.replace(R.id.fragment_container, registerUserMsisdnFragment);
        trans.addToBackStack(null);
        trans.commit();
    }

    /**
     * Each navigation helper replaces fragment_container and adds the change to the back stack, so
     * Back returns to this screen.
     */
    private void openLogInFragment() {
        LogInFragment logInFragment = new LogInFragment();

        FragmentTransaction trans = getFragmentManager().beginTransaction();
        trans.replace(R.id.fragment_container, logInFragment);
        trans.addToBackStack(null);
        trans.commit();
    }

    private void openStoresFragment() {
        StoreLocatorFragment storesFragment = new StoreLocatorFragment();

        FragmentTransaction trans = getFragmentManager().beginTransaction();
        trans.replace(R.id.fragment_container, storesFragment);
        trans.addToBackStack(null);
        trans.commit();
    }

    private void openRegistrationChooseFragment ()  {
        RegisterChooseScreen chooseScreen = RegisterChooseScreen.newInstance();
        // The transaction is only built while the fragment is attached to a manager.
        if (getFragmentManager() != null) {
            FragmentTransaction trans = getFragmentManager().beginTransaction();
            trans.replace(R.id.fragment_container, chooseScreen);
            trans.addToBackStack(null);
            trans.commit();
        }
    }

    //Start the reset password loader
    private void forgotPassword(String msisdn, String username) {
        //Create JSON request
        mResetPassJSONObjectRequest = createParamsResetPassword(username, msisdn);
        try {
            // isFixed is false when Utils.isMobileNumber accepts the msisdn and true otherwise; if
            // put throws, the error is printed and the request is sent without that field.
            if (Utils.isMobileNumber(msisdn))
                mResetPassJSONObjectRequest.put("isFixed", false);
            else
                mResetPassJSONObjectRequest.put("isFixed", true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // restartLoader discards any load with the same id and calls onCreateLoader again, which
        // reads the newly built request.
        LoaderManager.getInstance(this).restartLoader(LOADER_ID, null, mLoaderCallbacks);
    }

    // Loader getting the result of reset password
    private LoaderManager.LoaderCallbacks<JSONObject> mLoaderCallbacks = new LoaderManager.LoaderCallbacks<JSONObject>() {
        @Override
        public Loader<JSONObject> onCreateLoader(int i, Bundle bundle) {
            // Shown when the loader is created and hidden in onLoadFinished or onPause.
            showProgressBar();
            return new HttpsAsyncTaskLoader(getActivity(), "https://api.ecare.example/mcarev3/api/api/ecare/forgotPassword", mResetPassJSONObjectRequest);
        }

        @Override
        public void onLoadFinished(Loader<JSONObject> loader, JSONObject map) {
            try {
                // Throws InvalidDataException on a malformed response, which the catch below turns
                // into the generic error dialog.
                ReturnInfo returnInfo = JsonUtils.extractReturnInfo(map);
                if (returnInfo.mReturnCode == ReturnInfo.RETURN_CODE_OK) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // When the flow started from creating a username, the success is
                            // logged under its origin, and then both stored flags are cleared so
                            // later resets are not counted again.
                            if (App.getApplication().getRegistrationFromCreateUsername() != null) {
                                switch (App.getApplication().getRegistrationFromCreateUsername()) {
                                    case "createUsernameFromLogin":
                                        mTracker.send(new HitBuilders.EventBuilder().setCategory("Before Login").setLabel("Create_Profile_Banner_YES_successful").setAction("Create_Profile_Banner_YES_successful").build());
                                        FirebaseLogHelper.eventStatusEventWithCategory("Create_Profile_Banner_YES_successful", "Before Login");
                                        break;

                                    case "createUsernameFromSettings":
                                        mTracker.send(new HitBuilders.EventBuilder().setCategory("Povekje").setLabel("Create_Profile_Settings_YES_successful").setAction("Create_Profile_Settings_YES_successful").build());
                                        FirebaseLogHelper.eventStatusEventWithCategory("Create_Profile_Settings_YES_successful", "Povekje");
                                        break;
                                }
                                App.getApplication().setRegistrationFromCreateUsername(null);
                                App.getApplication().saveUserLoggedInWithoutUsername(false);
                            }
                            Toast.makeText(getActivity(), getString("txt_reset_password_success"), Toast.LENGTH_LONG).show();
                            // The host is cast to LogInActivity to return to the login screen; the
                            // toast above is shown first.
                            if (getActivity() != null) {
                                ((LogInActivity) getActivity()).openLoginFragment();
                            }
                        }
                    });
                } else {
                    // The server's description is used as a key into the string table, falling
                    // back to the generic failure key when it is null.
                    final String errorMessage = getString(returnInfo.mDescription != null ? returnInfo.mDescription : "reset_password_request_failed");

                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            displayErrorDialog(errorMessage, ERROR_DIALOG_REQUEST_CODE);
                        }
                    });
                }
            } catch (JsonUtils.InvalidDataException e) {
                // Malformed responses show the generic error dialog.
                e.printStackTrace();
                final String errorMessage = getString("reset_password_request_failed");
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        displayErrorDialog(errorMessage, ERROR_DIALOG_REQUEST_CODE);
                    }
                });
            }
            // Runs after every result, whether it succeeded, failed or could not be read.
            hideProgressBar();

            // Destroying the loader stops it from delivering the same result again when the
            // fragment is reattached; the next confirm creates a fresh one.
            LoaderManager.getInstance(UsernamesFragment.this).destroyLoader(LOADER_ID);
        }

        @Override
        public void onLoaderReset(Loader<JSONObject> loader) {

        }
    };

    private void showProgressBar() {
        mProgressBar.setVisibility(View.VISIBLE);
    }

    private void hideProgressBar() {
        mProgressBar.setVisibility(View.INVISIBLE);
    }

    /**
     * The language and channel values are fixed; a JSONException is only printed, so the returned
     * object may lack later fields.
     */
    private JSONObject createParamsResetPassword(String username, String msisdn) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("username", username);
            jsonObject.put("msisdn", msisdn);
            jsonObject.put("language", "MKD");
            jsonObject.put("channel", JsonUtils.CHANNEL);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    /**
     * Overload taking a String key, which looks up text through the application instead of Android
     * string resource ids.
     */
    private String getString(String key) {
        return App.getApplication().getString(key);
    }

}
