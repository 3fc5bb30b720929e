/*
 * A form screen where a user requests visual support. It collects a phone number, a name, an email
 * and a description, then posts them as JSON through an `HttpsAsyncTaskLoader`. `onAttach`
 * requires the host to implement `OnScrollChangedCallback`. `onCreateView` wires the fields
 * through `updateViews`, and `onActivityCreated` finds the progress bar in the host's view tree.
 * `onResume` registers a scroll listener that forwards the scroll view's position to the host, and
 * `onPause` removes it. The send button validates the fields, then restarts the loader, whose
 * callbacks toggle the progress bar, report the result in an `InfoDialog`, and reset the form
 * after success.
 */
package com.tordarel.ecare.fragments;

import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ImageView;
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
import com.tordarel.ecare.model.MsisdnObject;
import com.tordarel.ecare.model.ProfileType;
import com.tordarel.ecare.network.HttpsAsyncTaskLoader;
import com.tordarel.ecare.network.ReturnInfo;
import com.tordarel.ecare.ui.MainActivity;
import com.tordarel.ecare.util.FirebaseLogHelper;
import com.tordarel.ecare.util.JsonUtils;
import com.tordarel.ecare.util.OnScrollChangedCallback;

import org.json.JSONException;
import org.json.JSONObject;

public class VisualSupportFragment extends Fragment {

    /**
     * The send loader is restarted on every valid tap, so each request reads the current field
     * values. It is destroyed after every outcome.
     */
    private static final int LOADER_ID_SEND_EMAIL = 0;

    private EditText mEditTextMsisdn;
    private EditText mEditTextEmail;
    /**
     * Holds the email field's original colours, captured before any red error colour is applied.
     * This lets a valid email or a form reset restore them.
     */
    private ColorStateList mEmailDefaultColors;
    private EditText mEditTextFirstLastName;
    private EditText mEditTextSupportMoreDetails;

    /**
     * Despite its name, this icon shows the status of the name field: a red exclamation when it is
     * empty, a green checkmark otherwise.
     */
    private ImageView invalidPasswordImageView;
    private ImageView invalidEmailImageView;

    private View mProgressBar;
    private TextView charCountTextView;

    private OnScrollChangedCallback mCallback;
    private ScrollView mainScrollView;

    private Tracker mTracker;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LayoutInflater localInflater = LayoutInflater.from(getActivity());
        // Inflates with no parent, so the container's layout parameters are not applied to the
        // root view.
        View returnView = localInflater.inflate(R.layout.fragment_video_support_layout, null);
        updateViews(returnView);
        return returnView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The progress bar is looked up from the root view, so it belongs to the host's layout
        // rather than to this fragment's own view. It must be set before the loader shows or hides
        // it.
        mProgressBar = getView().getRootView().findViewById(R.id.progress_bar);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement the scroll callback. Otherwise attaching fails with a
        // `RuntimeException`, because `onResume` and the scroll listener call it without a null
        // check.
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

    private void updateViews(View view) {
        App app = App.getApplication();

        TextView titleTextView = view.findViewById(R.id.titleTextView);
        titleTextView.setText(getString("video_support_title"));

        TextView remarkTextView = view.findViewById(R.id.textViewReason);
        remarkTextView.setText(getString("support_more_details_hint"));

        TextView disclaimerTextView = view.findViewById(R.id.textViewVideoSupport2);
        disclaimerTextView.setText(getString("video_support_details"));

        invalidPasswordImageView = view.findViewById(R.id.invalidPasswordImageView);
        invalidPasswordImageView.setVisibility(View.GONE);

        invalidEmailImageView = view.findViewById(R.id.invalidEmailImageView);
        invalidEmailImageView.setVisibility(View.GONE);

        TextView textViewVideoSupport = view.findViewById(R.id.textViewVideoSupport);
        textViewVideoSupport.setText(getString("video_support_intro"));

        mEditTextMsisdn = view.findViewById(R.id.editTextMsisdn);
        mEditTextMsisdn.setHint("+389XXxxxxxx");

        // Stored numbers longer than 9 characters get a leading "+", while shorter ones are shown
        // as they are. For example, an 11-character number becomes "+" plus those 11 characters.
        // The same rule is applied in `onMsisdnSelected`.
        if (app.getCurrentMsisdn() != null) {
            if (app.getCurrentMsisdn().length() > 9) {
                mEditTextMsisdn.setText("+" + app.getCurrentMsisdn());
            } else {
                mEditTextMsisdn.setText(app.getCurrentMsisdn());
            }
        }

        mEditTextFirstLastName = view.findViewById(R.id.editTextFirstLastName);
        mEditTextFirstLastName.setHint(getString("name_and_surname"));
        // Validates only when focus leaves the field. Any non-empty text, even spaces alone, earns
        // the green checkmark.
        mEditTextFirstLastName.setOnFocusChangeListener((v, hasFocus) -> {
            if (!hasFocus) {
                if (mEditTextFirstLastName.getText().toString().length() == 0) {
                    invalidPasswordImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_exclamation_red));
                    invalidPasswordImageView.setVisibility(View.VISIBLE);
                } else {
                    invalidPasswordImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_checkmark_green));
                    invalidPasswordImageView.setVisibility(View.VISIBLE);
                }
            }
        });

        mEditTextEmail = view.findViewById(R.id.editTextEmail);
        mEditTextEmail.setHint(getString("email_hint"));
        mEmailDefaultColors = mEditTextEmail.getTextColors();
        // An invalid email only changes the icon here and leaves the text colour as it was. The
        // red text colour is set only by the send button.
        mEditTextEmail.setOnFocusChangeListener((v, hasFocus) -> {
            if (!hasFocus) {
                if (isValidEmail(mEditTextEmail.getText().toString())) {
                    mEditTextEmail.setTextColor(mEmailDefaultColors);
                    invalidEmailImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_checkmark_green));
                    invalidEmailImageView.setVisibility(View.VISIBLE);
                } else {
                    invalidEmailImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_exclamation_red));
                    invalidEmailImageView.setVisibility(View.VISIBLE);
                }
            }
        });

        charCountTextView = view.findViewById(R.id.charCountTextView);
        charCountTextView.setText("0/250");

        mEditTextSupportMoreDetails = view.findViewById(R.id.editTextReason);
        mEditTextSupportMoreDetails.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void afterTextChanged(Editable s) {
                // Recomputed after every edit from the full text length, for example "42/250".
                charCountTextView.setText(s.toString().length() + "/250");
            }
        });

        View buttonSend = view.findViewById(R.id.buttonSend);
        TextView button = buttonSend.findViewById(R.id.button_text_view);
        button.setText(getString("support_button_send"));
        // Every field is checked on each tap, but only the first failure in the order phone,
        // email, description gets feedback. An invalid phone moves focus to that field, an invalid
        // email turns red, and a blank description opens an info dialog. When only the name is
        // empty, the click shows nothing further.
        buttonSend.setOnClickListener(v -> {
            boolean validEmail = isValidEmail(mEditTextEmail.getText().toString());
            boolean validDescription = isValidDescription(mEditTextSupportMoreDetails.getText().toString());
            boolean nameEmpty = mEditTextFirstLastName.getText().toString().length() == 0;
            boolean validPhone = isValidPhone(mEditTextMsisdn.getText().toString());

            if (nameEmpty || !validPhone || !validEmail || !validDescription) {
                if (!validPhone) {
                    mEditTextMsisdn.requestFocus();
                } else if (!validEmail) {
                    mEditTextEmail.setTextColor(getResources().getColor(R.color.lava_red));
                    invalidEmailImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_exclamation_red));
                    invalidEmailImageView.setVisibility(View.VISIBLE);
                } else if (!validDescription) {
                    displayInfoDialog(getString("required_field"));
                }
            } else if(validPhone) {
                LoaderManager.getInstance(this).restartLoader(LOADER_ID_SEND_EMAIL, null, mSendMailCallback);
            }
        });

        mainScrollView = view.findViewById(R.id.mainScrollView);

        ImageView imageViewMsisdns = view.findViewById(R.id.imageViewMsisdns);
        // The icon's visibility first comes from the profile's menu setting for "10". If that
        // makes it visible, it is hidden again unless the user has several numbers and a master
        // profile, business or residential.
        imageViewMsisdns.setVisibility(App.getApplication().getMenuItemVisibilityForCurrentProfile("10"));

        if (imageViewMsisdns.getVisibility() == View.VISIBLE) {
            boolean shouldDisplayMsisdns = App.getApplication().hasMultipleMsisdns()
                    && (App.getApplication().getProfileType() == ProfileType.BUSINESS_MASTER
                    || App.getApplication().getProfileType() == ProfileType.RESIDENTIAL_MASTER);

            imageViewMsisdns.setVisibility(shouldDisplayMsisdns ? View.VISIBLE : View.GONE);
        }

        imageViewMsisdns.setOnClickListener(view1 -> {
            openChooseMsisdnDialog();
        });
    }

    private void displayInfoDialog(String message) {
        // Shows the message in an `InfoDialog` titled with the "mcare" string from the string
        // table.
        InfoDialog infoDialog = InfoDialog.createInfoDialog(
                App.getApplication(),
                App.getApplication().getString("mcare"),
                message);
        infoDialog.show(getFragmentManager(), null);
    }

    public static VisualSupportFragment create() {
        return new VisualSupportFragment();
    }

    private void openChooseMsisdnDialog() {
        // The host is cast to `MainActivity` to close its header navigation menu before the number
        // picker opens. The picker is shown only while a fragment manager is available.
        if (getActivity() != null) {
            ((MainActivity) getActivity()).closeHeaderNavigationMenu();
        }
        DialogFragment fragment = MsisdnsDialog.create();
        if (getFragmentManager() != null) {
            fragment.show(getFragmentManager(), "msisdnDialog");
        }
    }

    /**
     * Receives a number picked from the numbers dialog and formats it with the same "+" rule as
     * the initial fill.
     */
    public void onMsisdnSelected(MsisdnObject item) {
        mEditTextMsisdn.setText(item.mMsisdn.length() > 9 ? "+" + item.mMsisdn : item.mMsisdn);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Clearing focus fires the focus listeners with `hasFocus` false, so the name and email
        // status icons update as the user leaves the screen.
        if (mEditTextMsisdn != null) {
            mEditTextMsisdn.clearFocus();
        }
        if (mEditTextEmail != null) {
            mEditTextEmail.clearFocus();
        }
        if (mEditTextFirstLastName != null) {
            mEditTextFirstLastName.clearFocus();
        }
        if (mEditTextSupportMoreDetails != null) {
            mEditTextSupportMoreDetails.clearFocus();
        }

        // Removes the listener added in `onResume`, so scroll events stop reaching a host that may
        // detach.
        mainScrollView.getViewTreeObserver().removeOnScrollChangedListener(onScrollChangedListener);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        App application = App.getApplication();
        mTracker = application.getDefaultTracker();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registers the scroll forwarder, reports position 0,0 to the host once, then logs the
        // screen view to Analytics and Firebase.
        mainScrollView.getViewTreeObserver().addOnScrollChangedListener(onScrollChangedListener);
        mCallback.onScrollListener(mainScrollView, 0, 0);
        String screenName = "Visual Support Screen";
        mTracker.setScreenName(screenName);
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        FirebaseLogHelper.screenEvent(getActivity(),screenName);
    }

    private String getString(String resource) {
        return App.getApplication().getString(resource);
    }

    private void showProgressBar() {
        mProgressBar.setVisibility(View.VISIBLE);
    }

    private void hideProgressBar() {
        mProgressBar.setVisibility(View.GONE);
    }

    public boolean isValidEmail(CharSequence target) {
        if (TextUtils.isEmpty(target)) {
            return false;
        } else {
            return Patterns.EMAIL_ADDRESS.matcher(target).matches();
        }
    }

    /**
     * Uses Android's general phone pattern, so digits with common separators or a leading "+"
     * pass. Empty input fails.
     */
    public boolean isValidPhone(CharSequence target) {
        if (TextUtils.isEmpty(target)) {
            return false;
        } else {
            return Patterns.PHONE.matcher(target).matches();
        }
    }

    /**
     * Null counts as valid. Text made only of whitespace is invalid, because it is trimmed first.
     */
    public boolean isValidDescription(CharSequence target) {
        if (target == null) {
            return true;
        } else {
            return !TextUtils.isEmpty(target.toString().trim());
        }
    }

    /**
     * Requesting and then dropping focus on the email field pulls focus away from whichever field
     * held it. This also triggers the email's focus-lost check. It runs only while the fragment is
     * added.
     */
    public void clearSelection() {
        if(VisualSupportFragment.this.isAdded()) {
            mEditTextEmail.requestFocus();
            mEditTextEmail.clearFocus();
        }
    }

    private void resetAllData(){
        // The phone number is kept when the user logged in by number. The other fields, the email
        // colour and both status icons are reset.
        if (! ((App) getActivity().getApplication()).isMsisdnLogin()){
            mEditTextMsisdn.getText().clear();
        }

        mEditTextEmail.getText().clear();
        mEditTextEmail.setTextColor(mEmailDefaultColors);
        mEditTextFirstLastName.getText().clear();
        mEditTextSupportMoreDetails.getText().clear();
        invalidPasswordImageView.setVisibility(View.GONE);
        invalidEmailImageView.setVisibility(View.GONE);
    }

    private LoaderManager.LoaderCallbacks<JSONObject> mSendMailCallback = new LoaderManager.LoaderCallbacks<JSONObject>() {

        @Override
        public Loader<JSONObject> onCreateLoader(int i, Bundle bundle) {
            // Shows the progress bar as soon as the request is built; `onLoadFinished` hides it
            // again.
            showProgressBar();
            JSONObject jsonObject = new JSONObject();
            try {
                String firstName = "";
                String lastName = "";
                if (mEditTextFirstLastName.getText() != null) {
                    // The name is split on single spaces. The first token becomes the first name,
                    // the second becomes the last name, and later tokens are dropped. For example,
                    // "A B C" gives "A" and "B". Two spaces in a row create an empty token, so "A
                    // B" gives a last name of "".
                    String[] glob = mEditTextFirstLastName.getText().toString().split(" ");

                    for (int i1 = 0; i1 < glob.length; i1++) {
                        if (i1 == 0) {
                            firstName = glob[0];
                        } else {
                            if (i1 == 1) {
                                lastName = glob[1];
                            }
                        }
                    }
                }
                jsonObject.put("rating", 0);
                jsonObject.put("type", "visualsupport");
                jsonObject.put("channel", JsonUtils.CHANNEL);
                jsonObject.put("firstName", firstName);
                jsonObject.put("lastName", lastName);
                // Every "+" is stripped from the number before sending, which undoes the display
                // prefix.
                jsonObject.put("msisdn", mEditTextMsisdn.getText().toString().replace("+", ""));
                jsonObject.put("email", mEditTextEmail.getText().toString());
                jsonObject.put("mailContent", mEditTextSupportMoreDetails.getText().toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return new HttpsAsyncTaskLoader(getActivity(), "https://ecare.example/mcarev3/api/api/ecare/sendMail", jsonObject);
        }

        @Override
        public void onLoadFinished(Loader<JSONObject> loader, JSONObject jsonObject) {
            hideProgressBar();
            try {
                // The return code is read from the response. A malformed response throws
                // `InvalidDataException` and is reported with the same failure message as a non-OK
                // code.
                if (JsonUtils.extractReturnInfo(jsonObject).mReturnCode == ReturnInfo.RETURN_CODE_OK) {
                    displayInfoDialog(getString("contact_form_sent_success_message"));
                    resetAllData();

                    // After a success, the app's completed-form counter is incremented. Its new
                    // value is sent as the value of an Analytics event.
                    App.getApplication().setVideoSupportCompletedFormSuccess();
                    int count = App.getApplication().getVideoSupportCompletedFormSuccess();
                    mTracker.send(new HitBuilders.EventBuilder()
                            .setCategory("Povekje")
                            .setLabel("Video Support Completed Form")
                            .setValue(count)
                            .build());

                    // Every branch destroys the loader, so a finished request is not kept for the
                    // next restart.
                    LoaderManager.getInstance(VisualSupportFragment.this).destroyLoader(LOADER_ID_SEND_EMAIL);
                } else {
                    displayInfoDialog(getString("review_fail"));
                    LoaderManager.getInstance(VisualSupportFragment.this).destroyLoader(LOADER_ID_SEND_EMAIL);
                }
            } catch (JsonUtils.InvalidDataException e) {
                e.printStackTrace();
                displayInfoDialog(getString("review_fail"));
                LoaderManager.getInstance(VisualSupportFragment.this).destroyLoader(LOADER_ID_SEND_EMAIL);
            }
        }

        @Override
        public void onLoaderReset(Loader<JSONObject> loader) {
        }
    };

    /**
     * Forwards every scroll of the main scroll view to the host as x and y offsets. It is active
     * only between `onResume` and `onPause`.
     */
    private final ViewTreeObserver.OnScrollChangedListener onScrollChangedListener = new ViewTreeObserver.OnScrollChangedListener() {
        public void onScrollChanged() {
            mCallback.onScrollListener(mainScrollView, mainScrollView.getScrollX(),
                    mainScrollView.getScrollY());
        }
    };
}
