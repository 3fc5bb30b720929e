/*
 * Shows a two-step promotion popup and requests activation of that promotion as soon as it opens.
 * onCreate reads the promotion id, name and hardware flag from the intent, starts the activation
 * loader, marks the promo as shown and fills both screens from app text lookups. The first screen
 * plays a full GIF; its button fades that screen out and fades the gift screen in, swapping to a
 * looping background GIF that was loaded a second after start. The gift screen's button returns
 * result code 1 and closes the popup, and Back does nothing. Each step sends a screen or button
 * event to the analytics Tracker and FirebaseLogHelper.
 */
package com.tordarel.ecare.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.loader.app.LoaderManager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.tordarel.ecare.App;
import com.tordarel.ecare.R;
import com.tordarel.ecare.model.ProfileType;
import com.tordarel.ecare.network.ServiceActivationCallback;
import com.tordarel.ecare.util.FirebaseLogHelper;

public class NewYearActivity extends AppCompatActivity {

    /**
     * Loader id for the activation request; initLoader with an id already in use reuses that
     * loader instead of starting a new one.
     */
    private static final int ACTIVATE_LOADER_ID = 0;
    private ImageView background_video;
    private ImageView background_video2;
    private RelativeLayout background_video2_layout;

    private Tracker mTracker;
    /**
     * Intent extras, filled in onCreate before any text uses them. bpoName replaces the name
     * placeholder, and popupHW picks between text variants by "YES" or "NO".
     */
    String bpoName = "";
    String promoId = "";
    String popupHW = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_new_year);
        App.getApplication().setPopupInfo(null);
        if (getSupportActionBar() != null)
            getSupportActionBar().hide();

        mTracker = App.getApplication().getDefaultTracker();
        mTracker.setScreenName("Presentment_NY_popup_screen1");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        FirebaseLogHelper.screenEvent(NewYearActivity.this, "Presentment_NY_popup_screen1");

        Intent myIntent = getIntent(); // gets the previously created intent
        bpoName = myIntent.getStringExtra("bpoName");
        promoId = myIntent.getStringExtra("promo");
        popupHW = myIntent.getStringExtra("popupHW");
        // Runs before any view is set up, so the activation request goes out whether or not the
        // user taps anything.
        sendActivatePromo();

        background_video = findViewById(R.id.background_video);
        background_video2 = findViewById(R.id.background_video2);
        background_video2_layout = findViewById(R.id.background_video2_layout);
        background_video2_layout.setVisibility(View.INVISIBLE);

        // A lookup result containing "missing" is treated as having no value and is replaced by a
        // built-in GIF address.
        String ny_full_android = App.getApplication().getString("ny_full_android");
        if (ny_full_android.contains("missing"))
            ny_full_android = "https://media.example/videoFULL.gif";

        // GIF request that keeps both the source data and the decoded result in Glide's disk
        // cache.
        RequestBuilder<GifDrawable> thumbnail = Glide.with( this )
                .asGif()
                .diskCacheStrategy(DiskCacheStrategy.ALL);

        thumbnail.load(ny_full_android).into(background_video);


        // The looping background GIF loads 1000 ms later, unless the screen is gone by then. Its
        // layout stays invisible until fadeInAnimation swaps it in for the full GIF.
        background_video2.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Glide rejects a destroyed activity as its context, hence this guard.
                if (isDestroyed()) return;

                String ny_background_android = App.getApplication().getString("ny_background_android");
                if (ny_background_android.contains("missing"))
                    ny_background_android = "https://media.example/videoBG.gif";

                RequestBuilder<GifDrawable> thumbnail = Glide.with( NewYearActivity.this )
                        .asGif()
                        .diskCacheStrategy(DiskCacheStrategy.ALL);
                thumbnail.load(ny_background_android).into(background_video2);
            }
        }, 1000);

        // Start state: the intro screen is shown and the gift screen is removed from the layout.
        final LinearLayout open_your_gift_layout = findViewById(R.id.open_your_gift_layout);
        open_your_gift_layout.setVisibility(View.VISIBLE);
        final ScrollView gift_package_scroll = findViewById(R.id.gift_package_scroll);
        gift_package_scroll.setVisibility(View.GONE);

        TextView surprise_text_title = findViewById(R.id.surprise_text_title);
        surprise_text_title.setText(App.getApplication().getString("intro_text_first_screen"));
        TextView open_button = findViewById(R.id.open_button);
        open_button.setText(App.getApplication().getString("button_first_screen"));

        // Only starts the transition; the screen view for the gift screen is logged later, when
        // its fade-in ends.
        open_button.setOnClickListener(view -> {
            fadeOutFadeInAnimation(open_your_gift_layout, gift_package_scroll);
            mTracker.send(new HitBuilders.EventBuilder().setCategory("ui_action").setLabel("Activate_NY_screen1").setAction("button_press").build());
            FirebaseLogHelper.buttonPressEvent("Activate_NY_screen1");
        });

        TextView surprise_title = findViewById(R.id.surprise_title);
        surprise_title.setText(App.getApplication().getString("subject_second_screen"));

        TextView surprise_package_name = findViewById(R.id.surprise_package_name);
        // The name placeholder is replaced before upper-casing, so the promotion name is shown in
        // capitals too.
        surprise_package_name.setText(App.getApplication().getString("package_name_second_screen").replace("%sXXXXXXXs%", bpoName).toUpperCase());

        TextView surprise_package_description = findViewById(R.id.surprise_package_description);
        String msisdn = App.getApplication().getCurrentMsisdnWithPlus();
        // popupHW equal to "YES" in any case selects the hardware text; null or any other value
        // selects the benefit text. Both get the promotion name and the number with its plus sign
        // substituted.
        String description = App.getApplication().getString(popupHW != null && popupHW.equalsIgnoreCase("YES") ? "hw_name_second_screen" : "intro_benefit_second_screen").replace("%sXXXXXXXs%", bpoName).replace("%sYYYYYYYYYYYs%", msisdn);
        // First place the number appears. For a 12-character number found at 20, the red span
        // covers 20 to 32, end exclusive.
        int i = description.indexOf(msisdn);
        Spannable WordtoSpan = new SpannableString(description);
        // Highlight the phone number only when the text contains it
        if (i >= 0) {
            WordtoSpan.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.lava_red)), i, i + msisdn.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        surprise_package_description.setText(WordtoSpan);

        TextView surprise_package_validity = findViewById(R.id.surprise_package_validity);
        String validityStatus = "";
        // Validity text appears only when popupHW is "NO" in any case, using the prepaid wording
        // for PREPAID profiles and the postpaid wording for all others; otherwise the field is set
        // to empty text.
        if (popupHW != null && popupHW.equalsIgnoreCase("NO")) {
            boolean isPrepaid = App.getApplication().getProfileType() == ProfileType.PREPAID;
            validityStatus = App.getApplication().getString(isPrepaid ? "text_popup_addon_desc_prepaid" : "text_popup_addon_desc_pospaid");
        }
        surprise_package_validity.setText(validityStatus);

        TextView proceed_button = findViewById(R.id.proceed_button);
        proceed_button.setText(App.getApplication().getString("button_second_screen"));
        proceed_button.setOnClickListener(view -> {
            mTracker.send(new HitBuilders.EventBuilder().setCategory("ui_action").setLabel("Activate_NY_screen2").setAction("button_press").build());
            FirebaseLogHelper.buttonPressEvent("Activate_NY_screen2");
            // Result code 1 reports the proceed tap to the launching activity.
            setResult(1);
            finish();
        });
    }

    /**
     * Not calling super keeps the popup open; finish is called only from the proceed button.
     */
    @Override
    public void onBackPressed() {
        // Back navigation is disabled on this screen
    }

    /**
     * Asks ServiceActivationCallback, through the loader, to enable the promotion as a promotion
     * with no charge. The promo is marked shown right after the loader starts, not after any
     * reply.
     */
    private void sendActivatePromo() {
        Bundle extras = new Bundle();
        extras.putString("optionID", promoId);
        extras.putBoolean("status", true);
        extras.putBoolean("charge", false);
        extras.putString("type", "promotion");
        extras.putString("optionName", bpoName);
        extras.putBoolean("shouldEnable", true);

        ServiceActivationCallback serviceActivationCallback = new ServiceActivationCallback(this, LoaderManager.getInstance(NewYearActivity.this), mListener, false, FirebaseLogHelper.PurchasingOfServicesType.DEFAULT);
        LoaderManager.getInstance(NewYearActivity.this).initLoader(ACTIVATE_LOADER_ID, extras, serviceActivationCallback);

        App.getApplication().setPromoOptionShown(promoId);

    }

    private final ServiceActivationCallback.ServiceActivationListener mListener = (success, optionID, type, name, error) -> new Handler().post(() -> {
    });


    /**
     * First half of the transition: once the intro has faded out it is removed, and the gift
     * screen is made visible at alpha 0.1 and handed to fadeInAnimation.
     */
    private void fadeOutFadeInAnimation( LinearLayout open_your_gift_layout,  ScrollView gift_package_scroll) {

        android.view.animation.Animation Fade_Out_Animation = AnimationUtils.loadAnimation(NewYearActivity.this, android.R.anim.fade_out);
        open_your_gift_layout.startAnimation(Fade_Out_Animation);

        Fade_Out_Animation.setAnimationListener(new android.view.animation.Animation.AnimationListener() {

            @Override

            public void onAnimationEnd(android.view.animation.Animation animation) {

                open_your_gift_layout.setVisibility(View.GONE);
                gift_package_scroll.setAlpha(0.1f);
                gift_package_scroll.setVisibility(View.VISIBLE);

                fadeInAnimation( gift_package_scroll );

            }

            @Override

            public void onAnimationRepeat(android.view.animation.Animation animation) {

            }

            @Override

            public void onAnimationStart(android.view.animation.Animation animation) {

            }

        });

    }

    /**
     * Second half: the full GIF is dropped and the looping GIF's layout is shown when the fade
     * starts, not when it ends.
     */
    private void fadeInAnimation( ScrollView gift_package_scroll) {

        background_video2_layout.setVisibility(View.VISIBLE);
        background_video.setVisibility(View.GONE);
        android.view.animation.Animation Fade_In_Animation = AnimationUtils.loadAnimation(NewYearActivity.this, android.R.anim.fade_in);
        gift_package_scroll.startAnimation(Fade_In_Animation);

        Fade_In_Animation.setAnimationListener(new android.view.animation.Animation.AnimationListener() {

            @Override

            public void onAnimationEnd(android.view.animation.Animation animation) {

                // The 0.1 alpha set before the fade stays on the view during the animation, so
                // setting 1 here is what brings the gift screen to full opacity.
                gift_package_scroll.setAlpha(1f);
                gift_package_scroll.setVisibility(View.VISIBLE);
                mTracker = App.getApplication().getDefaultTracker();
                mTracker.setScreenName("Presentment_NY_popup_screen2");
                mTracker.send(new HitBuilders.ScreenViewBuilder().build());
                FirebaseLogHelper.screenEvent(NewYearActivity.this, "Presentment_NY_popup_screen2");
            }

            @Override

            public void onAnimationRepeat(android.view.animation.Animation animation) {

            }

            @Override

            public void onAnimationStart(android.view.animation.Animation animation) {

            }

        });

    }

}
