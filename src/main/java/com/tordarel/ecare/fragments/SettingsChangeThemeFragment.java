/*
 * Shows three theme choices (default, dark and light), marks the one currently stored in the App
 * instance, and stores a new choice when one of them is tapped. onCreate fetches the analytics
 * tracker, onAttach requires the host to implement OnScrollChangedCallback, and onCreateView reads
 * the stored theme, binds the views, wires the click handlers and marks the matching image. A tap
 * goes to changeTheme, which updates the images, saves the enum name as the theme string, raises
 * two App flags, sends two analytics events and posts a back-stack pop. Between onResume and
 * onPause, a scroll listener forwards the scroll view's offsets to the host.
 */
package com.tordarel.ecare.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.tordarel.ecare.App;
import com.tordarel.ecare.R;
import com.tordarel.ecare.ui.MainActivity;
import com.tordarel.ecare.util.FirebaseLogHelper;
import com.tordarel.ecare.util.OnScrollChangedCallback;

public class SettingsChangeThemeFragment extends Fragment {
    /**
     * Captured when the fragment is constructed; used to read the stored theme string in
     * onCreateView and to write it in changeTheme.
     */
    private final App app = App.getApplication();

    /**
     * Holds an enum constant name such as "DARK_THEME", because changeTheme stores
     * AppTheme.toString() and setRadioButtons compares against the same strings.
     */
    private String chosenAppTheme;
    private ImageView defaultThemeRadioButton;
    private ImageView darkThemeRadioButton;
    private ImageView lightThemeRadioButton;
    private TextView defaultThemeButton;
    private FrameLayout lightThemeLayout;
    private FrameLayout defaultThemeLayout;
    private TextView darkThemeButton;
    private TextView lightThemeButton;
    private FrameLayout darkThemeLayout;
    private ScrollView mainScrollView;
    private LinearLayout changeThemeTitleLayout;
    private TextView titleTextView;
    private View titleSeparator;
    private TextView changeThemeTitle;
    /**
     * Assigned in onAttach and cleared in onDetach; both the scroll listener and onResume call
     * through it.
     */
    private OnScrollChangedCallback mCallback;
    /**
     * Only the back-stack pop is posted here, and onPause drops anything still pending.
     */
    private Handler mHandler = new Handler();
    /**
     * Set in onCreate, so it exists before onResume and before any click can reach changeTheme.
     */
    private Tracker mTracker;

    /**
     * Passes the scroll view's current x and y offsets to the host on every scroll change; it is
     * added in onResume and removed in onPause, so it only fires while the fragment is resumed.
     */
    private ViewTreeObserver.OnScrollChangedListener onScrollChangedListener = new ViewTreeObserver.OnScrollChangedListener() {
        @Override
        public void onScrollChanged() {
            mCallback.onScrollListener(mainScrollView, mainScrollView.getScrollX(), mainScrollView.getScrollY());
        }
    };

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated without a parent; the view is returned to the fragment manager, which attaches
        // it.
        View view = inflater.inflate(R.layout.fragment_settings_change_theme, null);
        chosenAppTheme = app.getApplicationTheme();
        mainScrollView = view.findViewById(R.id.main_scroll_view);
        // setupViews must run first, because setViewHandlers and setRadioButtons use the fields it
        // fills.
        setupViews(view);
        setViewHandlers();
        setRadioButtons(chosenAppTheme);
        return view;
    }

    private void setupViews(View view) {
        titleTextView = view.findViewById(R.id.title_text_view);
        // Calls the private key-based helper at the end of the class, not Fragment's resource-id
        // getString; the text comes from the App instance.
        titleTextView.setText(getString("change_theme_button"));
        changeThemeTitle = view.findViewById(R.id.change_theme_title);
        changeThemeTitle.setText(getString("change_theme_button"));
        changeThemeTitleLayout = view.findViewById(R.id.change_theme_title_layout);
        lightThemeLayout = view.findViewById(R.id.light_theme_layout);
        darkThemeLayout = view.findViewById(R.id.dark_theme_layout);
        defaultThemeLayout = view.findViewById(R.id.default_theme_layout);
        lightThemeRadioButton = view.findViewById(R.id.light_theme_radio_button);
        darkThemeRadioButton = view.findViewById(R.id.dark_theme_radio_button);
        defaultThemeRadioButton = view.findViewById(R.id.default_theme_radio_button);
        darkThemeButton = view.findViewById(R.id.dark_theme_button);
        lightThemeButton = view.findViewById(R.id.light_theme_button);
        defaultThemeButton = view.findViewById(R.id.default_theme_button);
        titleSeparator = view.findViewById(R.id.change_theme_title_separator);
    }

    private void setViewHandlers() {

        darkThemeButton.setText(getString("dark_theme"));
        darkThemeButton.setOnClickListener(view -> {
            if (getActivity() != null) {
                ((MainActivity) getActivity()).closeHeaderNavigationMenu();
            }
            changeTheme(AppTheme.DARK_THEME);
        });

        lightThemeButton.setText(getString("light_theme"));
        lightThemeButton.setOnClickListener(view -> {
            if (getActivity() != null) {
                ((MainActivity) getActivity()).closeHeaderNavigationMenu();
            }
            changeTheme(AppTheme.LIGHT_THEME);
        });

        // Set as a fixed literal rather than through the key lookup, so this label stays the same
        // in every language.
        defaultThemeButton.setText("Default theme");
        defaultThemeButton.setOnClickListener(view -> {
            if (getActivity() != null) {
                ((MainActivity) getActivity()).closeHeaderNavigationMenu();
            }
            changeTheme(AppTheme.DEFAULT_THEME);
        });
    }

    /**
     * Three separate checks against distinct enum names, so at most one branch applies; a stored
     * value such as "LIGHT_THEME" marks only the light image, and a value matching none leaves
     * every image as inflated.
     */
    private void setRadioButtons(String theme) {
        if (theme.equals(AppTheme.LIGHT_THEME.toString())) {
            lightThemeRadioButton.setImageDrawable(getResources().getDrawable(R.drawable.xml_red_circle));
            defaultThemeRadioButton.setImageDrawable(getResources().getDrawable(R.drawable.xml_gray_ring));
            darkThemeRadioButton.setImageDrawable(getResources().getDrawable(R.drawable.xml_gray_ring));
        }
        if (theme.equals(AppTheme.DARK_THEME.toString())){
            lightThemeRadioButton.setImageDrawable(getResources().getDrawable(R.drawable.xml_gray_ring));
            defaultThemeRadioButton.setImageDrawable(getResources().getDrawable(R.drawable.xml_gray_ring));
            darkThemeRadioButton.setImageDrawable(getResources().getDrawable(R.drawable.xml_red_circle));
        }
        if (theme.equals(AppTheme.DEFAULT_THEME.toString())){
            lightThemeRadioButton.setImageDrawable(getResources().getDrawable(R.drawable.xml_gray_ring));
            defaultThemeRadioButton.setImageDrawable(getResources().getDrawable(R.drawable.xml_red_circle));
            darkThemeRadioButton.setImageDrawable(getResources().getDrawable(R.drawable.xml_gray_ring));
        }
    }

    private enum AppTheme {
        DEFAULT_THEME, DARK_THEME, LIGHT_THEME
    }

    /**
     * Sets the images the same way setRadioButtons would for the chosen theme, then saves that
     * theme's enum name through the App instance.
     */
    private void changeTheme(AppTheme theme) {
        switch(theme) {
            case DEFAULT_THEME:
                defaultThemeRadioButton.setImageDrawable(getResources().getDrawable(R.drawable.xml_red_circle));
                lightThemeRadioButton.setImageDrawable(getResources().getDrawable(R.drawable.xml_gray_ring));
                darkThemeRadioButton.setImageDrawable(getResources().getDrawable(R.drawable.xml_gray_ring));
                app.setApplicationTheme(AppTheme.DEFAULT_THEME.toString());
                break;
            case DARK_THEME:
                darkThemeRadioButton.setImageDrawable(getResources().getDrawable(R.drawable.xml_red_circle));
                lightThemeRadioButton.setImageDrawable(getResources().getDrawable(R.drawable.xml_gray_ring));
                defaultThemeRadioButton.setImageDrawable(getResources().getDrawable(R.drawable.xml_gray_ring));
                app.setApplicationTheme(AppTheme.DARK_THEME.toString());
                break;
            case LIGHT_THEME:
                lightThemeRadioButton.setImageDrawable(getResources().getDrawable(R.drawable.xml_red_circle));
                darkThemeRadioButton.setImageDrawable(getResources().getDrawable(R.drawable.xml_gray_ring));
                defaultThemeRadioButton.setImageDrawable(getResources().getDrawable(R.drawable.xml_gray_ring));
                app.setApplicationTheme(AppTheme.LIGHT_THEME.toString());
                break;
            default:
                break;
        }
        // Both flags are raised on the App instance after each of the three choices.
        App.getApplication().setBiometricUnlockPassed(true);
        App.getApplication().setThemeChanged(true);
        // Two events go out for every change: one under category "Povekje" and one with the
        // "Change_theme_click_GA4" label.
        mTracker.send(new HitBuilders.EventBuilder().setCategory("Povekje").setLabel("Change theme").setAction("Theme").build());
        mTracker.send(new HitBuilders.EventBuilder().setCategory("ui_action").setAction("button_press")
                .setLabel("Change_theme_click_GA4").build());
        // The pop is posted rather than run inline, so it happens after the click handler returns;
        // if the fragment pauses first, onPause removes it and the screen stays open.
        mHandler.post(() -> {
            getFragmentManager().popBackStack();
        });
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // A host that does not implement the callback makes attach throw, so this fragment can
        // only live in such a host.
        if (context instanceof OnScrollChangedCallback) {
            mCallback = (OnScrollChangedCallback) context;
        } else {
            throw new RuntimeException("Must implement callback");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCallback = null;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        // Only delegates to the superclass.
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mTracker = App.getApplication().getDefaultTracker();
    }

    @Override
    public void onResume() {
        super.onResume();
        mainScrollView.getViewTreeObserver().addOnScrollChangedListener(onScrollChangedListener);
        // Reports offset 0,0 right away so the host starts from the top-of-scroll state before any
        // scroll event arrives.
        mCallback.onScrollListener(mainScrollView, 0, 0);
        mTracker.setScreenName("Change Theme Screen");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        FirebaseLogHelper.screenEvent(getActivity(), "Change Theme Screen");
    }

    @Override
    public void onPause() {
        // Clears the posted back-stack pop and any other pending posts before the listener is
        // removed.
        mHandler.removeCallbacksAndMessages(null);
        mainScrollView.getViewTreeObserver().removeOnScrollChangedListener(onScrollChangedListener);
        super.onPause();
    }

    /**
     * Resolves a string key through the App instance; changeTheme's posted work and all labels
     * except "Default theme" go through here.
     */
    private String getString(String key) {
        return App.getApplication().getString(key);
    }
}
