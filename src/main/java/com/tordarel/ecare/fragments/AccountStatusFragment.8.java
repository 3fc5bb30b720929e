package com.tordarel.ecare.fragments;

import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import com.tordarel.ecare.App;
import com.tordarel.ecare.R;
import com.tordarel.ecare.model.AccountStatus;
import com.tordarel.ecare.model.AccountStatusBundle;
import com.tordarel.ecare.model.ProfileType;
import com.tordarel.ecare.model.SpecialTariff;
import com.tordarel.ecare.ui.LightTextView;
import com.tordarel.ecare.ui.MainActivity;
import com.tordarel.ecare.util.FirebaseLogHelper;
import com.tordarel.ecare.util.SurveyUtil;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Locale;

/**
 * This fragment shows the account status: balance, unbilled amount, tariff and MSISDN header,
 * bundle usage rows, and special tariffs.
 */
public class AccountStatusFragment extends Fragment {
    private DecimalFormat df;

    private TextView titleTextView;
    private TextView titleTariffTextView;
    private TextView titleMsisdnTextView;

    private LightTextView statusCardAmountTextView;
    private TextView mTextViewUnbilledAmount;
    private TextView statusCreditAmountTextView;

    private LinearLayout mLinearLayoutSpecialTariff;
    private LinearLayout mLinearLayoutSpecialTariffHeader;
    private RelativeLayout mMoreBundlesRelativeLayout;
    private LinearLayout mLinearLayoutBundlesContainer;

    private LinearLayout mLinearLayoutBundlesMoreLayout;

    private TextView mTextViewBasicTariffName;
    private TextView mTextViewBasicTariffMsisdn;
    private View bundles_header;

    private double mOneTimeInstallmentChargesTotal;

    private String dueDate = "";
    private String tariff = "";
    private String mMsisdn;

    /**
     * This shows an OK dialog with a title; any exception is only printed, so a failure leaves no
     * dialog.
     */
    public void showSuccessfulActivationDialog(String message, String title) {

        try {
            // Closing the header menu first keeps it from staying open behind the dialog.
            if (getActivity() != null) {
                ((MainActivity) getActivity()).closeHeaderNavigationMenu();
            }
            // The shared tag keeps only one dialog open at a time, so this dialog is skipped while
            // another dialog with the same tag is showing.
            if (getFragmentManager() != null && getFragmentManager().findFragmentByTag("errorDialogTag") == null) {
                DialogFragment successfulActivationDialog = ChoiseDialog.createOkWithTitleDialog(
                        App.getApplication(),
                        title,
                        message);
                // The target lets the dialog report its result back to this fragment.
                successfulActivationDialog.setTargetFragment(this, 0);
                successfulActivationDialog.show(getFragmentManager(), "errorDialogTag");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void checkForSurvey() {
        if (SurveyUtil.shouldCreateSurvey(SurveyUtil.SurveyNumber.S51)) {
            // initLoader reuses a running loader with the same id instead of starting a new one,
            // so repeat calls don't duplicate the survey request.
            LoaderManager.getInstance(this).initLoader(10, null, mSurveyLoaderCallbacks);
        }
    }

    /**
     * This formats balance, unbilled amount, tariff name and MSISDN; each view is skipped when
     * null.
     */
    private void setAccountStatusValues(AccountStatus statusValues) {
        if (statusValues != null) {
            DecimalFormatSymbols dfs = new DecimalFormatSymbols(Locale.getDefault());
            // The separator is forced to '.' whatever the locale. "######0.00" always gives two
            // decimals and at least one integer digit, with no grouping: 5 becomes "5.00" and 0.5
            // becomes "0.50".
            dfs.setDecimalSeparator('.');
            DecimalFormat df = new DecimalFormat("######0.00", dfs);

            if (mTextViewUnbilledAmount != null) {
                // The one-time installment charges are subtracted before display. "%.0f" rounds
                // half up to whole units: 1050.40 shows as "1050" and 1050.50 as "1051". Locale.US
                // keeps the digits Latin whatever the device locale is.
                double unbilledAmount = statusValues.actualCreditStatus - mOneTimeInstallmentChargesTotal;
                mTextViewUnbilledAmount.setText(
                        String.format(
                                Locale.US,
                                "%.0f %s",
                                unbilledAmount,
                                getString("txt_currency_mkd").toLowerCase()));
            }

            if (statusCreditAmountTextView != null)
                statusCreditAmountTextView.setText(
                        String.format(
                                "%s %s",
                                statusValues.actualCreditStatus == -1
                                        ? "/"
                                        : df.format(statusValues.actualCreditStatus),
                                getString("mkd").toLowerCase()));

            if (mTextViewBasicTariffName != null)
                mTextViewBasicTariffName.setText(statusValues.basicTariffName);

            if (mTextViewBasicTariffMsisdn != null) {
                String msisdn;
                if (mMsisdn != null) {
                    // A "+" is prefixed only when the number is longer than 9 characters and has
                    // none yet. "12345678901" becomes "+12345678901", while a 9-character number
                    // is left as is.
                    msisdn =
                            mMsisdn.length() > 9 && !mMsisdn.contains("+") ? "+" + mMsisdn : mMsisdn;
                } else {
                    msisdn = App.getApplication().getCurrentMsisdnWithPlus();
                }
                mTextViewBasicTariffMsisdn.setText(msisdn);
            }
        }
        // This runs even when statusValues is null. While dueDate is empty, the card text is left
        // unchanged.
        if (dueDate != null && !dueDate.equals("")) {
            statusCardAmountTextView.setText(
                    String.format(
                            getString("prp_validity_sim_untill_txt"), dueDate));
        }
    }

    /**
     * This fills the bundle rows. The container's child count decides whether to trim, append past
     * three, or build from scratch.
     */
    private void setBundles(
            ArrayList<AccountStatusBundle> accountStatusBundles, Boolean showAll, Boolean forSetUp) {
        if (mLinearLayoutBundlesContainer != null && accountStatusBundles != null) {
            int count = mLinearLayoutBundlesContainer.getChildCount();

            // Outside of setup, an already filled container is left as is, so repeated calls don't
            // stack rows.
            if (!forSetUp && count > 0) {
                return;
            }

            // This collapses to the first three rows (indices 0 to 2). It removes from the end so
            // the remaining indices stay valid.
            if (showAll && count > 3) {
                for (int i = mLinearLayoutBundlesContainer.getChildCount() - 1; i > 2; i--) {
                    mLinearLayoutBundlesContainer.removeViewAt(i);
                }
            } else {
                // Three rows means the first three bundles are already shown, so only bundles from
                // index 3 on are appended.
                if (count == 3) {
                    if (accountStatusBundles.size() > 3) {
                        for (int i = 3; i < accountStatusBundles.size(); i++) {
                            setUpAccountStatusBundle(accountStatusBundles.get(i));
                        }
                    } else {
                        for (int i = 0;
                                i < (accountStatusBundles.size() > 3 ? 3 : accountStatusBundles.size());
                                i++) {
                            setUpAccountStatusBundle(accountStatusBundles.get(i));
                        }
                    }
                } else {
                    // The container is empty here. An empty list hides the whole more section, and
                    // three or fewer bundles hide only the more-bundles toggle.
                    if (accountStatusBundles != null) {
                        if (accountStatusBundles.size() == 0) {
                            mLinearLayoutBundlesMoreLayout.setVisibility(View.GONE);
                        } else {
                            if (accountStatusBundles.size() <= 3) {
                                mMoreBundlesRelativeLayout.setVisibility(View.GONE);
                            }
                            if (showAll) {
                                // This adds min(size, 3) rows; for example, 5 bundles give 3 rows.
                                for (int i = 0;
                                        i
                                                < (accountStatusBundles.size() > 3
                                                        ? 3
                                                        : accountStatusBundles.size());
                                        i++) {
                                    setUpAccountStatusBundle(accountStatusBundles.get(i));
                                }
                            } else {
                                if (accountStatusBundles.size() > 3) {
                                    for (int i = 3; i < accountStatusBundles.size(); i++) {
                                        setUpAccountStatusBundle(accountStatusBundles.get(i));
                                    }
                                } else {
                                    for (int i = 0;
                                            i
                                                    < (accountStatusBundles.size() > 3
                                                            ? 3
                                                            : accountStatusBundles.size());
                                            i++) {
                                        setUpAccountStatusBundle(accountStatusBundles.get(i));
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * This sets up the non-prepaid header with the tariff, the MSISDN, and the number switcher
     * icon.
     */
    private void setBundlesHeader() {
        // Prepaid profiles never get this header.
        if (!App.getApplication().getProfileType().equals(ProfileType.PREPAID)) {

            titleTextView = bundles_header.findViewById(R.id.textViewHeaderTitle);
            titleTariffTextView = bundles_header.findViewById(R.id.textViewHeaderTitleTariff);
            titleMsisdnTextView = bundles_header.findViewById(R.id.textViewHeaderTitleMsisdn);
            setClickActionToMsisdn();

            titleTextView.addOnLayoutChangeListener(
                    (v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
                        // This fires on every layout pass of the title. Nothing is filled until
                        // the tariff is known.
                        if (tariff == null || tariff.isEmpty()) return;

                        Log.d("1234", "onLayoutChange: " + titleTextView.getLineCount());
                        // The MSISDN and tariff views are filled only when the title wraps to two
                        // lines.
                        if (titleTextView.getLineCount() == 2) {
                            String msisdn;
                            if (mMsisdn != null) {
                                // Any value longer than 9 characters gets a "+" prefix.
                                msisdn = mMsisdn.length() > 9 ? "+" + mMsisdn : mMsisdn;
                            } else {
                                msisdn = App.getApplication().getCurrentMsisdnWithPlus();
                            }
                            titleMsisdnTextView.setText(msisdn);
                            titleTariffTextView.setText(tariff);
                        }
                    });

            ImageView msisdnIcon = bundles_header.findViewById(R.id.image_view_msisdns);
            // Menu visibility comes first; the block below can only narrow it to GONE.
            msisdnIcon.setVisibility(
                    App.getApplication().getMenuItemVisibilityForCurrentProfile("10"));

            // Only master profiles with several numbers may switch between them
            if (msisdnIcon.getVisibility() == View.VISIBLE) {
                msisdnIcon.setVisibility(
                        App.getApplication().hasMultipleMsisdns()
                                && (App.getApplication().getProfileType() == ProfileType.BUSINESS_MASTER
                                        || App.getApplication().getProfileType() == ProfileType.RESIDENTIAL_MASTER
                                        || App.getApplication().getProfileType() == ProfileType.VPN_MASTER)
                                ? View.VISIBLE
                                : View.GONE);
            }

            msisdnIcon.setOnClickListener(
                    v -> {
                        if (getActivity() != null) ((MainActivity) getActivity()).openChooseMsisdnDialog();
                    });

            String msisdn = "";
            if (mMsisdn != null) {
                msisdn = mMsisdn.length() > 9 ? "+" + mMsisdn : mMsisdn;
            }

            titleMsisdnTextView.setText(msisdn);
            if (tariff != null && !tariff.isEmpty()) titleTariffTextView.setText(tariff);
            bundles_header.setVisibility(View.VISIBLE);
        }
    }

    /**
     * This inflates one bundle row with usage text, a colour-coded progress ring, and a click that
     * opens PackageDialog.
     */
    private void setUpAccountStatusBundle(AccountStatusBundle accountStatusBundle) {
        // With a null parent the root's XML layout params are ignored, and the container's
        // defaults apply on addView.
        View root = getLayoutInflater()
                .inflate(R.layout.bundle_progress_bar_layout, null);
        ProgressBar progressBar = root.findViewById(
                R.id.progressBar_account_status_bundle_progress);
        TextView title = root.findViewById(R.id.textView_account_status_bundle_name);
        TextView validTill = root.findViewById(R.id.textView_account_status_bundle_validity);
        LightTextView values = root.findViewById(R.id.textView_account_status_bundle_progress_values);
        ImageView image = root.findViewById(
                R.id.progressBar_account_status_bundle_progress_image_view);
        RelativeLayout progressLayout = root.findViewById(R.id.relative_layout_progress);

        if (accountStatusBundle.bundleTitle != null) {
            title.setText(accountStatusBundle.bundleTitle.trim());
        }
        if (accountStatusBundle.bundleValidity != null) {
            validTill.setText(
                    String.format(
                            "%s %s",
                            getString("valid_till"),
                            App.getApplication().getProfileType().equals(ProfileType.PREPAID)
                                    ? accountStatusBundle.bundleValidity.getValidDate()
                                    : accountStatusBundle.bundleValidity.getValidDateWithoutHour()));
        }
        double maxValue = 0;
        double leftValue = 0;

        // An empty maxValue leaves the max at 0.
        if (accountStatusBundle.maxValue.length() != 0) {
            try {
                maxValue = Double.valueOf(accountStatusBundle.maxValue);
                // This uses the field df, not the local format built in setAccountStatusValues. It
                // rewrites the bundle's string in place, so PackageDialog later sees the formatted
                // text. On a parse failure the number stays 0 and the original string is kept.
                accountStatusBundle.maxValue = df.format(maxValue);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // An empty usedValue leaves the used amount at 0 and the text empty.
        if (!accountStatusBundle.usedValue.isEmpty()) {
            try {
                leftValue = Double.parseDouble(accountStatusBundle.usedValue);
                accountStatusBundle.usedValue = df.format(leftValue);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Maxima of 999999999 or more are shown as unlimited, with no max figure in the text.
        if (maxValue >= 999999999) {
            if (accountStatusBundle.bundleUnit.equalsIgnoreCase("Min")) {
                values.setText(
                        String.format(
                                "%s %s %s %s %s",
                                accountStatusBundle.usedValue,
                                getString("munites_txt"),
                                getString("from_txt"),
                                getString("unlimited").toLowerCase(),
                                getString("used_txt")));
            } else if (accountStatusBundle.bundleUnit.equalsIgnoreCase("SMS")) {
                values.setText(
                        String.format(
                                "%s %s %s %s %s",
                                accountStatusBundle.usedValue,
                                getString("sms_txt"),
                                getString("from_txt"),
                                getString("unlimited").toLowerCase(),
                                getString("used_txt")));
            } else {
                values.setText(
                        String.format(
                                "%s %s %s %s %s",
                                accountStatusBundle.usedValue,
                                accountStatusBundle.bundleUnit,
                                getString("from_txt"),
                                getString("unlimited").toLowerCase(),
                                getString("used_txt")));
            }
            // The percentage block below replaces this image. With such a large max the ratio is
            // tiny, so it normally picks the green checkmark anyway.
            image.setImageDrawable(
                    ResourcesCompat.getDrawable(
                            getResources(), R.drawable.ic_checkmark_green, null));
        } else if (accountStatusBundle.bundleUnit.equalsIgnoreCase("MB")
                || accountStatusBundle.bundleUnit.equalsIgnoreCase("GB")) {
            // Data units have no space before the unit, for example "1.50GB from 5.00GB used". An
            // empty used value shows as "0".
            values.setText(
                    String.format(
                            "%s%s %s %s%s %s",
                            accountStatusBundle.usedValue.isEmpty()
                                    ? "0"
                                    : accountStatusBundle.usedValue,
                            accountStatusBundle.bundleUnit,
                            getString("from_txt"),
                            accountStatusBundle.maxValue,
                            accountStatusBundle.bundleUnit,
                            getString("used_txt")));
        } else {
            if (accountStatusBundle.bundleUnit.equalsIgnoreCase("Min")) {
                values.setText(
                        String.format(
                                "%s %s %s %s %s %s",
                                accountStatusBundle.usedValue,
                                getString("munites_txt"),
                                getString("from_txt"),
                                accountStatusBundle.maxValue,
                                getString("munites_txt"),
                                getString("used_txt")));
            } else if (accountStatusBundle.bundleUnit.equalsIgnoreCase("SMS")) {
                values.setText(
                        String.format(
                                "%s %s %s %s %s %s",
                                accountStatusBundle.usedValue,
                                getString("sms_txt"),
                                getString("from_txt"),
                                accountStatusBundle.maxValue,
                                getString("sms_txt"),
                                getString("used_txt")));
            } else {
                values.setText(
                        String.format(
                                "%s %s %s %s %s %s",
                                accountStatusBundle.usedValue,
                                accountStatusBundle.bundleUnit,
                                getString("from_txt"),
                                accountStatusBundle.maxValue,
                                accountStatusBundle.bundleUnit,
                                getString("used_txt")));
            }
        }

        // A zero maxValue (empty or unparsable) makes this Infinity when something was used, which
        // lands in the red branch, or NaN when nothing was used, which fails every comparison and
        // stays green. Example: 4.3 used of 5 gives 0.86, which is red.
        double percentage = leftValue / maxValue;
        Drawable progress =
                ResourcesCompat.getDrawable(
                        getResources(), R.drawable.circular_progress_bar_green, null);

        // Above 85% used is red, above 50% is orange, and anything else is green. Example: 3 of 5
        // gives 0.6, which is orange.
        if (percentage > 0.85) {
            progress =
                    ResourcesCompat.getDrawable(
                            getResources(), R.drawable.circular_progress_bar_red, null);
            image.setImageDrawable(
                    ResourcesCompat.getDrawable(
                            getResources(), R.drawable.ic_exclamation_red_bundles, null));
        } else if (percentage > 0.5) {
            progress =
                    ResourcesCompat.getDrawable(
                            getResources(), R.drawable.circular_progress_bar_orange, null);
            image.setImageDrawable(
                    ResourcesCompat.getDrawable(
                            getResources(), R.drawable.ic_exclamation_orange, null));
        } else {
            image.setImageDrawable(
                    ResourcesCompat.getDrawable(
                            getResources(), R.drawable.ic_checkmark_green, null));
        }

        // reset the progress bar before setting the new values
        progressBar.setProgressDrawable(progress);
        // The max and progress are zeroed before the new range is applied, because ProgressBar
        // clamps progress to the current max.
        progressBar.setMax(0);
        progressBar.setProgress(0);
        // Values are scaled by 100 so two decimals survive the int cast: 1.25 becomes 125. The
        // cast truncates, and any double past Integer.MAX_VALUE saturates to it, which happens for
        // "unlimited" maxima.
        progressBar.setMax((int) (maxValue * 100));
        progressBar.setProgress((int) (leftValue * 100));

        progressLayout.setOnClickListener(
                v -> {
                    if (getActivity() != null) {
                        ((MainActivity) getActivity()).closeHeaderNavigationMenu();
                    }
                    FirebaseLogHelper.buttonPressEventWithCategory("Status_usage", "Sostojba");

                    // Any unit other than Min or SMS is logged as data usage.
                    if (accountStatusBundle.bundleUnit.equalsIgnoreCase("Min")) {
                        FirebaseLogHelper.buttonPressEventWithCategory("Status_usage_minutes", "Sostojba");
                    } else if (accountStatusBundle.bundleUnit.equalsIgnoreCase("SMS")) {
                        FirebaseLogHelper.buttonPressEventWithCategory("Status_usage_SMS", "Sostojba");
                    } else {
                        FirebaseLogHelper.buttonPressEventWithCategory("Status_usage_data", "Sostojba");
                    }

                    final PackageDialog packageDialog = PackageDialog.create(accountStatusBundle);
                    // Upgrade switches the bottom navigation to packages before closing the
                    // dialog.
                    packageDialog.onButtonUpgrade =
                            v1 -> {
                                if (getActivity() != null) {
                                    ((MainActivity) getActivity()).bottomNavigationMenuView()
                                            .setSelectedItemId(R.id.navigation_packages);
                                }
                                packageDialog.dismiss();
                                FirebaseLogHelper.buttonPressEventWithCategory("Status_usage_update", "Sostojba");
                            };
                    packageDialog.show(getFragmentManager(), "packageDialog");
                });

        mLinearLayoutBundlesContainer.addView(root);
    }

    /**
     * This rebuilds the special-tariff rows with name and validity date.
     */
    private void addSpecialTarrifRows(ArrayList<SpecialTariff> specialTariff) {
        // Nothing is built when the view is not created or has already been destroyed.
        if (getView() == null) return;

        LinearLayout mLinearLayoutSpecialTariffs =
                getView()
                        .findViewById(
                                R.id.linear_layout_container_account_status_prepaid_special_tariffs);
        if (mLinearLayoutSpecialTariffs == null) return;

        // Clearing first lets repeat calls replace rows instead of appending duplicates.
        mLinearLayoutSpecialTariffs.removeAllViews();
        // Both branches leave the header and the list GONE. Only an empty list also hides the
        // outer special-tariff section.
        if (specialTariff.isEmpty()) {
            mLinearLayoutSpecialTariff.setVisibility(View.GONE);
            mLinearLayoutSpecialTariffHeader.setVisibility(View.GONE);
            mLinearLayoutSpecialTariffs.setVisibility(View.GONE);
        } else {
            mLinearLayoutSpecialTariffHeader.setVisibility(View.GONE);
            mLinearLayoutSpecialTariffs.setVisibility(View.GONE);
        }

        for (int i = 0; i < specialTariff.size(); i++) {
            // This local tariff shadows the field of the same name.
            SpecialTariff tariff = specialTariff.get(i);
            LinearLayout specialTariffRow =
                    (LinearLayout) getLayoutInflater()
                            .inflate(R.layout.account_status_prepaid_special_tariff_layout, null);
            // The params are set explicitly because the row is inflated without a parent.
            specialTariffRow.setLayoutParams(
                    new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT));

            TextView name =
                    specialTariffRow.findViewById(
                            R.id.textView_account_status_prepaid_special_tariff_name);
            TextView validity =
                    specialTariffRow.findViewById(
                            R.id.textView_acccount_status_prepaid_special_tariff_validity);

            name.setText(tariff.specialTariffName);
            validity.setText(
                    String.format(
                            "%s %s",
                            getString("validity"),
                            tariff.validTillDate.getValidDate()));

            mLinearLayoutSpecialTariffs.addView(specialTariffRow);
        }
    }
}
