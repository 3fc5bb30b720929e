/*
 * Builds the choice screen shown before login. It fills in the texts by key and underlines the
 * login and forgot-password links. Each link or button replaces fragment_container with the login
 * screen, the store locator, or a RegisterUserMsisdnFragment set to forgot-password, mobile
 * registration or fixed-line registration. Every navigation is added to the back stack so that
 * Back returns here. The host activity is cast to LogInActivity once the activity exists.
 */
package com.tordarel.ecare.fragments;

import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.tordarel.ecare.App;
import com.tordarel.ecare.R;
import com.tordarel.ecare.ui.LogInActivity;
import com.tordarel.ecare.util.FirebaseLogHelper;

public class RegisterChooseScreen extends Fragment {

    /**
     * Takes no arguments, so the screen depends only on App state such as the theme and string
     * table.
     */
    public static RegisterChooseScreen newInstance() {
        RegisterChooseScreen f = new RegisterChooseScreen();
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstance) {
        // Inflates with a null parent, so the layout root is created without the container's
        // layout parameters.
        View mainView = inflater.inflate(R.layout.fragment_register_choose_screen, null);
        init(mainView);
        return mainView;
    }

    private void init(View view) {
        TextView appTitle = view.findViewById(R.id.register_choose_title_text_view);
        appTitle.setText(getString("txt_action_bar_title"));

        TextView registerChoiseLabel = view.findViewById(R.id.register_choose_text_view);
        registerChoiseLabel.setText(getString("type_of_service"));

        SpannableString txtLogIn = new SpannableString(getString("txt_log_in_button_text"));
        // The underline spans the whole label, from 0 to its length, so the text reads as a link.
        txtLogIn.setSpan(new UnderlineSpan(), 0, txtLogIn.length(), 0);

        TextView logInTextView = view.findViewById(R.id.login_text_view);
        logInTextView.setText(txtLogIn);

        logInTextView.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        openLoginFragment();
                    }
                }
        );

        SpannableString txtForgotPassword = new SpannableString(getString("txt_log_in_forgot_password"));
        txtForgotPassword.setSpan(new UnderlineSpan(), 0, txtForgotPassword.length(), 0);

        TextView forgotPasswordTextView = view.findViewById(R.id.forgot_password_text_view);
        forgotPasswordTextView.setText(txtForgotPassword);

        forgotPasswordTextView.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Forgot password reuses the MSISDN registration screen, changing only the
                        // VerificationCase passed to it.
                        openRegistrationFragment(RegisterUserMsisdnFragment.VerificationCase.FORGOT_PASSWORD);
                    }
                }
        );

        //MOBILE SERVICES
        View mobileContractButton = view.findViewById(R.id.button_mobile);
        TextView btnLblContract = mobileContractButton.findViewById(R.id.button_text_view);
        btnLblContract.setText(getString("mobile_convergent"));

        mobileContractButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Both registration buttons log the same category but different tags, so
                        // mobile and fixed registration can be told apart in analytics.
                        FirebaseLogHelper.buttonPressEventWithCategory("Registration", "Registration");
                        openRegistrationFragment(RegisterUserMsisdnFragment.VerificationCase.REGISTRATION);
                    }
                }
        );

        //FIXED SERVICES
        View mobileFixedButton = view.findViewById(R.id.button_fixed);
        TextView btnLblFixed = mobileFixedButton.findViewById(R.id.button_text_view);
        btnLblFixed.setText(getString("fixed_services"));

        mobileFixedButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        FirebaseLogHelper.buttonPressEventWithCategory("Registration_fix", "Registration");
                        openRegistrationFragment(RegisterUserMsisdnFragment.VerificationCase.REGISTRATION_FIXED_NUM);
                    }
                }
        );

        //STORE WRAPPER
        View storesView = view.findViewById(R.id.stores_view);
        storesView.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        openStoresFragment();
                    }
                }
        );

        ImageView storeMap = view.findViewById(R.id.store_map);
        // Only the two named themes set a store image; any other value keeps the image defined in
        // the layout.
        String theme = App.getApplication().getApplicationTheme();
        if (theme.equals("LIGHT_THEME")) {
            storeMap.setImageResource(R.drawable.img_login_stores);
        } else if (theme.equals("DARK_THEME")) {
            storeMap.setImageResource(R.drawable.img_login_stores_dark);
        }

        TextView storesTitleTextView = view.findViewById(R.id.stores_title_text_view);
        storesTitleTextView.setText(getString("shops"));

        TextView storesDescriptionTextView = view.findViewById(R.id.stores_description_text_view);
        storesDescriptionTextView.setText(getString("vip_stores_front_msg"));

        // The label sits inside a nested button layout, so it is found through that container
        // rather than directly.
        TextView btnLblStores = view.findViewById(R.id.open_stores_blue_layout).findViewById(R.id.button_text_view);
        btnLblStores.setText(getString("look"));
    }

    @Override
    public void onActivityCreated(Bundle createdInstance) {
        super.onActivityCreated(createdInstance);

        // The cast assumes the host is a LogInActivity; any other host throws ClassCastException
        // here.
        if (getActivity() != null) {
            ((LogInActivity) getActivity()).setOnStartScrollAttributs(false);
        }
    }

    /**
     * Replaces the current screen and adds the change to the back stack; when there is no fragment
     * manager the new fragment is dropped.
     */
    private void openLoginFragment() {
        Fragment loginFragment = new LogInFragment();
        if (getFragmentManager() == null) {
            return;
        }

        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(R.id.fragment_container, loginFragment);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    private void openStoresFragment() {
        Fragment storesFragment = new StoreLocatorFragment();
        if (getFragmentManager() == null) {
            return;
        }

        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(R.id.fragment_container, storesFragment);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    /**
     * Same replace-and-back-stack step as openLoginFragment, with the registration screen built
     * for the chosen VerificationCase.
     */
    private void openRegistrationFragment(RegisterUserMsisdnFragment.VerificationCase verificationCase) {
        RegisterUserMsisdnFragment registerUserMsisdnFragment = RegisterUserMsisdnFragment.create(verificationCase);
        if (getFragmentManager() == null) {
            return;
        }

        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(R.id.fragment_container, registerUserMsisdnFragment);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    /**
     * Looks up texts by string key through App, as the recharge screen does.
     */
    private String getString(String key) {
        return App.getApplication().getString(key);
    }
}
