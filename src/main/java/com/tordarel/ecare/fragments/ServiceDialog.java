/*
 * Shows a detail dialog for one service option. A factory packs the option's fields into the
 * fragment arguments, and onCreateDialog reads them back to fill the title, price, validity and
 * description views, then logs a screen view under the option's title. The description may carry
 * one link marked by a pair of dollar signs, which is made clickable and opened in a browser. When
 * the target is "PurchasingOfServicesFragment", the main button becomes an activate or deactivate
 * action that dismisses the dialog and hands the option's data to that fragment. For any other
 * target it is a plain OK button that only dismisses.
 */
package com.tordarel.ecare.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.tordarel.ecare.App;
import com.tordarel.ecare.R;
import com.tordarel.ecare.model.Option;
import com.tordarel.ecare.ui.MainActivity;
import com.tordarel.ecare.util.FirebaseLogHelper;
import com.tordarel.ecare.util.Utils;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.List;
import java.util.Locale;

public class ServiceDialog extends DialogFragment {
    private Tracker mTracker;
    private final String VAULT_TAG = "vault";

    /**
     * Stores the option under the fixed argument keys that onCreateDialog reads. Unlike the other
     * factory it stores no "termsOfUseKey" or "servicesType", so both read back as null.
     */
    public static ServiceDialog create(Option option, String targetFragment){
        ServiceDialog serviceDialog = new ServiceDialog();
        Bundle bundle = new Bundle();
        bundle.putString("id", option.id);
        bundle.putString("title", option.name);
        bundle.putString("description", option.description);
        bundle.putString("price", option.price);
        bundle.putString("type", option.type);
        bundle.putString("validityType", option.validityType);
        bundle.putString("validity", option.validity);
        bundle.putString("tag", option.tag);
        bundle.putBoolean("status", option.status);
        bundle.putBoolean("isEditable", option.isEditable);
        bundle.putBoolean("sufficientAmountPP", option.sufficientAmountPP);
        bundle.putString("targetFragment", targetFragment);
        serviceDialog.setArguments(bundle);
        return serviceDialog;
    }
    /**
     * Stores the same arguments as the two-argument factory plus the terms-of-use key and the
     * purchase type. Both are passed on unchanged to the purchasing fragment when the main button
     * is clicked.
     */
    public static ServiceDialog create(Option option, FirebaseLogHelper.PurchasingOfServicesType servicesType, String targetFragment) {
        ServiceDialog serviceDialog = new ServiceDialog();
        Bundle bundle = new Bundle();
        bundle.putString("id", option.id);
        bundle.putString("title", option.name);
        bundle.putString("description", option.description);
        bundle.putString("price", option.price);
        bundle.putString("type", option.type);
        bundle.putString("validityType", option.validityType);
        bundle.putString("validity", option.validity);
        bundle.putString("tag", option.tag);
        bundle.putBoolean("status", option.status);
        bundle.putBoolean("isEditable", option.isEditable);
        bundle.putBoolean("sufficientAmountPP", option.sufficientAmountPP);
        bundle.putSerializable("termsOfUseKey", option.termsOfUseKey);
        bundle.putSerializable("servicesType", servicesType);
        bundle.putString("targetFragment", targetFragment);
        serviceDialog.setArguments(bundle);
        return serviceDialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = (LayoutInflater) getActivity()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View layout = inflater.inflate(R.layout.detailed_service_info, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // These defaults hold only when there are no arguments. With arguments, any key missing
        // from the bundle replaces the default with null, or with false for the booleans.
        String title = "";
        String description = "";
        String price = "";
        String type = "";
        String id = "";
        String tag = "";
        String targetFragment = "";
        String validityType = "";
        String validity = "";
        String termsOfUseKey = "";
        boolean status = false;
        boolean isEditable = false;
        boolean sufficientAmountPP = false;

        FirebaseLogHelper.PurchasingOfServicesType servicesType = null;

        Bundle bundle = getArguments();

        if (bundle != null) {
            id = bundle.getString("id");
            title = bundle.getString("title");
            description = bundle.getString("description");
            price = bundle.getString("price");
            type = bundle.getString("type");
            validityType = bundle.getString("validityType");
            validity = bundle.getString("validity");
            tag = bundle.getString("tag");
            targetFragment = bundle.getString("targetFragment");
            status = bundle.getBoolean("status");
            isEditable = bundle.getBoolean("isEditable");
            sufficientAmountPP = bundle.getBoolean("sufficientAmountPP");
            termsOfUseKey = bundle.getString("termsOfUseKey");
            servicesType = (FirebaseLogHelper.PurchasingOfServicesType) bundle.getSerializable("servicesType");
        }

        TextView servicesTitleTextView = layout.findViewById(R.id.textView_service_title);
        TextView servicesPriceTextView = layout.findViewById(R.id.textView_service_price);
        TextView servicesPriceTitleTextView = layout.findViewById(R.id.textView_service_price_title);
        TextView servicesValidityTextView = layout.findViewById(R.id.textView_service_validity);
        TextView servicesValidityTitleTextView = layout.findViewById(R.id.textView_service_validity_title);
        TextView servicesDescriptionTextView = layout.findViewById(R.id.textView_service_info);
        TextView servicesDescriptionTitleTextView = layout.findViewById(R.id.textView_service_info_title);
        TextView servicesValidityTypeTextView = layout.findViewById(R.id.textView_service_validity_type);
        TextView servicesValidityTypeTitleTextView = layout.findViewById(R.id.textView_service_validity_type_title);

        // The screen name sent to analytics and Firebase is the option title, so each option is
        // reported as its own screen.
        String finalTitle = title;
        App app = App.getApplication();
        mTracker = app.getDefaultTracker();
        mTracker.setScreenName(finalTitle);
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        // Firebase
        FirebaseLogHelper.screenEvent(getActivity(), finalTitle);

        TextView button = layout.findViewById(R.id.button_back);
        button.setText(getString("text_esg_back"));
        button.setOnClickListener(view -> dismiss());

        // A status of false means the option is not active yet, so the main button offers
        // activation. True means it is active and the button offers deactivation.
        boolean activated = !status;
        // The comparison is on the raw text, not the number. So "0", "0.0" and the N\A marker
        // count as unpriced, while "0.00" still counts as priced.
        boolean containsPrices = !price.equalsIgnoreCase("0.0") &&
                                 !price.equalsIgnoreCase("0") &&
                                 !price.equalsIgnoreCase("N\\A");

        // These copies exist because the anonymous click listener may only capture effectively
        // final locals, and several of the originals are reassigned from the bundle above.
        String finalId = id;
        String finalServicePrice = price;
        boolean finalIsEditable = isEditable;
        boolean finalSufficientAmountPP = sufficientAmountPP;
        FirebaseLogHelper.PurchasingOfServicesType finalServicesType = servicesType;

        String finalTargetFragment = targetFragment;
        String finalType = type;
        String finalTitle2 = title;
        String finalTermsOfUseKey1 = termsOfUseKey;
        String finalValidityType1 = validityType;
        View buttonActivate = layout.findViewById(R.id.button_activate);
        // Sets the main button's enabled state, colour and label, and whether back is visible,
        // before its click handler is attached.
        setupServiceDialogButtons(buttonActivate, button, activated, finalIsEditable, finalTargetFragment);


        buttonActivate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only this target gets the purchase hand-off. The match ignores letter case but
                // is otherwise exact.
                if (finalTargetFragment.equalsIgnoreCase("PurchasingOfServicesFragment")) {
                    if (getActivity() != null) {
                        ((MainActivity)getActivity()).closeHeaderNavigationMenu();
                    }
                    if (getFragmentManager() != null) {
                        // Every PurchasingOfServicesFragment in this dialog's fragment manager
                        // receives the call, and the dialog is dismissed before the first one is
                        // notified.
                        List<Fragment> fragments = getFragmentManager().getFragments();
                        // Hand the activation request over to the purchasing fragment
                        for (Fragment fragment : fragments) {
                            if (fragment instanceof PurchasingOfServicesFragment) {
                                dismiss();
                                ((PurchasingOfServicesFragment) fragment).onServiceActivationClick(activated, finalId, containsPrices, finalSufficientAmountPP,
                                        finalType, finalTitle2, finalServicePrice, finalTermsOfUseKey1,
                                        finalValidityType1, finalServicesType);
                            }
                        }
                    }
                } else {
                    dismiss();
                }
            }
        });

        servicesTitleTextView.setText(title);
        servicesPriceTitleTextView.setText(getString("price"));
        // Starting from the default locale's symbols but forcing '.' keeps the decimal point the
        // same in every locale. The pattern prints at least one integer digit and exactly two
        // decimals, so "150" becomes "150.00".
        DecimalFormatSymbols decimalFormatSymbols = new DecimalFormatSymbols(Locale.getDefault());
        decimalFormatSymbols.setDecimalSeparator('.');

        DecimalFormat formatter = new DecimalFormat("######0.00", decimalFormatSymbols);
        double result;
        Spannable str;
        // A price that cannot be parsed, such as non-numeric text, is set to the sentinel -10.0 so
        // the branch below shows the raw text instead.
        try {
            result = Double.parseDouble(price);
        } catch (Exception e){
            e.printStackTrace();
            result = -10.0;
        }

        // Parsed prices above the sentinel are shown formatted, and any other price is shown as
        // given. In both cases the lowercased "mkd" label is appended after a space.
        if (result > -10.0) {
            str = new SpannableString(formatter.format(result) + " " + getString("mkd").toLowerCase());
        } else {
            str = new SpannableString(price + " " + getString("mkd").toLowerCase());
        }

        // The span covers the whole text, so the number and the currency label both appear in
        // lava_red.
        str.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.lava_red)), 0, str.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        servicesPriceTextView.setText(str);

        // For a null or "fixed" tag only the title is set, and the validity value keeps its layout
        // text. Other tags fill the value from the validity string.
        if (tag == null || tag.equalsIgnoreCase("fixed")) {
            servicesValidityTitleTextView.setText(getString("validity"));
        } else {
            servicesValidityTitleTextView.setText(getString("validity"));
            if (validity != null) {
                // The placeholder tokens <validity_from>, <validity_to> and validity_na in the
                // converted validity text are replaced with localized labels.
                servicesValidityTextView.setText(Utils.updateValidityToDate(validity)
                        .replace("<validity_from>", getString("validity_from"))
                        .replace("<validity_to>", getString("validity_to"))
                        .replace("validity_na", getString("validity_na")));
            }
        }

        SpannableStringBuilder spanTxt = new SpannableStringBuilder(description != null ? description : "");
        // Provera za link vo dijalogot
        if (description != null && description.contains("$")){
            int startIndex = description.indexOf("$");
            int startIndex1 = startIndex + 1;
            String tempStr = description.substring(startIndex1);
            if (tempStr.contains("$")){

                // endIndex is where the closing '$' will sit once the opening one is removed,
                // which is why it adds startIndex and not startIndex1.
                int endIndex = tempStr.indexOf("$") + startIndex;
                int clickableLength = endIndex-startIndex;
                ClickableSpan clickableSpan = new ClickableSpan() {
                    @Override
                    public void onClick(View view) {
                        // Any exception while building or starting the intent, such as no app
                        // handling the URL, is swallowed, so the click then does nothing.
                        try {
                            String link = spanTxt.toString().substring(startIndex, startIndex + clickableLength);
                            String url;
                            if (!link.contains("https://")){
                                url = "https://" + link;
                            } else {
                                url = link;
                            }
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            if (getContext() != null) {
                                getContext().startActivity(intent);
                            }
                        } catch (Exception e){}
                    }
                };
                // The opening '$' must be removed first, since the closing '$' then shifts down to
                // endIndex. Removing it leaves "See example.com now" with the span over positions
                // 4 to 15.
                spanTxt.replace(startIndex,startIndex1,"");
                spanTxt.replace(endIndex,endIndex+1,"");
                spanTxt.setSpan(clickableSpan, startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        servicesDescriptionTextView.setText(spanTxt);
        servicesDescriptionTextView.setClickable(true);
        // LinkMovementMethod routes taps on the text to the ClickableSpan; without it the link
        // would not respond.
        servicesDescriptionTextView.setMovementMethod(LinkMovementMethod.getInstance());

        servicesDescriptionTitleTextView.setText(getString("moreInfo"));

        servicesValidityTypeTextView.setText(validityType);
        servicesValidityTypeTitleTextView.setText(getString("validityType"));

        LinearLayout validityLayout = layout.findViewById(R.id.linear_layout_service_validity);
        LinearLayout validityTypeLayout = layout.findViewById(R.id.linear_layout_service_validity_type);

        // No tag hides both validity rows, "active" shows both, and any other tag shows only the
        // validity type row.
        if (tag == null || tag.isEmpty()) {
            validityTypeLayout.setVisibility(View.GONE);
            validityLayout.setVisibility(View.GONE);
        } else if (tag.equals("active")){
            validityTypeLayout.setVisibility(View.VISIBLE);
            validityLayout.setVisibility(View.VISIBLE);
        } else {
            validityLayout.setVisibility(View.GONE);
            validityTypeLayout.setVisibility(View.VISIBLE);
        }


        // The transparent window background leaves only the inflated layout's own background
        // visible. The zero spacing on setView keeps default dialog padding from surrounding it.
        AlertDialog dialog = builder.create();
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }
        dialog.setView(layout, 0, 0, 0, 0);
        dialog.setCanceledOnTouchOutside(true);

        dialog.setInverseBackgroundForced(true);

        return dialog;
    }

    /**
     * For the purchasing target, an inactive option gets an enabled red "activate" button. An
     * active option gets "deactivate_button", enabled and red only when editable, otherwise
     * disabled and gray, and back is shown. Any other target gets an enabled red "ok" button with
     * back hidden. The colour is applied to both the button and its inner button_text_view.
     */
    private void setupServiceDialogButtons(View inActiveButton, View cancelButton, boolean activated, boolean finalIsEditable, String targetFragment) {
        boolean isPurchasingFragment = targetFragment.equalsIgnoreCase("PurchasingOfServicesFragment");
        if (isPurchasingFragment) {
            if (activated) {
                inActiveButton.setEnabled(true);
                inActiveButton.setBackgroundColor(getResources().getColor(R.color.lava_red));
                inActiveButton.findViewById(R.id.button_text_view).setBackgroundColor(getResources().getColor(R.color.lava_red));
                ((TextView)inActiveButton.findViewById(R.id.button_text_view)).setText(getString("activate"));
            } else {
                inActiveButton.setEnabled(finalIsEditable);
                inActiveButton.setBackgroundColor(finalIsEditable ? getResources().getColor(R.color.lava_red) : getResources().getColor(R.color.lava_gray));
                inActiveButton.findViewById(R.id.button_text_view).setBackgroundColor(finalIsEditable ? getResources().getColor(R.color.lava_red) : getResources().getColor(R.color.lava_gray));
                ((TextView)inActiveButton.findViewById(R.id.button_text_view)).setText(getString("deactivate_button"));
            }
            cancelButton.setVisibility(View.VISIBLE);
        } else {
            inActiveButton.setEnabled(true);
            inActiveButton.setBackgroundColor(getResources().getColor(R.color.lava_red));
            inActiveButton.findViewById(R.id.button_text_view).setBackgroundColor(getResources().getColor(R.color.lava_red));
            ((TextView)inActiveButton.findViewById(R.id.button_text_view)).setText(getString("ok"));
            cancelButton.setVisibility(View.GONE);
        }
    }

    /**
     * Resolves labels by string key through App rather than by Android resource id.
     */
    private String getString(String text){
        App app = App.getApplication();
        return app.getString(text);
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        try {
            FragmentTransaction fragmentTransaction = manager.beginTransaction();
            fragmentTransaction.add(this, tag);
            fragmentTransaction.commit();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (Exception e){
            e.printStackTrace();
        }
    }
}
