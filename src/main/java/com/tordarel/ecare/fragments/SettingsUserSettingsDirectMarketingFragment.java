/*
 * Runs a settings screen where the user grants or refuses direct-marketing consent for a phone
 * number and picks which of six contact channels apply. On resume it posts the number to
 * getSubscriberInfo, then passes the returned subscriber id to getConsents, whose answer sets the
 * yes/no buttons and the channel switches. Saving posts the current yes/no choice and every
 * switched-on channel to updateConsents. The yes/no buttons and the switches drive each other
 * through tags and onCheckedChanged, and madeAnyChanges records unsaved edits. The three requests
 * run as separate loaders, and each callback destroys its own loader when it finishes.
 */
package com.tordarel.ecare.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;
import com.tordarel.ecare.App;
import com.tordarel.ecare.R;
import com.tordarel.ecare.model.Ban;
import com.tordarel.ecare.model.Ben;
import com.tordarel.ecare.model.ConsentAttributeListValue;
import com.tordarel.ecare.model.ConsentData;
import com.tordarel.ecare.model.MsisdnObject;
import com.tordarel.ecare.network.HttpsAsyncTaskLoader;
import com.tordarel.ecare.network.ReturnInfo;
import com.tordarel.ecare.ui.MainActivity;
import com.tordarel.ecare.util.ConsentUtil;
import com.tordarel.ecare.util.JsonUtils;
import com.tordarel.ecare.util.OnScrollChangedCallback;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingsUserSettingsDirectMarketingFragment extends Fragment implements CompoundButton.OnCheckedChangeListener {

    /**
     * Each request has its own loader id, so the subscriber, read-consents and update requests
     * never reuse one another's loader or arguments.
     */
    private static final int UPDATE_CONSENT_LOADER_ID = 3;
    private static final int GET_SUBSCRIBER_LOADER_ID = 1;
    private static final int GET_CONSENT_LOADER_ID = 2;

    /**
     * The host activity, cast in onAttach and cleared in onDetach; it receives scroll positions of
     * mainScrollView.
     */
    private OnScrollChangedCallback mCallback;
    /**
     * Attribute code and group code from the last successful getConsents parse, sent back by
     * updateConsents; both stay null until that parse runs.
     */
    private String attributeCode;
    private String groupCode;


    private RelativeLayout directMarketingLayout;
    private RelativeLayout settings_channel_1;
    private RelativeLayout settings_channel_2;
    private RelativeLayout settings_channel_3;
    private RelativeLayout settings_channel_4;
    private RelativeLayout settings_channel_5;
    private RelativeLayout settings_channel_6;
    private ScrollView mainScrollView;
    private TextView direct_marketing_description_text_view;
    private TextView learn_more_text_view;
    private TextView yes_textview;
    private TextView no_textview;
    private TextView communication_channels_text_view;
    private AutoCompleteTextView number_text_view;
    private TextInputLayout number_text_view_layout;
    private TextView settings_channel_1_text_view;
    private TextView settings_channel_2_text_view;
    private TextView settings_channel_3_text_view;
    private TextView settings_channel_4_text_view;
    private TextView settings_channel_5_text_view;
    private TextView settings_channel_6_text_view;
    private View mProgressBar;

    /**
     * Starts as the app's stored subscriber id and is replaced by the id returned from
     * getSubscriberInfo; updateConsents sends it as customerID.
     */
    private String currentSubscriberID = App.getApplication().getSubscriberId();


    private SwitchCompat settings_channel_call_switch;
    private SwitchCompat settings_channel_sms_switch;
    private SwitchCompat settings_channel_social_switch;
    private SwitchCompat settings_channel_apps_switch;
    private SwitchCompat settings_channel_email_switch;
    private SwitchCompat settings_channel_post_switch;

    /**
     * Reads the stored consents for the msisdn and subscriberId passed in the bundle by
     * getConsents, then fills the screen through parseData.
     */
    private final LoaderManager.LoaderCallbacks<JSONObject> mGetConsentsLoaderCallbacks = new LoaderManager.LoaderCallbacks<JSONObject>() {
        @Override
        public Loader<JSONObject> onCreateLoader(int id, Bundle args) {
            // The subscriber request left the progress bar visible on success, so it stays up
            // until this request finishes.
            showProgressBar();
            final JSONObject params = new JSONObject();

            try {
                params.put("msisdn", args.getString("msisdn"));
                params.put("channel", "MSC");
                params.put("username", "");
                params.put("salesPoint", "");
                params.put("transactionID", "");
                params.put("profile","STATE");
                params.put("customerID", args.getString("subscriberId"));
                params.put("source", ConsentUtil.getConsentSource());
                params.put("taxID", "");
            } catch (final Exception e) {
            }

            // The request body is fixed here, so a later change to the number field needs a new
            // loader, which getSubscriberId arranges by destroying this one first.
            return new HttpsAsyncTaskLoader(getActivity(), "https://ecare.example/mcarev3/api/api/ecare/getConsents", params);
        }

        @Override
        public void onLoadFinished(final Loader<JSONObject> loader, final JSONObject data) {
            // The bar is hidden whatever the outcome; on failure a dialog follows.
            hideProgressBar();
            boolean success = false;
            String infoMessage = "";
            try {
                final ReturnInfo returnInfo = JsonUtils.extractReturnInfo(data);
                if (returnInfo.mReturnCode == ReturnInfo.RETURN_CODE_OK) {
                    success = true;
                    parseData(data);
                } else {
                    infoMessage = getString(returnInfo.mDescription);
                }
            } catch (final JsonUtils.InvalidDataException e) {
                e.printStackTrace();
            }
            // Failure covers a non-OK return code, which shows the server's description, and
            // invalid data, which shows an empty message.
            if (!success) {
                hideProgressBar();
                showOkDialogWithMessage(infoMessage);
            }
            // Destroying the loader lets the next initLoader in getConsents build a fresh request
            // with new arguments instead of reusing this finished one.
            LoaderManager.getInstance(SettingsUserSettingsDirectMarketingFragment.this).destroyLoader(GET_CONSENT_LOADER_ID);
        }

        @Override
        public void onLoaderReset(Loader<JSONObject> loader) {
        }
    };

    /**
     * First step of loading: resolves the subscriber id for the typed msisdn and, on success,
     * chains into getConsents.
     */
    private final LoaderManager.LoaderCallbacks<JSONObject> mLoaderCallbacksSubscriberInfo = new LoaderManager.LoaderCallbacks<JSONObject>() {
        @Override
        public Loader<JSONObject> onCreateLoader(int id, Bundle args) {
            showProgressBar();
            String msisdn;
            // getSubscriberId always supplies a bundle, so the app's stored msisdn is only a
            // fallback for a null bundle.
            if (args != null) {
                msisdn = args.getString("msisdn");
            } else {
                msisdn = App.getApplication().getMsisdn();
            }

            JSONObject params = new JSONObject();
            try {
                params.put("msisdn", msisdn);
                params.put("language", App.getApplication().getLocale());
                params.put("channel", JsonUtils.CHANNEL);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return new HttpsAsyncTaskLoader(getActivity(), "https://ecare.example/mcarev3/api/api/ecare/getSubscriberInfo", params);
        }

        @Override
        public void onLoadFinished(Loader<JSONObject> loader, JSONObject data) {
            boolean success = false;
            String infoMessage = "";
            try {
                ReturnInfo returnInfo = JsonUtils.extractReturnInfo(data);
                Log.i("mReturnCode ", "subscriber " + returnInfo.mReturnCode);
                if (returnInfo.mReturnCode == ReturnInfo.RETURN_CODE_OK) {
                    try {
                        // Success needs both an OK code and a subscriberId inside SubscriberInfo;
                        // an OK answer without that key still ends in the error dialog with an
                        // empty message.
                        JSONObject subscriberInfo = data.getJSONObject("SubscriberInfo");
                        if (subscriberInfo.has("subscriberId")) {
                            String subscriberIdValue = subscriberInfo.getString("subscriberId");
                            currentSubscriberID = subscriberIdValue;
                            // The progress bar is left visible here on purpose, because the
                            // consent request shows it again and hides it when it finishes.
                            getConsents(currentSubscriberID);
                            success = true;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        hideProgressBar();
                    }
                } else {
                    infoMessage = getString(returnInfo.mDescription);
                }
            } catch (JsonUtils.InvalidDataException e) {
                e.printStackTrace();
            }
            if (!success) {
                hideProgressBar();
                showOkDialogWithMessage(infoMessage);
            }
            // Destroyed so a restart with a new number always starts a new request.
            LoaderManager.getInstance(SettingsUserSettingsDirectMarketingFragment.this).destroyLoader(GET_SUBSCRIBER_LOADER_ID);
        }

        @Override
        public void onLoaderReset(Loader<JSONObject> loader) {
        }
    };

    public static SettingsUserSettingsDirectMarketingFragment create() {
        return new SettingsUserSettingsDirectMarketingFragment();
    }

    /**
     * Builds the updateConsents body from what the screen shows at that moment: one ConsentGroup
     * holding one DM consent whose checked value comes from the yes/no tags and whose Attributes
     * list only the switched-on channels.
     */
    private JSONObject generateUpdateConsentsParams() {
        final JSONObject params = new JSONObject();
        try {
            // The msisdn is read from the number field, not from the loader bundle, so a number
            // typed after the last load is what gets saved.
            params.put("msisdn", number_text_view.getText().toString());
            params.put("channel", "MSC");
            params.put("username", App.getApplication().getUsername());
            params.put("salesPoint", "");
            params.put("transactionID", "");
            params.put("profile", "STATE");
            params.put("customerID", currentSubscriberID);
            params.put("source", ConsentUtil.getConsentSource());
            params.put("taxID", "");

            final JSONArray consentsGroups = new JSONArray();
            final JSONObject consentGroup = new JSONObject();
            // groupCode is whatever the last getConsents returned; saving before that load
            // succeeds sends it unset.
            consentGroup.put("groupCode", groupCode);

            final JSONArray consents = new JSONArray();
            final JSONObject directMarketingConsent = new JSONObject();
            directMarketingConsent.put("consentCode", ConsentUtil.ConsentCode.DM.toString());
            directMarketingConsent.put("checked", directMarketingConsent());
            directMarketingConsent.put("Attributes", directMarketingConsentAttributes());
            consents.put(directMarketingConsent);

            consentGroup.put("Consents", consents);
            consentsGroups.put(consentGroup);

            params.put("ConsentGroup", consentsGroups);
        } catch (final Exception e) {
        }

        return params;
    }

    /**
     * Emits channels in a fixed order: APP, CALL, E_MAIL, POST, SMS, SOCIAL. With only apps and
     * SMS on, the array has two entries, APP then SMS.
     */
    private JSONArray directMarketingConsentAttributes() {
        JSONArray attributes = new JSONArray();

        // By Application
        putAttribute(settings_channel_apps_switch.isChecked(), ConsentUtil.ConsentAttributeValue.APP.toString(), attributes);

        // By Call
        putAttribute(settings_channel_call_switch.isChecked(), ConsentUtil.ConsentAttributeValue.CALL.toString(), attributes);

        // By E-Mail
        putAttribute(settings_channel_email_switch.isChecked(), ConsentUtil.ConsentAttributeValue.E_MAIL.toString(), attributes);

        // By Post
        putAttribute(settings_channel_post_switch.isChecked(), ConsentUtil.ConsentAttributeValue.POST.toString(), attributes);

        // By SMS
        putAttribute(settings_channel_sms_switch.isChecked(), ConsentUtil.ConsentAttributeValue.SMS.toString(), attributes);

        // By Social
        putAttribute(settings_channel_social_switch.isChecked(), ConsentUtil.ConsentAttributeValue.SOCIAL.toString(), attributes);

        return attributes;
    }

    /**
     * Adds an entry only for a checked switch, so off channels are absent rather than sent as
     * unchecked; every entry shares the single attributeCode from the last parse.
     */
    private void putAttribute(boolean isChecked, String attributeValueCode, JSONArray values) {
        if (isChecked) {
            try {
                JSONObject consent = new JSONObject();
                consent.put("attributeCode", attributeCode);
                consent.put("attributeValue", attributeValueCode);
                values.put(consent);
            } catch (final Exception e) {
            }
        }
    }

    /**
     * Tags are compared by identity, which works because they are enum constants. no_textview
     * tagged YES means "no" is the selected button, so that case returns NO, and with neither
     * selected it returns NAN.
     */
    private String directMarketingConsent() {
        if (yes_textview.getTag() == ConsentUtil.ConsentChecked.YES) {
            return ConsentUtil.ConsentChecked.YES.toString();
        } else if (no_textview.getTag() == ConsentUtil.ConsentChecked.YES) {
            return ConsentUtil.ConsentChecked.NO.toString();
        } else  {
            return ConsentUtil.ConsentChecked.NAN.toString();
        }
    }

    /**
     * onCreateLoader runs inside restartLoader, so the request body captures the views before
     * updateConsents goes on to change them.
     */
    private final LoaderManager.LoaderCallbacks<JSONObject> mUpdateConsentsLoaderCallbacks = new LoaderManager.LoaderCallbacks<JSONObject>() {

        @Override
        public Loader<JSONObject> onCreateLoader(int id, Bundle args) {
            showProgressBar();
            return new HttpsAsyncTaskLoader(getActivity(), "https://ecare.example/mcarev3/api/api/ecare/updateConsents", generateUpdateConsentsParams());
        }

        @Override
        public void onLoadFinished(final Loader<JSONObject> loader, final JSONObject data) {
            // The result only decides which dialog to show; the screen is not reloaded after
            // saving.
            hideProgressBar();
            boolean financialInfoSuccess = false;
            try {
                final ReturnInfo returnInfo = JsonUtils.extractReturnInfo(data);
                if (returnInfo.mReturnCode == ReturnInfo.RETURN_CODE_OK) {
                    financialInfoSuccess = true;
                }
            } catch (final JsonUtils.InvalidDataException e) {
                e.printStackTrace();
            }


            hideProgressBar();

            if (financialInfoSuccess) {
                showUpdateConsentsDialog(getString("successful_notification"), getString("successful_notification_button"));
            } else {
                showUpdateConsentsDialog(getString("unsuccessful_notification"), getString("unsuccessful_notification_button"));
            }

            // Frees the id so the next save through restartLoader runs a fresh request.
            LoaderManager.getInstance(SettingsUserSettingsDirectMarketingFragment.this).destroyLoader(UPDATE_CONSENT_LOADER_ID);
        }

        @Override
        public void onLoaderReset(final Loader<JSONObject> loader) {
        }
    };

    /**
     * Set by the yes/no clicks and any switch change, cleared by saving or by
     * checkForNotSavedData.
     */
    private boolean madeAnyChanges = false;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * The progress bar lives in the activity's layout, so it is found from the root view once this
     * fragment's view exists; show and hide skip it while it is null.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getView() != null) {
            final View rootView = getView().getRootView();
            mProgressBar = rootView.findViewById(R.id.progress_bar);
        }
    }

    /**
     * The host must implement OnScrollChangedCallback; any other context fails fast with a
     * RuntimeException.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (!(context instanceof OnScrollChangedCallback)) {
            throw new RuntimeException("Must implement callback");
        }
        mCallback = (OnScrollChangedCallback) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCallback = null;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // All view fields are bound in updateViews before the view is returned; onResume and the
        // other listeners rely on them being set.
        View view = inflater.inflate(R.layout.fragment_settings_user_settings_direct_marketing, null);

        updateViews(view);

        return view;
    }

    /**
     * Every resume reports the starting scroll position (0, 0) to the host and reloads the
     * subscriber and consents for the number in the field.
     */
    @Override
    public void onResume() {
        super.onResume();
        mainScrollView.getViewTreeObserver().addOnScrollChangedListener(onScrollChangedListener);
        mCallback.onScrollListener(mainScrollView, 0, 0);
        getSubscriberId();
    }

    /**
     * Binds every view, sets localized texts by key through getString, and wires the buttons, the
     * number picker and the switches; it sets the number text before adding the text watcher, so
     * filling the field does not start a request.
     */
    private void updateViews(View view) {

        directMarketingLayout = view.findViewById(R.id.direct_marketing_layout);

        TextView title_text_view = view.findViewById(R.id.title_text_view);
        title_text_view.setText(getString("settings_name_dm"));

        direct_marketing_description_text_view = view.findViewById(R.id.direct_marketing_description_text_view);
        direct_marketing_description_text_view.setText(getString("settings_definition_dm"));

        learn_more_text_view = view.findViewById(R.id.learn_more_text_view);
        learn_more_text_view.setText(getString("a1mk_link"));
        // OR-ing in the underline flag keeps the paint flags already set on the view.
        learn_more_text_view.setPaintFlags(learn_more_text_view.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        // Any exception from closing the menu or starting the browser is swallowed, so a failed
        // launch leaves the screen as it was.
        learn_more_text_view.setOnClickListener(view1 -> {
            try {
                if (getActivity() != null)
                    ((MainActivity) getActivity()).closeHeaderNavigationMenu();

                Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                browserIntent.setData(Uri.parse(getString("a1mk_link_1")));
                startActivity(browserIntent);
            } catch (Exception e) {
            }
        });


        yes_textview = view.findViewById(R.id.yes_textview);
        yes_textview.setText(getString("yes").toUpperCase());
        // After "yes" is selected, turning every switch on fires onCheckedChanged for each one;
        // setYesChecked then does nothing because "yes" is already selected.
        yes_textview.setOnClickListener(view12 -> {
            setYesChecked();
            checkAllSwitched(true);
            madeAnyChanges = true;
        });

        no_textview = view.findViewById(R.id.no_textview);
        no_textview.setText(getString("no").toUpperCase());
        // "no" is selected before the switches go off, so the checks fired by each switch finding
        // all of them off change nothing further.
        no_textview.setOnClickListener(view13 -> {
            setNoChecked();
            madeAnyChanges = true;
            checkAllSwitched(false);
        });

        communication_channels_text_view = view.findViewById(R.id.communication_channels_text_view);
        communication_channels_text_view.setText(getString("communication_channel"));

        number_text_view_layout = view.findViewById(R.id.number_text_view_layout);
        number_text_view = view.findViewById(R.id.number_text_view);
        number_text_view.setText(App.getApplication().getCurrentMsisdn());
        List<String> msisdnStringList = new ArrayList<>();
        // Collects every msisdn across all BENs of the stored billing account; a null parse leaves
        // the list empty.
        Ban billingAccount = new Gson().fromJson(App.getApplication().getAccountBanBenMsisdn(null), Ban.class);
        if (billingAccount != null) {
            for (Ben itemBEN: billingAccount.mBens) {
                for (MsisdnObject itemSub: itemBEN.mMsisdns) {
                    msisdnStringList.add(itemSub.mMsisdn);
                }
            }
        }

        // The dropdown is offered only for more than one number and when the visibility lookup for
        // item "10" returns 0; otherwise the field keeps one number and its end icon is tinted
        // lava_white.
        if (msisdnStringList.size() > 1 && App.getApplication().getMenuItemVisibilityForCurrentProfile("10") == 0) {

            ArrayAdapter<String> adapter = new ArrayAdapter<>(number_text_view.getContext(), R.layout.item_drop_down, msisdnStringList);
            number_text_view.setAdapter(adapter);

            number_text_view.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Each edit of the number, including picking from the dropdown, restarts the
                    // subscriber lookup and with it the consent reload.
                    getSubscriberId();
                }
            });
        } else {
            number_text_view_layout = view.findViewById(R.id.number_text_view_layout);
            number_text_view_layout.setEndIconTintList(ColorStateList.valueOf(getResources().getColor(R.color.lava_white)));
        }

        settings_channel_1_text_view = view.findViewById(R.id.settings_channel_1_text_view);
        settings_channel_1_text_view.setText(getString("settings_channel1"));

        settings_channel_2_text_view = view.findViewById(R.id.settings_channel_2_text_view);
        settings_channel_2_text_view.setText(getString("settings_channel2"));

        settings_channel_3_text_view = view.findViewById(R.id.settings_channel_3_text_view);
        settings_channel_3_text_view.setText(getString("settings_channel3"));

        settings_channel_4_text_view = view.findViewById(R.id.settings_channel_4_text_view);
        settings_channel_4_text_view.setText(getString("settings_channel4"));

        settings_channel_5_text_view = view.findViewById(R.id.settings_channel_5_text_view);
        settings_channel_5_text_view.setText(getString("settings_channel5"));

        settings_channel_6_text_view = view.findViewById(R.id.settings_channel_6_text_view);
        settings_channel_6_text_view.setText(getString("settings_channel6"));

        TextView save_button_text_view = view.findViewById(R.id.save_button_text_view);
        save_button_text_view.setText(getString("popup_label"));
        final View saveBtn = view.findViewById(R.id.save_button);
        // Saving starts the request first, and the request body is read at that point from the
        // views.
        saveBtn.setOnClickListener(view14 -> {
            updateConsents();
            if (getActivity() != null)
                ((MainActivity) getActivity()).closeHeaderNavigationMenu();
        });

        mainScrollView = view.findViewById(R.id.main_scroll_view);

        settings_channel_call_switch = view.findViewById(R.id.settings_channel_call_switch);
        settings_channel_sms_switch = view.findViewById(R.id.settings_channel_sms_switch);
        settings_channel_social_switch = view.findViewById(R.id.settings_channel_social_switch);
        settings_channel_apps_switch = view.findViewById(R.id.settings_channel_apps_switch);
        settings_channel_email_switch = view.findViewById(R.id.settings_channel_email_switch);
        settings_channel_post_switch = view.findViewById(R.id.settings_channel_post_switch);

        // The fragment listens to all six switches; setupConsentSwitches detaches it briefly while
        // applying server values.
        settings_channel_call_switch.setOnCheckedChangeListener(this);
        settings_channel_sms_switch.setOnCheckedChangeListener(this);
        settings_channel_social_switch.setOnCheckedChangeListener(this);
        settings_channel_apps_switch.setOnCheckedChangeListener(this);
        settings_channel_email_switch.setOnCheckedChangeListener(this);
        settings_channel_post_switch.setOnCheckedChangeListener(this);

        settings_channel_1 = view.findViewById(R.id.settings_channel_1);
        settings_channel_2 = view.findViewById(R.id.settings_channel_2);
        settings_channel_3 = view.findViewById(R.id.settings_channel_3);
        settings_channel_4 = view.findViewById(R.id.settings_channel_4);
        settings_channel_5 = view.findViewById(R.id.settings_channel_5);
        settings_channel_6 = view.findViewById(R.id.settings_channel_6);
    }

    /**
     * Selects "no" only when no_textview is tagged NO, meaning not selected; any other tag,
     * including null before any consents have been parsed, leaves both buttons unchanged. The
     * selected button is tagged YES and the other NO.
     */
    private void setNoChecked() {
        if (no_textview.getTag() == ConsentUtil.ConsentChecked.NO) {
            no_textview.setBackgroundColor(getResources().getColor(R.color.lava_red));
            no_textview.setTextColor(Color.parseColor("#FFFFFF"));
            no_textview.setTag(ConsentUtil.ConsentChecked.YES);
            yes_textview.setBackground(AppCompatResources.getDrawable(yes_textview.getContext(),R.drawable.xml_white_button_gray_border));
            yes_textview.setTextColor(getResources().getColor(R.color.lava_black));
            yes_textview.setTag(ConsentUtil.ConsentChecked.NO);
        }
    }

    /**
     * Mirror of setNoChecked: acts only when yes_textview is tagged NO, then marks it selected and
     * clears "no".
     */
    private void setYesChecked() {
        if (yes_textview.getTag() == ConsentUtil.ConsentChecked.NO) {
            yes_textview.setBackgroundColor(getResources().getColor(R.color.lava_red));
            yes_textview.setTextColor(Color.parseColor("#FFFFFF"));
            yes_textview.setTag(ConsentUtil.ConsentChecked.YES);
            no_textview.setBackground(AppCompatResources.getDrawable(no_textview.getContext(),R.drawable.xml_white_button_gray_border));
            no_textview.setTextColor(getResources().getColor(R.color.lava_black));
            no_textview.setTag(ConsentUtil.ConsentChecked.NO);
        }
    }

    /**
     * Forwards the live scroll offsets to the host; registered in onResume and removed in onPause,
     * so it only fires while the fragment is resumed.
     */
    private final ViewTreeObserver.OnScrollChangedListener onScrollChangedListener = new ViewTreeObserver.OnScrollChangedListener() {
        @Override
        public void onScrollChanged() {
            mCallback.onScrollListener(mainScrollView, mainScrollView.getScrollX(), mainScrollView.getScrollY());
        }
    };

    @Override
    public void onPause() {
        super.onPause();
        mainScrollView.getViewTreeObserver().removeOnScrollChangedListener(onScrollChangedListener);
    }

    /**
     * True once the user has touched the yes/no buttons or any switch since the last save or the
     * last unsaved-data warning.
     */
    public boolean hasMadeAnyChanges() {
        return madeAnyChanges;
    }

    /**
     * On the first call with pending changes it only warns and clears the flag, so a second call
     * pops the back stack without saving.
     */
    public void checkForNotSavedData() {
        if (madeAnyChanges) {
            showOkDialogWithMessage(getString("consent_notification"));
            madeAnyChanges = false;
        } else {
            if (getFragmentManager() != null)
                getFragmentManager().popBackStackImmediate();
        }
    }

    /**
     * setChecked calls onCheckedChanged only for switches whose state actually changes, and each
     * such call sets madeAnyChanges.
     */
    private void checkAllSwitched(boolean isChecked) {
        settings_channel_call_switch.setChecked(isChecked);
        settings_channel_sms_switch.setChecked(isChecked);
        settings_channel_social_switch.setChecked(isChecked);
        settings_channel_apps_switch.setChecked(isChecked);
        settings_channel_email_switch.setChecked(isChecked);
        settings_channel_post_switch.setChecked(isChecked);
    }

    /**
     * ConsentUtil extracts the DM consent; its codes are stored for the next save before the
     * buttons and switches are set from it.
     */
    private void parseData(final JSONObject data) {
        ConsentData consentData = ConsentUtil.parseData(data, ConsentUtil.ConsentCode.DM);
        attributeCode = consentData.attributeCode;
        groupCode = consentData.groupCode;
        setupYesNoButtons(consentData.isChecked);
        setupConsentSwitches(consentData.switchesState);
    }

    /**
     * Applies server switch states without counting them as user edits: the listener is removed
     * around each setChecked, so madeAnyChanges and the yes/no buttons stay untouched.
     */
    private void setupConsentSwitches(List<ConsentAttributeListValue> attributeValues) {
        boolean isChecked;
        if (attributeValues != null) {
            for (ConsentAttributeListValue item : attributeValues) {
                if (item != null) {
                    if (item.getValue() != null) {
                        String valAttribute = item.getValue();
                        // Only a checked value equal to YES, ignoring case, turns a switch on; a
                        // null or any other value turns it off. Values matching no known channel
                        // are skipped.
                        isChecked = item.getChecked() != null && item.getChecked().equalsIgnoreCase(ConsentUtil.ConsentChecked.YES.toString());

                        if (valAttribute.equalsIgnoreCase(ConsentUtil.ConsentAttributeValue.APP.toString())) {
                            settings_channel_apps_switch.setOnCheckedChangeListener(null);
                            settings_channel_apps_switch.setChecked(isChecked);
                            settings_channel_apps_switch.setOnCheckedChangeListener(this);
                        } else if (valAttribute.equalsIgnoreCase(ConsentUtil.ConsentAttributeValue.CALL.toString())) {
                            settings_channel_call_switch.setOnCheckedChangeListener(null);
                            settings_channel_call_switch.setChecked(isChecked);
                            settings_channel_call_switch.setOnCheckedChangeListener(this);
                        } else if (valAttribute.equalsIgnoreCase(ConsentUtil.ConsentAttributeValue.E_MAIL.toString())) {
                            settings_channel_email_switch.setOnCheckedChangeListener(null);
                            settings_channel_email_switch.setChecked(isChecked);
                            settings_channel_email_switch.setOnCheckedChangeListener(this);
                        } else if (valAttribute.equalsIgnoreCase(ConsentUtil.ConsentAttributeValue.POST.toString())) {
                            settings_channel_post_switch.setOnCheckedChangeListener(null);
                            settings_channel_post_switch.setChecked(isChecked);
                            settings_channel_post_switch.setOnCheckedChangeListener(this);
                        } else if (valAttribute.equalsIgnoreCase(ConsentUtil.ConsentAttributeValue.SMS.toString())) {
                            settings_channel_sms_switch.setOnCheckedChangeListener(null);
                            settings_channel_sms_switch.setChecked(isChecked);
                            settings_channel_sms_switch.setOnCheckedChangeListener(this);
                        } else if (valAttribute.equalsIgnoreCase(ConsentUtil.ConsentAttributeValue.SOCIAL.toString())) {
                            settings_channel_social_switch.setOnCheckedChangeListener(null);
                            settings_channel_social_switch.setChecked(isChecked);
                            settings_channel_social_switch.setOnCheckedChangeListener(this);
                        }
                    }
                }
            }
        }
    }

    /**
     * Null leaves both buttons as they are. YES selects "yes", NO selects "no", and any other text
     * clears both, after which directMarketingConsent reports NAN.
     */
    private void setupYesNoButtons(String value) {
        if (value != null) {
            if (value.equalsIgnoreCase(ConsentUtil.ConsentChecked.YES.toString())) {
                yes_textview.setBackgroundColor(getResources().getColor(R.color.lava_red));
                yes_textview.setTextColor(Color.parseColor("#FFFFFF"));
                yes_textview.setTag(ConsentUtil.ConsentChecked.YES);
                no_textview.setBackground(AppCompatResources.getDrawable(no_textview.getContext(),R.drawable.xml_white_button_gray_border));
                no_textview.setTextColor(getResources().getColor(R.color.lava_black));
                no_textview.setTag(ConsentUtil.ConsentChecked.NO);
            } else if (value.equalsIgnoreCase(ConsentUtil.ConsentChecked.NO.toString())) {
                no_textview.setBackgroundColor(getResources().getColor(R.color.lava_red));
                no_textview.setTextColor(Color.parseColor("#FFFFFF"));
                no_textview.setTag(ConsentUtil.ConsentChecked.YES);
                yes_textview.setBackground(AppCompatResources.getDrawable(no_textview.getContext(),R.drawable.xml_white_button_gray_border));
                yes_textview.setTextColor(getResources().getColor(R.color.lava_black));
                yes_textview.setTag(ConsentUtil.ConsentChecked.NO);
            } else {
                no_textview.setBackground(AppCompatResources.getDrawable(no_textview.getContext(),R.drawable.xml_white_button_gray_border));
                no_textview.setTextColor(getResources().getColor(R.color.lava_black));
                no_textview.setTag(ConsentUtil.ConsentChecked.NO);
                yes_textview.setBackground(AppCompatResources.getDrawable(no_textview.getContext(),R.drawable.xml_white_button_gray_border));
                yes_textview.setTextColor(getResources().getColor(R.color.lava_black));
                yes_textview.setTag(ConsentUtil.ConsentChecked.NO);
            }
        }
    }

    /**
     * Selects "no" only once all six switches are off, so turning off one of several active
     * channels keeps "yes".
     */
    private void checkIfAllSwitchesAreNotChecked() {
        if (!settings_channel_call_switch.isChecked() && !settings_channel_sms_switch.isChecked() &&
                !settings_channel_social_switch.isChecked() && !settings_channel_apps_switch.isChecked() &&
                !settings_channel_email_switch.isChecked() && !settings_channel_post_switch.isChecked())
            setNoChecked();
    }

    /**
     * Any switch change counts as an edit; switching a channel on forces "yes", and switching the
     * last one off forces "no".
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        madeAnyChanges = true;

        if (isChecked)
            setYesChecked();
        else
            checkIfAllSwitchesAreNotChecked();
    }

    /**
     * The request is created inside restartLoader, so the body is built from the views before the
     * switch reset below.
     */
    private void updateConsents() {
        Bundle bundle = new Bundle();
        bundle.putString("msisdn", number_text_view.getText().toString());
        LoaderManager.getInstance(SettingsUserSettingsDirectMarketingFragment.this).restartLoader(UPDATE_CONSENT_LOADER_ID, bundle, mUpdateConsentsLoaderCallbacks);

        // With "no" selected the switches are turned off to match the saved refusal. Those changes
        // fire onCheckedChanged and set madeAnyChanges, so the flag must be cleared after them.
        if (no_textview != null && no_textview.getTag() == ConsentUtil.ConsentChecked.YES)
            checkAllSwitched(false);

        madeAnyChanges = false;
    }

    /**
     * Destroys any finished or pending consent loader first, so the initLoader in getConsents
     * cannot reuse old arguments for a new number.
     */
    private void getSubscriberId() {
        Bundle bundle = new Bundle();
        bundle.putString("msisdn", number_text_view.getText().toString());
        LoaderManager.getInstance(SettingsUserSettingsDirectMarketingFragment.this).destroyLoader(GET_CONSENT_LOADER_ID);
        LoaderManager.getInstance(SettingsUserSettingsDirectMarketingFragment.this).restartLoader(GET_SUBSCRIBER_LOADER_ID, bundle, mLoaderCallbacksSubscriberInfo);
    }

    /**
     * initLoader keeps an existing loader and ignores new arguments, which is why getSubscriberId
     * and onLoadFinished both destroy this id beforehand.
     */
    private void getConsents(String subscriberId) {
        Bundle bundle = new Bundle();
        bundle.putString("msisdn", number_text_view.getText().toString());
        bundle.putString("subscriberId", subscriberId);
        // Runs only from the subscriber callback after a subscriber id has been resolved.
        LoaderManager.getInstance(SettingsUserSettingsDirectMarketingFragment.this).initLoader(GET_CONSENT_LOADER_ID, bundle, mGetConsentsLoaderCallbacks);
    }

    /**
     * The dialog is built with the application context and shown only while the fragment still has
     * a fragment manager; otherwise the message is dropped.
     */
    private void showOkDialogWithMessage(String message) {
        DialogFragment dialogFragment = ChoiseDialog.createOkDialog(App.getApplication(), message);
        if (getFragmentManager() != null)
            dialogFragment.show(getFragmentManager(), null);
    }

    /**
     * Shows the save result with the app title, the given message and button text; it is skipped
     * when no fragment manager is attached.
     */
    private void showUpdateConsentsDialog(String message, String buttonOKMSG) {
        DialogFragment dialogFragment = ChoiseDialog.create(App.getApplication().getString("mcare"), message, buttonOKMSG, null);
        if (getFragmentManager() != null)
            dialogFragment.show(getFragmentManager(), null);
    }

    /**
     * Looks up localized text by key through the application instead of from Android resources.
     */
    private String getString(final String key) {
        return App.getApplication().getString(key);
    }

    /**
     * Both helpers do nothing until onActivityCreated has found the bar.
     */
    private void showProgressBar() {
        if (mProgressBar != null) {
            mProgressBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * INVISIBLE keeps the bar's space in the layout, unlike GONE.
     */
    private void hideProgressBar() {
        if (mProgressBar != null) {
            mProgressBar.setVisibility(View.INVISIBLE);
        }
    }
}
