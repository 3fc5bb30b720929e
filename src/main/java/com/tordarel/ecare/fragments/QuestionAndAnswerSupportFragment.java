/*
 * Collects a support request (phone number, name, email, category and free-text details) from a
 * form and posts it as JSON to a ticket endpoint through a loader. onCreate parses the category
 * list from the app's string table. onCreateView then builds and wires the form, and the send
 * button validates the fields before restarting the loader with the form values in a Bundle. The
 * loader callbacks build the request body, toggle a progress bar that the host provides, and show
 * a success or error dialog; the success dialog's result returns through onActivityResult and
 * clears the form. Scroll positions of the main scroll view are forwarded to the host activity
 * between onResume and onPause.
 */
package com.tordarel.ecare.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;
import com.tordarel.ecare.App;
import com.tordarel.ecare.R;
import com.tordarel.ecare.model.CategoriesSupport;
import com.tordarel.ecare.model.Category;
import com.tordarel.ecare.model.CategoryOptions;
import com.tordarel.ecare.model.MsisdnObject;
import com.tordarel.ecare.model.ProfileType;
import com.tordarel.ecare.network.HttpsAsyncTaskLoader;
import com.tordarel.ecare.network.ReturnInfo;
import com.tordarel.ecare.ui.MainActivity;
import com.tordarel.ecare.ui.StringTable;
import com.tordarel.ecare.util.FirebaseLogHelper;
import com.tordarel.ecare.util.JsonUtils;
import com.tordarel.ecare.util.OnScrollChangedCallback;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class QuestionAndAnswerSupportFragment extends Fragment {

    /**
     * Lets displaySuccessDialog find a success dialog that is already showing and skip showing a
     * second one.
     */
    private static final String SUCCESS_DIALOG_TAG = "successDialog";
    /**
     * Request code set on the success dialog; onActivityResult resets the form only when this code
     * comes back.
     */
    private static final int SUCCESS_DIALOG_CODE = 4;
    /**
     * Request code for error dialogs; onActivityResult takes no action for it.
     */
    private static final int ERROR_DIALOG_REQUEST_CODE = 1;

    /**
     * The same id is used to restart the loader on send and to destroy it after a failed response.
     */
    private static final int LOADER_ID_SUPPORT_EMAIL = 0;

    private Tracker mTracker;
    private EditText mEditTextMsisdn;
    private EditText mEditTextFirstLastName;
    private EditText mEditTextEmail;
    private EditText mEditTextSupportMoreDetails;
    private TextView charCountTextView;

    private View mProgressBar;
    /**
     * Created with the fragment, so it posts to the looper of the thread that constructs it; used
     * to move dialogs out of the loader callback.
     */
    private final Handler mHandler = new Handler();
    private TextView spinnerTextView;
    private ImageView invalidPasswordImageView;
    private ImageView invalidEmailImageView;
    private ImageView category_error_image_view;
    private Spinner mCategorySpinner;
    /**
     * Stays null when the string table is missing or empty or its JSON fails to parse;
     * populateSpinners then leaves the spinner without an adapter.
     */
    private CategoriesSupport mCategories;
    /**
     * Null until the user picks a category by touch, and set back to null by resetAllData; sending
     * requires it to be non-null.
     */
    private Category mSelectedCategory;

    private ScrollView mainScrollView;

    private OnScrollChangedCallback mCallback;
    /**
     * Registered in onResume and removed in onPause, so it fires only while the fragment is
     * resumed; mCallback is set in onAttach.
     */
    private final ViewTreeObserver.OnScrollChangedListener onScrollChangedListener = new ViewTreeObserver.OnScrollChangedListener() {
        @Override
        public void onScrollChanged() {
            int scrollY = mainScrollView.getScrollY();
            int scrollX = mainScrollView.getScrollX();

            mCallback.onScrollListener(mainScrollView, scrollX, scrollY);
        }
    };

    /**
     * Shows an OK dialog whose target is this fragment with the given request code, so the
     * dialog's result reaches onActivityResult.
     */
    private void displayErrorDialog(String errorText, int requestCode) {
        DialogFragment dialogFragment = ChoiseDialog.createOkDialog(getActivity().getApplication(), errorText);
        dialogFragment.setTargetFragment(QuestionAndAnswerSupportFragment.this, requestCode);

        FragmentManager fragmentManager = getFragmentManager();
        dialogFragment.show(fragmentManager, null);
    }

    public static QuestionAndAnswerSupportFragment create() {
        return new QuestionAndAnswerSupportFragment();
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflates with a null parent, so layout params from the container are not applied to the
        // root view.
        View v = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_support_layout, null);
        updateViews(v);
        return v;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Looks the progress bar up from the root of the whole view hierarchy rather than this
        // fragment's layout, so it must exist in the host's layout; showProgressBar and
        // hideProgressBar depend on this field.
        mProgressBar = getView().getRootView().findViewById(R.id.progress_bar);
    }

    /**
     * The host must implement OnScrollChangedCallback; any other host fails at attach time with a
     * RuntimeException, which keeps mCallback non-null while attached.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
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

    /**
     * Fills texts from the app's string table by key, sets up validation icons and listeners on
     * each field, and wires the send and number-picker buttons. It finishes by populating the
     * category spinner from the mCategories parsed in onCreate.
     */
    private void updateViews(final View v) {
        App app = App.getApplication();
        TextView titleTextView = v.findViewById(R.id.title_text_view);
        titleTextView.setText(getString("qa"));

        TextView textViewMoreDetails = v.findViewById(R.id.textViewReason);
        textViewMoreDetails.setText(getString("support_more_details_hint"));

        String supportDesc = getString("support_desc");
        // The description holds up to two paragraphs separated by a newline; the first goes to
        // textViewSupport and the second, when present, to textViewSupport2. split returns at
        // least one element, so index 0 exists even for an empty string.
        String supportDescParts[] = supportDesc.split("\n");

        TextView textViewSupport2 = v.findViewById(R.id.textViewSupport2);
        if (supportDescParts.length > 1) {
            textViewSupport2.setText(supportDescParts[1]);
        }
        spinnerTextView = v.findViewById(R.id.spinnerTextView);

        invalidPasswordImageView = v.findViewById(R.id.invalidPasswordImageView);
        invalidPasswordImageView.setVisibility(View.GONE);

        category_error_image_view = v.findViewById(R.id.category_error_image_view);
        category_error_image_view.setVisibility(View.GONE);

        invalidEmailImageView = v.findViewById(R.id.invalidEmailImageView);
        invalidEmailImageView.setVisibility(View.GONE);
        TextView supportDesc1TV = v.findViewById(R.id.textViewSupport);
        supportDesc1TV.setText(supportDescParts[0]);

        mEditTextMsisdn = v.findViewById(R.id.editTextMsisdn);
        mEditTextMsisdn.setHint("+389XXxxxxxx");
        // Numbers longer than nine characters get a leading plus, e.g. "12345678901" shows as
        // "+12345678901", while "12345678" is shown unchanged; the send handler removes the plus
        // again before building the request.
        if (app.getCurrentMsisdn() != null) {
            if (app.getCurrentMsisdn().length() > 9) {
                mEditTextMsisdn.setText("+" + app.getCurrentMsisdn());
            } else {
                mEditTextMsisdn.setText(app.getCurrentMsisdn());
            }
        }

        mEditTextFirstLastName = v.findViewById(R.id.editTextFirstLastName);
        mEditTextFirstLastName.setHint(getString("first_last_name_hint"));
        // On losing focus, the icon turns red for an empty name and green otherwise; nothing
        // changes while the field has focus.
        mEditTextFirstLastName.setOnFocusChangeListener((view, hasFocus) -> {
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

        mEditTextEmail = v.findViewById(R.id.editTextEmail);
        // The original colors are captured before any edit so they can be restored after the send
        // handler turns the text red.
        final ColorStateList emailTextColors = mEditTextEmail.getTextColors();
        mEditTextEmail.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any edit restores the original color, clearing the red marking that the send
                // handler sets for an invalid email.
                mEditTextEmail.setTextColor(emailTextColors);
            }
        });
        mEditTextEmail.setHint(getString("email_hint"));
        // Same icon rule as the name field, but judged by isValidEmail instead of emptiness.
        mEditTextEmail.setOnFocusChangeListener((view, hasFocus) -> {
            if (!hasFocus) {
                if (isValidEmail(mEditTextEmail.getText().toString())) {
                    invalidEmailImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_checkmark_green));
                    invalidEmailImageView.setVisibility(View.VISIBLE);
                } else {
                    invalidEmailImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_exclamation_red));
                    invalidEmailImageView.setVisibility(View.VISIBLE);
                }
            }
        });

        charCountTextView = v.findViewById(R.id.char_count_text_view);
        charCountTextView.setText("0/250");

        mEditTextSupportMoreDetails = v.findViewById(R.id.editTextReason);
        mEditTextSupportMoreDetails.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Counts characters after each edit, e.g. typing "Hello" shows "5/250"; the
                // counter only reports the length.
                charCountTextView.setText(s.toString().length() + "/250");
            }
        });
        View buttonSend = v.findViewById(R.id.buttonSend);
        TextView sendButtonTextView = buttonSend.findViewById(R.id.button_text_view);
        sendButtonTextView.setText(getString("support_button_send"));
        buttonSend.setOnClickListener(view -> {
            // Each tap is logged to both analytics channels before validation, so rejected
            // attempts are counted too.
            mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory("ui_action")
                    .setLabel("Send Message Support")
                    .setAction("button_press")
                    .build());
            FirebaseLogHelper.buttonPressEvent("Send Message Support");
            final boolean validEmail = isValidEmail(mEditTextEmail.getText().toString());
            boolean validDescription = isValidDescription(mEditTextSupportMoreDetails.getText().toString());
            // True when the name is empty, so the send condition needs it to be false, meaning a
            // non-empty name.
            boolean validFirstLastName = mEditTextFirstLastName.getText().toString().length() == 0;
            boolean validPhone = isValidPhone(mEditTextMsisdn.getText().toString());

            // Every condition must hold; the Bundle keys written here are the ones onCreateLoader
            // reads back.
            if (mSelectedCategory != null && !validFirstLastName && validPhone && validEmail && validDescription) {
                FirebaseLogHelper.buttonPressEventWithCategory("BM_Support_send ticket", "Povekje");
                Bundle args = new Bundle();
                args.putString("msisdn", mEditTextMsisdn.getText().toString().replace("+", ""));
                args.putString("name", mEditTextFirstLastName.getText().toString());
                args.putString("email", mEditTextEmail.getText().toString());
                args.putString("desc", mEditTextSupportMoreDetails.getText().toString());
                args.putString("type", mSelectedCategory.getName());
                // restartLoader discards any previous loader with this id, so every valid tap
                // starts a fresh request.
                LoaderManager.getInstance(QuestionAndAnswerSupportFragment.this).restartLoader(LOADER_ID_SUPPORT_EMAIL, args, mLoaderCallbacksSupportEmail);
            } else {
                // Only the first failing check in this order gets feedback: phone, then category,
                // then email, then description.
                if (!validPhone) {
                    mEditTextMsisdn.requestFocus();
                } else if (mSelectedCategory == null) {
                    category_error_image_view.setVisibility(View.VISIBLE);
                } else if (!validEmail) {
                    invalidEmailImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_exclamation_red));
                    invalidEmailImageView.setVisibility(View.VISIBLE);
                    mEditTextEmail.setTextColor(getResources().getColor(R.color.lava_red));
                } else if (!validDescription) {
                    showInfoDialog(getString("mcare"), getString("required_field"));
                }
            }
        });

        mCategorySpinner = v.findViewById(R.id.spinnerCategory);

        mainScrollView = v.findViewById(R.id.main_scroll_view);
        ImageView imageViewMsisdn = v.findViewById(R.id.image_view_msisdns);
        // The icon first takes the visibility configured for menu item "10" for the current
        // profile. If that makes it visible, it stays visible only for master profiles (business
        // or residential) that have more than one number.
        imageViewMsisdn.setVisibility(App.getApplication().getMenuItemVisibilityForCurrentProfile("10"));
        if (imageViewMsisdn.getVisibility() == View.VISIBLE) {
            imageViewMsisdn.setVisibility(App.getApplication().hasMultipleMsisdns() && (App.getApplication().getProfileType() == ProfileType.BUSINESS_MASTER || App.getApplication().getProfileType() == ProfileType.RESIDENTIAL_MASTER) ? View.VISIBLE : View.GONE);
        }
        imageViewMsisdn.setOnClickListener(view -> {
            openChooseMsisdnDialog();
        });
        populateSpinners();
    }

    private void openChooseMsisdnDialog() {
        // Closes the activity's header menu first when hosted by MainActivity; the dialog is shown
        // only when a fragment manager is available.
        if (getActivity() != null && getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).closeHeaderNavigationMenu();
        }
        DialogFragment dialog = MsisdnsDialog.create();
        if (getFragmentManager() != null) {
            dialog.show(getFragmentManager(), "msisdnDialog");
        }
    }

    /**
     * Applies the same plus-prefix rule as the initial fill in updateViews.
     */
    public void onMsisdnSelected(MsisdnObject msisdn) {
        mEditTextMsisdn.setText(msisdn.mMsisdn.length() > 9 ? "+" + msisdn.mMsisdn : msisdn.mMsisdn);
    }

    public void scrollToTop() {
        // The null check covers calls made before the view is created.
        if (mainScrollView != null)
            mainScrollView.smoothScrollTo(0, 0);
    }

    @Override
    public void onPause() {
        super.onPause();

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

        // Unregisters the listener added in onResume, so scroll events stop reaching the host
        // while paused.
        mainScrollView.getViewTreeObserver().removeOnScrollChangedListener(onScrollChangedListener);
    }

    private void displaySuccessDialog(String meesage) {
        // Returns early when a dialog with the success tag is already attached, so repeated
        // results show only one dialog.
        DialogFragment successDialog = (DialogFragment) getFragmentManager().findFragmentByTag(SUCCESS_DIALOG_TAG);
        if (successDialog != null) {
            return;
        }

        DialogFragment dialogFragment = ChoiseDialog.createOkDialog(App.getApplication(), meesage);
        // Targeting this fragment with SUCCESS_DIALOG_CODE makes the dialog's result trigger
        // resetAllData through onActivityResult.
        dialogFragment.setTargetFragment(QuestionAndAnswerSupportFragment.this, SUCCESS_DIALOG_CODE);
        FragmentManager fragmentManager = getFragmentManager();
        dialogFragment.show(fragmentManager, SUCCESS_DIALOG_TAG);
    }

    private void showInfoDialog(String title, String message) {
        InfoDialog dialog = InfoDialog.createInfoDialog(App.getApplication(), title, message);
        dialog.show(getFragmentManager(), "SupportFragment");
    }

    /**
     * Does nothing when mCategories is null. The adapter shows the category list with the hidden
     * entry at the end and starts with that entry selected, so the spinner shows the label text
     * instead of a category.
     */
    private void populateSpinners() {
        if (mCategories != null) {
            final ArrayList<Category> categories = mCategories.getCategories();
            // Hidden empty entry that keeps the spinner showing its label; added only once
            if (categories.isEmpty() || !"".equals(categories.get(categories.size() - 1).getName())) {
                Category empty = new Category();
                empty.setName("");
                categories.add(empty);
            }

            spinnerTextView.setText(mCategories.getLabel());
            final ArrayAdapter<Category> adapter = new ArrayAdapter<Category>(getActivity(), R.layout.spinner_item, categories) {
                @Override
                public View getDropDownView(int position, View convertView, @NonNull ViewGroup parent) {
                    View view;
                    // The last position is the hidden empty entry; returning a zero-height, gone
                    // view keeps it out of the drop-down list.
                    if (position == categories.size() - 1) {
                        TextView tv = new TextView(getContext());
                        tv.setHeight(0);
                        tv.setVisibility(View.GONE);
                        view = tv;
                    } else {
                        // Cast the drop down items (popup items) as checked text view
                        CheckedTextView tv = (CheckedTextView) super.getDropDownView(position, null, parent);

                        // Show a radio button next to the item
                        tv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.dropdown_radiobutton, 0, 0, 0);
                        view = tv;
                    }
                    parent.setVerticalScrollBarEnabled(false);
                    return view;
                }

            };
            adapter.setDropDownViewResource(R.layout.item_checked_spinner);

            mCategorySpinner.setAdapter(adapter);
            // Selecting the hidden last entry in code fires onItemSelected without a touch, which
            // writes the label into the selected view.
            mCategorySpinner.setSelection(adapter.getCount() - 1);
            // One instance serves as both the touch and the selection listener, so the touch flag
            // can tell a user pick from a selection made in code.
            SpinnerInteractionListener listener = new SpinnerInteractionListener();
            mCategorySpinner.setOnTouchListener(listener);
            mCategorySpinner.setOnItemSelectedListener(listener);
        }
    }

    /**
     * Returns the options of the first category whose type matches the given one, ignoring case;
     * returns null when the given type is null or no category matches.
     */
    public ArrayList<CategoryOptions> retrieveCategoryOptions(Category selectedCategory) {
        for (Category category : mCategories.getCategories()) {
            if (selectedCategory.getType() != null && selectedCategory.getType().equalsIgnoreCase(category.getType())) {
                return category.getOptions();
            }
        }
        return null;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App app = App.getApplication();
        // The tracker is fetched here so it is ready before the send button or onResume uses it.
        mTracker = app.getDefaultTracker();

        // Parsing in onCreate means mCategories is set before onCreateView calls populateSpinners.
        parseCategories(app.getStringTable());
    }

    private void parseCategories(StringTable stringTable) {
        if (stringTable == null || stringTable.isStringTableEmpty()) {
            return;
        }

        final String categoryString = stringTable.getString("new_dropdown_items");

        try {
            // Any parse failure is swallowed and leaves mCategories as it was, which is null on
            // first creation.
            mCategories = new Gson().fromJson(categoryString, CategoriesSupport.class);
        } catch (Exception ignored) {

        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with the removal in onPause; the initial 0,0 report tells the host that the view
        // starts at the top.
        mainScrollView.getViewTreeObserver().addOnScrollChangedListener(onScrollChangedListener);
        mCallback.onScrollListener(mainScrollView, 0, 0);

        mTracker.setScreenName("Question-Answer Screen");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        FirebaseLogHelper.screenEvent(getActivity(), "Question-Answer Screen");
    }

    /**
     * Texts come from the App's key-based lookup, not from Android string resources; this private
     * overload is used with keys throughout the fragment.
     */
    private String getString(String key) {
        return App.getApplication().getString(key);
    }

    private void showProgressBar() {
        mProgressBar.setVisibility(View.VISIBLE);
    }

    private void hideProgressBar() {
        mProgressBar.setVisibility(View.GONE);
    }

    /**
     * Used by the send button's restartLoader call; each create builds a fresh JSON body from the
     * Bundle.
     */
    private final LoaderManager.LoaderCallbacks<JSONObject> mLoaderCallbacksSupportEmail = new LoaderManager.LoaderCallbacks<JSONObject>() {
        @Override
        public Loader<JSONObject> onCreateLoader(int id, Bundle args) {
            String requestUrl = "https://ecare.example/mcarev3/api/api/ecare/insertTT";
            App app = App.getApplication();
            JSONObject jsonObject = new JSONObject();

            try {
                jsonObject.put("msisdn", args.getString("msisdn"));
                jsonObject.put("name", args.getString("name"));
                jsonObject.put("email", args.getString("email"));
                jsonObject.put("desc", args.getString("desc"));
                jsonObject.put("type", args.getString("type"));
                // Language and channel are added on top of the five form values taken from the
                // Bundle.
                jsonObject.put("language", app.getLocale());
                jsonObject.put("channel", JsonUtils.CHANNEL);
            } catch (JSONException e) {
                // A JSONException is only logged, and the loader is created with whatever fields
                // were added before it.
                e.printStackTrace();
            }
            final HttpsAsyncTaskLoader supportEmailAsyncTaskLoader = new HttpsAsyncTaskLoader(getActivity(), requestUrl, jsonObject);
            // Shown as the loader is created; onLoadFinished hides it whatever the outcome.
            showProgressBar();
            return supportEmailAsyncTaskLoader;
        }


        @Override
        public void onLoadFinished(Loader<JSONObject> loader, JSONObject data) {
            hideProgressBar();

            boolean success = false;
            String errorMessage = null;
            try {
                // A response that fails to parse leaves success false and errorMessage null, so it
                // ends in the generic error path.
                ReturnInfo returnInfo = JsonUtils.extractReturnInfo(data);
                if (returnInfo.mReturnCode == ReturnInfo.RETURN_CODE_OK) {
                    success = true;
                } else {
                    // The server's description is later used as a lookup key for getString, not
                    // shown directly.
                    errorMessage = returnInfo.mDescription;
                }
            } catch (JsonUtils.InvalidDataException e) {
                e.printStackTrace();
            }

            if (success) {
                final String success_message = getString("contact_form_sent_success_message");
                // Dialogs are posted to the handler so the fragment transaction runs after the
                // loader callback returns rather than inside it.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        displaySuccessDialog(success_message);
                    }
                });
            } else {
                if (errorMessage == null) {
                    // Fallback key used when the response had no usable description.
                    errorMessage = "send_support_email_failed";
                }

                final String error_message = getString(errorMessage);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        displayErrorDialog(error_message, ERROR_DIALOG_REQUEST_CODE);
                    }
                });
                // Only failed requests drop the loader and its result; the next tap on send
                // restarts it anyway.
                LoaderManager.getInstance(QuestionAndAnswerSupportFragment.this).destroyLoader(LOADER_ID_SUPPORT_EMAIL);
            }

        }

        @Override
        public void onLoaderReset(Loader<JSONObject> loader) {

        }
    };

    /**
     * Empty or null input is invalid; otherwise the whole text must match Android's EMAIL_ADDRESS
     * pattern.
     */
    public boolean isValidEmail(CharSequence target) {
        if (TextUtils.isEmpty(target)) {
            return false;
        } else {
            return android.util.Patterns.EMAIL_ADDRESS.matcher(target).matches();
        }
    }

    /**
     * Same shape as isValidEmail but checked against Android's PHONE pattern; the text is checked
     * with any leading plus still in place.
     */
    public boolean isValidPhone(CharSequence target) {
        if (TextUtils.isEmpty(target)) {
            return false;
        } else {
            return android.util.Patterns.PHONE.matcher(target).matches();
        }
    }

    /**
     * Null counts as valid, while whitespace-only text such as "   " trims to empty and is
     * invalid.
     */
    public boolean isValidDescription(CharSequence target) {
        if (target != null) {
            return !TextUtils.isEmpty(target.toString().trim());
        }
        return true;
    }


    /**
     * Spinners report a selection when the adapter is set and when setSelection runs; the touch
     * flag marks the next selection as the user's own.
     */
    public class SpinnerInteractionListener implements AdapterView.OnItemSelectedListener, View.OnTouchListener {

        boolean userSelect = false;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            userSelect = true;
            // Returning false lets the spinner still handle the touch and open its list.
            return false;
        }

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {

            // A user pick stores the category at that position, hides the category error icon and
            // clears the flag, so later selections made in code are not taken for picks.
            if (userSelect) {
                final Category category = mCategories.getCategories().get(pos);
                mSelectedCategory = category;
                userSelect = false;
                category_error_image_view.setVisibility(View.GONE);
            } else if (view != null) {
                // For selections made in code, the shown item's text is replaced by the spinner
                // label.
                TextView tv = (TextView) view;
                tv.setText(mCategories.getLabel());
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
            // Clears a pending touch so it is not applied to a later selection made in code.
            userSelect = false;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the success dialog's result clears the form; error dialog results are ignored.
        if (requestCode == SUCCESS_DIALOG_CODE) {
            resetAllData();
        }
    }

    /**
     * Requesting and then clearing focus on the email field takes focus away from whichever field
     * held it; skipped when the fragment is not added.
     */
    public void clearSelection() {
        if (isAdded()) {
            mEditTextEmail.requestFocus();
            mEditTextEmail.clearFocus();
        }
    }

    private void resetAllData() {
        // For number-based logins the number field is kept; otherwise it is emptied as well.
        if (!((App) getActivity().getApplication()).isMsisdnLogin()) {
            mEditTextMsisdn.getText().clear();
        }
        mEditTextEmail.getText().clear();
        mEditTextFirstLastName.getText().clear();
        mEditTextSupportMoreDetails.getText().clear();
        // Rebuilds the adapter and selects the hidden entry again. The last pick is cleared.
        mSelectedCategory = null;
        populateSpinners();

        // Icons set by focus changes or failed sends are hidden, so the cleared form shows no
        // validation state.
        invalidPasswordImageView.setVisibility(View.GONE);
        invalidEmailImageView.setVisibility(View.GONE);
        category_error_image_view.setVisibility(View.GONE);
    }

}
