/*
 * Runs the screen where the signed-in user changes their password: it takes the old password, the
 * new one and a confirmation, checks them locally and, if they pass, posts a JSON request through
 * a loader. onCreateView calls initLayout and then setViewHandlers, and that order matters because
 * the handlers use the views initLayout binds. A click stores the request in
 * mChangePasswordJSONObjectRequest and then restarts the loader, whose onCreateLoader reads that
 * field. On success the user is sent to the login screen; otherwise an error dialog opens. Between
 * onResume and onPause, scroll offsets are passed to the host activity's callback.
 */
package com.tordarel.ecare.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.method.PasswordTransformationMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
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
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.material.textfield.TextInputLayout;
import com.tordarel.ecare.App;
import com.tordarel.ecare.R;
import com.tordarel.ecare.network.HttpsAsyncTaskLoader;
import com.tordarel.ecare.network.ReturnInfo;
import com.tordarel.ecare.ui.LogInActivity;
import com.tordarel.ecare.util.FirebaseLogHelper;
import com.tordarel.ecare.util.JsonUtils;
import com.tordarel.ecare.util.OnScrollChangedCallback;
import com.tordarel.ecare.util.StringUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangePasswordFragment extends Fragment {
    /**
     * One loader id is used for restartLoader in the click handler and destroyLoader in
     * onLoadFinished, so only one request is tracked at a time.
     */
    private static final int LOADER_ID = 0;
    /**
     * Passed to setTargetFragment on the error dialog, so a result from it can be routed back to
     * this fragment with this code.
     */
    private static final int ERROR_DIALOG_REQUEST_CODE = 0;

    /**
     * Rebuilt on every click before the loader restarts; onCreateLoader passes whatever object
     * this holds at that moment to the HTTPS loader.
     */
    private JSONObject mChangePasswordJSONObjectRequest;
    private EditText mEditTextNewPassword;
    private EditText mEditTextOldPssword;
    private EditText mEditTextNewPsswordConfirm;
    private View mChangePasswordButton;
    /**
     * Used by onLoadFinished to post the toast, the navigation and the dialogs as later messages,
     * instead of running them inside the loader callback.
     */
    private Handler mHandler = new Handler();
    private Tracker mTracker;
    /**
     * Lives in the activity's view tree, not in this fragment's layout, and is looked up in
     * onActivityCreated.
     */
    private View mProgressBar;
    private ScrollView mainScrollView;
    /**
     * Set in onAttach and cleared in onDetach; the scroll listener and onResume call it.
     */
    private OnScrollChangedCallback mCallback;

    private TextView mTextViewUsername, mTextViewUsernameTitle, mTextViewChangePassDescription;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fetched once here; onResume sends a screen-view hit through it each time the screen
        // becomes visible.
        mTracker = App.getApplication().getDefaultTracker();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated with a null parent, so the container's layout parameters are not applied to the
        // root view.
        View view = inflater.inflate(R.layout.fragment_change_password_layout, null);
        initLayout(view);
        setViewHandlers(view);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        View mainView;
        if (getView() != null) {
            // getRootView climbs to the top of the window's hierarchy, so the progress bar can be
            // found even though it sits outside the fragment's own layout.
            mainView = getView().getRootView();
            mProgressBar = mainView.findViewById(R.id.progress_bar);
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Attaching to a host that does not implement OnScrollChangedCallback throws, so this
        // fragment only works inside activities that do.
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
        mTracker.setScreenName("Change Password Screen");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        FirebaseLogHelper.screenEvent(getActivity(), "Change Password Screen");
        // Paired with the removal in onPause, so the listener is registered only while the screen
        // is resumed.
        mainScrollView.getViewTreeObserver().addOnScrollChangedListener(onScrollChangedListener);
        // Reports offset 0,0 straight away so the host starts from a not-scrolled state before any
        // scroll event arrives.
        mCallback.onScrollListener(mainScrollView, 0, 0);
    }

    private void setViewHandlers(View view) {
        final ImageView old_password_error_image_view;
        final ImageView new_password_error_image_view;
        final ImageView confirm_password_error_image_view;

        SpannableStringBuilder str = new SpannableStringBuilder(getString("txt_hint_username_title") + " : " + App.getApplication().getUsername());
        // The bold span starts two characters past the title. For a title of length n, index n is
        // the space and n+1 the colon, so the span starts at the space after the colon and runs to
        // the end, making the username bold.
        str.setSpan(new StyleSpan(Typeface.BOLD), getString("txt_hint_username_title").length() + 2, str.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        mTextViewUsernameTitle.setText(str);

        old_password_error_image_view = view.findViewById(R.id.old_password_error_image_view);
        new_password_error_image_view = view.findViewById(R.id.new_password_error_image_view);
        confirm_password_error_image_view = view.findViewById(R.id.confirm_password_error_image_view);

        mChangePasswordButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FirebaseLogHelper.buttonPressEventWithCategory("BM_My profile_Password and security_Change password", "Povekje");

                    App app = App.getApplication();

                    // Built from the current field text before any check runs, so it is rebuilt on
                    // every tap, even when validation then fails.
                    mChangePasswordJSONObjectRequest = createParamsChangePassword(app.getUsername(), mEditTextNewPassword.getText().toString());

                    String username = app.getUsername();
                    String newPassword1 = mEditTextNewPassword.getText().toString();
                    String newPassword2 = mEditTextNewPsswordConfirm.getText().toString();
                    String oldPassword = mEditTextOldPssword.getText().toString();

                    // The branches are checked in order: an empty old password only shows its
                    // icon; a mismatch shows the mismatch dialog; a new password equal to the
                    // username shows the policy dialog. When the fourth branch is reached the
                    // earlier parts already hold, so isPasswordValid decides between sending and
                    // the policy dialog.
                    if (oldPassword.length() == 0) {
                        old_password_error_image_view.setVisibility(View.VISIBLE);
                    } else if (!newPassword1.equals(newPassword2)) {
                        showInfoDialog(getString("txt_password_error"), getString("txt_password_error_message"));
                    } else if (newPassword1.equals(username)) {
                        showInfoDialog(getString("change_password"), getString("txt_password_policy_message"));
                    } else if (oldPassword.length() != 0 && newPassword1.equals(newPassword2)
                            && isPasswordValid(newPassword1) && isPasswordValid(newPassword2)
                            && !newPassword1.equals(username)) {
                        old_password_error_image_view.setVisibility(View.INVISIBLE);
                        new_password_error_image_view.setVisibility(View.INVISIBLE);
                        confirm_password_error_image_view.setVisibility(View.INVISIBLE);

                        // restartLoader drops any earlier loader with this id and builds a new
                        // one, so every valid tap sends a fresh request with the newly built JSON.
                        LoaderManager.getInstance(ChangePasswordFragment.this).restartLoader(LOADER_ID, null, mLoaderCallbacks);
                    } else {
                        showInfoDialog(getString("change_password"), getString("txt_password_policy_message"));
                    }
                }
            }
        );

        mainScrollView = view.findViewById(R.id.main_scroll_view);

        // The first state matches anything not checked and the second anything checked, so each
        // list gives one colour whatever the state.
        int[][] states = new int[][]{
                new int[]{-android.R.attr.state_checked},
                new int[]{android.R.attr.state_checked}
        };

        // csl_gray tints with lava_red and csl_red with lava_light_gray. A focused field's toggle
        // therefore takes the red tint and an unfocused one the light gray tint.
        int[] colorsGray = new int[]{
                getResources().getColor(R.color.lava_red),
                getResources().getColor(R.color.lava_red)
        };
        int[] colorsRed = new int[]{
                getResources().getColor(R.color.lava_light_gray),
                getResources().getColor(R.color.lava_light_gray)
        };

        final ColorStateList csl_gray = new ColorStateList(states, colorsGray);
        final ColorStateList csl_red = new ColorStateList(states, colorsRed);

        final TextInputLayout old_password_text_input_layout = view.findViewById(R.id.old_password_text_input_layout);
        final TextInputLayout new_password_text_input_layout = view.findViewById(R.id.new_password_text_input_layout);
        final TextInputLayout confirm_password_text_input_layout  = view.findViewById(R.id.confirm_password_text_input_layout);

        // The check runs only when focus is lost: the old password is only tested for being
        // non-empty, while the two new-password fields below use isPasswordValid.
        mEditTextOldPssword.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    old_password_text_input_layout.setPasswordVisibilityToggleTintList(csl_gray);
                } else {
                    old_password_text_input_layout.setPasswordVisibilityToggleTintList(csl_red);

                    if (mEditTextOldPssword.getText().toString().length() == 0) {
                        old_password_error_image_view.setVisibility(View.VISIBLE);
                    } else {
                        old_password_error_image_view.setVisibility(View.INVISIBLE);
                    }
                }
            }
        });

        mEditTextNewPassword.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    new_password_text_input_layout.setPasswordVisibilityToggleTintList(csl_gray);
                } else {
                    new_password_text_input_layout.setPasswordVisibilityToggleTintList(csl_red);

                    if (!isPasswordValid(mEditTextNewPassword.getText().toString())) {
                        new_password_error_image_view.setVisibility(View.VISIBLE);
                    } else {
                        new_password_error_image_view.setVisibility(View.INVISIBLE);
                    }
                }
            }
        });

        mEditTextNewPsswordConfirm.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    confirm_password_text_input_layout.setPasswordVisibilityToggleTintList(csl_gray);
                } else {
                    confirm_password_text_input_layout.setPasswordVisibilityToggleTintList(csl_red);

                    if (!isPasswordValid(mEditTextNewPsswordConfirm.getText().toString())) {
                        confirm_password_error_image_view.setVisibility(View.VISIBLE);
                    } else {
                        confirm_password_error_image_view.setVisibility(View.INVISIBLE);
                    }
                }
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        // Removes the listener added in onResume, so the host gets no scroll callbacks while the
        // fragment is paused.
        mainScrollView.getViewTreeObserver().removeOnScrollChangedListener(onScrollChangedListener);
    }

    private LoaderManager.LoaderCallbacks<JSONObject> mLoaderCallbacks = new LoaderManager.LoaderCallbacks<JSONObject>() {
        @NonNull
        @Override
        public Loader<JSONObject> onCreateLoader(int id, @Nullable Bundle args) {
            // The progress bar appears when restartLoader creates the loader, and onLoadFinished
            // hides it again.
            showProgressBar();

            return new HttpsAsyncTaskLoader(getActivity(),
                    "https://www.carrier.example/mcarev3/api/api/ecare/changePassword", mChangePasswordJSONObjectRequest);
        }

        @Override
        public void onLoadFinished(@NonNull Loader<JSONObject> loader, JSONObject data) {
            try {
                // extractReturnInfo may throw InvalidDataException; the catch below turns that
                // into the generic failure dialog.
                final ReturnInfo returnInfo = JsonUtils.extractReturnInfo(data);

                if (returnInfo.mReturnCode == ReturnInfo.RETURN_CODE_OK) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getActivity(), getString("password_success"), Toast.LENGTH_SHORT).show();

                            Intent intent = new Intent(getActivity(), LogInActivity.class);
                            // The extra tells the login screen the user was logged out, and finish
                            // removes the current activity, so the user must sign in again with
                            // the new password.
                            intent.putExtra("loggedOut", true);
                            startActivity(intent);
                            getActivity().finish();
                        }
                    });
                } else {
                    // The server's description is treated as a string resource name and resolved
                    // through the name-based getString helper; a null description falls back to
                    // the generic failure message.
                    String errorMessageTemp = returnInfo.mDescription;
                    final String errorMessage;
                    if (errorMessageTemp == null) {
                        errorMessage = getString("reset_password_request_failed");
                    } else {
                        errorMessage = getString(errorMessageTemp);
                    }

                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            ChangePasswordFragment.this.displayErrorDialog(errorMessage, ERROR_DIALOG_REQUEST_CODE);
                        }
                    });
                }
            } catch (JsonUtils.InvalidDataException e) {
                e.printStackTrace();
                final String errorMessage = getString("reset_password_request_failed");
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        ChangePasswordFragment.this.displayErrorDialog(errorMessage, ERROR_DIALOG_REQUEST_CODE);
                    }
                });
            }

            hideProgressBar();

            // Destroying the loader after handling stops it from delivering the same result again,
            // for example after a configuration change; the next valid tap creates it anew.
            LoaderManager.getInstance(ChangePasswordFragment.this).destroyLoader(LOADER_ID);
        }

        @Override
        public void onLoaderReset(@NonNull Loader<JSONObject> loader) {
        }
    };

    /**
     * Needs at least 8 characters, at least one letter, at least one digit and one of the listed
     * specials. For example, "abcdefg1!" has length 9, 7 letters, 1 digit and "!", so it passes;
     * "abcdefgh1" has no special character and fails; an empty string fails on length.
     * Character.isLetter and isDigit also count non-ASCII letters and digits.
     */
    public boolean isPasswordValid(String password) {
        int numAlpha = 0;
        int numDigits = 0;

        // The hyphen is last inside the brackets, so it is a literal character and not a range;
        // the pattern is compiled again on each call.
        Pattern special = Pattern.compile("[" + "!@#$%^&*._-" + "]");
        Matcher hasSpecial = special.matcher(password);

        for (int i = 0, len = password.length(); i < len; i++) {
            if (Character.isLetter(password.charAt(i))) {
                numAlpha++;
            }

            if (Character.isDigit(password.charAt(i))) {
                numDigits++;
            }
        }

        // find succeeds if any single special character appears anywhere in the password.
        return password.length() >= 8 && numAlpha > 0 && numDigits > 0 && hasSpecial.find();
    }

    private void showInfoDialog(String title, String message) {
        InfoDialog infoDialog = InfoDialog.createInfoDialog(
                App.getApplication(),
                StringUtils.toSentenceCase(title), StringUtils.toSentenceCase(message)
        );
        // The dialog is shown only while a fragment manager is available; otherwise the call does
        // nothing.
        if (null != getFragmentManager()){
            infoDialog.show(getFragmentManager(), "PasswordInfoDialog");
        }
    }

    /**
     * The old password is read straight from its field, not passed in. A JSONException is only
     * logged, so the returned object may lack the keys after the failing put.
     */
    private JSONObject createParamsChangePassword(String username, String password) {
        JSONObject params = new JSONObject();
        try {
            params.put("username", username);
            params.put("password", password);
            params.put("oldPassword", mEditTextOldPssword.getText().toString());
            params.put("msisdn", App.getApplication().getCurrentMsisdn());
            params.put("language", App.getApplication().getLocale());
            params.put("channel", JsonUtils.CHANNEL);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return params;
    }

    private void initLayout(View view) {
        // The description must contain a blank line: block 0 goes to the first text view and block
        // 1 becomes the bullet list. A text without "\n\n" has no index 1 and throws
        // ArrayIndexOutOfBoundsException here.
        String[] descriptionHeaders = getString("change_password_description").split("\n\n");
        String descriptionValues = descriptionHeaders[1];
        // Turns each dash-space list marker into a bullet, for example "- Eight characters" into
        // "• Eight characters".
        descriptionValues = descriptionValues.replace("- ", "\u2022 ");

        Spannable spannable = new SpannableString(descriptionValues);
        String searchedWord = "\u2022";

        int pos = descriptionValues.indexOf(searchedWord);
        // Colours each bullet character lava_red with a one-character span; searching from pos + 1
        // moves past the bullet just coloured, so the loop ends when indexOf returns -1.
        while (pos >= 0) {
            spannable.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.lava_red)), pos, pos + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            pos = descriptionValues.indexOf(searchedWord, pos + 1);
        }

        mChangePasswordButton = view.findViewById(R.id.button_change_password);
        // The button is a container view whose label is a child text view, so the text is set on
        // that child.
        TextView changePasswordTextView = mChangePasswordButton.findViewById(R.id.button_text_view);
        changePasswordTextView.setText(getString("change"));

        mEditTextNewPassword = view.findViewById(R.id.editText_new_user_password);
        mEditTextNewPassword.setTransformationMethod(new PasswordTransformationMethod());
        mTextViewUsernameTitle = view.findViewById(R.id.textViewUsernameTitle);
        mEditTextNewPassword.setHint(getString("txt_hint_new_password"));
        mTextViewUsernameTitle.setHint(getString("txt_hint_username_title"));
        mTextViewChangePassDescription = (TextView) view.findViewById(R.id.textViewChangePasswordDesc1);

        TextView activateSimCardTextView = view.findViewById(R.id.title_text_view);
        activateSimCardTextView.setText(getString("change_password"));

        mTextViewChangePassDescription.setText(descriptionHeaders[0]);
        TextView tvDesc2 = view.findViewById(R.id.textViewChangePasswordDesc2);
        tvDesc2.setText(spannable);
        mEditTextOldPssword = view.findViewById(R.id.editText_old_user_password);
        mEditTextOldPssword.setTransformationMethod(new PasswordTransformationMethod());
        mEditTextOldPssword.setHint(getString("txt_hint_old_password"));

            // The confirmation field gets the same masking as the other two, so all three fields
            // hide their input.
            mEditTextNewPsswordConfirm = view.findViewById(R.id.editText_new_user_confirm_password);
        mEditTextNewPsswordConfirm.setTransformationMethod(new PasswordTransformationMethod());
        mEditTextNewPsswordConfirm.setHint(getString("txt_hint_confirm_password"));
    }

    private ViewTreeObserver.OnScrollChangedListener onScrollChangedListener =  new ViewTreeObserver.OnScrollChangedListener() {
        @Override
        public void onScrollChanged() {
                // Passes the scroll view's current offsets to the host on every scroll change; it
                // runs only between onResume and onPause.
                mCallback.onScrollListener(mainScrollView, mainScrollView.getScrollX(), mainScrollView.getScrollY());
        }
    };

    /**
     * Looks up text by resource name through App; this is a different method from
     * Fragment.getString(int), which takes an id.
     */
    private String getString(String value) {
        return App.getApplication().getString(value);
    }

    private void showProgressBar() {
        mProgressBar.setVisibility(View.VISIBLE);
    }

    private void hideProgressBar() {
        // INVISIBLE hides the bar but keeps its layout space, so the views around it do not shift.
        mProgressBar.setVisibility(View.INVISIBLE);
    }

    private void displayErrorDialog(String message, int requestCode) {
        if (null != getFragmentManager()) {
            // The OK dialog is targeted at this fragment with the request code and shown with no
            // tag, and only while a fragment manager exists.
            DialogFragment okDialog = ChoiseDialog.createOkDialog(App.getApplication(), message);
            okDialog.setTargetFragment(this, requestCode);
            okDialog.show(getFragmentManager(), null);
        }
    }

}
