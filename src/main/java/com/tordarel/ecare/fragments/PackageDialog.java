/*
 * Shows the usage of one account bundle in a dialog. create copies the bundle's fields into
 * argument strings. onCreateDialog parses the maximum and used amounts from those strings. It then
 * shows either an unlimited layout with an infinity icon, or a circular progress bar coloured by
 * the used-to-maximum ratio. In the limited case it may also show an upgrade button, which
 * dismisses the dialog and switches MainActivity's bottom navigation to the packages tab. show is
 * overridden to add the dialog through a fragment transaction and print any exception.
 */
package com.tordarel.ecare.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.tordarel.ecare.App;
import com.tordarel.ecare.R;
import com.tordarel.ecare.model.AccountStatusBundle;
import com.tordarel.ecare.ui.LightTextView;
import com.tordarel.ecare.ui.MainActivity;
import com.tordarel.ecare.util.FirebaseLogHelper;
import com.tordarel.ecare.util.MenuUtils;

public class PackageDialog extends DialogFragment {

    private Tracker mTracker;
    public View.OnClickListener onButtonUpgrade;

    public static PackageDialog create(AccountStatusBundle accountStatusBundle) {
        PackageDialog fragment = new PackageDialog();

        Bundle args = new Bundle();
        args.putString("title", accountStatusBundle.bundleTitle);
        args.putString("description", accountStatusBundle.bundledescription);
        args.putString("maxValue", accountStatusBundle.maxValue);
        args.putString("usedValue", accountStatusBundle.usedValue);
        args.putString("bundleUnit", accountStatusBundle.bundleUnit);
        // Validity is stored only when present; onCreateDialog hides the description line when the
        // key is absent.
        if (accountStatusBundle.bundleValidity != null) {
            args.putString("bundleValidity", accountStatusBundle.bundleValidity.getValidDateWithoutHour());
        }

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Bundle args = getArguments();

        // Needs an attached activity, because getActivity is used without a null check to get the
        // inflater.
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogView = inflater.inflate(R.layout.package_dialog_layout, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        final ImageView progressBarPackageStatusProgressImage = dialogView.findViewById(R.id.progressBar_package_status_progress_image_view);
        final ProgressBar progressBarPackageStatusProgress = dialogView.findViewById(R.id.progressBar_package_status_progress);
        final TextView portraitPackageLabelTitle = dialogView.findViewById(R.id.title_text_view);
        final LightTextView portraitPackageLabelDescription = dialogView.findViewById(R.id.package_description_text_view);
        final TextView progressBarPackageStatusProgressText = dialogView.findViewById(R.id.progressBar_package_status_progress_text_view);
        final TextView progressBarPackageStatusProgressTextRealised = dialogView.findViewById(R.id.progressBar_package_status_realised_progress_text_view);
        final TextView usedStringTextView = dialogView.findViewById(R.id.used_string_text_view);
        final TextView portraitUpgradeTextView = dialogView.findViewById(R.id.upgrade_text_view);

        View buttonUpgrade = dialogView.findViewById(R.id.upgrade_button);
        ((TextView) buttonUpgrade.findViewById(R.id.button_text_view)).setText(getString("upgrade_add_on_option_txt"));
        // Hidden by default; only the limited-package branch can make it visible.
        buttonUpgrade.setVisibility(View.GONE);

        ImageView back = dialogView.findViewById(R.id.button_back);

        // Initialize data
        usedStringTextView.setText(getString(" used_txt"));

        if (args != null) {
            if (args.getString("title") != null) {
                String localTitle = args.getString("title").trim();
                portraitPackageLabelTitle.setText(localTitle);
            }

            if (args.getString("bundleValidity") != null) {
                portraitPackageLabelDescription.setText(String.format("%s %s",getString("validity_txt_info"),args.getString("bundleValidity")));
            } else {
                portraitPackageLabelDescription.setVisibility(View.GONE);
            }
        }

        mTracker = App.getApplication().getDefaultTracker();

        // The bundle title is used as the screen name for both the tracker and Firebase.
        mTracker.setScreenName(args.getString("title"));

        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        FirebaseLogHelper.screenEvent(getActivity(), args.getString("title"));

        String max = args.getString("maxValue");
        String value = args.getString("usedValue");
        String unit = args.getString("bundleUnit");
        // Both stay 0 when parsing fails. They are parsed one after the other, so if max is "10"
        // and used is "", valueMax is 10 and valueInPerc stays 0.
        double valueMax = 0;
        double valueInPerc = 0;

        try {
            valueMax = Double.valueOf(args.getString("maxValue"));
            valueInPerc = Double.valueOf(args.getString("usedValue"));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Example: used 4.5 of 5 gives 0.9. If both values are 0 the result is NaN, every
        // comparison below is false and the bar stays green. A used amount above zero with a max
        // of 0 gives Infinity, which counts as red.
        double ratio = valueInPerc / valueMax;

        // Data units get the warning text in both the unlimited and the limited layout.
        if (unit != null && (unit.equalsIgnoreCase("MB") || unit.equalsIgnoreCase("GB"))) {
            portraitUpgradeTextView.setText(getString("fuc_warn_txt"));
            portraitUpgradeTextView.setVisibility(View.VISIBLE);
        }

        // Very large maximum values stand for an unlimited package
        if (valueMax >= (int) (999999999)) {
            usedStringTextView.setText("");
            usedStringTextView.setVisibility(View.GONE);
            progressBarPackageStatusProgressText.setText(getString("unlimited").toUpperCase());
            progressBarPackageStatusProgressText.setVisibility(View.VISIBLE);

            // In the unlimited layout, Min and SMS use localized unit labels, while other units
            // print the raw unit string after the used value.
            if (unit != null && unit.equalsIgnoreCase("Min")) {
                progressBarPackageStatusProgressTextRealised.setText(String.format("%s %s \n%s",getString("used_info_txt"),value,getString("munites_txt")));
            } else if (unit != null && unit.equalsIgnoreCase("SMS")) {
                progressBarPackageStatusProgressTextRealised.setText(String.format("%s %s \n%s", getString("used_info_txt"), value, getString("sms_txt")));
            } else {
                progressBarPackageStatusProgressTextRealised.setText(String.format("%s %s \n%s",getString("used_info_txt"),value,unit));
            }
            progressBarPackageStatusProgressTextRealised.setVisibility(View.VISIBLE);

            progressBarPackageStatusProgressImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_infinity));
            progressBarPackageStatusProgressImage.setVisibility(View.VISIBLE);
        } else {
            usedStringTextView.setText(getString("used_txt"));
            usedStringTextView.setVisibility(View.VISIBLE);
            progressBarPackageStatusProgressImage.setImageDrawable(null);
            progressBarPackageStatusProgressImage.setVisibility(View.GONE);

            if (unit != null) {
                if (unit.equalsIgnoreCase("MB") || unit.equalsIgnoreCase("GB")) {
                    // An empty used string is shown as "0"; a null value with an MB or GB unit
                    // would fail here at length().
                    value = value.length() == 0 ? "0" : value;
                    progressBarPackageStatusProgressText.setText(String.format("%s %s %s %s %s", value, unit, getString("from_txt"), max, unit));
                } else if (unit.equalsIgnoreCase("Min")) {
                    // Min and SMS show the parsed used amount rounded, so "12.6" minutes shows as
                    // 13. MB, GB and other units show the raw string.
                    progressBarPackageStatusProgressText.setText(String.format("%s %s %s\n%s %s", Math.round(valueInPerc), getString("munites_txt"), getString("from_txt"), max, getString("munites_txt")));
                } else if (unit.equalsIgnoreCase("SMS")) {
                    progressBarPackageStatusProgressText.setText(String.format("%s %s %s %s %s", Math.round(valueInPerc), getString("sms_txt"), getString("from_txt"), max, getString("sms_txt")));
                } else {
                    progressBarPackageStatusProgressText.setText(String.format("%s %s %s %s %s", value, unit, getString("from_txt"), max, unit));
                }
            }

            progressBarPackageStatusProgressText.setVisibility(View.VISIBLE);

            Drawable progress = getActivity().getResources().getDrawable(R.drawable.circular_progress_bar_green);

            // Over 0.85 gives red and over 0.5 gives orange; for example a ratio of 0.6 is orange
            // and 0.5 stays green.
            if (ratio > 0.85) {
                progress = getActivity().getResources().getDrawable(R.drawable.circular_progress_bar_red);
            } else if (ratio > 0.5) {
                progress = getActivity().getResources().getDrawable(R.drawable.circular_progress_bar_orange);
            }
            progressBarPackageStatusProgress.setProgressDrawable(progress);

            // The upgrade threshold is separate from the colours: a ratio of 0.82 is orange but
            // still shows the button, provided the current profile may see the purchasing menu
            // item.
            if (ratio > 0.8 && App.getApplication().isMenuItemVisibleForCurrentProfile(MenuUtils.getMenuItemIdForTag("purchasing_of_services"))) {
                buttonUpgrade.setVisibility(View.VISIBLE);
            }
        }

        // Values are scaled by 100 so two decimals survive the int cast: max 2.5 and used 1.25
        // become 250 and 125. Max is set before progress because ProgressBar clamps progress to
        // its max. In the unlimited case the scaled max exceeds int range and the cast saturates
        // at Integer.MAX_VALUE.
        progressBarPackageStatusProgress.setMax(0);
        progressBarPackageStatusProgress.setProgress(0);
        progressBarPackageStatusProgress.setMax((int)(100 * valueMax));
        progressBarPackageStatusProgress.setProgress((int)(100 * valueInPerc));

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // Dismisses first, then logs the press to both analytics services, then switches the tab
        // if the dialog is still attached.
        buttonUpgrade.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dismiss();

                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("ui_action")
                        .setLabel("Upgrade Package")
                        .setAction("button_press")
                        .build());

                FirebaseLogHelper.buttonPressEvent("Upgrade Package");

                if(getActivity() != null) {
                    ((MainActivity)getActivity()).bottomNavigationMenuView().setSelectedItemId(R.id.navigation_packages);
                }
            }
        });

        // A transparent window background lets the layout's own background and shape show. Any
        // failure here is printed and the dialog is still returned.
        final AlertDialog alertDialog = builder.create();

        try {
            if (alertDialog.getWindow() != null) {
                alertDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The view is set with zero spacing, and a tap outside the dialog dismisses it.
        alertDialog.setView(dialogView, 0, 0, 0, 0);
        alertDialog.setCanceledOnTouchOutside(true);
        alertDialog.setInverseBackgroundForced(true);

        return alertDialog;
    }

    /**
     * A key that cannot be resolved yields an empty string instead of an exception, so missing
     * labels just show blank.
     */
    private String getString(String key) {
        try {
            return App.getApplication().getString(key);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Adds the dialog with a plain commit. An IllegalStateException, such as a commit after the
     * host's state was saved, is printed and the dialog is simply not shown.
     */
    @Override
    public void show(FragmentManager manager, String tag) {
        try {
            FragmentTransaction ft = manager.beginTransaction();
            ft.add(this, tag);
            ft.commit();
        } catch (IllegalStateException e) {
            // Log exception
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
