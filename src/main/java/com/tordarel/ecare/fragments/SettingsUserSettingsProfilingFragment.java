/*
 * Shows the user's profiling consent as a pair of yes/no buttons and sends changes to the consent
 * service. On each resume a loader fetches the consent groups; parseData finds the profiling
 * consent, stores its group code in groupCode and highlights the matching button through
 * setupYesNoButtons. Tapping the unselected button restyles both buttons, then updateConsents
 * posts the new value with that stored group code, so an update sent before any successful fetch
 * carries no group. Each button's tag records whether it is the selected one, and both loaders are
 * destroyed after delivering so later requests start fresh. Scroll offsets of the main scroll view
 * are forwarded to the host activity.
 */
package com.tordarel.ecare.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.tordarel.ecare.App;
import com.tordarel.ecare.R;
import com.tordarel.ecare.model.Consent;
import com.tordarel.ecare.model.ConsentGroup;
import com.tordarel.ecare.network.HttpsAsyncTaskLoader;
import com.tordarel.ecare.network.ReturnInfo;
import com.tordarel.ecare.ui.MainActivity;
import com.tordarel.ecare.util.ConsentUtil;
import com.tordarel.ecare.util.JsonUtils;
import com.tordarel.ecare.util.OnScrollChangedCallback;

import java.lang.reflect.Type;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SettingsUserSettingsProfilingFragment extends Fragment {

    /**
     * Separate loader ids keep the fetch and the update apart in this fragment's LoaderManager, so
     * one never replaces the other.
     */
    private static final int GET_CONSENT_LOADER_ID = 1;
    private static final int UPDATE_CONSENT_LOADER_ID = 2;

    /**
     * Progress indicator looked up in the host's view hierarchy rather than this fragment's
     * layout; it stays null if not found, which makes show and hide do nothing.
     */
    private View mProgressBar;
    private ScrollView mainScrollView;
    private OnScrollChangedCallback mCallback;
    private TextView yes_textview;
    private TextView no_textview;

    /**
     * Group code of the group that held the profiling consent in the last parsed response; null
     * until a fetch is parsed, and sent with every update request.
     */
    private String groupCode;

    public SettingsUserSettingsProfilingFragment() {
        // Required empty public constructor
    }

    public static SettingsUserSettingsProfilingFragment create() {
        return new SettingsUserSettingsProfilingFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getView() != null) {
            // Searches from the root view so an indicator owned by the activity layout can be
            // found; this runs after onCreateView, so getView() is normally set here.
            mProgressBar = getView().getRootView().findViewById(R.id.progress_bar);
        }
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        // Hosts that do not implement the scroll callback fail at attach time, since onResume and
        // the scroll listener call mCallback without a null check.
        if (!(activity instanceof OnScrollChangedCallback)) {
            throw new RuntimeException("Must implement callback");
        }

        mCallback = (OnScrollChangedCallback) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the detached fragment keeps no reference to the activity.
        mCallback = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings_user_settings_profiling, null);
        updateViews(view);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Fetches again on every resume; the previous fetch loader was destroyed when it finished,
        // so initLoader starts a new request instead of replaying the cached result.
        getConsents();
        mainScrollView.getViewTreeObserver().addOnScrollChangedListener(onScrollChangedListener);
        // Gives the host a position as soon as the page is visible, before any scroll event
        // occurs.
        mCallback.onScrollListener(mainScrollView, 0, 0);
    }

    private void updateViews(View view) {
        TextView titleTextView = view.findViewById(R.id.title_text_view);
        titleTextView.setText(getString("settings_name_profiling"));

        RelativeLayout scrollLayout = view.findViewById(R.id.user_settings_profiling_layout);

        TextView textView1 = view.findViewById(R.id.profiling_description_text_view);
        textView1.setText(getString("settings_definition_profiling"));

        TextView textView2 = view.findViewById(R.id.profiling_description_2_text_view);
        textView2.setText(getString("settings_definition_profiling_2"));

        TextView learnMoreTextView = view.findViewById(R.id.learn_more_text_view);
        learnMoreTextView.setText(getString("a1mk_link"));
        learnMoreTextView.setPaintFlags(learnMoreTextView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        // Closes the header menu, then opens the second link string in a browser; any failure,
        // such as no activity able to handle the URI or a host that is not MainActivity, is
        // swallowed.
        learnMoreTextView.setOnClickListener(v -> {
            try {
                if (getActivity() != null) {
                    ((MainActivity) getActivity()).closeHeaderNavigationMenu();
                }
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString("a1mk_link_2")));
                startActivity(browserIntent);
            } catch (Exception ignored) {

            }

        });

        // The tags start unset, so until setupYesNoButtons runs after a fetch neither click
        // handler's NO check matches and taps do nothing.
        yes_textview = view.findViewById(R.id.yes_textview);
        yes_textview.setText(getString("yes").toUpperCase());
        yes_textview.setOnClickListener(v -> {
            // Tag NO means this button is not the selected one; tapping the already selected
            // button does nothing, so a repeat tap sends no duplicate update. Tags are compared by
            // identity, which works because only the enum constants are stored.
            if (yes_textview.getTag() == ConsentUtil.ConsentChecked.NO) {
                yes_textview.setBackgroundColor(getResources().getColor(R.color.lava_red));
                yes_textview.setTextColor(Color.parseColor("#FFFFFF"));
                yes_textview.setTag(ConsentUtil.ConsentChecked.YES);
                no_textview.setBackground(AppCompatResources.getDrawable(no_textview.getContext(), R.drawable.xml_white_button_gray_border));
                no_textview.setTextColor(getResources().getColor(R.color.lava_gray));
                no_textview.setTag(ConsentUtil.ConsentChecked.NO);

                updateConsents(ConsentUtil.ConsentChecked.YES.toString());
            }
        });

        no_textview = view.findViewById(R.id.no_textview);
        no_textview.setText(getString("no").toUpperCase());
        no_textview.setOnClickListener(v -> {
            // Same rule as the yes button: the no button acts only while unselected, then takes
            // tag YES to mark itself selected and sends the NO value.
            if (no_textview.getTag() == ConsentUtil.ConsentChecked.NO) {
                no_textview.setBackgroundColor(getResources().getColor(R.color.lava_red));
                no_textview.setTextColor(Color.parseColor("#FFFFFF"));
                no_textview.setTag(ConsentUtil.ConsentChecked.YES);
                yes_textview.setBackground(AppCompatResources.getDrawable(yes_textview.getContext(), R.drawable.xml_white_button_gray_border));
                yes_textview.setTextColor(getResources().getColor(R.color.lava_gray));
                yes_textview.setTag(ConsentUtil.ConsentChecked.NO);

                updateConsents(ConsentUtil.ConsentChecked.NO.toString());
            }
        });

        // Assigned at the end of updateViews, which runs in onCreateView, before onResume and the
        // scroll listener use it.
        mainScrollView = view.findViewById(R.id.main_scroll_view);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with the registration in onResume so the listener is never added twice across
        // pause and resume cycles.
        mainScrollView.getViewTreeObserver().removeOnScrollChangedListener(onScrollChangedListener);
    }

    /**
     * Fired for scroll changes anywhere in the window's view tree; it always reports
     * mainScrollView's offsets.
     */
    private final ViewTreeObserver.OnScrollChangedListener onScrollChangedListener = new ViewTreeObserver.OnScrollChangedListener() {
        @Override
        public void onScrollChanged() {
            mCallback.onScrollListener(mainScrollView, mainScrollView.getScrollX(), mainScrollView.getScrollY());
        }
    };

    /**
     * Walks GetConsents.ConsentGroupList and applies the first consent in each group whose code
     * matches PROFILING, ignoring case. The break leaves only the inner loop, so a later matching
     * group overrides an earlier one: groups A {OTHER, PROFILING=YES} and B {PROFILING=NO} end
     * with groupCode B and the no button selected. Any parsing exception is swallowed, leaving
     * groupCode and the buttons as they were.
     */
    private void parseData(JSONObject jsonObject) {
        if (jsonObject.has("GetConsents")) {
            try {
                JSONObject getConsentObject = jsonObject.getJSONObject("GetConsents");
                if (getConsentObject.has("ConsentGroupList")) {
                    JSONArray consentGroupArray = getConsentObject.getJSONArray("ConsentGroupList");
                    if (consentGroupArray != null) {
                        Gson gson = new Gson();
                        Type consentGroupsType = new TypeToken<List<ConsentGroup>>() {}.getType();
                        List<ConsentGroup> consentGroups = gson.fromJson(consentGroupArray.toString(), consentGroupsType);

                        if (consentGroups != null) {
                            for (ConsentGroup consentGroup : consentGroups) {
                                if (consentGroup != null) {
                                    if (consentGroup.getConsentList() != null) {
                                        for (Consent consent : consentGroup.getConsentList()) {
                                            if (consent != null) {
                                                if (consent.getConsentCode() != null) {
                                                    if (consent.getConsentCode().equalsIgnoreCase(ConsentUtil.ConsentCode.PROFILING.toString())) {
                                                        groupCode = consentGroup.getGroupCode();
                                                        setupYesNoButtons(consent.getChecked());
                                                        break;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (Exception ignored) {

            }
        }
    }

    /**
     * Applies a server value matched ignoring case: YES selects the yes button, NO selects the no
     * button, and any other value shows both unselected with tag NO, so either tap then sends an
     * update. A null value leaves both buttons and their tags unchanged.
     */
    private void setupYesNoButtons(String checked) {
        if (checked != null) {
            if (checked.equalsIgnoreCase(ConsentUtil.ConsentChecked.YES.toString())) {
                yes_textview.setBackgroundColor(getResources().getColor(R.color.lava_red));
                yes_textview.setTextColor(Color.parseColor("#FFFFFF"));
                yes_textview.setTag(ConsentUtil.ConsentChecked.YES);
                no_textview.setBackground(AppCompatResources.getDrawable(no_textview.getContext(), R.drawable.xml_white_button_gray_border));
                no_textview.setTextColor(getResources().getColor(R.color.lava_black));
                no_textview.setTag(ConsentUtil.ConsentChecked.NO);
            } else if (checked.equalsIgnoreCase(ConsentUtil.ConsentChecked.NO.toString())) {
                no_textview.setBackgroundColor(getResources().getColor(R.color.lava_red));
                no_textview.setTextColor(Color.parseColor("#FFFFFF"));
                // Tag YES on the no button marks it as the selected one; the tag means selected,
                // not the consent value.
                no_textview.setTag(ConsentUtil.ConsentChecked.YES);
                yes_textview.setBackground(AppCompatResources.getDrawable(no_textview.getContext(), R.drawable.xml_white_button_gray_border));
                yes_textview.setTextColor(getResources().getColor(R.color.lava_black));
                yes_textview.setTag(ConsentUtil.ConsentChecked.NO);
            } else {
                no_textview.setBackground(AppCompatResources.getDrawable(no_textview.getContext(), R.drawable.xml_white_button_gray_border));
                no_textview.setTextColor(getResources().getColor(R.color.lava_black));
                no_textview.setTag(ConsentUtil.ConsentChecked.NO);
                yes_textview.setBackground(AppCompatResources.getDrawable(no_textview.getContext(), R.drawable.xml_white_button_gray_border));
                yes_textview.setTextColor(getResources().getColor(R.color.lava_black));
                yes_textview.setTag(ConsentUtil.ConsentChecked.NO);
            }
        }
    }

    private void getConsents() {
        // initLoader reuses a loader that already has this id rather than starting a second fetch.
        LoaderManager.getInstance(this).initLoader(GET_CONSENT_LOADER_ID, null, mGetConsentsLoaderCallbacks);
    }

    private final LoaderManager.LoaderCallbacks<JSONObject> mGetConsentsLoaderCallbacks = new LoaderManager.LoaderCallbacks<JSONObject>() {
        @NonNull
        @Override
        public Loader<JSONObject> onCreateLoader(int id, Bundle args) {
            showProgressBar();
            // Fetch body: username, salesPoint, transactionID and taxID are sent as empty strings,
            // while the update body sends the username. A put failure is only logged, so a partly
            // built body is still sent.
            JSONObject params = new JSONObject();
            try {
                params.put("msisdn", App.getApplication().getCurrentMsisdn());
                params.put("channel", "MSC");
                params.put("username", "");
                params.put("salesPoint", "");
                params.put("transactionID", "");
                params.put("profile", "STATE");
                params.put("customerID", App.getApplication().getSubscriberId());
                params.put("source", ConsentUtil.getConsentSource());
                params.put("taxID", "");
            } catch (Exception e) {
                e.printStackTrace();
            }
            return new HttpsAsyncTaskLoader(getActivity(), "https://www.operator.example/mcarev3/api/api/ecare/getConsents", params);
        }

        @Override
        public void onLoadFinished(@NonNull Loader<JSONObject> loader, JSONObject jsonObject) {
            hideProgressBar();
            // Stays empty when extractReturnInfo throws, so the error dialog then shows an empty
            // message.
            String enquiryInfo = "";
            boolean dataValid = false;
            try {
                ReturnInfo returnInfo = JsonUtils.extractReturnInfo(jsonObject);
                if (returnInfo.mReturnCode == ReturnInfo.RETURN_CODE_OK) {
                    dataValid = true;
                    parseData(jsonObject);
                } else {
                    // The description is used as a key into the application's string table, not
                    // shown as received.
                    enquiryInfo = getString(returnInfo.mDescription);
                }
            } catch (JsonUtils.InvalidDataException e) {
                e.printStackTrace();
            }

            if (!dataValid) {
                showOkDialogWithMessage(enquiryInfo);
            }

            // Destroying the loader after delivery keeps the next initLoader from delivering this
            // same result again.
            LoaderManager.getInstance(SettingsUserSettingsProfilingFragment.this).destroyLoader(GET_CONSENT_LOADER_ID);
        }

        @Override
        public void onLoaderReset(@NonNull Loader<JSONObject> loader) {

        }
    };

    /**
     * The choice reaches the loader through its args. If an update with this id is still running,
     * restartLoader replaces it with a new loader that uses the new bundle.
     */
    private void updateConsents(String checked) {
        Bundle bundle = new Bundle();
        bundle.putString("consent", checked);
        LoaderManager.getInstance(this).restartLoader(UPDATE_CONSENT_LOADER_ID, bundle, mUpdateConsentsLoaderCallbacks);
    }

    private final LoaderManager.LoaderCallbacks<JSONObject> mUpdateConsentsLoaderCallbacks = new LoaderManager.LoaderCallbacks<JSONObject>() {
        @NonNull
        @Override
        public Loader<JSONObject> onCreateLoader(int id, Bundle args) {
            // Without args the request carries an empty consent value.
            showProgressBar();
            String checked = "";
            if (args != null) {
                checked = args.getString("consent");
            }
            return new HttpsAsyncTaskLoader(getActivity(), "https://www.operator.example/mcarev3/api/api/ecare/updateConsents", generateUpdateConsentsParams(checked));
        }

        @Override
        public void onLoadFinished(@NonNull Loader<JSONObject> loader, JSONObject jsonObject) {
            hideProgressBar();
            boolean dataValid = false;
            try {
                ReturnInfo returnInfo = JsonUtils.extractReturnInfo(jsonObject);
                if (returnInfo.mReturnCode == ReturnInfo.RETURN_CODE_OK) {
                    dataValid = true;
                    // Both outcomes use the same dialog with different text; an error return code
                    // and an invalid response both count as failure, and the button selection made
                    // before the request is kept either way.
                    showUpdateConsentsDialog(getString("successful_notification"), getString("successful_notification_button"));
                } else {
                    getString(returnInfo.mDescription);
                }
            } catch (JsonUtils.InvalidDataException e) {
                e.printStackTrace();
            }

            if (!dataValid) {
                showUpdateConsentsDialog(getString("unsuccessful_notification"), getString("unsuccessful_notification_button"));
            }

            // As with the fetch, destroyed so the finished update is not delivered again.
            LoaderManager.getInstance(SettingsUserSettingsProfilingFragment.this).destroyLoader(UPDATE_CONSENT_LOADER_ID);
        }

        @Override
        public void onLoaderReset(@NonNull Loader<JSONObject> loader) {

        }
    };

    /**
     * Builds the update body: the identification fields plus ConsentGroup [{groupCode, Consents
     * [{consentCode PROFILING, checked}]}], carrying only the profiling consent. If groupCode is
     * null, put drops the groupCode key instead of sending null. Exceptions are swallowed and
     * whatever was built so far is returned.
     */
    private JSONObject generateUpdateConsentsParams(String checked) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("msisdn", App.getApplication().getCurrentMsisdn());
            jsonObject.put("channel", "MSC");
            jsonObject.put("username", App.getApplication().getUsername());
            jsonObject.put("salesPoint", "");
            jsonObject.put("transactionID", "");
            jsonObject.put("profile", "STATE");
            jsonObject.put("customerID", App.getApplication().getSubscriberId());
            jsonObject.put("source", ConsentUtil.getConsentSource());
            jsonObject.put("taxID", "");

            JSONArray consentGroupArray = new JSONArray();

            JSONObject groupObject = new JSONObject();
            groupObject.put("groupCode", groupCode);

            JSONArray consentsArray = new JSONArray();

            JSONObject consentObject = new JSONObject();
            consentObject.put("consentCode", ConsentUtil.ConsentCode.PROFILING.toString());
            consentObject.put("checked", checked);
            consentsArray.put(consentObject);

            groupObject.put("Consents", consentsArray);

            consentGroupArray.put(groupObject);

            jsonObject.put("ConsentGroup", consentGroupArray);
        } catch (Exception ignored) {

        }
        return jsonObject;
    }

    private void showOkDialogWithMessage(String message) {
        // The dialog is shown only while the fragment still has a fragment manager; otherwise the
        // message is dropped.
        DialogFragment dialog = ChoiseDialog.createOkDialog(App.getApplication(), message);
        if (getFragmentManager() != null) {
            dialog.show(getFragmentManager(), null);
        }
    }

    private void showUpdateConsentsDialog(String message, String buttonText) {
        DialogFragment dialog = ChoiseDialog.create(App.getApplication().getString("mcare"), message, buttonText, null);
        if (getFragmentManager() != null) {
            dialog.show(getFragmentManager(), null);
        }
    }

    /**
     * Resolves text by key through the application object; this overload takes a String, so it
     * does not clash with Fragment.getString(int).
     */
    private String getString(String stringTerm) {
        return App.getApplication().getString(stringTerm);
    }

    private void showProgressBar() {
        if (mProgressBar != null) {
            mProgressBar.setVisibility(View.VISIBLE);
        }
    }

    private void hideProgressBar() {
        if (mProgressBar != null) {
            // INVISIBLE hides the indicator but keeps its layout space.
            mProgressBar.setVisibility(View.INVISIBLE);
        }
    }
}
