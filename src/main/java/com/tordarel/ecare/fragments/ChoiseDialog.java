/*
 * Builds one dialog from a single inflated layout, configured entirely by an argument Bundle that
 * the static factories fill. onCreateDialog reads that Bundle to choose what is shown: a
 * paperless-bill mode with an email or phone field plus an EMBG code field, an optional
 * terms-of-use checkbox for package activation, a positive button, and a negative button that is
 * hidden when it has no text. Each click dismisses the dialog and reports RESPONSE_CODE_POSITIVE
 * or RESPONSE_CODE_NEGATIVE through the target fragment's onActivityResult, and results are
 * delivered only when getTargetFragment() is non-null. An accepted terms checkbox also starts a
 * background loader that posts the acceptance to the server.
 */
package com.tordarel.ecare.fragments;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.tordarel.ecare.App;
import com.tordarel.ecare.R;
import com.tordarel.ecare.network.HttpsAsyncTaskLoader;
import com.tordarel.ecare.network.ReturnInfo;
import com.tordarel.ecare.ui.EmbgCodeFiled;
import com.tordarel.ecare.util.FirebaseLogHelper;
import com.tordarel.ecare.util.JsonUtils;
import com.tordarel.ecare.util.StringUtils;
import com.tordarel.ecare.util.ValidationUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class ChoiseDialog extends DialogFragment {

    /**
     * Result codes passed as the resultCode argument of the target fragment's onActivityResult.
     * The request code is whatever target request code the caller set.
     */
    public static final int RESPONSE_CODE_POSITIVE = 0;
    public static final int RESPONSE_CODE_NEGATIVE = 1;
    /**
     * Loader ID for the terms-of-use logging request. The same ID is used to destroy the loader
     * once it finishes.
     */
    public static final int TERMS_OF_USE_LOADER_ID = 2;

    /**
     * Argument Bundle keys. For plain dialogs the whole Bundle is copied into the positive-result
     * Intent, so the target receives these entries as extras.
     */
    private static final String SERVICE_TYPE_KEY = "service_type";
    private static final String NEGTIVE_BUTTON_TEXT_KEY = "negative_button_text";
    private static final String POSITIVE_BUTTON_TEXT_KEY = "positive_button_text";
    private static final String MESSAGE_KEY = "message";
    private static final String HEADER_KEY = "header";
    private static final String BAN_KEY = "ban";
    private static final String CODE_KEY = "code";
    private static final String IS_ACTIVATE_SERVICE_KEY = "is_activate_service_dialog";
    private static final String IS_PAPERLESS_BILL_KEY = "is_paperless_dialog";
    private static final String IS_CHANGE_NUMBER = "is_change_number";
    private static final String EMAIL_KEY = "email";
    private static final String PHONE_KEY = "phone";
    private static final String TERMS_OF_USE_KEY = "terms_of_use_key";
    private static final String OPTION_ID_KEY = "option_id_key";
    private static final String IS_FROM_PACKAGES = "is_from_packages";
    private static final String GRAY_TEXT_KEY = "messageGrayText";
    private static final String EMBG_KEY = "embg";
    /**
     * Filled by the EMBG code field callback each time a code is entered. It stays null until
     * then, and in email mode a null value keeps the positive click from sending a result.
     */
    private String embgString;

    /**
     * Callbacks for the loader that records terms-of-use acceptance. It is started only from the
     * positive click, and only when the checkbox is visible and checked and the dialog is both
     * from packages and an activate-service dialog.
     */
    private final LoaderManager.LoaderCallbacks<JSONObject> mLogTermsOfUseCallback = new LoaderManager.LoaderCallbacks<JSONObject>() {

        @Override
        public Loader<JSONObject> onCreateLoader(int id, Bundle args) {
            App app =  App.getApplication();

            // promoId stays "" when the loader is started without arguments. The positive click
            // always passes a Bundle holding the option ID.
            String promoId = "";
            if (args != null) {
                promoId = args.getString("promoId");
            }

            JSONObject requestJson = new JSONObject();
            // If a put throws, the exception is printed and the request is still sent with the
            // fields added so far.
            try {
                requestJson.put("msisdn", app.getCurrentMsisdn());
                requestJson.put("promoId", promoId);
                requestJson.put("checkbox", "yes");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return new HttpsAsyncTaskLoader(getActivity(),
                    "https://www.operator.example/mcarev3/api/api/ecare/logTermsOfUse", requestJson);
        }

        @Override
        public void onLoadFinished(Loader<JSONObject> loader, JSONObject data) {
            try {
                // The server's reply is parsed into a ReturnInfo, and any exception during parsing
                // is printed.
                ReturnInfo returnInfo = JsonUtils.extractReturnInfo(data);
                if (returnInfo.mReturnCode != ReturnInfo.RETURN_CODE_OK) {
                    String plainTextMsg = returnInfo.mDescription;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The loader is always destroyed after its result arrives. initLoader reuses an
            // existing loader with the same ID, so without this a later acceptance would get the
            // cached result instead of sending a new request.
            LoaderManager.getInstance(ChoiseDialog.this).destroyLoader(TERMS_OF_USE_LOADER_ID);
        }

        @Override
        public void onLoaderReset(Loader<JSONObject> loader) {
        }
    };

    /**
     * Base factory that the retry, yes/no and OK helpers call. It sets no paperless or activation
     * mode and uses BARRINGS as the service type. A null negativeButtonText hides the negative
     * button and makes the positive button report RESPONSE_CODE_NEGATIVE.
     */
    public static ChoiseDialog create(String header, String message, String positiveButtonText,
                                      String negativeButtonText) {

        ChoiseDialog choiseDialog = new ChoiseDialog();
        Bundle args = new Bundle();

        args.putString(HEADER_KEY, header);
        args.putString(MESSAGE_KEY, message);
        args.putString(POSITIVE_BUTTON_TEXT_KEY, positiveButtonText);
        args.putString(NEGTIVE_BUTTON_TEXT_KEY, negativeButtonText);
        args.putBoolean(IS_PAPERLESS_BILL_KEY,false);
        args.putBoolean(IS_ACTIVATE_SERVICE_KEY, false);
        args.putSerializable(SERVICE_TYPE_KEY, FirebaseLogHelper.PurchasingOfServicesType.BARRINGS);

        choiseDialog.setArguments(args);

        return choiseDialog;
    }

    /**
     * Same arguments as create, plus a BAN string and an int code. This class never reads those
     * two back, so they reach the target only as extras of the positive-result Intent, which
     * copies all arguments.
     */
    public static ChoiseDialog createPromisedPayment(String header, String message, String positiveButtonText,
                                                     String negativeButtonText, String ban, int code) {

        ChoiseDialog choiseDialog = new ChoiseDialog();
        Bundle args = new Bundle();

        args.putString(HEADER_KEY, header);
        args.putString(MESSAGE_KEY, message);
        args.putString(POSITIVE_BUTTON_TEXT_KEY, positiveButtonText);
        args.putString(NEGTIVE_BUTTON_TEXT_KEY, negativeButtonText);
        args.putBoolean(IS_PAPERLESS_BILL_KEY,false);
        args.putBoolean(IS_ACTIVATE_SERVICE_KEY, false);
        args.putSerializable(SERVICE_TYPE_KEY, FirebaseLogHelper.PurchasingOfServicesType.BARRINGS);
        args.putString(BAN_KEY, ban);
        args.putInt(CODE_KEY, code);

        choiseDialog.setArguments(args);

        return choiseDialog;
    }

    /**
     * Enables paperless-bill mode. isChangeNumber chooses between the phone-number input (true)
     * and the email input (false). isChangeNumber is unboxed by putBoolean, so passing null throws
     * NullPointerException.
     */
    static ChoiseDialog createPaperlessBillDialog (String header, String message, String messageGrayText,
                                                   String positiveButtonText, String negativeButtonText, Boolean isChangeNumber) {
        ChoiseDialog choiseDialog = new ChoiseDialog();
        Bundle args = new Bundle();

        args.putString(HEADER_KEY, header);
        args.putString(MESSAGE_KEY, message);
        args.putString(GRAY_TEXT_KEY, messageGrayText);
        args.putString(POSITIVE_BUTTON_TEXT_KEY, positiveButtonText);
        args.putString(NEGTIVE_BUTTON_TEXT_KEY, negativeButtonText);
        args.putBoolean(IS_PAPERLESS_BILL_KEY,true);
        args.putBoolean(IS_ACTIVATE_SERVICE_KEY, false);
        args.putBoolean(IS_CHANGE_NUMBER,isChangeNumber);
        args.putSerializable(SERVICE_TYPE_KEY, FirebaseLogHelper.PurchasingOfServicesType.BARRINGS);

        choiseDialog.setArguments(args);

        return choiseDialog;
    }

    /**
     * Swap confirmation with labels looked up from App string keys. Activate-service mode is on,
     * so Yes and No are logged with the SWAP type. IS_FROM_PACKAGES is never set here, so it reads
     * false and the terms checkbox is never shown.
     */
    static ChoiseDialog createSwapPackageSwapNoDialog(Application app, String message) {
        ChoiseDialog choiseDialog = new ChoiseDialog();

        App application = (App) app;
        Bundle args = new Bundle();
        args.putString(HEADER_KEY, application.getString("mcare"));
        args.putString(MESSAGE_KEY, message);
        args.putString(POSITIVE_BUTTON_TEXT_KEY, application.getString("swap_button"));
        args.putString(NEGTIVE_BUTTON_TEXT_KEY, application.getString("cancel"));
        args.putBoolean(IS_PAPERLESS_BILL_KEY, false);
        args.putBoolean(IS_ACTIVATE_SERVICE_KEY, true);
        args.putSerializable(SERVICE_TYPE_KEY, FirebaseLogHelper.PurchasingOfServicesType.SWAP);

        choiseDialog.setArguments(args);

        return choiseDialog;
    }

    /**
     * Yes/No dialog for package options. It is the only factory that sets IS_FROM_PACKAGES,
     * TERMS_OF_USE_KEY and OPTION_ID_KEY, so it is the only one that can show the terms checkbox.
     * The checkbox also needs isActivateService to be true and a usable touURLPath.
     */
    static ChoiseDialog createPackageIYesNoDialog(Application app, String header, String message, String grayText,
                                                                              String optionId, boolean isActivateService,
                                                                              boolean isFromPackages, String touURLPath,
                                                                              FirebaseLogHelper.PurchasingOfServicesType serviceType) {
        ChoiseDialog choiseDialog = new ChoiseDialog();

        App application = (App) app;
        Bundle args = new Bundle();
        args.putString(HEADER_KEY, header);
        args.putString(MESSAGE_KEY, message);
        args.putString(POSITIVE_BUTTON_TEXT_KEY, application.getString("yes"));
        args.putString(NEGTIVE_BUTTON_TEXT_KEY, application.getString("no"));
        args.putString(GRAY_TEXT_KEY,grayText);

        args.putBoolean(IS_PAPERLESS_BILL_KEY, false);
        args.putBoolean(IS_ACTIVATE_SERVICE_KEY, isActivateService);
        args.putBoolean(IS_FROM_PACKAGES,isFromPackages);
        args.putString(TERMS_OF_USE_KEY, touURLPath);
        args.putSerializable(SERVICE_TYPE_KEY, serviceType);
        args.putString(OPTION_ID_KEY, optionId);

        choiseDialog.setArguments(args);

        return choiseDialog;
    }

    /**
     * Titles the dialog with the App string for key "mcare" and labels the buttons with the
     * "retry" and "cancel" strings.
     */
    public static ChoiseDialog createRetryCancelDialog(Application app, String message) {
        App application = (App) app;
        String retryString = application.getString("retry");
        String cancelString = application.getString("cancel");

        return create(application.getString("mcare"), message, retryString, cancelString);
    }

    public static ChoiseDialog createRetryCancelDialog(Application app, String title, String message) {
        App application = (App) app;
        String retryString = application.getString("retry");
        String cancelString = application.getString("cancel");

        return create(title, message, retryString, cancelString);
    }

    public static ChoiseDialog createYesNoDialog(Application app, String message) {
        App application = (App) app;
        return create(application.getString("mcare"), message,
                application.getString("yes"), application.getString("no"));
    }

    public static ChoiseDialog createYesNoDialog(Application app, String title, String message) {
        App application = (App) app;
        return create(title, message,
                application.getString("yes"), application.getString("no"));
    }

    /**
     * Only a positive button is shown. Because the negative text is null, pressing OK reports
     * RESPONSE_CODE_NEGATIVE rather than RESPONSE_CODE_POSITIVE.
     */
    public static ChoiseDialog createOkDialog(Application app, String message) {
        App application = (App) app;
        return create(application.getString("mcare"), message,
                application.getString("ok"), null);
    }

    /**
     * keyForTitle is a string key resolved through App.getString, not the title text itself.
     */
    public static ChoiseDialog createOkWithTitleDialog(Application app, String message, String keyForTitle) {
        App application = (App) app;
        String mHeader;
        mHeader = application.getString(keyForTitle);
        return create(mHeader, message,
                application.getString("ok"), null);
    }

    /**
     * The positive text is null, so the positive button stays visible with null as its label. The
     * negative text is set, so pressing the positive button still reports RESPONSE_CODE_POSITIVE
     * with the arguments.
     */
    public static ChoiseDialog createOkNoConnectionDialog(String title, String message, String negativeButtonText) {
        return create(title, message,
                null, negativeButtonText);
    }

    /**
     * Runs when the dialog is canceled, which includes a touch outside it because
     * setCanceledOnTouchOutside is true. Cancelling reports RESPONSE_CODE_NEGATIVE just like the
     * negative button, and any exception raised by dismiss or by the target is swallowed.
     */
    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        super.onCancel(dialog);
        try {
            dismiss();
            if (getTargetFragment() != null) {
                getTargetFragment().onActivityResult(getTargetRequestCode(), RESPONSE_CODE_NEGATIVE, null);
            }
        } catch (Exception e) {
        }
    }

    /**
     * The AlertDialog is built with no title or buttons of its own. All visible content and click
     * handling come from the inflated layout, which is attached with setView at the end.
     */
    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {

        final Bundle args = getArguments();

        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View view = inflater.inflate(R.layout.info_dialog_layout, null);

        TextView titleTV = view.findViewById(R.id.textView_info_dialog_title);
        TextView messageGrayTV = view.findViewById(R.id.textView_info_dialog_message_gray);
        TextView messageTV = view.findViewById(R.id.textView_info_dialog_message);

        View posButton = view.findViewById(R.id.button_info_dialog_positive);
        Button negButton = view.findViewById(R.id.button_info_dialog_negative);
        ImageView leaves = view.findViewById(R.id.leaves_image_view);
        EditText numberOrEmailEditText = view.findViewById(R.id.paperless_email_edit_text);
        TextView beforeNumberStartDigits = view.findViewById(R.id.textView_number_start_digits);
        View embgCodeField = view.findViewById(R.id.embg_code_field);
        // The callback keeps only the latest entered code. Validation of that code is left to
        // EmbgCodeFiled.
        EmbgCodeFiled.attach((ViewGroup)embgCodeField,embg -> {
            embgString = embg;
            Log.d("EMBG","code entered");
        });

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());

        if (args != null) {
            String header = args.getString(HEADER_KEY);
            String message = args.getString(MESSAGE_KEY);
            String positiveButtonText = args.getString(POSITIVE_BUTTON_TEXT_KEY);
            String negativeButtonText = args.getString(NEGTIVE_BUTTON_TEXT_KEY);
            boolean isPaperlessBillDialog = args.getBoolean(IS_PAPERLESS_BILL_KEY);
            boolean isActivateServiceDialog = args.getBoolean(IS_ACTIVATE_SERVICE_KEY);
            boolean isFromPackages = args.getBoolean(IS_FROM_PACKAGES);
            boolean isChangeNumber = args.getBoolean(IS_CHANGE_NUMBER,false);
            String touURLPath = args.getString(TERMS_OF_USE_KEY);
            String optionId = args.getString(OPTION_ID_KEY);

            FirebaseLogHelper.PurchasingOfServicesType purchasingOfServicesType =
                    (FirebaseLogHelper.PurchasingOfServicesType) args.get(SERVICE_TYPE_KEY);

            // Clears any earlier focus listener. Only paperless mode installs a new one.
            numberOrEmailEditText.setOnFocusChangeListener(null);
            titleTV.setText(header);

            if (isPaperlessBillDialog) {
                // The red exclamation drawable needs explicit bounds, because setError draws it at
                // its bounds and it would otherwise show at zero size.
                Drawable exMark = getResources().getDrawable(R.drawable.ic_exclamation_red_error);
                exMark.setBounds(0,0, exMark.getIntrinsicWidth(),exMark.getIntrinsicHeight());
                // The check runs when the field loses focus and the error is cleared when focus
                // returns. This is only a visual cue, and the positive click validates the input
                // again on its own.
                numberOrEmailEditText.setOnFocusChangeListener((v, hasFocus) -> {
                    if (!hasFocus) {
                        if (!isChangeNumber && !ValidationUtils.isEmailValid(numberOrEmailEditText.getText().toString())) {
                            numberOrEmailEditText.setError("e",exMark);
                        } else if (isChangeNumber && numberOrEmailEditText.length() < 8) {
                            numberOrEmailEditText.setError("e",exMark);
                        } else {
                            numberOrEmailEditText.setError(null);
                        }

                    } else {
                        numberOrEmailEditText.setError(null);
                    }
                });

                leaves.setVisibility(View.VISIBLE);
                embgCodeField.setVisibility(View.VISIBLE);
                numberOrEmailEditText.setVisibility(View.VISIBLE);
                // Phone mode shows the fixed leading-digits label, hides the leaves image and
                // restricts input to digits. Email mode keeps the leaves and uses an email
                // keyboard.
                if(isChangeNumber){
                    beforeNumberStartDigits.setVisibility(View.VISIBLE);
                    leaves.setVisibility(View.GONE);
                    numberOrEmailEditText.setHint(getString("enter_your_contact_phone"));
                    numberOrEmailEditText.setInputType(InputType.TYPE_CLASS_NUMBER);

                }else {
                    beforeNumberStartDigits.setVisibility(View.GONE);
                    numberOrEmailEditText.setHint(getString("enter_your_email"));
                    numberOrEmailEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);

                }
                messageGrayTV.setVisibility(View.VISIBLE);
                messageGrayTV.setTextColor(getResources().getColor(R.color.lava_black));
                String grayTxt = args.getString(GRAY_TEXT_KEY);

                Spannable spannable = new SpannableString(message);

                String contactTxt = getString("contact_center_info_number");

                // Highlight the contact center number inside the message
                if (message != null && message.contains(contactTxt)) {
                    // indexOf finds only the first occurrence, so a contact number that appears
                    // twice is coloured once.
                    int i = message.indexOf(contactTxt);
                    spannable.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.lava_red)), i, i + contactTxt.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                }

                messageTV.setVisibility(View.VISIBLE);
                messageTV.setText(spannable);

                messageGrayTV.setText(grayTxt);

            } else {
                // Outside paperless mode, the gray text is optional. When it is present, the main
                // message is made bold to stand apart from it.
                if(args.getString(GRAY_TEXT_KEY) != null) {
                    messageGrayTV.setVisibility(View.VISIBLE);
                    messageGrayTV.setText(args.getString(GRAY_TEXT_KEY));
                    messageTV.setTypeface(messageTV.getTypeface(), Typeface.BOLD);
                }else{
                    messageGrayTV.setVisibility(View.GONE);
                }

                messageTV.setText(message);
            }

            LinearLayout termsOfServiceLayout = view.findViewById(R.id.checkbox_terms_of_use_layout);
            CheckBox termsOfUseCheckbox = view.findViewById(R.id.checkbox_terms_of_use);
            TextView checkboxTermsOfServiceError = view.findViewById(R.id.textView_checkbox_error);

            // The checkbox is offered only for package activation. A terms path that is null,
            // empty or contains "missing" counts as absent and hides the checkbox.
            if (isFromPackages && isActivateServiceDialog) {

                checkboxTermsOfServiceError.setText(getString("tou_unsuccesful_txt"));

                if (touURLPath != null && !touURLPath.isEmpty() && !touURLPath.contains("missing")) {
                    TextView termsOfUseTextView = view.findViewById(R.id.checkbox_terms_of_use_text);
                    termsOfUseTextView.setText(getCheckboxSpannable(touURLPath));
                    termsOfUseTextView.setMovementMethod(LinkMovementMethod.getInstance());
                    final View tempButton = posButton;
                    // Checking the box only changes the button colour. Blocking an unchecked
                    // confirm is done in the positive click handler.
                    termsOfUseCheckbox.setOnCheckedChangeListener((compoundButton, isChecked) -> {
                        if (isChecked) {
                            setPositiveButtonColor(tempButton, R.color.lava_red);
                        } else {
                            setPositiveButtonColor(tempButton, R.color.lava_red_light);
                        }
                    });
                    termsOfServiceLayout.setVisibility(View.VISIBLE);
                    // The checkbox starts unchecked, so the button begins in the lighter colour to
                    // look disabled.
                    if (!termsOfUseCheckbox.isChecked()) {
                        setPositiveButtonColor(posButton, R.color.lava_red_light);
                    }
                } else {
                    termsOfServiceLayout.setVisibility(View.GONE);
                }
            } else {
                termsOfServiceLayout.setVisibility(View.GONE);
            }

            posButton.setVisibility(View.VISIBLE);

              // A null negative text hides the negative button. The positive handler also uses
              // that same null to decide to report RESPONSE_CODE_NEGATIVE.
              if (negativeButtonText == null) {
                negButton.setVisibility(View.GONE);
            } else {
                negButton.setVisibility(View.VISIBLE);
                negButton.setText(StringUtils.toSentenceCase(negativeButtonText));
            }

            TextView button = posButton.findViewById(R.id.button_text_view);

                button.setText(positiveButtonText);

            posButton.setOnClickListener(v -> {
                    // A visible but unchecked terms box shows the error text and leaves the dialog
                    // open without sending any result.
                    if (isFromPackages && termsOfServiceLayout.getVisibility() == View.VISIBLE && !termsOfUseCheckbox.isChecked()) {
                        checkboxTermsOfServiceError.setVisibility(View.VISIBLE);
                    } else {
                        // An activation Yes is logged before the mode-specific branches run, with
                        // BARRINGS used when no service type was stored.
                        if (isActivateServiceDialog) {
                            FirebaseLogHelper.logFirebaseOnServiceActivationYes(purchasingOfServicesType == null
                                    ? FirebaseLogHelper.PurchasingOfServicesType.BARRINGS : purchasingOfServicesType);
                        }
                        if(isPaperlessBillDialog) {
                            FirebaseLogHelper.buttonPressEventWithCategory("Bills_Activate ebill_confirm", "Smetki");
                            String emailInput = numberOrEmailEditText.getText().toString();
                            if(!isChangeNumber) {
                                // A result is sent only when the email is valid and an EMBG code
                                // has been entered. A valid email with no code does nothing, so
                                // the dialog stays open with no message.
                                if (ValidationUtils.isEmailValid(emailInput) && embgString!= null) {

                                    final Intent intent = new Intent();
                                    intent.putExtra(EMAIL_KEY, emailInput);
                                    intent.putExtra(EMBG_KEY, embgString);
                                    dismiss();
                                    if (getTargetFragment() != null) {
                                        getTargetFragment().onActivityResult(getTargetRequestCode(), RESPONSE_CODE_POSITIVE, intent);
                                    }

                                } else if (!ValidationUtils.isEmailValid(emailInput)) {
                                    DialogFragment errorEmailFeedbackDialogFragment = InfoDialog.create(getString("paperless_bill"), getString("invalid_email_address"), getString("ok"));
                                    if (getFragmentManager() != null) {
                                        errorEmailFeedbackDialogFragment.show(getFragmentManager(), null);
                                    }

                                }
                            }else{
                                // The typed digits get "389" prepended. For example, 8 digits
                                // "70123456" give "38970123456", whose length of 11 passes the
                                // length check, while 7 digits give 10 characters and are rejected
                                // whatever isMsisdnValid returns.
                                String contactNumber = "389"+numberOrEmailEditText.getText().toString();
                                if (ValidationUtils.isMsisdnValid(contactNumber) && contactNumber.length() >= 11) {

                                    // Phone mode returns the full prefixed number under PHONE_KEY
                                    // with the EMBG code. Unlike the email branch, it does not
                                    // require a non-null code.
                                    final Intent intent = new Intent();
                                    intent.putExtra(PHONE_KEY, contactNumber);
                                    intent.putExtra(EMBG_KEY, embgString);
                                    dismiss();
                                    if (getTargetFragment() != null) {
                                        getTargetFragment().onActivityResult(getTargetRequestCode(), RESPONSE_CODE_POSITIVE, intent);
                                    }

                                } else {
                                    DialogFragment errorContactNumFeedbackFragment = InfoDialog.create(getString("txt_my_profile_contact_phone"), getString("invalid_contact_phone"), getString("ok"));
                                    if (getFragmentManager() != null) {
                                        errorContactNumFeedbackFragment.show(getFragmentManager(), null);
                                    }
                                }


                            }
                        } else {
                            // For non-paperless dialogs the dialog is dismissed before the result
                            // is delivered. On invalid input in paperless mode the dialog stays
                            // open instead.
                            dismiss();
                            // A dialog with no negative button reports its only button as
                            // RESPONSE_CODE_NEGATIVE.
                            if (negativeButtonText == null) {
                                if (getTargetFragment() != null) {
                                    getTargetFragment().onActivityResult(getTargetRequestCode(), RESPONSE_CODE_NEGATIVE, null);
                                }
                            } else {
                                // The acceptance is logged only when the box was both visible and
                                // checked. The flag check repeats the condition that made the box
                                // visible.
                                if (termsOfServiceLayout.getVisibility() == View.VISIBLE && termsOfUseCheckbox.isChecked()) {
                                    if (isFromPackages && isActivateServiceDialog) {
                                        Bundle bundle = new Bundle();
                                        bundle.putString("promoId", optionId);
                                        LoaderManager.getInstance(this).initLoader(TERMS_OF_USE_LOADER_ID, bundle, mLogTermsOfUseCallback);
                                    }

                                }
                                if (getTargetFragment() != null) {
                                    Intent intent = new Intent();
                                    // The target gets every argument back as extras, such as the
                                    // option ID, BAN or code, so it can tell which choice was
                                    // confirmed.
                                    intent.putExtras(args);
                                    getTargetFragment().onActivityResult(getTargetRequestCode(), RESPONSE_CODE_POSITIVE, intent);
                                }
                            }
                        }
                    }
            });

            // A negative click logs the quit or the activation No for its mode, then dismisses and
            // reports RESPONSE_CODE_NEGATIVE.
            negButton.setOnClickListener(v -> {
                if(isPaperlessBillDialog) {
                    FirebaseLogHelper.buttonPressEventWithCategory("Bills_Activate ebill_quit", "Smetki");
                } else if(isActivateServiceDialog) {
                        FirebaseLogHelper.logFirebaseOnServiceActivationNo(purchasingOfServicesType == null
                                ? FirebaseLogHelper.PurchasingOfServicesType.BARRINGS : purchasingOfServicesType);

                }
                dismiss();
                if (getTargetFragment() != null) {
                    getTargetFragment().onActivityResult(getTargetRequestCode(), RESPONSE_CODE_NEGATIVE, null);
                }
            });

        }

        // Without arguments, this listener is what the negative button runs: it dismisses and
        // always reports RESPONSE_CODE_NEGATIVE to the target fragment.
        if (args == null) {
            negButton.setOnClickListener(v -> {
                dismiss();
                if (getTargetFragment() != null) {
                    getTargetFragment().onActivityResult(getTargetRequestCode(), RESPONSE_CODE_NEGATIVE, null);
                }
            });
        }

        AlertDialog dialog = alertDialog.create();

        if (dialog.getWindow() != null) {
            // A transparent window background lets the inflated layout's own background and shape
            // show instead of the platform dialog frame.
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }

        // Zero spacing makes the custom view fill the dialog without the default padding.
        dialog.setView(view, 0, 0, 0, 0);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setInverseBackgroundForced(true);

        return dialog;
    }

    private SpannableStringBuilder getCheckboxSpannable(final String keyToTouURL) {
        String agreementTxt = getString("tou_agreement_txt");
        String pdfTxt = getString("tou_pdf_txt");
        String fullTxt = agreementTxt + " " + pdfTxt;

        SpannableStringBuilder spannable = new SpannableStringBuilder(fullTxt);

        int start = fullTxt.indexOf(pdfTxt);
        int end = start + pdfTxt.length();
        ClickableSpan clickableSpan = new ClickableSpan() {

            @Override
            public void onClick(View widget) {
                try {
                    // The argument is a string key, and it is resolved to a URI only when clicked.
                    // Failures such as no app being able to open the URI are swallowed, so the tap
                    // simply does nothing.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(keyToTouURL)));
                    if (getContext() != null) {
                        getContext().startActivity(intent);
                    }
                } catch (Exception ex) {
                }
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                // Draws the link in the brand red with an underline. The red is skipped only when
                // the fragment is detached.
                super.updateDrawState(ds);
                if (getContext() != null) {
                    ds.setColor(ContextCompat.getColor(getContext(), R.color.lava_red));
                }
                ds.setUnderlineText(true);
            }
        };
        spannable.setSpan(clickableSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        return spannable;
    }

    /**
     * Colours both the inner label and the outer button view, so the whole button changes tint
     * together.
     */
    private void setPositiveButtonColor(View v, int color) {
        if (getContext() != null) {
            v.findViewById(R.id.button_text_view).setBackgroundColor(ContextCompat.getColor(getContext(), color));
        }
        v.setBackgroundColor(getResources().getColor(color));
    }

    /**
     * Adds the fragment through a plain commit instead of DialogFragment.show. A commit after the
     * state has been saved throws IllegalStateException, which is printed here rather than
     * crashing the app.
     */
    @Override
    public void show(FragmentManager manager, String tag) {
        try {
            FragmentTransaction transaction = manager.beginTransaction();
            transaction.add(this, tag);
            transaction.commit();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Looks strings up by name through App and returns "" when the fragment is not attached to an
     * activity. Labels, hints and the terms link key are all read through it, so a detached
     * fragment gets empty text.
     */
    private String getString(String key) {
        if (getActivity() != null) {
            return App.getApplication().getString(key);
        }
        return "";
    }
}
