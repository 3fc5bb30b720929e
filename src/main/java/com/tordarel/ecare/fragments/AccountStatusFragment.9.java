package com.tordarel.ecare.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.tordarel.ecare.App;
import com.tordarel.ecare.R;
import com.tordarel.ecare.adapters.TargetedOffersAdapter;
import com.tordarel.ecare.model.AccountStatus;
import com.tordarel.ecare.model.AccountStatusBundle;
import com.tordarel.ecare.model.Bill;
import com.tordarel.ecare.model.OneTimeCharge;
import com.tordarel.ecare.model.Option;
import com.tordarel.ecare.model.PopupInfo;
import com.tordarel.ecare.model.ProfileType;
import com.tordarel.ecare.model.SpecialTariff;
import com.tordarel.ecare.model.TargetedOffer;
import com.tordarel.ecare.model.UsageList;
import com.tordarel.ecare.model.Vault;
import com.tordarel.ecare.ui.CoverBenefitActivity;
import com.tordarel.ecare.ui.MainActivity;
import com.tordarel.ecare.ui.NewYearActivity;
import com.tordarel.ecare.util.FirebaseLogHelper;
import com.tordarel.ecare.util.SerializationUtils;
import com.tordarel.ecare.util.Utils;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

public class AccountStatusFragment extends Fragment {

    private AccountStatus mAccountStatus;

    private UsageList freeUsageArray;

    private UsageList paidUsageArray;

    private ArrayList<OneTimeCharge> mOneTimeChargeArrayList;

    private ArrayList<AccountStatusBundle> accountStatusBundles;

    private ArrayList<TargetedOffer> mTargetedOffers = new ArrayList<>();

    private ArrayList<Bill> mBills;

    private ArrayList<SpecialTariff> mSpecialTariffList;

    private Tracker mTracker;

    /**
     * Offer id to the is-interested value sent for it. Saved across recreation.
     */
    private HashMap<String, String> mMarkedOfferIds = new HashMap<>();

    /**
     * Loader ids started by markOfferSeen, saved so they survive recreation.
     */
    private HashSet<Integer> mActiveMarkOfferLoaderIds = new HashSet<>();

    /**
     * Next loader id to hand out; only ever incremented.
     */
    private int mNextMarkOfferLoaderId = 1;

    private TextView titleMsisdnTextView;

    private TargetedOffersAdapter mTargetedOffersAdapter;

    private String mOpenAmount;

    private double mOneTimeInstallmentChargesTotal;

    private ArrayList<OneTimeCharge> mOneTimeInstallmentChargesArrayList;

    private ArrayList<Double> mOneTimeInstallmentChargesAmountArrayList;

    private boolean isPayNowClicked;

    private String firstName = "";

    private String backgroundImage;

    private String tariff = "";

    private String profileStatus;

    private String dueDate = "";

    private String greeting;

    private String weather_icon;

    private String weather_msg;

    private Vault vault = null;

    private boolean showEmptyBundles = false;

    /**
     * Keys read here must match those written in onSaveInstanceState. A null or failed
     * deserialization leaves the field's current value, so the initial empty map and set survive.
     */
    private void restoreSavedState(Bundle savedState) {
        if (savedState == null) {
            return;
        }

        String markedOfferIdsString = savedState.getString("marked_offer_ids");
        if (markedOfferIdsString != null) {
            HashMap<String, String> markedOfferIds =
                    SerializationUtils.deserializeHashMap(markedOfferIdsString,
                            new SerializationUtils.NullStringConverter(),
                            new SerializationUtils.NullStringConverter());
            if (markedOfferIds != null) {
                mMarkedOfferIds = markedOfferIds;
            }
        }

        String markedOfferLoaderIdsString = savedState.getString("mark_offer_loaders");
        if (markedOfferLoaderIdsString != null) {
            HashSet<Integer> activeMarkOfferLoaderIds = SerializationUtils.deserializeHashSet(
                    markedOfferLoaderIdsString, new SerializationUtils.StringToIntegerConverter());
            if (activeMarkOfferLoaderIds != null) {
                mActiveMarkOfferLoaderIds = activeMarkOfferLoaderIds;
            }
        }

        // Defaults to 1, matching the field's initial value, when no saved counter exists.
        mNextMarkOfferLoaderId = savedState.getInt("next_mark_offer_loader_id", 1);

        mAccountStatus = (AccountStatus) savedState.getSerializable("account_status");

        // A cast failure is swallowed and the field keeps its previous value.
        try {
            freeUsageArray = (UsageList) savedState.getSerializable("free_usage");
            paidUsageArray = (UsageList) savedState.getSerializable("paid_usage");
        } catch (Exception e) {

        }

        if (savedState.getSerializable("one_tme_charge") != null) {
            try {
                mOneTimeChargeArrayList =
                        (ArrayList<OneTimeCharge>) savedState.getSerializable("one_tme_charge");
            } catch (Exception e) {

            }
        }

        try {
            accountStatusBundles =
                    (ArrayList<AccountStatusBundle>) savedState.getSerializable("account_status_bundles");
        } catch (Exception e) {

        }
        try {
            mTargetedOffers = (ArrayList<TargetedOffer>) savedState.getSerializable("targeted_offers");
        } catch (Exception e) {

        }
        mBills = (ArrayList<Bill>) savedState.getSerializable("bills");

        firstName = savedState.getString("first_name");

        backgroundImage = savedState.getString("background_image_url");


        if (savedState.getSerializable("special_tariff") != null) {
            try {
                mSpecialTariffList = (ArrayList<SpecialTariff>) savedState.getSerializable("special_tariff");
            } catch (Exception e) {

            }
        }


        mOpenAmount = savedState.getString("open_ammount");
        mOneTimeInstallmentChargesTotal =
                savedState.getDouble("one_time_installment_charges");

        try {
            mOneTimeInstallmentChargesArrayList =
                    (ArrayList<OneTimeCharge>) savedState.getSerializable("one_time_installment_array_charges");
            mOneTimeInstallmentChargesAmountArrayList =
                    (ArrayList<Double>) savedState.getSerializable("one_time_installment_amount_array_charges");
        } catch (Exception e) {

        }

        dueDate = savedState.getString("due_date");
        profileStatus = savedState.getString("profileStatus");
        tariff = savedState.getString("tariff");

        greeting = savedState.getString("greeting");
        weather_icon = savedState.getString("weather_icon");
        weather_msg = savedState.getString("weather_msg");

        if (savedState.getSerializable("vault") != null) {
            vault =
                    (Vault) savedState.getSerializable("vault");
        }
    }

    private void setClickActionToMsisdn() {
        if (titleMsisdnTextView == null) {
            return;
        }
        // Only master profiles with more than one number get a click action; otherwise the title
        // has no listener.
        if (App.getApplication().hasMultipleMsisdns()
                && (App.getApplication().getProfileType() == ProfileType.BUSINESS_MASTER
                || App.getApplication().getProfileType() == ProfileType.RESIDENTIAL_MASTER
                || App.getApplication().getProfileType() == ProfileType.VPN_MASTER)) {
            // Assumes the host activity is MainActivity.
            titleMsisdnTextView.setOnClickListener(v -> {
                if (getActivity() != null) {
                    ((MainActivity) getActivity()).openChooseMsisdnDialog();
                }
            });
        }
    }

    /**
     * Puts every restorable field under the key restoreSavedState reads.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("marked_offer_ids", SerializationUtils.serializeHashMap(mMarkedOfferIds));
        outState.putString("mark_offer_loaders",
                SerializationUtils.serializeHashSet(mActiveMarkOfferLoaderIds));
        outState.putInt("next_mark_offer_loader_id", mNextMarkOfferLoaderId);
        outState.putSerializable("account_status", mAccountStatus);
        outState.putSerializable("free_usage", freeUsageArray);
        outState.putSerializable("paid_usage", paidUsageArray);
        outState.putSerializable("one_tme_charge", mOneTimeChargeArrayList);
        outState.putSerializable("account_status_bundles", accountStatusBundles);
        outState.putSerializable("targeted_offers", mTargetedOffers);
        outState.putSerializable("bills", mBills);
        // A null firstName is not stored, so it restores as null rather than "".
        if (firstName != null) {
            outState.putString("first_name", firstName.trim());
        }
        outState.putString("background_image_url", backgroundImage);
        outState.putString("open_ammount", mOpenAmount);
        outState.putDouble("one_time_installment_charges",
                mOneTimeInstallmentChargesTotal);
        outState.putBoolean("isPayNowClicked", isPayNowClicked);
        outState.putSerializable("one_time_installment_array_charges", mOneTimeInstallmentChargesArrayList);
        outState.putSerializable("one_time_installment_amount_array_charges", mOneTimeInstallmentChargesAmountArrayList);
        outState.putString("greeting", greeting);
        outState.putString("weather_icon", weather_icon);
        outState.putString("weather_msg", weather_msg);
        // Only stored when present; restoreSavedState checks for null before reading it back.
        if (mSpecialTariffList != null) {
            outState.putSerializable("special_tariff", mSpecialTariffList);
        }


        outState.putString("due_date", dueDate);
        outState.putString("profileStatus", profileStatus);
        outState.putString("tariff", tariff);

        if (vault != null) {
            outState.putSerializable("vault", vault);
        }
    }

    private void markOfferSeen(TargetedOffer targetedOffer, String isInterested) {
        // The answer is stored and the adapter refreshed before the request starts, so the list
        // reflects the choice at once rather than waiting for the loader.
        mMarkedOfferIds.put(targetedOffer.id, isInterested);
        mTargetedOffersAdapter.notifyDataSetChanged();
        // Each request takes a fresh loader id so restartLoader never replaces a request still
        // pending for another offer. The counter is saved and restored so ids handed out after
        // recreation don't collide with ones still in mActiveMarkOfferLoaderIds.
        int loaderId = mNextMarkOfferLoaderId++;
        mActiveMarkOfferLoaderIds.add(loaderId);
        initiateMarkOfferRequest(targetedOffer.id, isInterested, loaderId);
    }

    private void initiateMarkOfferRequest(String offerId, String isInterested, int loaderId) {
        Bundle args = new Bundle();
        args.putString("offer_id", offerId);
        args.putString("is_interested", isInterested);
        // restartLoader discards any earlier loader with the same id, hence the unique id per
        // call.
        LoaderManager.getInstance(this)
                .restartLoader(loaderId, args, mMarkOfferLoaderCallbacks);
    }

    private void openTargetedOffersFragment(TargetedOffer targetedOffer) {
        if (getActivity() != null) {
            ((MainActivity) getActivity()).closeHeaderNavigationMenu();
        }
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("ui_action")
                .setLabel("Open Targeted Offer")
                .setAction("button_press")
                .build());

        FirebaseLogHelper.
                buttonPressEventWithCategory("Status_Offer for you", "Sostojba");

        FirebaseLogHelper.buttonPressEvent("Open Targeted Offer");

        TargetedOffersFragment fragment = TargetedOffersFragment.create(targetedOffer);
        if (getFragmentManager() != null) {
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.fragment_container, fragment);
            // Added to the back stack so Back returns to the account status screen.
            transaction.addToBackStack(null);
            transaction.commit();
        }
    }

    /**
     * Shows at most one popup per call, in the priority order of the branches below. Only when
     * nothing else applies does it fall through to verifyPermissions.
     */
    public void checkForPopups(boolean wasDirectMarketingProfilingAlreadyShown) {

        Log.d("ProfileInfo", "check for popups");

        Option promoOption = App.getApplication().getPromoOption();
        PopupInfo info = App.getApplication().getPopupInfo();
        ArrayList<Option> giftInfoFullList = App.getApplication().getMultiplePopupInfo();
        Fragment directMarketingDialog = null;

        if (getFragmentManager() != null) {
            directMarketingDialog = getFragmentManager().findFragmentByTag("DirectMarketingDialog");
        }

        // A DirectMarketingDialog already found by tag takes this branch even when the profiling
        // conditions no longer hold. This blocks lower-priority popups without opening a second
        // copy.
        if (!wasDirectMarketingProfilingAlreadyShown && (directMarketingDialog != null
                || (App.getApplication().getMenuItemVisibilityForCurrentProfile("9.6") == 0
                && App.getApplication().getDirectMarketingProfiling()
                && App.getApplication().shouldShowDirectMarketingProfilingDialog()))) {
            // Opened only when no dialog with that tag is already attached.
            if (directMarketingDialog == null) {
                openDirectMarketingDialog();
            }
        } else if (shouldShowBannerImage() &&
                !App.getApplication().wasImageBannerShown("image_banner", getBannerImageUrl(), getBannerText())) {
            ImageBannerDialog.createImageBannerDialog("image_banner", getBannerImageUrl(), getBannerText()).show(getFragmentManager(), null);
        } else if (shouldShowEsgOptionBanner() &&
                !App.getApplication().wasEsgOptionBannerShown("esg_option")) {
            ImageBannerDialog.createImageBannerDialog("esg_option", getString("promo_banner_popup_img_esg"), "").show(getFragmentManager(), null);
        } else if (shouldShowERechargeDialog() && !App.getApplication().wasERechargeDialogShown()) {
            ImageBannerDialog.createImageBannerDialog("e_recharge", App.getApplication().getString("popup_free_gb_prepaid"), "", getString("recharge")).show(getFragmentManager(), null);
        } else if (giftInfoFullList != null && showPromoGiftOption(giftInfoFullList)){
            // the gift popup has been shown by showPromoGiftOption
        } else if (info != null && info.overdueamount
                && !App.getApplication().wasOptionOverdueAmountShown(info.promoId.isEmpty() ? "overdueamount" : info.promoId)) {
            String dialogMessage = getString("overdueamount");
            if (info.promoSegment.equals("coverpopup")) {
                dialogMessage = getString("popup_overdue_amount");
            }
            this.displayErrorDialogWithVerifyPermissionsCallbackDialog(dialogMessage);
            // Written under the same key the check above reads: the promo id, or "overdueamount"
            // when the id is empty. Both sides must keep the same fallback, or the popup repeats.
            App.getApplication()
                    .setPromoOptionOverdueAmountShown(!info.promoId.isEmpty() ? info.promoId : "overdueamount");
        } else if (info != null && !info.overdueamount && !info.typeOfPopup.equals("cover_popup")
                && !App.getApplication().wasPromoOptionShown(info.promoId)) {
                Intent mYearIntent = new Intent(getActivity(), NewYearActivity.class);
                mYearIntent.putExtra("bpoName", info.bpoName);
                mYearIntent.putExtra("promo", info.promoId);
                mYearIntent.putExtra("popupHW", info.popupHW);

                if (getActivity() != null) {
                    // Started from the activity, so result code 8 is delivered to the activity's
                    // onActivityResult, not to this fragment.
                    getActivity().startActivityForResult(mYearIntent, 8);
                }
        } else if (info != null && !info.overdueamount && info.typeOfPopup.equals("cover_popup")
                && !App.getApplication().wasPromoOptionShown("cover_benefit_gift_23")
                && Utils.isMobileNumber(App.getApplication().getCurrentMsisdn())){
            Intent mCoverIntent = new Intent(getActivity(), CoverBenefitActivity.class);
            mCoverIntent.putExtra("bpoName", info.bpoName);
            mCoverIntent.putExtra("promo", info.promoId);
            mCoverIntent.putExtra("popupHW", info.popupHW);

            if (getActivity() != null) {
                // Same as above: request code 13 reaches the activity, not this fragment.
                getActivity().startActivityForResult(mCoverIntent, 13);
            }
        } else if (promoOption != null && shouldShowPromoOption(promoOption)) {
            preparePromoOption(promoOption);

        } else if (showEmptyBundles) {
            // The flag is consumed here, so the next call goes on to the plain verifyPermissions
            // branch.
            showEmptyBundles = false;
            if (App.getApplication().isEmptyFucIsAlreadyShown() || App.getApplication().getProfileType() == ProfileType.PREPAID) {
                verifyPermissions();
            }

        } else {
            verifyPermissions();
        }
    }

    private void openDirectMarketingDialog() {
        if (getActivity() != null) {
            ((MainActivity) getActivity()).closeHeaderNavigationMenu();
        }
        DialogFragment directMarketingDialog = DirectMarketingDialog.create();
        if (getFragmentManager() != null) {
            // Not cancelable, so it can only be left through its own controls.
            directMarketingDialog.setCancelable(false);
            directMarketingDialog.setTargetFragment(this, 9);
            // This tag is what checkForPopups looks up to avoid showing it twice.
            directMarketingDialog.show(getFragmentManager(), "DirectMarketingDialog");
            // The show date is recorded only when the dialog was actually shown.
            App.getApplication().setDirectMarketingDialogShowDate();
        }
    }

    /**
     * Returns true only when the gift dialog was opened, which is what stops checkForPopups from
     * trying the later branches.
     */
    private boolean showPromoGiftOption(ArrayList<Option> list) {
        String segment = Utils.getPromoUserType(App.getApplication().getCurrentMsisdn());
        String promoName = "popup_promo";
        if (list.size() > 0) {
            for (Option o : list) {
                // The shown-flag key joins the ids in list order, e.g. ids "a" and "b" give
                // "popup_promo*a*b". The same options in another order form a new key and show
                // again.
                promoName += "*" + o.id;
            }
            if (App.getApplication().wasPromoOptionGiftShown(promoName)) {
                return false;
            } else {
                showGiftPopup(list, promoName, segment);
                App.getApplication().setPromoOptionGiftShown(promoName);
                return true;
            }
        } else {
            return false;
        }
    }

    private void preparePromoOption(Option promoOption) {
        String segment = Utils.getPromoUserType(App.getApplication().getCurrentMsisdn());

        // With several options, the combined key decides whether the multi-option dialog is shown.
        // If it was already shown, control passes on to verifyPermissions.
        if (promoOption.options.size() > 1) {
            String promoName = "";
            for (Option o : promoOption.options) {
                // Key format must match shouldShowPromoOption exactly, or the check and the dialog
                // disagree. Example: id "x" validity "30" then id "y" validity "7" gives
                // "x30*y7*".
                promoName += o.id + o.validity + "*";
            }
            if (!App.getApplication().wasPromoOptionShown(promoName)) {
                showPromoMultipleOption(promoOption.options, promoName, segment);
            } else {
                verifyPermissions();
            }
        } else {
            // A single option is tracked by its bare id, with no validity or separator appended.
            Option option = promoOption.options.get(0);
            if (!App.getApplication().wasPromoOptionShown(option.id)) {
                showPromoOption(option, segment);
            } else {
                verifyPermissions();
            }
        }
    }

    /**
     * Expects promoOption.options to hold at least one entry, as get(0) in the single-option path
     * requires it.
     */
    private boolean shouldShowPromoOption(Option promoOption) {
        Utils.getPromoUserType(App.getApplication().getCurrentMsisdn());

        if (promoOption.options.size() > 1) {
            String s = "";
            for (Option o : promoOption.options) {
                s += o.id + o.validity + "*";
            }
            return !App.getApplication().wasPromoOptionShown(s);
        } else {
            Option option = promoOption.options.get(0);
            return !App.getApplication().wasPromoOptionShown(option.id);
        }
    }

    private void showPromoOption(Option option, String segment) {
        if (getActivity() != null) {
            ((MainActivity) getActivity()).closeHeaderNavigationMenu();
        }

        if (option != null) {
            PromoPackageDialog dialog = PromoPackageDialog.create(option, segment);
            if (getFragmentManager() != null) {
                dialog.setTargetFragment(AccountStatusFragment.this, 5);
                dialog.show(getFragmentManager(), "PromoOptionDialog");
            } else {
                // Without a fragment manager the dialog can't be shown, so the flow continues to
                // verifyPermissions instead of stopping.
                verifyPermissions();
            }
        } else {
            verifyPermissions();
        }
    }

    /**
     * Shares target request code 5 with the single-option and gift dialogs.
     */
    private void showPromoMultipleOption(ArrayList<Option> option, String name, String segment) {
        if (getActivity() != null) {
            ((MainActivity) getActivity()).closeHeaderNavigationMenu();
        }
        PromoMultipleOptionDialog dialog = PromoMultipleOptionDialog.create(option, name, segment);
        if (getFragmentManager() != null) {
            dialog.setTargetFragment(AccountStatusFragment.this, 5);
            dialog.show(getFragmentManager(), "PromoFixedOptionDialog");
        } else {
            verifyPermissions();
        }
    }

    /**
     * Reuses the "PromoFixedOptionDialog" tag of the multi-option dialog.
     */
    private void showGiftPopup(ArrayList<Option> option, String name, String segment) {
        if (getActivity() != null) {
            ((MainActivity) getActivity()).closeHeaderNavigationMenu();
        }
        GiftPopupDialog dialog = GiftPopupDialog.create(option, name, segment);
        if (getFragmentManager() != null) {
            dialog.setTargetFragment(this, 5);
            dialog.show(getFragmentManager(), "PromoFixedOptionDialog");
        } else {
            verifyPermissions();
        }
    }

    /**
     * Profiles not listed, such as VPN_MASTER, get "", which counts as no image in
     * shouldShowBannerImage.
     */
    private String getBannerImageUrl() {
        String link = "";
        if (App.getApplication().getProfileType().equals(ProfileType.PREPAID)) {
            link = App.getApplication().getString("promo_banner_popup_img_prp");
        } else if (App.getApplication().getProfileType().equals(ProfileType.RESIDENTIAL_ADVANCED)) {
            link = App.getApplication().getString("promo_banner_popup_img_ra");
        } else if (App.getApplication().getProfileType().equals(ProfileType.RESIDENTIAL_MASTER)) {
            link = App.getApplication().getString("promo_banner_popup_img_rm");
        } else if (App.getApplication().getProfileType().equals(ProfileType.BUSINESS_ADVANCED)) {
            link = App.getApplication().getString("promo_banner_popup_img_ba");
        } else if (App.getApplication().getProfileType().equals(ProfileType.BUSINESS_MASTER)) {
            link = App.getApplication().getString("promo_banner_popup_img_bm");
        }
        return link;
    }

    private String getBannerText() {
        String link = "";
        if (App.getApplication().getProfileType().equals(ProfileType.PREPAID)) {
            link = App.getApplication().getString("promo_banner_popup_txt_prp");
        } else if (App.getApplication().getProfileType().equals(ProfileType.RESIDENTIAL_ADVANCED)) {
            link = App.getApplication().getString("promo_banner_popup_txt_ra");
        } else if (App.getApplication().getProfileType().equals(ProfileType.RESIDENTIAL_MASTER)) {
            link = App.getApplication().getString("promo_banner_popup_txt_rm");
        } else if (App.getApplication().getProfileType().equals(ProfileType.BUSINESS_ADVANCED)) {
            link = App.getApplication().getString("promo_banner_popup_txt_ba");
        } else if (App.getApplication().getProfileType().equals(ProfileType.BUSINESS_MASTER)) {
            link = App.getApplication().getString("promo_banner_popup_txt_bm");
        }
        return link;
    }

    /**
     * && binds tighter than ||, so the banner shows when either the image URL or the text is
     * non-empty and free of "missing".
     */
    private boolean shouldShowBannerImage() {
        return !getBannerImageUrl().isEmpty() && !getBannerImageUrl().contains("missing")
                || !getBannerText().isEmpty() && !getBannerText().contains("missing");
    }

}
