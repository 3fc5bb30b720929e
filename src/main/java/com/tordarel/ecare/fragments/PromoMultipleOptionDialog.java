/*
 * Shows a promo pop-up that lists several add-on packages as buttons, lets the user open one to
 * see its products in a grid, and activates the chosen package through a loader. create packs the
 * option list, an option id and a profile type into the arguments; onCreateDialog reads them,
 * picks texts by profile type, parses each option's description into a product list and adds one
 * button per option. Tapping a package button stores currentOption, which the activate button then
 * passes to activatePromoOption. The activation listener replaces this dialog with an InfoDialog,
 * first setting dismissWithoutSendingResult so that onDismiss neither reports to the target
 * fragment nor logs the no-click event.
 */
package com.tordarel.ecare.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.tordarel.ecare.App;
import com.tordarel.ecare.R;
import com.tordarel.ecare.adapters.GridTextViewAdapter;
import com.tordarel.ecare.model.Option;
import com.tordarel.ecare.model.ProfileType;
import com.tordarel.ecare.network.ServiceActivationCallback;
import com.tordarel.ecare.util.FirebaseLogHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PromoMultipleOptionDialog extends DialogFragment {
    /**
     * Request code that, when it arrives in onActivityResult, closes this dialog.
     */
    private final static int OK_CODE = 2;
    /**
     * Request code given to the InfoDialog, both as its own code and as its target request code
     * toward this dialog's target fragment.
     */
    private static final int VERIFY_PERMISSIONS_CODE = 4;
    private static final String PROMO_OPTION = "promoOption";
    private static final String PROMO_OPTION_ID = "promoOptionID";
    private static String PROFILE_TYPE ="profileType";
    /**
     * Result code sent to the target fragment when the dialog closes without handing off to an
     * InfoDialog.
     */
    private static final int PROMO_OPTION_DIALOG_REQUEST_CODE = 6;
    private ArrayList<Option> options;
    /**
     * Set just before this dialog dismisses itself in favour of an InfoDialog; while it is false,
     * onDismiss reports to the target fragment and logs the no-click event.
     */
    private boolean dismissWithoutSendingResult = false;
    /**
     * Holds the product grid; shown when a package button is tapped and hidden again by the close
     * icon.
     */
    private RelativeLayout details_relative_layout;
    private RecyclerView channels_grid_view;
    /**
     * Holds the package buttons and their texts; the code always toggles it opposite to
     * details_relative_layout.
     */
    private RelativeLayout packages_with_description_layout;
    /**
     * Package picked by the last tapped package button; the activate button does nothing while
     * this is null.
     */
    private Option currentOption;
    private TextView title_text_view;
    private Tracker mTracker;
    /**
     * Receives the activation outcome and re-posts it through a new Handler, so the dialog work
     * runs as a later message rather than inside the callback. If the fragment has no
     * FragmentManager any more, it only dismisses. Otherwise success shows a prepaid or postpaid
     * success text, chosen by the app's current profile type, and failure shows the message from
     * the callback.
     */
    private ServiceActivationCallback.ServiceActivationListener mListener = ((isSuccessful, statusCode, statusText, message, extra)
            -> new Handler().post(() -> {
        if (getFragmentManager() != null) {
            if (isSuccessful) {
                showMessageActivationDialog(getString(App.getApplication().getProfileType() == ProfileType.PREPAID
                        ? "text_addon_activation_prepaid_success"
                        : "text_addon_activation_postpaid_success"));
            } else {
                showMessageActivationDialog(message);
            }
        } else
            dismiss();
    }));

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 2 from a child dialog closes this one; other codes are ignored.
        if(requestCode == OK_CODE){
            dismiss();
        }
    }

    private void showMessageActivationDialog(String message) {
        if (getFragmentManager() != null) {
            // Only one InfoDialog is shown at a time: if one already exists under this tag,
            // nothing happens and this dialog stays open.
            InfoDialog infoDialog = (InfoDialog) getFragmentManager().findFragmentByTag("InfoDialog");
            if (infoDialog != null) return;

            infoDialog = InfoDialog.createVerifyPermission(getString("option_status_set_title"),
                    message,
                    App.getApplication().getString("ok"),
                    VERIFY_PERMISSIONS_CODE);

            // The InfoDialog reports to this dialog's target fragment rather than to this dialog,
            // because this dialog is dismissed right after.
            infoDialog.setTargetFragment(getTargetFragment(), VERIFY_PERMISSIONS_CODE);
            infoDialog.show(getFragmentManager(), "InfoDialog");
            // Must be set before dismiss so that onDismiss sees it and skips the no-action result
            // and the no-click event.
            dismissWithoutSendingResult = true;
            this.dismiss();
        }
    }

    /**
     * Builds the dialog with its arguments; the list is stored as a Serializable and is read back
     * as an ArrayList of Option in onCreateDialog.
     */
    public static PromoMultipleOptionDialog create(ArrayList<Option> promoOptions, String optionID, String profileType){
        PromoMultipleOptionDialog fragment = new PromoMultipleOptionDialog();
        Bundle args = new Bundle();
        args.putSerializable(PROMO_OPTION, promoOptions);
        args.putSerializable(PROMO_OPTION_ID, optionID);
        args.putString(PROFILE_TYPE, profileType);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.fragment_promo_multiple_option_dialog_layout, null);
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        // Screen-view events are sent each time the dialog is built, before the arguments are
        // checked.
        mTracker = App.getApplication().getDefaultTracker();
        mTracker.setScreenName("NewYearFixPop-up promo_presented");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        FirebaseLogHelper.screenEvent(getActivity(), "NewYearFixPop-up promo_presented");
        FirebaseLogHelper.screenEvent(getActivity(), "G_popup_Choice_screen");

        Bundle args = getArguments();
        if (args != null) {
            try {
                // If the stored value cannot be cast, options stays null and no package buttons
                // are added.
                options = (ArrayList<Option>) args.getSerializable(PROMO_OPTION);
            } catch (Exception e) {}
            String optionID = args.getString(PROMO_OPTION_ID);
            String profileType = args.getString(PROFILE_TYPE);

            // Marks this option id as already shown through the App object.
            App.getApplication().setPromoOptionShown(optionID);

            // Default texts; the "fixed" and "prepaid" profile types replace them below, while
            // null or any other type keeps them.
            String titleString = getString("text_mb_key_pop_desc");
            String descriptionString = getString("text_mb_key_pop_header");
            String availableString = getString("text_popup_addon_desc_pospaid");
            String descriptionInnerString = getString("text_choose_package_pop_prp");
            String descriptionChannelsString = getString("text_view_package_pop_prp");
            String button1 = getString("text_button1_pop");
            String button2 = getString("text_button2_pop");
            String button3 = getString("text_button3_pop");

            if (profileType!=null) {
                if (profileType.equals("fixed")) {
                    titleString = getString("text_mb_key_fix_desc");
                    descriptionString = getString("text_mb_key_fix_header");
                    availableString = getString("text_popup_addon_desc_fix");
                    descriptionInnerString = getString("Choose_TV_package");
                    descriptionChannelsString = getString("view_TV_package");
                    button1 = getString("text_button1_fix");
                    button2 = getString("text_button2_fix");
                    button3 = getString("text_button3_fix");

                } else if (profileType.equals("prepaid")) {
                    titleString = getString("text_mb_key_prp_desc");
                    descriptionString = getString("text_mb_key_prp_header");
                    availableString = getString("text_popup_addon_desc_prepaid");
                    descriptionInnerString = getString("text_choose_package_pop_prp");
                    descriptionChannelsString = getString("text_view_package_pop_prp");
                    button1 = getString("text_button1_prp");
                    button2 = getString("text_button2_prp");
                    button3 = getString("text_button3_prp");

                }
            }

            // Final copies for the click lambdas, which restore or rebuild the title from them.
            final String titleStringCopy = titleString;
            final String descriptionStringCopy = descriptionString;
            title_text_view = view.findViewById(R.id.title_text_view);
            // The title view shows the title and the header on two lines; package selection and
            // the close icon rewrite it later.
            title_text_view.setText(String.format("%s\n%s", titleString, descriptionString));
            ((TextView) view.findViewById(R.id.available_text_view)).setText(availableString);
            ((TextView) view.findViewById(R.id.description_text_view)).setText(descriptionInnerString);
            ((TextView) view.findViewById(R.id.package_channels_description_text_view)).setText(descriptionChannelsString);
            ((TextView) view.findViewById(R.id.included_channels_text_view)).setText(getString("text_mb_key_TV_channels"));

            details_relative_layout = view.findViewById(R.id.details_relative_layout);
            channels_grid_view = view.findViewById(R.id.channels_grid_view);
            packages_with_description_layout = view.findViewById(R.id.packages_with_description_layout);
            LinearLayout packagesLayout = view.findViewById(R.id.packages_layout);
            // Each option becomes one button whose product list comes from its description.
            if(options!=null) {
                for (Option option : options) {
                    List<String> products = new ArrayList<>();

                    // Products come from the text after a single colon. For example, "Channels: A,
                    // B, C and D." splits into two parts; the second loses its dots and its outer
                    // spaces, giving "A, B, C and D". The ' and ' delimiter splits that into "A,
                    // B, C" and "D", so the products are "A", " B", " C" and "D", because the
                    // comma split does not trim. A description with no colon, or with more than
                    // one, gives no products.
                    if (option.description != null) {
                        String productsDescription = option.description;
                        String[] productsDescriptionArray = productsDescription.split(":");
                        if (productsDescriptionArray.length == 2) {
                            productsDescription = productsDescriptionArray[1];
                            productsDescription = productsDescription.replace(".", "");
                            productsDescription = productsDescription.trim();
                            String delimiter;
                            // The delimiter is the first of two non-English conjunctions found in
                            // the text, or ' and ' otherwise; only the part before the delimiter
                            // and the first part after it are kept.
                            if (productsDescription.contains(" и ")) {
                                delimiter = " и ";
                            } else if (productsDescription.contains(" dhe ")) {
                                delimiter = " dhe ";
                            } else {
                                delimiter = " and ";
                            }

                            productsDescriptionArray = productsDescription.split(delimiter);
                            if (productsDescriptionArray.length > 0) {
                                productsDescription = productsDescriptionArray[0];
                                products.addAll(Arrays.asList(productsDescription.split(",")));
                                if (productsDescriptionArray.length > 1) {
                                    products.add(productsDescriptionArray[1]);
                                }
                            }
                        }
                    }

                    // A null name gives an empty button label.
                    String newPackageButtonText = "";
                    if (option.name != null)
                        newPackageButtonText = option.name;

                    // The title copy is passed as the heading shown above the option name once
                    // this option's button is tapped.
                    inflateButtonIntoLayout(packagesLayout, products, option, newPackageButtonText, titleStringCopy);
                }
            }

            ((ImageView) view.findViewById(R.id.close_image_view)).setOnClickListener(v -> {
                // While the details are open, the close icon acts as back: it returns to the
                // package list and restores the original two-line title. Otherwise it closes the
                // dialog, which runs onDismiss.
                if(details_relative_layout.getVisibility() == View.VISIBLE){
                    details_relative_layout.setVisibility(View.GONE);
                    packages_with_description_layout.setVisibility(View.VISIBLE);
                    title_text_view.setText(String.format("%s\n%s", titleStringCopy, descriptionStringCopy));
                }else{
                    dismiss();
                }
            });

            View yesButton = view.findViewById(R.id.yes_button);
            ((TextView) yesButton.findViewById(R.id.button_text_view)).setText(getString("activate"));
            yesButton.setOnClickListener(v -> {
                // Tapping activate before any package has been chosen does nothing.
                if(currentOption != null) {
                    mTracker.send(new HitBuilders.EventBuilder()
                            .setCategory("ui_action")
                            .setLabel("G_popup_Choice_Activate")
                            .setAction("button_press")
                            .build());
                    FirebaseLogHelper.buttonPressEvent("G_popup_Choice_Activate");
                    activatePromoOption(currentOption);
                }
            });

        }


        // The view is set with zero spacing, and a touch outside cancels the dialog, which also
        // runs onDismiss.
        AlertDialog promoPackageDialog = dialogBuilder.create();
        promoPackageDialog.setView(view, 0, 0, 0, 0);
        promoPackageDialog.setCanceledOnTouchOutside(true);
        promoPackageDialog.setInverseBackgroundForced(true);

        return promoPackageDialog;
    }

    /**
     * Adds one full-width button for an option, with a 30-pixel top margin, but only while the
     * fragment is attached to an activity. The click handler captures this option and its product
     * list, so each button shows and selects its own package.
     */
    private void inflateButtonIntoLayout(LinearLayout packagesLayout, List<String> products, Option option, String newPackageButtonText, String descriptionStringCopy){
        if(getActivity() != null) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.topMargin = 30;
            View newPackageButton = getActivity().getLayoutInflater().inflate(R.layout.item_red_button, null);
            newPackageButton.setLayoutParams(params);
            newPackageButton.setOnClickListener(v -> {
                FirebaseLogHelper.screenEvent(getActivity(), "G_popup_Choice_choose");
                // Shows the given heading above the option name, e.g. the profile title over the
                // package name.
                title_text_view.setText(String.format("%s\n%s", descriptionStringCopy, newPackageButtonText));
                currentOption = option;
                // The cast holds because onCreateDialog, the only caller, always builds products
                // as an ArrayList.
                GridTextViewAdapter gridTextViewAdapter = new GridTextViewAdapter((ArrayList<String>) products);
                // More than 18 products use three columns; 18 or fewer use two.
                channels_grid_view.setLayoutManager(new GridLayoutManager(getContext(),
                        products.size() > 18 ? 3 : 2));
                channels_grid_view.setAdapter(gridTextViewAdapter);

                int paddingLeft = getResources().getDimensionPixelOffset(R.dimen.grid_padding_left);
                int paddingRight = getResources().getDimensionPixelOffset(R.dimen.grid_padding_right);

                // Three columns fill the width with no padding. Two columns get side padding from
                // dimension resources, replaced by a fifth and a tenth of the dialog width once
                // the window has been measured; for example, a 1000-pixel window gives 200 on the
                // left and 100 on the right. A width of 0 or a failed lookup keeps the resource
                // values.
                if (products.size() > 18) {
                    channels_grid_view.setPadding(0, 0, 0, 0);
                } else {
                    try {
                        int viewWidth = getDialog().getWindow().getDecorView().getWidth();
                        if (viewWidth>0) {
                            paddingLeft = viewWidth / 5;
                            paddingRight = viewWidth / 10;
                        }
                    }catch (Exception e){}
                    channels_grid_view.setPadding(paddingLeft, 0, paddingRight, 0);
                }

                // Switches from the package list to the product details.
                details_relative_layout.setVisibility(View.VISIBLE);
                packages_with_description_layout.setVisibility(View.GONE);
            });

            TextView newPackageTextView = newPackageButton.findViewById(R.id.button_text_view);
            // The button label is the option name in upper case.
            newPackageTextView.setText(newPackageButtonText.toUpperCase());
            packagesLayout.addView(newPackageButton);
        }
    }

    private void setA1Bold(String word, TextView topTextView, TextView bottomTextView) {
        String a1 = "";
        String without_bold_text = "";

        if (word.contains("A1")) {
            int index_start = word.indexOf("A1");
            a1 = word.substring(index_start, index_start + 2);
            without_bold_text = word.replaceFirst("A1", "");
            topTextView.setText(a1);
            bottomTextView.setText(without_bold_text);
        }
        else if (word.contains("\u04101")) {
            int index_start = word.indexOf("\u04101");
            a1 = word.substring(index_start, index_start + 2);
            without_bold_text = word.replaceFirst("\u04101", "");
            topTextView.setText(a1);
            bottomTextView.setText(without_bold_text);
        }
    }

    /**
     * Sends the option to the activation loader with status and shouldEnable set to true and
     * charge set to false. The loader runs in this fragment's LoaderManager under id 10, and its
     * callback reports through mListener.
     */
    private void activatePromoOption(Option option){
        Bundle result = new Bundle();
        result.putString("optionID", option.id);
        result.putBoolean("status", true);
        result.putBoolean("charge", false);
        result.putString("type", option.type);
        result.putString("optionName", option.name);
        result.putBoolean("shouldEnable", true);

        ServiceActivationCallback mLoaderActivationCallbacks = new ServiceActivationCallback(getActivity(), LoaderManager.getInstance(this), mListener, false, FirebaseLogHelper.PurchasingOfServicesType.DEFAULT);
        LoaderManager.getInstance(this).initLoader(10, result, mLoaderActivationCallbacks);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        // Skipped when the dialog closed because an InfoDialog took over. On every other close the
        // target fragment gets result code 6 with no data, and the close is logged as a no-click
        // event.
        if (!dismissWithoutSendingResult) {
            if (getTargetFragment() != null) {
                getTargetFragment().onActivityResult(getTargetRequestCode(), PROMO_OPTION_DIALOG_REQUEST_CODE, null);
            }

            mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory("ui_action")
                    .setLabel("NewYearFixPop-up promo_noclick")
                    .setAction("button_press")
                    .build());
            FirebaseLogHelper.buttonPressEvent("NewYearFixPop-up promo_noclick");
        }
    }

    @Override
    public void show(@NonNull FragmentManager fragmentManager, @Nullable String tag) {
        try {
            // Adds the dialog with a plain commit; if the transaction throws, the exception is
            // printed and the dialog is not shown.
            FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.add(this, tag);
            ft.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Looks up an app string by key and returns an empty string if the lookup throws.
     */
    private String getString(String tag){
        String temp = "";
        try {
            temp = App.getApplication().getString(tag);
        }catch (Exception e){
            e.printStackTrace();
        }
        return temp;
    }
}
