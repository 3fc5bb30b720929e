/*
 * Shows a two-step promotional popup: a first panel with an open button cross-fades into a second
 * panel that describes the offered package, and that panel's proceed button starts an activation
 * request. Nearly all text and both background image addresses come from the application's string
 * lookup. Placeholders in that text are filled with the package name from the launching Intent and
 * the user's number from the application. The activation result arrives through mListener and is
 * shown in an InfoDialog. The system back button is ignored, so only the close icon finishes the
 * screen.
 */
package com.tordarel.ecare.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.loader.app.LoaderManager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.tordarel.ecare.App;
import com.tordarel.ecare.R;
import com.tordarel.ecare.fragments.InfoDialog;
import com.tordarel.ecare.network.ServiceActivationCallback;
import com.tordarel.ecare.util.FirebaseLogHelper;

public class CoverBenefitActivity extends AppCompatActivity {
    /**
     * Because initLoader reuses a loader already registered under this id, repeated taps on
     * proceed in the same activity instance reuse the first activation loader instead of creating
     * another.
     */
    private static final int ACTIVATE_LOADER_ID = 0;
    private ImageView background_video;
    private ImageView background_video2;
    private RelativeLayout background_video2_layout;
    /**
     * Filled in onCreate from the Intent extras "bpoName", "promo" and "popupHW"; bpoName fills
     * the text placeholders and promoId is sent as the activated option's id.
     */
    String bpoName = "";
    String promoId = "";
    String popupHW = "";
    private Tracker mTracker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cover_benefit);
        // Clears the popup info held by the application object before this screen builds its own
        // content.
        App.getApplication().setPopupInfo(null);
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
        mTracker = App.getApplication().getDefaultTracker();
        mTracker.setScreenName("Cover Benefit Screen");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        Intent extras = getIntent();
        bpoName = extras.getStringExtra("bpoName");
        promoId = extras.getStringExtra("promo");
        popupHW = extras.getStringExtra("popupHW");
        // Records the promotion option under a fixed key so the application knows this popup has
        // been displayed.
        App.getApplication().setPromoOptionShown("cover_benefit_gift_23");

        background_video = findViewById(R.id.background_video);
        background_video2 = findViewById(R.id.background_video2);
        background_video2_layout = findViewById(R.id.background_video2_layout);
        // The second background stays invisible until fadeInAnimation shows its layout, although
        // its image is loaded after one second.
        background_video2_layout.setVisibility(View.INVISIBLE);

        String bgImageUrl = App.getApplication().getString("popup_bg_img_vid_first_scr_android");
        // A background loads only when the value is non-empty and does not contain "missing"; the
        // isDestroyed check avoids starting a Glide request for a destroyed activity.
        if (!isDestroyed() && !bgImageUrl.contains("missing") && !bgImageUrl.isEmpty()) {
            // The format is chosen by substring: "gif" loads an animated GIF with full disk
            // caching, and "png", "jpg" or "jpeg" loads a static image. Any other value, for
            // example one ending in ".webp", leaves the view empty.
            if (bgImageUrl.contains("gif")) {
                Glide.with(this).asGif().diskCacheStrategy(DiskCacheStrategy.ALL).load(bgImageUrl).into(background_video);
            } else if (bgImageUrl.contains("png") || (bgImageUrl.contains("jpg") || bgImageUrl.contains("jpeg"))) {
                Glide.with(this).load(bgImageUrl).into(background_video);
            }
        }
        // Loads the second-screen background 1000 ms later through the view's message queue, and
        // checks isDestroyed again because the activity may finish within that second.
        background_video2.postDelayed(() -> {
            String bgImageUrl1 = App.getApplication().getString("popup_bg_img_vid_sec_scr_android");
            if (!isDestroyed() && !bgImageUrl1.contains("missing") && !bgImageUrl1.isEmpty()) {
                if (bgImageUrl1.contains("gif")) {
                    Glide.with(this).asGif().diskCacheStrategy(DiskCacheStrategy.ALL).load(bgImageUrl1).into(background_video2);
                } else if (bgImageUrl1.contains("png") || (bgImageUrl1.contains("jpg") || bgImageUrl1.contains("jpeg"))) {
                    Glide.with(this).load(bgImageUrl1).into(background_video2);
                }
            }
        }, 1000);
        // Only the first panel is shown at start; the open button later swaps it for the
        // scrollable package panel.
        LinearLayout open_your_gift_layout = findViewById(R.id.open_your_gift_layout);
        open_your_gift_layout.setVisibility(View.VISIBLE);
        ScrollView gift_package_scroll = findViewById(R.id.gift_package_scroll);
        gift_package_scroll.setVisibility(View.GONE);

        TextView textView = findViewById(R.id.surprise_text_title);
        String title = App.getApplication().getString("popup_hl_first_scr");
        if (!title.contains("missing"))
            textView.setText(title);

        TextView adiitionalInfoView = findViewById(R.id.surprise_package_additional_info);
        adiitionalInfoView.setText(App.getApplication().getString("popup_package_aditional_info"));
        // The extra info line is shown only when the package name contains one of three fixed,
        // case-sensitive substrings; otherwise it takes no space.
        if (bpoName.contains("HBO") || bpoName.contains("Gley") || bpoName.contains("Deezer")){
            adiitionalInfoView.setVisibility(View.VISIBLE);
        } else {
            adiitionalInfoView.setVisibility(View.GONE);
        }

        View openButton = findViewById(R.id.open_button);
        TextView textOpenButton = openButton.findViewById(R.id.button_text_view);
        String btnOpenGift = App.getApplication().getString("popup_btn_first_scr");
        textOpenButton.setText(btnOpenGift);
        openButton.setOnClickListener(view -> fadeOutFadeInAnimation(open_your_gift_layout, gift_package_scroll));

        TextView giftSurprise = findViewById(R.id.surprise_title);
        String title2 = App.getApplication().getString("popup_hl_second_scr");
        giftSurprise.setText(title2);

        TextView giftSuprisePackageName = findViewById(R.id.surprise_package_name);
        // Substitutes the package name into the placeholder and then upper-cases the whole string,
        // including the substituted name.
        String name2 = App.getApplication().getString("popup_package_name_sec_scr").replace("%sXXXXXXXs%", bpoName).toUpperCase();
        giftSuprisePackageName.setText(name2);

        String phone = App.getApplication().getCurrentMsisdnWithPlus();
        // popupHW counts as eligible only when it equals "YES" ignoring case, so a missing extra
        // (null) is treated as not eligible.
        boolean ethernetEligible = popupHW != null && popupHW.equalsIgnoreCase("YES");
        String descriptionString;
        if (ethernetEligible) {
            descriptionString = App.getApplication().getString("popup_desc_sec_screen").replace("%sXXXXXXXs%", bpoName).replace("%sYYYYYYYYYYYs%", phone);

        } else {
            descriptionString = App.getApplication().getString("popup_desc_sec_screen").replace("%sXXXXXXXs%", bpoName).replace("%sYYYYYYYYYYYs%", phone);
        }

        // indexOf finds the first occurrence of the number. For a description "Call +111 now" with
        // phone "+111", start is 5 and the colour span covers characters 5 to 9.
        int start = descriptionString.indexOf(phone);
        SpannableString descriptionSpannableStart = new SpannableString(descriptionString);
        int lavaRedColor = getResources().getColor(R.color.lava_red);
        // highlight the number only when the text actually contains it
        if (start >= 0) {
            descriptionSpannableStart.setSpan(new ForegroundColorSpan(lavaRedColor), start, start + phone.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        TextView giftSuprisePackageDescription = findViewById(R.id.surprise_package_description);
        giftSuprisePackageDescription.setText(descriptionSpannableStart);

        TextView giftSuprisePackagePhoneTitle = findViewById(R.id.surprise_package_phone_title);
        String phoneTitle = App.getApplication().getString("popup_txt_phone_no_sec_src");
        // The label is set and shown only when its text is non-empty; otherwise it keeps whatever
        // visibility the layout gives it.
        if (phoneTitle.isEmpty() == false) {
            giftSuprisePackagePhoneTitle.setText(phoneTitle);
            giftSuprisePackagePhoneTitle.setVisibility(View.VISIBLE);
        }

        TextView giftSuprisePackagePhone = findViewById(R.id.surprise_package_phone);
        String popup_phone_no_sec_src = App.getApplication().getString("popup_phone_no_sec_src");
        if (popup_phone_no_sec_src.isEmpty() == false) {
            // The phone template's placeholder is replaced by the user's number, and the view is
            // shown only when the template is non-empty.
            String phoneNoSecScr = popup_phone_no_sec_src.replace("%sXXXXXXXs%", phone);
            giftSuprisePackagePhone.setText(phoneNoSecScr);
            giftSuprisePackagePhone.setVisibility(View.VISIBLE);
        }

        String giftSurprisePackageValidityText = "";
        // Validity text is used only when popupHW is "NO" ignoring case; for "YES", null or any
        // other value the view is given an empty string.
        if (popupHW != null && popupHW.equalsIgnoreCase("NO")) {
            App.getApplication().getProfileType();
            giftSurprisePackageValidityText = App.getApplication().getString("popup_validity_sec_scr");
        }
        TextView giftSuprisePackageValidity = findViewById(R.id.surprise_package_validity);
        giftSuprisePackageValidity.setText(giftSurprisePackageValidityText);

        View proceedButton = findViewById(R.id.proceed_button);
        TextView proceedButtonTextView = proceedButton.findViewById(R.id.button_text_view);
        String proceed = App.getApplication().getString("popup_btn_sec_scr");
        proceedButtonTextView.setText(proceed);
        proceedButton.setOnClickListener(view -> {
            sendActivatePromo();
        });

        ImageView closePopupButton = findViewById(R.id.close_icon);
        closePopupButton.setOnClickListener(view -> finish());
    }

    /**
     * Builds the activation request for promoId as a free ("charge" false) promotion with status
     * true. ServiceActivationCallback runs it through the loader and reports the outcome to
     * mListener.
     */
    private void sendActivatePromo() {
        Bundle args = new Bundle();
        args.putString("optionID", promoId);
        args.putBoolean("status", true);
        args.putBoolean("charge", false);
        args.putString("type", "promotion");
        args.putString("optionName", bpoName);
        args.putBoolean("shouldEnable", true);
        ServiceActivationCallback callback = new ServiceActivationCallback(this, LoaderManager.getInstance(this), mListener,
                false, FirebaseLogHelper.PurchasingOfServicesType.DEFAULT);
        LoaderManager.getInstance(this).initLoader(ACTIVATE_LOADER_ID, args, callback);
    }

    /**
     * Fades out the first panel and, when that animation ends, hides the panel and chains
     * fadeInAnimation for the package panel.
     */
    private void fadeOutFadeInAnimation(LinearLayout open_your_gift_layout, ScrollView gift_package_scroll) {
        Animation animationFadeOutFaceOut = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
        open_your_gift_layout.startAnimation(animationFadeOutFaceOut);
        animationFadeOutFaceOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                open_your_gift_layout.setVisibility(View.GONE);
                // View alpha multiplies with the fade-in animation's alpha, so while fading in the
                // panel reaches at most 10% opacity until onAnimationEnd restores 1.
                gift_package_scroll.setAlpha(0.1f);
                gift_package_scroll.setVisibility(View.VISIBLE);
                fadeInAnimation(gift_package_scroll);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    private void fadeInAnimation(ScrollView gift_package_scroll) {
        // The backgrounds are swapped as the fade-in starts, so the second image replaces the
        // first at the same moment the package panel appears.
        background_video2_layout.setVisibility(View.VISIBLE);
        background_video.setVisibility(View.GONE);
        Animation animationFadeInFaceIn = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
        gift_package_scroll.startAnimation(animationFadeInFaceIn);
        animationFadeInFaceIn.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Restores full opacity once the animation ends, since the view's own alpha stayed
                // at 0.1 throughout.
                gift_package_scroll.setAlpha(1f);
                gift_package_scroll.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    /**
     * The dialog receives the message plus the listener's description, which is passed in the
     * returnCode parameter, and the fixed tag "close_benefit".
     */
    private void displayActivationDialog (String message, String returnCode) {
        if (getSupportFragmentManager() != null) {
            InfoDialog dialog = InfoDialog.createCoverBenefitDialog(message, returnCode, "close_benefit");
            dialog.show(getSupportFragmentManager(), null);
        }
    }

    /**
     * On success the message is the "option_status_set_title" string. On failure the returned code
     * is itself used as a lookup key for the message. Posting through a Handler on the current
     * thread's looper defers the dialog to a later message instead of showing it inside the
     * callback.
     */
    private final ServiceActivationCallback.ServiceActivationListener mListener =
            (result, iconName, linkURL, description, returnCode) -> {
                new Handler().post(() -> {
                    displayActivationDialog(result ? App.getApplication().getString("option_status_set_title") :
                            App.getApplication().getString(returnCode), description);
                });
            };

    /**
     * The empty body consumes the back press, so the popup can be left only through the close
     * icon.
     */
    @Override
    public void onBackPressed() {
    }
}
