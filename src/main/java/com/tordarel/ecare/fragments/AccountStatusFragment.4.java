package com.tordarel.ecare.fragments;

import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.nhaarman.supertooltips.ToolTip;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;
import com.tordarel.ecare.App;
import com.tordarel.ecare.R;
import com.tordarel.ecare.adapters.TargetedOffersAdapter;
import com.tordarel.ecare.model.Option;
import com.tordarel.ecare.model.PopupInfo;
import com.tordarel.ecare.model.Survey;
import com.tordarel.ecare.model.TargetedOffer;
import com.tordarel.ecare.network.HttpsAsyncTaskLoader;
import com.tordarel.ecare.network.ReturnInfo;
import com.tordarel.ecare.ui.LightTextView;
import com.tordarel.ecare.ui.MainActivity;
import com.tordarel.ecare.util.FirebaseLogHelper;
import com.tordarel.ecare.util.JsonUtils;
import com.tordarel.ecare.util.SurveyUtil;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccountStatusFragment extends Fragment {

    private Tracker mTracker;

    /**
     * Created with the default constructor, so it posts to the looper of the thread that
     * constructs the fragment.
     */
    private final Handler mHandler = new Handler();

    private ArrayList<TargetedOffer> mTargetedOffers = new ArrayList<>();
    /**
     * Counts finished loads while refreshing. When it reaches 4 it is reset and isRefreshing is
     * cleared.
     */
    private int countRefreshingApi = 0;
    private boolean isRefreshing = false;

    /**
     * Captured once when the fragment is constructed. The allowTC request uses this value, while
     * the other loaders read getCurrentMsisdn at creation time.
     */
    private final String mUserMsisdn = App.getApplication().getReplacedUserMsisdn();
    private LinearLayout one_time_installment_charges_container;

    private ToolTipRelativeLayout toolTipRelativeLayout;
    private DecimalFormat df;

    // Targeted Offers loader
    private final LoaderManager.LoaderCallbacks<JSONObject> mTargetedOffersLoaderCallbacks =
            new LoaderManager.LoaderCallbacks<JSONObject>() {
                @Override
                public androidx.loader.content.Loader<JSONObject> onCreateLoader(int id, Bundle args) {
                    JSONObject params = new JSONObject();
                    try {
                        params.put("msisdn", App.getApplication().getCurrentMsisdn());
                        params.put("language", App.getApplication().getLocale());
                        params.put("channel", JsonUtils.CHANNEL);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    HttpsAsyncTaskLoader loader = new HttpsAsyncTaskLoader(getActivity(),
                            "https://www.operator.example/mcarev3/api/api/ecare/getOffers", params);

                    // Shown on every creation and hidden on every finish at line 119, independent
                    // of the refresh counter.
                    showProgressBar();
                    return loader;
                }

                @Override
                public void onLoadFinished(androidx.loader.content.Loader<JSONObject> loader, JSONObject data) {
                    countRefreshingApi++;
                    boolean result = false;
                    String errorMessage = null;
                    try {
                        ReturnInfo info = JsonUtils.extractReturnInfo(data);
                        if (info.mReturnCode == 200) {
                            parseTargetedOffersResponse(data);
                            result = true;
                        } else {
                            errorMessage = info.mDescription;
                        }
                    } catch (JsonUtils.InvalidDataException e) {
                        e.printStackTrace();
                    }
                    // The carousel is filled only when menu item "11" has visibility 0 for the
                    // current profile. Parsing above runs regardless.
                    if (App.getApplication().getMenuItemVisibilityForCurrentProfile("11") == 0) {
                        setOffersForCarousel();
                    }

                    if (result) {
                        // Posted to the handler and rechecked against getActivity, because the
                        // fragment may be detached by the time the runnable runs.
                        mHandler.post(() -> {
                            if (getActivity() != null) {
                                getActivity().findViewById(R.id.fragment_container).setVisibility(View.VISIBLE);
                            }
                        });

                    } else {
                        // The server description is used as the string key, falling back to
                        // failed_to_load_data when there is none or when parsing threw.
                        final String message = errorMessage != null ? getString(errorMessage)
                                : getString("failed_to_load_data");
                        mHandler.post(() -> displayErrorDialog(message));

                    }
                    // Only the exact value 4 triggers the reset.
                    if (countRefreshingApi==4) {
                        countRefreshingApi =0;
                        hideProgressBar();
                        isRefreshing=false;
                    }
                    hideProgressBar();
                    LoaderManager loaderManager = LoaderManager.getInstance(AccountStatusFragment.this);
                    // Destroying loader 3 makes the next init with that id start a new request
                    // instead of redelivering the cached result.
                    loaderManager.destroyLoader(3);
                }

                @Override
                public void onLoaderReset(androidx.loader.content.Loader<JSONObject> loader) {

                }
            };

    private final TargetedOffersAdapter.Listener mTargetedOffersListener = new TargetedOffersAdapter.Listener() {
        @Override
        public void onInterested(int position) {
            mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory("ui_action")
                    .setLabel("Targeted Offer Interested - Account Status")
                    .setAction("button_press")
                    .build());

            FirebaseLogHelper.buttonPressEventWithCategory("Status_Offer for you_interested", "Sostojba");
            FirebaseLogHelper.buttonPressEvent("Targeted Offer Interested - Account Status");

            final TargetedOffer targetedOffer;
            try {
                // A position outside mTargetedOffers throws here, and the empty catch turns that
                // into no action.
                targetedOffer = mTargetedOffers.get(position);
                // Only ADDON offers carrying an offerBPO go to the purchase flow. Every other
                // offer is marked seen with "0", whereas not interested uses "1".
                if (!(targetedOffer.offerType != null
                        && targetedOffer.offerType.equalsIgnoreCase(TargetedOffer.ADDON)
                        && targetedOffer.offerBPO != null)) {
                    markOfferSeen(targetedOffer, String.valueOf(0));
                    return;
                }
                FirebaseLogHelper.buttonPressEventWithCategory("Banner_upsell_Activate", "Sostojba");
                getServicesAndCheckForOffer(targetedOffer);
            } catch (Exception e) {
            }


        }

        @Override
        public void onNotInterested(int position) {
            mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory("ui_action")
                    .setLabel("Targeted Offer Not Interested - Account Status")
                    .setAction("button_press")
                    .build());

            FirebaseLogHelper.buttonPressEvent("Targeted Offer Not Interested - Account Status");
            FirebaseLogHelper.buttonPressEventWithCategory("Status_Offer for you_not interested", "Sostojba");

            try {
                final TargetedOffer targetedOffer = mTargetedOffers.get(position);
                if (targetedOffer.offerType != null
                        && targetedOffer.offerType.equalsIgnoreCase(TargetedOffer.ADDON)) {
                    FirebaseLogHelper.buttonPressEventWithCategory("Banner_upsell_Not interested", "Sostojba");
                }
                markOfferSeen(targetedOffer, String.valueOf(1));
            } catch (Exception e) {
            }
        }

        @Override
        public void onDetailsOffer(int position) {
            // Unlike the other two callbacks this one has no catch, so an out-of-range position
            // propagates.
            final TargetedOffer targetedOffer = mTargetedOffers.get(position);
            if(targetedOffer.offerType !=null && targetedOffer.offerType.equalsIgnoreCase(TargetedOffer.ADDON)){
                FirebaseLogHelper.buttonPressEventWithCategory("Banner_upsell_Screen", "Sostojba");
            }

            openTargetedOffersFragment(targetedOffer);
        }
    };

    private final LoaderManager.LoaderCallbacks<JSONObject> mLoaderVaultTariffCallback =
            new LoaderManager.LoaderCallbacks<JSONObject>() {
                @Override
                public androidx.loader.content.Loader<JSONObject> onCreateLoader(int id, Bundle args) {
                    JSONObject params = new JSONObject();
                    try {
                        params.put("msisdn", App.getApplication().getCurrentMsisdn());
                        params.put("language", App.getApplication().getLocale());
                        params.put("channel", JsonUtils.CHANNEL);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    return new HttpsAsyncTaskLoader(getActivity(),
                            "https://www.operator.example/mcarev3/api/api/ecare/checkVaultTariff", params);
                }

                @Override
                public void onLoadFinished(androidx.loader.content.Loader<JSONObject> loader, JSONObject data) {
                    try {
                        ReturnInfo info = JsonUtils.extractReturnInfo(data);

                        // Any non-200 code hides milestones and refreshes order tracking and
                        // Netflix visibility in the activity.
                        if (info.mReturnCode != 200) {
                            App.getApplication().setmShowMilestones(false);
                            if (getActivity() != null) {
                                ((MainActivity) getActivity()).setOrderTrackingVisibility();
                                ((MainActivity) getActivity()).setNetflixVisibility();
                            }
                            return;
                        }
                        try {
                            Log.d("RESTORE", "mShowMilestones " + "data " + data);
                            JSONObject resultJSON = data.getJSONObject("CheckVaultTariff");
                            Log.d("RESTORE", "mShowMilestones " + resultJSON);
                            // A missing CheckVaultTariff object or showmilestones key throws
                            // JSONException, which turns milestones off. Loader 7 is destroyed
                            // only when this line succeeds.
                            App.getApplication().setmShowMilestones(resultJSON.getBoolean("showmilestones"));
                            LoaderManager loaderManager = LoaderManager.getInstance(AccountStatusFragment.this);
                            loaderManager.destroyLoader(7);
                            if (getActivity() != null) {
                                ((MainActivity) getActivity()).refreshNetSefVisibility();
                            }
                        } catch (JSONException e) {
                            App.getApplication().setmShowMilestones(false);
                            e.printStackTrace();
                        }
                    } catch (JsonUtils.InvalidDataException e) {
                        e.printStackTrace();
                        App.getApplication().setmShowMilestones(false);
                        if (getActivity() != null) {
                            ((MainActivity) getActivity()).setOrderTrackingVisibility();
                            ((MainActivity) getActivity()).setNetflixVisibility();
                        }
                    }


                }

                @Override
                public void onLoaderReset(androidx.loader.content.Loader<JSONObject> loader) {

                }
            };
    private final LoaderManager.LoaderCallbacks<JSONObject> mSurveyLoaderCallbacks =
            new LoaderManager.LoaderCallbacks<JSONObject>() {
                @Override
                public androidx.loader.content.Loader<JSONObject> onCreateLoader(int id, Bundle args) {
                    final String surveyUrl = SurveyUtil.getSurveyUrl(
                            SurveyUtil.SurveyNumber.S51.toString());
                    return new HttpsAsyncTaskLoader(getActivity(), surveyUrl, null, null, true);
                }

                @Override
                public void onLoadFinished(androidx.loader.content.Loader<JSONObject> loader, JSONObject data) {
                    Log.d("Survey", "data:" + data);

                    if (data != null) {
                        final Survey survey = SurveyUtil.parseSurvey(data);
                        // A survey is shown only with no parse error, at least one question, an
                        // unfinished state, and a MainActivity host.
                        if (survey.error == null && survey.questions != null && !survey.questions.isEmpty() && !survey.finish && getActivity() instanceof MainActivity) {
                            final MainActivity mainActivity = (MainActivity) getActivity();
                            mainActivity.displaySurvey(survey);
                        }
                    }

                    LoaderManager loaderManager = LoaderManager.getInstance(AccountStatusFragment.this);
                    // Loader 10 is destroyed even when data is null, so the next init issues a new
                    // request.
                    loaderManager.destroyLoader(10);
                }

                @Override
                public void onLoaderReset(androidx.loader.content.Loader<JSONObject> loader) {

                }
            };

    // Checks whether a tariff change is allowed before opening the tariff change screen
    private final LoaderManager.LoaderCallbacks<JSONObject> mTariffsLoaderCallbacks =
            new LoaderManager.LoaderCallbacks<JSONObject>() {
                @Override
                public androidx.loader.content.Loader<JSONObject> onCreateLoader(int id, Bundle args) {
                    showProgressBar();
                    JSONObject params = new JSONObject();
                    try {
                        params.put("msisdn", mUserMsisdn);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    return new HttpsAsyncTaskLoader(getActivity(),
                            "https://www.operator.example/mcarev3/api/api/ecare/allowTC", params);
                }

                @Override
                public void onLoadFinished(androidx.loader.content.Loader<JSONObject> loader, JSONObject data) {
                    // When the fragment is no longer added, this returns before hiding the
                    // progress bar and before loader 12 is destroyed.
                    if (!isAdded()) {
                        return;
                    }
                    hideProgressBar();
                    boolean validResponse;
                    try {
                        validResponse = JsonUtils.extractReturnInfo(data).mReturnCode == 200;
                    } catch (JsonUtils.InvalidDataException e) {
                        e.printStackTrace();
                        validResponse = false;
                    }

                    if (validResponse) {
                        try {
                            JSONObject resultJSON = data.getJSONObject("AllowTC");
                            if (resultJSON.getBoolean("allowTariffChange")) {
                                if (getActivity() != null) {
                                    ((MainActivity) getActivity()).closeHeaderNavigationMenu();
                                }
                                openChangeTariffFragment();
                            } else {
                                String message = getString("tariff_change_not_allowed");
                                if (resultJSON.has("statusMessage")) {
                                    // The status text is matched exactly and case-sensitively. Any
                                    // other text keeps the tariff_change_not_allowed message.
                                    switch (resultJSON.getString("statusMessage")) {
                                        case "Tariff change was performed in last 30 days":
                                            message = getString("tariff_change_freeze_pop_up");
                                            break;
                                        case "Not available tariffs for this MSISDN":
                                            message = getString("tariff_change_highest_tariff");
                                            break;
                                        case "Subscriber has cb left less then 3 months":
                                            message = getString("tc_not_eligible");
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                InfoDialog.createInfoDialog(App.getApplication(), getString("mcare"), message)
                                        .show(getFragmentManager(), null);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        InfoDialog.createInfoDialog(App.getApplication(), getString("mcare"),
                                getString("service_unavailable_northbound"))
                                .show(getFragmentManager(), null);
                    }

                    LoaderManager loaderManager = LoaderManager.getInstance(AccountStatusFragment.this);
                    loaderManager.destroyLoader(12);
                }

                @Override
                public void onLoaderReset(androidx.loader.content.Loader<JSONObject> loader) {

                }
            };

    private final HashMap<String, Option> servicesForPurchasing = new HashMap<>();
    private int servicesLoaded = 0;
    private TargetedOffer offerToSearch = new TargetedOffer();

    // This method is used when popupinfo is a JSON object
    private void getPopupInfoAsObject(JSONObject data) {
        JSONObject resultJSON;
        try {
            resultJSON = data.getJSONObject("PopupInfo");
            PopupInfo info = new PopupInfo();

            if (resultJSON.has("bpoName")) {
                info.bpoName = resultJSON.getString("bpoName");
            }
            if (resultJSON.has("promo")) {
                info.promoId = resultJSON.getString("promo");
            }
            if (resultJSON.has("promoSegment")) {
                info.promoSegment = resultJSON.getString("promoSegment");
            }
            if (resultJSON.has("typeOfPopup")) {
                info.typeOfPopup = resultJSON.getString("typeOfPopup");
            }
            if (resultJSON.has("popupHW")) {
                info.popupHW = resultJSON.getString("popupHW");
            }
            if (resultJSON.has("overdueamount")) {
                info.overdueamount = resultJSON.getBoolean("overdueamount");
            }
            // When overdueamount is true, the info is stored as popup info regardless of promo
            // fields. Otherwise a promoSegment of "popup" (any case) becomes a single-entry promo
            // option, and any other segment needs both promoId and bpoName non-empty.
            if (!info.overdueamount) {
                if (!info.promoSegment.isEmpty()) {
                    if (info.promoSegment.equalsIgnoreCase("popup")) {
                        Option option = new Option();
                        ArrayList<Option> optionArrayList = new ArrayList<>();
                        Option innerOption = new Option();
                        innerOption.id = info.promoId;
                        innerOption.name = info.bpoName;
                        optionArrayList.add(innerOption);
                        option.options = optionArrayList;
                        App.getApplication().setPromoOption(option);
                    } else if (!info.promoId.isEmpty() && !info.bpoName.isEmpty()) {
                        App.getApplication().setPopupInfo(info);
                    }
                }
            } else {
                App.getApplication().setPopupInfo(info);
            }
        } catch (Exception e) {
            // PopupInfo could not be read as an object, try it as an array
            getPopupInfoAsArray(data);
        }
    }

    // This method is used when popupinfo is a JSONArray
    private void getPopupInfoAsArray(JSONObject data) {
        JSONArray resultJSON;
        JSONObject responseObject;

        try {
            // Everything is stored only after the loop completes, so an exception on any element
            // leaves the app state untouched.
            resultJSON = data.getJSONArray("PopupInfo");
            Option option = new Option();
            PopupInfo info = new PopupInfo();

            boolean overdue = false;
            boolean popup = false;
            boolean coverPopup = false;
            boolean promoPopup = false;
            boolean popuprandom = false;

            ArrayList<Option> options = new ArrayList<>();
            for (int i = 0; i < resultJSON.length(); i++) {
                responseObject = resultJSON.getJSONObject(i);
                Option innerOption = new Option();

                // The same info object is reused for every element, so promoSegment, bpoName,
                // promoId, typeOfPopup and popupHW end up holding the last element's value that
                // carried each key.
                if (responseObject.has("promoSegment")) {
                    info.promoSegment = responseObject.getString("promoSegment");
                    popuprandom = info.promoSegment.equals("popuprandom");
                }
                if (responseObject.has("bpoName")) {
                    innerOption.name = responseObject.getString("bpoName");
                    info.bpoName = responseObject.getString("bpoName");
                }
                if (responseObject.has("promo")) {
                    innerOption.id = responseObject.getString("promo");
                    info.promoId = responseObject.getString("promo");
                }
                // The popup, promoPopup and coverPopup flags are overwritten by every element that
                // has typeOfPopup, so only the last such element decides them.
                if (responseObject.has("typeOfPopup")) {
                    popup = responseObject.getString("typeOfPopup")
                            .equals("popup");
                    promoPopup = responseObject.getString("typeOfPopup")
                            .equals("popup_promo");
                    coverPopup = responseObject.getString("typeOfPopup")
                            .equals("cover_popup");
                    info.typeOfPopup = responseObject.getString("typeOfPopup");

                }
                if (responseObject.has("overdueamount")) {
                    // The overdue flag is sticky across elements: once any element reports true,
                    // it stays true even if later elements report false.
                    info.overdueamount = overdue || responseObject.getBoolean("overdueamount");
                    overdue = info.overdueamount;
                }
                if (responseObject.has("popupHW")) {
                    info.popupHW = responseObject.getString("popupHW");
                }
                if (responseObject.has("description")) {
                    innerOption.description = responseObject.getString("description");
                }

                // An option is added for every element, even one with none of the keys, so options
                // is empty only when the array is.
                options.add(innerOption);
            }
            option.options = options;
            // Precedence is promoPopup first, then overdue, then popup, then popuprandom or
            // cover_popup. With no flag set, nothing is stored.
            if (promoPopup) {
                App.getApplication().setMultiplePopupInfo(options);
            } else if (overdue || !options.isEmpty()) {
                if (overdue) {
                    App.getApplication().setPopupInfo(info);
                } else if (popup) {
                    App.getApplication().setPromoOption(option);
                } else if (popuprandom || coverPopup) {
                    App.getApplication().setPopupInfo(info);
                }
            }
        } catch (Exception e) {
        }
    }

    private void createOneTimeInstallments(ArrayList<Double> amounts) {
        // Deduplicating through a HashSet loses the original order, so rows appear in no
        // guaranteed order.
        Set<Double> list1 = new HashSet<>(amounts);
        ArrayList<Double> distinctUnits = new ArrayList<>(list1);
        // Old rows are cleared first so repeated calls do not stack duplicate rows.
        one_time_installment_charges_container.removeAllViews();
        for (int i=0; i<distinctUnits.size();i++) {
            RelativeLayout contentView =
                    (RelativeLayout) getLayoutInflater().inflate(R.layout.item_one_time_installment, null);
            LightTextView mNonInvoicedInstallment = (LightTextView) contentView.
                    findViewById(R.id.textView_one_time_installment_charges);
            mNonInvoicedInstallment.setPaintFlags(mNonInvoicedInstallment.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            mNonInvoicedInstallment.setText(getString("non_invoiced_installments"));

            // The tooltip background follows the app theme: darker grey for DARK_THEME, light grey
            // otherwise.
            String tooltipColor = "DARK_THEME".equals(App.getApplication().getApplicationTheme()) ? "#666666" : "#f4f4f4";
            TextView unInvoicedAmt = (TextView) contentView.
                    findViewById(R.id.textView_one_time_installment_charges_amount);
            unInvoicedAmt.setPaintFlags(unInvoicedAmt.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            unInvoicedAmt.setOnClickListener(view->{
                FirebaseLogHelper.buttonPressEventWithCategory("Status_Unbilled amount_installments", "Sostojba");
                // The tooltip is only added when the layout holds no child, so repeated taps do
                // not stack tooltips.
                if (toolTipRelativeLayout != null && toolTipRelativeLayout.getChildCount() == 0) {
                    ToolTip toolTipDialog = new ToolTip()
                            .withText(getString("unbilled_amt_disclaimer_info"))
                            .withColor(Color.parseColor(tooltipColor))
                            .withTextColor(getResources().getColor(R.color.lava_black))
                            .withShadow()
                            .withAnimationType(ToolTip.AnimationType.NONE);
                    toolTipRelativeLayout.showToolTipForView(toolTipDialog, unInvoicedAmt);
                }
            });

            // Each row shows one distinct amount times its number of occurrences, e.g. amounts
            // [500.0, 500.0, 1200.0] give rows of 1000 and 1200.
            Double sumInstallments = AccountStatusFragment.countOneTimeInstallmentOccurrences(amounts,
                    distinctUnits.get(i)) * distinctUnits.get(i);

            // The amount is formatted with df followed by the lowercased "mkd" string.
            unInvoicedAmt.setText(String.format(Locale.US, "%s %s", df.format(sumInstallments),
                    getString("mkd").toLowerCase()));
            one_time_installment_charges_container.addView(contentView);
        }
    }
    public static int countOneTimeInstallmentOccurrences(ArrayList<Double> amounts, double distinctAmount) {
        int count = 0;
        for (Double amount : amounts) {
            // Both sides are compared as double after unboxing. The exact match holds because each
            // distinct value is taken from the same list. A null element throws
            // NullPointerException here.
            if (amount == distinctAmount) {
                count += 1;
            }
        }
        return count;
    }
}
