package com.tordarel.ecare.fragments;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.kingfisher.easyviewindicator.RecyclerViewIndicator;
import com.squareup.picasso.Picasso;
import com.tordarel.ecare.App;
import com.tordarel.ecare.R;
import com.tordarel.ecare.adapters.TargetedOffersAdapter;
import com.tordarel.ecare.model.AccountStatus;
import com.tordarel.ecare.model.AccountStatusBundle;
import com.tordarel.ecare.model.Bill;
import com.tordarel.ecare.model.ProfileInfo;
import com.tordarel.ecare.model.ProfileType;
import com.tordarel.ecare.model.SpecialTariff;
import com.tordarel.ecare.model.TargetedOffer;
import com.tordarel.ecare.ui.LightTextView;
import com.tordarel.ecare.ui.MainActivity;
import com.tordarel.ecare.util.JsonUtils;
import com.tordarel.ecare.util.OnTabMenuChangeCallback;
import com.tordarel.ecare.util.Utils;
import com.tordarel.ecare.util.WeatherUtil;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccountStatusFragment extends Fragment{

    private TextView mMoreBundlesTextView;
    private LinearLayout mLinearLayoutBundlesContainer;
    private LinearLayout mLinearLayoutBundlesMoreLayout;
    private TextView greetingUserTextView;
    private View targeted_offers_list_layout;
    private RecyclerView offerseRcycleView;
    private RelativeLayout num_status_layout_post;
    private RelativeLayout num_status_layout_prepaid;
    private TextView titleTariffTextView;
    private TextView titleMsisdnTextView;
    private TextView status_text_view_prepaid;
    private LinearLayout openAmountContainer;
    private TextView openAmountTextView;
    private TextView status_text_view;
    private TextView yourBillMonthTextView;
    /**
     * weather image on top
     */
    private ImageView weatherImageView;
    private TextView status_description_text_view;
    private TextView status_description_text_view_prepaid;
    private View status_dot_view_prepaid;
    private View status_dot_view;
    private ImageView dummy_image_view;
    private ImageView dummy_image_view2;

    private TargetedOffersAdapter mTargetedOffersAdapter;
    private LightTextView statusCardAmountTextView;

    private String greeting;
    private String weather_icon;
    private ArrayList<TargetedOffer> mTargetedOffers = new ArrayList<>();
    private HashMap<String, String> mMarkedOfferIds = new HashMap<String, String>();


    private ArrayList<Bill> mBills;
    private String mMsisdn;
    private String mOpenAmount;
    private String firstName = "";
    private String lastName = "";
    private String tariff = "";
    private String dueDate = "";
    private ArrayList<SpecialTariff> mSpecialTariffList;
    private String profileStatus;
    private DecimalFormat df;
    private View makePaymentContainer;

    private AccountStatus mAccountStatus;

    private ArrayList<AccountStatusBundle> accountStatusBundles;

    private ArrayList<Double> mOneTimeInstallmentChargesAmountArrayList;
    private LinearLayout one_time_installment_charges_container;
    private OnTabMenuChangeCallback changeTabMenuCallback;
    private ProfileType profileType;

/**
 * Shows the two animated GIFs only when menu item "1.1.2" is visible for the current profile. Any
 * exception while loading is ignored, so the image views simply stay as they were.
 */
private void loadDummyGifsIfNeeded() {

    if (App.getApplication().isMenuItemVisibleForCurrentProfile("1.1.2")) {
        /**
         * load dummy gif images, for now new year one
         */
        try {
            // Glide.with needs a context, and getContext() is null while the fragment is detached.
            if (getContext() != null) {

                String greenGif = App.getApplication().getString("ny_full_android");
                // A configured string containing "missing" counts as not configured, so the
                // built-in GIF address is used instead.
                if (greenGif.contains("missing")) {
                    greenGif = "https://media.example/snippets/videoFULL.gif";
                }

                Glide.with(getContext()).asGif().diskCacheStrategy(DiskCacheStrategy.ALL).load(greenGif).into(dummy_image_view);

                String backgroundGif = App.getApplication().getString("ny_background_android");
                if (backgroundGif.contains("missing")) {
                    backgroundGif = "https://media.example/snippets/videoBG.gif";
                }

                Glide.with(getContext()).asGif().diskCacheStrategy(DiskCacheStrategy.ALL).load(backgroundGif).into(dummy_image_view2);


            }  } catch (Exception ex) {
        }
    }
}

private void showRestoredData(View view) {

    setBundlesHeader();
    if (!profileType.equals(ProfileType.PREPAID)) {
    } else {
        if (mSpecialTariffList != null) {
            addSpecialTarrifRows(mSpecialTariffList);
            statusCardAmountTextView.setText(String.format(getString("prp_validity_sim_untill_txt"), dueDate));
        }
    }
    mLinearLayoutBundlesContainer.setVisibility(View.GONE);
    // The expanded state is kept app-wide, so a restored screen keeps the user's more/less choice.
    // The button label names the opposite action: "less" when expanded, "more" when collapsed.
    boolean flag=App.getApplication().areAccountStatusBundlesExpanded();
    if (flag) {
        Log.d("AccountStatusBundles", "called from api bundels expanded");
        mMoreBundlesTextView.setText(getString("less_txt").toLowerCase());
        setBundles(accountStatusBundles,false,false);
    } else {
        Log.d("AccountStatusBundles", "called from api bundels show only first");
        mMoreBundlesTextView.setText(getString("more_txt_button").toLowerCase());
        setBundles(accountStatusBundles,true,false);
    }



    setAccountStatusValues(mAccountStatus);
    if (getActivity() != null) {
        getActivity().findViewById(R.id.fragment_container).setVisibility(View.VISIBLE);
    }

    if (getView() != null) {

        getView().findViewById(R.id.scroll_view_account_status).setVisibility(View.VISIBLE);
    }

    if (mOneTimeInstallmentChargesAmountArrayList != null && !mOneTimeInstallmentChargesAmountArrayList.isEmpty()) {
        one_time_installment_charges_container.setVisibility(View.VISIBLE);
        createOneTimeInstallments(mOneTimeInstallmentChargesAmountArrayList);
    }

    displayData();
    // Loader 3 is restarted only when menu item "11" has visibility value 0. Restarting drops any
    // earlier result, so offers are fetched again.
    if (App.getApplication().getMenuItemVisibilityForCurrentProfile("11") == 0) {
        LoaderManager.getInstance(this).restartLoader(3, null, mTargetedOffersLoaderCallbacks);
    }

    // The greeting and weather icon are reapplied only if an earlier parse stored them. A null
    // weather_icon means "/" or no icon was received.
    if (greeting != null) {
        greetingUserTextView.setText(greeting);
    }

    if (weather_icon != null)
        weatherImageView.setImageDrawable(ResourcesCompat.getDrawable(getResources(), WeatherUtil.getWeatherIcon(weather_icon), null));


    showAccountStatus(profileStatus);

    if(getActivity()!=null){
        ((MainActivity) getActivity()).refreshNetSefVisibility();
    }
}

/**
 * The fields are assigned only after every bill has parsed. A JSONException on any bill leaves the
 * previous mOpenAmount and mBills unchanged.
 */
private void parseResponse(JSONObject response) {
    try {

        ArrayList<Bill> billList;
        String openAmount;

        JSONObject billInfo = response.getJSONObject("BillInfo");
        openAmount = billInfo.getString("openAmount");


        billList = new ArrayList<>();
        JSONArray bills = billInfo.getJSONArray("Bill");
        for (int i = 0; i < bills.length(); i++) {

            JSONObject field = bills.getJSONObject(i);
            Bill bill = new Bill();
            bill.mBillId = field.getString("billID");
            bill.mBenId = field.getString("benID");
            bill.mInvoiceId = field.getString("invoiceId");
            bill.billAmount= field.getDouble("billAmount");
            bill.billOpenAmount=field.getDouble("billOpenAmount");
            // A bill counts as paid only when its status equals "closed", ignoring case. Every
            // other status counts as unpaid.
            bill.mIsPaid = field.getString("status").equalsIgnoreCase("closed");
            bill.mIsPossibleToPay = field.getBoolean("isPossibleToPay");
            bill.mCycleRunMonth = field.getString("cycleRunMonth");
            bill.mCycleRunYear = field.getString("cycleRunYear");
            JsonUtils.parseDate(bill.mFromPeriod, field.getJSONObject("fromPeriod"));
            JsonUtils.parseDate(bill.mDueDateToPay, field.getJSONObject("dueDateToPay"));

            billList.add(bill);

        }


        mOpenAmount = openAmount;
        mBills = billList;

    } catch (JSONException e) {
        e.printStackTrace();
    }
}


/**
 * Parses weather data, header messages and weather icon
 */
private void parseWeatherData(JSONObject accountStatus) {
    try {

        if (accountStatus.has("header_msg")) {

            // The greeting puts the header message on the first line and the trimmed first name on
            // the second.
            if (firstName != null) {
                firstName = firstName.trim();
            }
            greeting = String.format("%s\n%s", getString(accountStatus.getString("header_msg")), firstName);
            greetingUserTextView.setText(greeting);
        }
        Log.i("WEATHER", "weather_icon " + accountStatus.getString("weather_icon"));
        // The value "/" is treated as no icon. The image is set to transparent so an earlier icon
        // does not stay on screen.
        if (accountStatus.has("weather_icon") && !accountStatus.getString("weather_icon").equals("/")) {
            weather_icon = accountStatus.getString("weather_icon");
            weatherImageView.setImageDrawable(getResources().getDrawable(WeatherUtil.getWeatherIcon(weather_icon)));
        } else {
            weather_icon = null;
            weatherImageView.setImageResource(android.R.color.transparent);
        }

    } catch (Exception i) {
        i.printStackTrace();
    }
}


private void parseTargetedOffersResponse(JSONObject response) {
    JSONArray jsonArray;
    try {
        jsonArray = response.getJSONArray("Offers");
        ArrayList<TargetedOffer> targetedOffersArr = new ArrayList<>();

        for (int k = 0; k < jsonArray.length(); k++) {

            JSONObject currentOffer = jsonArray.getJSONObject(k);
            TargetedOffer currenTargetedOffer = new TargetedOffer();

            if (currentOffer.has("id"))
                currenTargetedOffer.id = currentOffer.getString("id");
            if (currentOffer.has("title"))
                currenTargetedOffer.name = currentOffer.getString("title");
            if (currentOffer.has("description"))
                currenTargetedOffer.description = currentOffer.getString("description");
            if (currentOffer.has("selected"))
                currenTargetedOffer.mSelected = currentOffer.getInt("selected");
            if (currentOffer.has("imageKey"))
                currenTargetedOffer.imageKey = currentOffer.getString("imageKey");
            if (currentOffer.has("offerType"))
                currenTargetedOffer.offerType = currentOffer.getString("offerType");
            if (currentOffer.has("offerBPO"))
                currenTargetedOffer.offerBPO = currentOffer.getString("offerBPO");
            if (currentOffer.has("offerName"))
                currenTargetedOffer.offerName = currentOffer.getString("offerName");

            targetedOffersArr.add(currenTargetedOffer);
        }
        mTargetedOffers = targetedOffersArr;
    } catch (JSONException e) {
        e.printStackTrace();
        // A parse failure leaves null, which displayTargetedOfferData treats the same as an empty
        // list.
        mTargetedOffers = null;
    }
}

/**
 * Parses the profile info response for personal data of the user
 */
private void parseProfileInfoResponse(JSONObject response) {
    JSONArray jsonArray;
    try {
        // Reset before parsing, so the direct-marketing flag is false unless something else sets
        // it later.
        App.getApplication().setShowDirectMarketing(false);
        ProfileInfo profileInfo = new ProfileInfo();
        // Without a "ProfileInfo" object, neither the app profile info nor the activity header is
        // updated.
        if (response.has("ProfileInfo")) {
            JSONObject userInfoObject = response.getJSONObject("ProfileInfo");
            jsonArray = userInfoObject.getJSONArray("accountDetails");
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject objectAtCurrentIndex = jsonArray.getJSONObject(i);
                // Items missing either itemName or itemValue are skipped and left out of
                // profileInfo.
                if (objectAtCurrentIndex.has("itemName") && objectAtCurrentIndex.has("itemValue")) {
                    ProfileInfo.ProfileInfoItem profileInfoItem = new ProfileInfo.ProfileInfoItem();
                    profileInfoItem.mName = objectAtCurrentIndex.has("itemName") ? objectAtCurrentIndex.getString("itemName") : "";
                    profileInfoItem.mValue = objectAtCurrentIndex.has("itemValue") ? objectAtCurrentIndex.getString("itemValue") : "";

                    if (profileInfoItem.mName.equalsIgnoreCase("txt_my_profile_tariff_name")) {
                        tariff = profileInfoItem.mValue;

                        String msisdn = null;
                        if (mMsisdn != null) {
                            // A number longer than 9 characters without '+' gets one prepended,
                            // e.g. "12345678901" becomes "+12345678901". Numbers of 9 or fewer
                            // characters are kept as they are.
                            if (mMsisdn.length() > 9 && !mMsisdn.contains("+")) {
                                msisdn = "+" + mMsisdn;
                            } else {
                                msisdn = mMsisdn;
                            }
                        } else {
                            msisdn = App.getApplication().getCurrentMsisdnWithPlus();
                        }
                        if (titleTariffTextView != null) {
                            titleTariffTextView.setText(tariff);
                            if (titleMsisdnTextView != null) {
                                titleMsisdnTextView.setText(msisdn);
                            }
                        } else {
                            // The header views are looked up here on first use. The click action
                            // is attached only in this path, so it is set once. Lookup failures
                            // are only logged.
                            try {
                                View view = getView();
                                if (view != null) {
                                    titleTariffTextView = view.findViewById(R.id.textViewHeaderTitleTariff);
                                    titleTariffTextView.setText(tariff);
                                    titleMsisdnTextView = view.findViewById(R.id.textViewHeaderTitleMsisdn);
                                    titleMsisdnTextView.setText(msisdn);
                                    setClickActionToMsisdn();
                                }
                            } catch (Exception e) {
                                Log.d("ProfileInfo", "profile test view is try to get catch");
                            }
                        }
                    } else if (profileInfoItem.mName.equalsIgnoreCase("txt_my_profile_name")) {
                        firstName = profileInfoItem.mValue;
                    } else if (profileInfoItem.mName.equalsIgnoreCase("txt_my_profile_surname")) {
                        lastName = profileInfoItem.mValue;
                    } else if (profileInfoItem.mName.equalsIgnoreCase("txt_my_profile_contract")) {
                        dueDate = profileInfoItem.mValue;
                        // The contract value doubles as the SIM validity date shown on the status
                        // card.
                        statusCardAmountTextView.setText(String.format(getString("prp_validity_sim_untill_txt"), dueDate));

                    } else if (profileInfoItem.mName.equalsIgnoreCase("txt_my_profile_status")) {
                        profileStatus = profileInfoItem.mValue;
                    }
                    profileInfo.add(profileInfoItem);

                }
            }
            App.getApplication().setProfileInfo(profileInfo);
            if (getActivity() != null) {
                ((MainActivity) getActivity()).setProfileInfo(firstName, lastName, tariff);
            }
        }
    } catch (JSONException e) {
        e.printStackTrace();
    }
}

/**
 * The profile type is read from App here, not from the profileType field.
 */
private void showAccountStatus(String status) {
    if (status != null) {
        if (App.getApplication().getProfileType().equals(ProfileType.PREPAID)) {
            // Matching uses a lowercase substring, so for example "In Grace Period" matches. Grace
            // hides the bundles and both number-status layouts.
            if (status.toLowerCase().contains("grace")) {
                status_dot_view_prepaid.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.xml_orange_circle, null));
                status_text_view_prepaid.setText(getString("prepaid_grace"));
                status_description_text_view_prepaid.setText(getString("call_contact_center"));
                status_description_text_view_prepaid.setVisibility(View.GONE);
                num_status_layout_prepaid.setVisibility(View.GONE);
                mLinearLayoutBundlesContainer.setVisibility(View.GONE);
                mLinearLayoutBundlesMoreLayout.setVisibility(View.GONE);
                num_status_layout_post.setVisibility(View.GONE);
            } else {
                num_status_layout_prepaid.setVisibility(View.GONE);
            }


        } else {
            // A suspended postpaid status also hides the bundles and both number-status layouts.
            if (status.toLowerCase().contains("suspended")) {
                status_dot_view.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.xml_orange_circle, null));
                status_text_view.setText(getString("suspended"));
                status_description_text_view.setText(getString("call_contact_center"));
                status_description_text_view.setVisibility(View.GONE);
                num_status_layout_post.setVisibility(View.GONE);
                mLinearLayoutBundlesContainer.setVisibility(View.GONE);
                mLinearLayoutBundlesMoreLayout.setVisibility(View.GONE);
                num_status_layout_prepaid.setVisibility(View.GONE);
            } else {
                num_status_layout_post.setVisibility(View.GONE);
            }
        }
    } else {
        num_status_layout_post.setVisibility(View.GONE);
        num_status_layout_post.setVisibility(View.GONE);
        num_status_layout_prepaid.setVisibility(View.GONE);
    }

}


private void displayData() {
    Log.d("BIlls", "bils are:");

    // Nothing is shown until parseResponse has succeeded at least once.
    if (mBills == null) {
        return;
    }

    try {

        // Double.valueOf throws on a null or non-numeric amount. The catch then shows the raw
        // string instead.
        double opAmount = Double.valueOf(mOpenAmount);
        // The comparison is exact, but "0.00" parses to 0, so it also hides the payment container.
        if (opAmount == 0) {
            makePaymentContainer.setVisibility(View.GONE);
        }

        // Locale.US keeps the text layout fixed; the number itself is formatted by df.
        openAmountTextView.setText(String.format(Locale.US, "%s %s", df.format(opAmount), getString("mkd").toLowerCase()));
    } catch (Exception e) {
        e.printStackTrace();
        openAmountTextView.setText(String.format(Locale.US, "%s %s", mOpenAmount, getString("mkd").toLowerCase()));
    }
    Log.d("BIlls", "mOpenAmount" + mOpenAmount);

    // The tab menu receives the unpaid count. For example, three bills with one closed gives 2.
    int numberOfUnpaidBills = 0;
    for (Bill b : mBills) {
        if (!b.mIsPaid) {
            numberOfUnpaidBills++;
        }
    }

    changeTabMenuCallback.onChangeTabMenuListener(numberOfUnpaidBills);


    // The first unpaid bill in list order sets the month message. The early return keeps the open
    // amount visible, and it is hidden only when every bill is paid.
    for (Bill b : mBills) {
        if (!b.mIsPaid) {
            yourBillMonthTextView.setText(String.format(getString("bill_notification_msg"),
                    getString(Utils.getMonthAsString(b.mCycleRunMonth))));
            return;
        }
    }

    // no unpaid bill: hide the open amount
    openAmountContainer.setVisibility(View.GONE);
}

private void displayTargetedOfferData(View rootView) {
    ImageView targetedOfferImageView = rootView.findViewById(R.id.targeted_offers_image);
    RelativeLayout targetedOffersLayout = rootView.findViewById(R.id.no_targeted_offers_layout);
    // Null results from a failed parse; empty results from an "Offers" array with no entries.
    if (mTargetedOffers == null || mTargetedOffers.isEmpty()) {
        displayNoTargetedOffer(rootView);
    } else {
        mTargetedOffersAdapter.setData(mTargetedOffers, mMarkedOfferIds);
        mTargetedOffersAdapter.notifyDataSetChanged();
        // The page indicator is attached only when there is more than one offer to page through.
        if (mTargetedOffers.size() > 1) {
            RecyclerViewIndicator indicator = rootView.findViewById(R.id.recyclerViewIndicator);
            indicator.setRecyclerView(offerseRcycleView);
            indicator.forceUpdateItemCount();
        }
        offerseRcycleView.setVisibility(View.VISIBLE);
        targeted_offers_list_layout.setVisibility(View.VISIBLE);
        targetedOffersLayout.setVisibility(View.GONE);
    }
}

private void displayNoTargetedOffer(View rootView) {
    if (rootView != null) {
        TextView noTargetedOffersTextView = rootView.findViewById(R.id.no_offers_text_view);
        LightTextView noTargetedOffersTextView1 = rootView.findViewById(R.id.no_offers_text_view1);
        TargetedOffer defaultTargetedOffer = Utils.getDefaultTargetedOfferForProfileType(App.getApplication());

        if (defaultTargetedOffer.imageKey != null && !defaultTargetedOffer.imageKey.isEmpty()) {
            Picasso.get().load(defaultTargetedOffer.imageKey).into((ImageView) rootView.findViewById(R.id.targeted_offers_image));
        }

        // Only the text before the first period is shown under the title.
        String[] parts = defaultTargetedOffer.description.split("\\.");
        noTargetedOffersTextView.setText(defaultTargetedOffer.name);
        noTargetedOffersTextView1.setText(parts[0]);
        View targetedOffersButton = rootView.findViewById(R.id.open_targeted_offer_details_button);
        TextView textView = targetedOffersButton.findViewById(R.id.button_text_view);
        textView.setText(getString("more_txt_button"));
        // The button opens the default offer, not an entry from mTargetedOffers.
        targetedOffersButton.setOnClickListener(view1 -> {
            openTargetedOffersFragment(defaultTargetedOffer);
        });

        offerseRcycleView.setVisibility(View.GONE);
        targeted_offers_list_layout.setVisibility(View.GONE);
        rootView.findViewById(R.id.no_targeted_offers_layout).setVisibility(View.VISIBLE);
    }
}
}
