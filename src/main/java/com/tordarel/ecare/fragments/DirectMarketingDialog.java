/*
 * Shows a consent prompt with two yes/no sections, one for direct marketing and one for profiling,
 * and sends each answer to a consent-update web service. onCreateDialog builds the views and shows
 * only the sections whose consent is still unanswered (null or NAN) in the application's shared
 * consent list. A tap writes the answer into that list, then updateConsents starts a loader whose
 * onCreateLoader serializes the whole list through generateUpdateConsentsParams. When the loader
 * finishes, the callback may hide the answered section, then reports the result through
 * showOkDialogWithMessage, which either closes the dialog or re-arms dismissDialogAfterUpdate.
 * That flag is how, with both sections open, the first answer keeps the dialog up for the second.
 */
package com.tordarel.ecare.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.tordarel.ecare.App;
import com.tordarel.ecare.R;
import com.tordarel.ecare.model.ConsentData;
import com.tordarel.ecare.network.HttpsAsyncTaskLoader;
import com.tordarel.ecare.network.ReturnInfo;
import com.tordarel.ecare.util.ConsentUtil;
import com.tordarel.ecare.util.FirebaseLogHelper;
import com.tordarel.ecare.util.JsonUtils;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Takes no arguments; all consent state comes from the App instance when the dialog is built.
 */
public class DirectMarketingDialog extends DialogFragment {

    private View direct_marketing_layout;
    private View profiling_layout;
    /**
     * Loader ids for the two update requests. onLoadFinished uses the finished loader's id to
     * choose which section to hide, and treats any id other than the direct-marketing one as
     * profiling.
     */
    public static int UPDATE_CONSENT_LOADER_ID_DIRECT_MARKETING = 10;
    public static int UPDATE_CONSENT_LOADER_ID_PROFILING = 11;
    /**
     * Set in onCreateDialog from the App instance. The click listeners change isChecked on its
     * entries before each request, and generateUpdateConsentsParams sends every entry, not only
     * the one just answered.
     */
    private List<ConsentData> consentDataList;
    private Tracker mTracker;
    /**
     * True means the next finished update closes the dialog. It stays true unless both consents
     * are unanswered; then onCreateDialog clears it, and showOkDialogWithMessage sets it back
     * after the first answer so that the second answer closes the dialog.
     */
    AtomicBoolean dismissDialogAfterUpdate = new AtomicBoolean(true);

    public static DirectMarketingDialog create() {
        return new DirectMarketingDialog();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater li = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogView = li.inflate(R.layout.fragment_direc_marketing_dialog_layout, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // The tracker is fetched before the listeners are set up, since the direct-marketing
        // listeners send an event through it on every tap.
        mTracker = ((App) App.getApplication()).getDefaultTracker();

        TextView title_text_view = dialogView.findViewById(R.id.title_text_view);
        title_text_view.setText(getString("popup_name"));

        direct_marketing_layout = dialogView.findViewById(R.id.direct_marketing_layout);
        TextView direct_marketing_description_text_view = dialogView.findViewById(R.id.direct_marketing_description_text_view);
        direct_marketing_description_text_view.setText(getString("popup_definition_dm"));

        TextView direct_marketing_text_view = dialogView.findViewById(R.id.direct_marketing_text_view);

        String popup_name_dm = getString("popup_name_dm");
        String direct_marketing = getString("direct_marketing");

        // Underline and color the trailing "direct marketing" part of the title
        SpannableStringBuilder SS = new SpannableStringBuilder(popup_name_dm);
        // The phrase is expected to end the title: with a 30-character title and a 16-character
        // phrase, the span covers 14 to 30. A phrase longer than the title gives a negative start,
        // which setSpan rejects with an exception; two empty strings from getString give an empty
        // span.
        int startIndexOfLink = popup_name_dm.length() - direct_marketing.length();
        int endIndexOfLink = popup_name_dm.length();

        SS.setSpan(new UnderlineSpan(), startIndexOfLink, endIndexOfLink, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        SS.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.lava_red)), startIndexOfLink, endIndexOfLink, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        direct_marketing_text_view.setText(SS);
        direct_marketing_text_view.setMovementMethod(LinkMovementMethod.getInstance());

        TextView direct_marketing_yes_textview = dialogView.findViewById(R.id.direct_marketing_yes_textview);
        direct_marketing_yes_textview.setText(getString("yes"));
        // The listener marks the first DM entry YES, then starts the update. This order matters
        // because onCreateLoader builds the request from the list at that moment. The selected
        // look is applied at once, before the server answers.
        direct_marketing_yes_textview.setOnClickListener((v) -> {
            mTracker.send(new HitBuilders.EventBuilder().setCategory("ui_action").setLabel("Activate Direct Marketing").setAction("button_press").build());
            FirebaseLogHelper.buttonPressEvent("Activate Direct Marketing");
            // The field is assigned later in onCreateDialog than this listener is created, but the
            // listener only reads it when tapped, by which time it has been set.
            if (consentDataList != null) {
                for (ConsentData consentData : consentDataList) {
                    if (consentData.consentCode == ConsentUtil.ConsentCode.DM) {
                        consentData.isChecked = ConsentUtil.ConsentChecked.YES.toString();
                        break;
                    }
                }
            }
            updateConsents(UPDATE_CONSENT_LOADER_ID_DIRECT_MARKETING);
            direct_marketing_yes_textview.setBackgroundResource(R.drawable.button_red_shape);
            direct_marketing_yes_textview.setTextColor(Color.parseColor("#FFFFFF"));
        });
        TextView direct_marketing_no_textview = dialogView.findViewById(R.id.direct_marketing_no_textview);
        direct_marketing_no_textview.setText(getString("no"));
        // Mirrors the yes listener: it marks the first DM entry NO and sends the same full-list
        // update under the direct-marketing loader id.
        direct_marketing_no_textview.setOnClickListener((v) -> {
            mTracker.send(new HitBuilders.EventBuilder().setCategory("ui_action").setLabel("Deactivate Direct Marketing").setAction("button_press").build());
            FirebaseLogHelper.buttonPressEvent("Deactivate Direct Marketing");
            if (consentDataList != null) {
                for (ConsentData consentData : consentDataList) {
                    if (consentData.consentCode == ConsentUtil.ConsentCode.DM) {
                        consentData.isChecked = ConsentUtil.ConsentChecked.NO.toString();
                        break;
                    }
                }
            }
            updateConsents(UPDATE_CONSENT_LOADER_ID_DIRECT_MARKETING);
            direct_marketing_no_textview.setBackgroundResource(R.drawable.button_red_shape);
            direct_marketing_no_textview.setTextColor(Color.parseColor("#FFFFFF"));
        });

        View divider_view_profiling = dialogView.findViewById(R.id.divider_view_profiling);
        profiling_layout = dialogView.findViewById(R.id.profiling_layout);

        TextView profiling_text_view = dialogView.findViewById(R.id.profiling_text_view);
        TextView profiling_description_text_view = dialogView.findViewById(R.id.profiling_description_text_view);
        profiling_description_text_view.setText(getString("popup_definition_profiling"));

        String popup_name_profiling = getString("popup_name_profiling");
        String settings_name_profiling = getString("settings_name_profiling");

        SpannableStringBuilder SS2 = new SpannableStringBuilder(popup_name_profiling);
        // Uses the same end-of-title rule as the direct-marketing title: the highlighted part is
        // the last settings_name_profiling.length() characters.
        int startIndexOfLink2 = popup_name_profiling.length() - settings_name_profiling.length();
        int endIndexOfLink2 = popup_name_profiling.length();

        SS2.setSpan(new UnderlineSpan(), startIndexOfLink2, endIndexOfLink2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        SS2.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.lava_red)), startIndexOfLink2, endIndexOfLink2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        profiling_text_view.setText(SS2);
        profiling_text_view.setMovementMethod(LinkMovementMethod.getInstance());

        TextView profiling_yes_textview = dialogView.findViewById(R.id.profiling_yes_textview);
        profiling_yes_textview.setText(getString("yes"));
        // Profiling answers follow the same steps as the direct-marketing ones, targeting the
        // first PROFILING entry and the profiling loader id, without analytics events.
        profiling_yes_textview.setOnClickListener((v) -> {
            if (consentDataList != null) {
                for (ConsentData consentData : consentDataList) {
                    if (consentData.consentCode == ConsentUtil.ConsentCode.PROFILING) {
                        consentData.isChecked = ConsentUtil.ConsentChecked.YES.toString();
                        break;
                    }
                }
            }
            updateConsents(UPDATE_CONSENT_LOADER_ID_PROFILING);
            profiling_yes_textview.setBackgroundResource(R.drawable.button_red_shape);
            profiling_yes_textview.setTextColor(Color.parseColor("#FFFFFF"));
        });
        TextView profiling_no_textview = dialogView.findViewById(R.id.profiling_no_textview);
        profiling_no_textview.setText(getString("no"));
        profiling_no_textview.setOnClickListener((v) -> {
            if (consentDataList != null) {
                for (ConsentData consentData : consentDataList) {
                    if (consentData.consentCode == ConsentUtil.ConsentCode.PROFILING) {
                        consentData.isChecked = ConsentUtil.ConsentChecked.NO.toString();
                        break;
                    }
                }
            }
            updateConsents(UPDATE_CONSENT_LOADER_ID_PROFILING);
            profiling_no_textview.setBackgroundResource(R.drawable.button_red_shape);
            profiling_no_textview.setTextColor(Color.parseColor("#FFFFFF"));
        });


        // These flags record which unanswered consents the loop has already seen, so the dismiss
        // flag ends up the same whatever order the entries come in.
        boolean foundDm = false;
        boolean foundProfiling = false;
        consentDataList = ((App) App.getApplication()).getConsentDataList();
        // With a null list, no section visibility is touched, so both sections keep their inflated
        // visibility.
        if (consentDataList != null) {
            for (ConsentData consentData : consentDataList) {
                if (consentData != null) {
                    if (consentData.consentCode == ConsentUtil.ConsentCode.DM) {
                        // Only an unanswered consent (null, or NAN compared ignoring case) shows
                        // its section. If the list holds several DM entries, each one sets the
                        // visibility again, so the last one decides it.
                        if (consentData.isChecked == null || consentData.isChecked.equalsIgnoreCase(ConsentUtil.ConsentChecked.NAN.toString())) {
                            foundDm = true;
                            // Trace: if DM is open first, this gives true, then an open PROFILING
                            // gives !foundDm = false. In the reverse order, PROFILING sets true
                            // and DM sets !foundProfiling = false. Either way, both open ends
                            // false and one open ends true.
                            dismissDialogAfterUpdate.set(!foundProfiling);
                            direct_marketing_layout.setVisibility(View.VISIBLE);
                            // Called here only with null or NAN-like values; null leaves the
                            // buttons as inflated.
                            setupYesNoButtons(consentData.isChecked, direct_marketing_yes_textview, direct_marketing_no_textview);
                        } else {
                            direct_marketing_layout.setVisibility(View.GONE);
                        }
                    } else if (consentData.consentCode == ConsentUtil.ConsentCode.PROFILING) {
                        if (consentData.isChecked == null || consentData.isChecked.equalsIgnoreCase(ConsentUtil.ConsentChecked.NAN.toString())) {
                            // When both consents are open, keep the dialog after the first answer
                            dismissDialogAfterUpdate.set(!foundDm);
                            foundProfiling = true;
                            profiling_layout.setVisibility(View.VISIBLE);
                            divider_view_profiling.setVisibility(View.VISIBLE);
                            setupYesNoButtons(consentData.isChecked, profiling_yes_textview, profiling_no_textview);
                        } else {
                            profiling_layout.setVisibility(View.GONE);
                            divider_view_profiling.setVisibility(View.GONE);
                        }
                    }
                }
            }
        }

        // The builder only serves to create the dialog. The view is attached with zero spacing and
        // the window background is made transparent, so the inflated layout supplies the visible
        // frame.
        AlertDialog alertDialog = builder.create();
        if (alertDialog.getWindow() != null) {
            alertDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }
        alertDialog.setView(dialogView, 0, 0, 0, 0);
        // A stray tap outside cannot close the prompt before a choice is made.
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.setInverseBackgroundForced(true);
        return alertDialog;
    }

    /**
     * Marks the stored answer: the chosen button gets the red background and white text, and the
     * other gets the gray-bordered white look. Any other non-null value gives both buttons the
     * neutral look, and null changes nothing.
     */
    private void setupYesNoButtons(String isChecked, TextView yesTextView, TextView noTextView) {
        if (isChecked != null) {
            if(isChecked.equalsIgnoreCase(ConsentUtil.ConsentChecked.YES.toString())) {
                yesTextView.setBackgroundColor(getResources().getColor(R.color.lava_red));
                yesTextView.setTextColor(Color.parseColor("#FFFFFF"));
                yesTextView.setTag(ConsentUtil.ConsentChecked.YES);
                noTextView.setBackground(AppCompatResources.getDrawable(noTextView.getContext(), R.drawable.xml_white_button_gray_border));
                noTextView.setTextColor(getResources().getColor(R.color.lava_black));
                noTextView.setTag(ConsentUtil.ConsentChecked.NO);
            } else if (isChecked.equalsIgnoreCase(ConsentUtil.ConsentChecked.NO.toString())) {
                noTextView.setBackgroundColor(getResources().getColor(R.color.lava_red));
                noTextView.setTextColor(Color.parseColor("#FFFFFF"));
                noTextView.setTag(ConsentUtil.ConsentChecked.YES);
                yesTextView.setBackground(AppCompatResources.getDrawable(noTextView.getContext(), R.drawable.xml_white_button_gray_border));
                yesTextView.setTextColor(getResources().getColor(R.color.lava_black));
                yesTextView.setTag(ConsentUtil.ConsentChecked.NO);
            } else {
                noTextView.setBackground(AppCompatResources.getDrawable(noTextView.getContext(), R.drawable.xml_white_button_gray_border));
                noTextView.setTextColor(getResources().getColor(R.color.lava_black));
                noTextView.setTag(ConsentUtil.ConsentChecked.NO);
                yesTextView.setBackground(AppCompatResources.getDrawable(noTextView.getContext(), R.drawable.xml_white_button_gray_border));
                yesTextView.setTextColor(getResources().getColor(R.color.lava_black));
                yesTextView.setTag(ConsentUtil.ConsentChecked.NO);
            }
        }
    }

    private void updateConsents(int loaderID) {
        // initLoader reuses an existing loader with the same id instead of starting a new request.
        // That is why onLoadFinished destroys the loader after each result; otherwise a second tap
        // in the same section would not send the changed answer.
        LoaderManager.getInstance(this).initLoader(loaderID, null, mUpdateConsentsLoaderCallbacks);
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        // Adds the fragment with a plain commit. If commit throws, for example the
        // IllegalStateException raised after the host has saved its state, the error is printed
        // and the dialog does not appear.
        try {
            FragmentTransaction transaction = manager.beginTransaction();
            transaction.add(this, tag);
            transaction.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the result in a separate OK dialog, then either closes this one or re-arms the flag.
     * When closing, a target fragment, if one was set, gets onActivityResult with its request code
     * and RESULT_CANCELED, whatever the outcome of the update.
     */
    private void showOkDialogWithMessage(String message) {
        DialogFragment dialogFragment = ChoiseDialog.createOkDialog(App.getApplication(), message);
        if (getFragmentManager() != null) {
            // Without a fragment manager the message is skipped, but the dismiss logic below still
            // runs.
            dialogFragment.show(this.getFragmentManager(), null);
        }
        if (dismissDialogAfterUpdate.get()) {
            if (getTargetFragment() != null) {
                getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_CANCELED, null);
            }
            dismiss();
        } else {
            // Re-arming here makes the next finished update close the dialog, which is the update
            // for the second of the two answers.
            dismissDialogAfterUpdate.set(true);
        }
    }

    private final LoaderManager.LoaderCallbacks<JSONObject> mUpdateConsentsLoaderCallbacks
            = new LoaderManager.LoaderCallbacks<JSONObject>() {
        @Override
        public Loader<JSONObject> onCreateLoader(int loaderID, Bundle bundle) {
            // Parameters are built when the loader is created, from the list as it stands after
            // the tap.
            return new HttpsAsyncTaskLoader(getActivity(), "https://ecare.example/mcarev3/api/api/ecare/updateConsents", generateUpdateConsentsParams());
        }

        @Override
        public void onLoadFinished(Loader<JSONObject> loader, JSONObject data) {
            boolean success = false;
            String notificationToDisplay = "";
            try {
                // A response that JsonUtils cannot parse throws InvalidDataException and leaves
                // success false, so it is reported as unsuccessful. Only RETURN_CODE_OK counts as
                // success.
                ReturnInfo returnInfo = JsonUtils.extractReturnInfo(data);
                if (returnInfo.mReturnCode == ReturnInfo.RETURN_CODE_OK) {
                    success = true;
                } else {
                    notificationToDisplay = DirectMarketingDialog.this.getString(returnInfo.mDescription);
                }
            } catch (JsonUtils.InvalidDataException e) {
                e.printStackTrace();
            }

            // The flag is read here, before showOkDialogWithMessage resets it. When it is false,
            // only the answered section is hidden, so the other stays up for its own answer; post
            // queues the change on the view's message queue.
            if (loader.getId() == UPDATE_CONSENT_LOADER_ID_DIRECT_MARKETING) {
                if (!dismissDialogAfterUpdate.get() && direct_marketing_layout != null) {
                    direct_marketing_layout.post(() -> {
                        direct_marketing_layout.setVisibility(View.GONE);
                    });
                }
            } else if (!dismissDialogAfterUpdate.get() && profiling_layout != null) {
                profiling_layout.post(() -> {
                    profiling_layout.setVisibility(View.GONE);
                });
            }

            if (success) {
                // The unsuccessful message covers both a non-OK return code and an unreadable
                // response.
                showOkDialogWithMessage(DirectMarketingDialog.this.getString("successful_notification"));
            } else {
                showOkDialogWithMessage(DirectMarketingDialog.this.getString("unsuccessful_notification"));
            }

            try {
                // Destroying the loader lets a later tap with the same id start a fresh request; a
                // failure here is only logged.
                LoaderManager.getInstance(DirectMarketingDialog.this).destroyLoader(loader.getId());
            } catch (Exception ex) {
                Log.d("updateConsents", " error destroying loader");
            }
        }

        @Override
        public void onLoaderReset(Loader<JSONObject> loader) {
        }
    };

    /**
     * Looks texts up by key through the App instance rather than the fragment's resources. On any
     * exception it prints the trace and returns an empty string, so labels become blank instead of
     * failing.
     */
    private String getString(String key) {
        try {
            return App.getApplication().getString(key);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return "";
    }

    private JSONObject generateUpdateConsentsParams() {
        // Request body: fixed fields plus one ConsentGroup entry per list item, each holding a
        // single consent with its code and checked value. A null list gives an empty object, and
        // an empty list gives an empty ConsentGroup array.
        JSONObject params = new JSONObject();
        if (consentDataList != null) {
            try {
                // The account fields are read from the App instance each time a request is built.
                params.put("msisdn", ((App) App.getApplication()).getMsisdn());
                params.put("channel", "MSC");
                params.put("username", ((App) App.getApplication()).getUsername());
                params.put("salesPoint", "");
                params.put("transactionID", "");
                params.put("profile", "STATE");
                params.put("customerID", ((App) App.getApplication()).getSubscriberId());
                params.put("source", ConsentUtil.getConsentSource());
                params.put("taxID", "");

                JSONArray consentGroups = new JSONArray();
                for (ConsentData consentData : consentDataList) {
                    JSONObject consentGroup = new JSONObject();
                    consentGroup.put("groupCode", consentData.groupCode);

                    JSONArray consents = new JSONArray();
                    JSONObject consent = new JSONObject();
                    consent.put("consentCode", consentData.consentCode);
                    // org.json's put with a null value removes the key, so an entry whose
                    // isChecked is null is sent without checked.
                    consent.put("checked", consentData.isChecked);

                    // Only DM consents carry the channel attributes.
                    if (consentData.consentCode == ConsentUtil.ConsentCode.DM) {
                        consent.put("Attributes", directMarketingConsentAttributes(consentData.attributeCode));
                    }

                    consents.put(consent);
                    consentGroup.put("Consents", consents);

                    consentGroups.put(consentGroup);
                }

                // ConsentGroup is put last, so an exception anywhere above leaves the earlier
                // fields in place and omits it; the catch discards the exception.
                params.put("ConsentGroup", consentGroups);
            } catch (Exception ignored) {
            }
        }
        return params;
    }

    /**
     * Builds six attribute objects, one per channel value in the order APP, CALL, E_MAIL, POST,
     * SMS, SOCIAL, all sharing the entry's attributeCode.
     */
    private JSONArray directMarketingConsentAttributes(String attributeCode) {
        JSONArray attributes = new JSONArray();

        putAttribute(attributeCode, ConsentUtil.ConsentAttributeValue.APP.toString(), attributes);
        putAttribute(attributeCode, ConsentUtil.ConsentAttributeValue.CALL.toString(), attributes);
        putAttribute(attributeCode, ConsentUtil.ConsentAttributeValue.E_MAIL.toString(), attributes);
        putAttribute(attributeCode, ConsentUtil.ConsentAttributeValue.POST.toString(), attributes);
        putAttribute(attributeCode, ConsentUtil.ConsentAttributeValue.SMS.toString(), attributes);
        putAttribute(attributeCode, ConsentUtil.ConsentAttributeValue.SOCIAL.toString(), attributes);

        return attributes;
    }

    /**
     * Appends one object pairing attributeCode with attributeValue; a null attributeCode leaves
     * that key out. If building the object throws, nothing is appended and the array keeps its
     * earlier entries.
     */
    private void putAttribute(String attributeCode, String attributeValue, JSONArray attributes) {
        try {
            JSONObject attribute = new JSONObject();
            attribute.put("attributeCode", attributeCode);
            attribute.put("attributeValue", attributeValue);
            attributes.put(attribute);
        } catch (Exception ignored) {
        }
    }
}
