/*
 * A screen the caller must get past: it is started for a result through startActivity and finishes
 * with one of the three RESULT_ codes. It unlocks either by a four-box lock code, checked in
 * onLockCodeAvailable against the code stored in App, or by a biometric prompt whose outcome
 * reaches onSuccess or onError. The request code and App's biometric and lock-code settings decide
 * in onCreate which path is offered first. The lock code layout stays invisible until that path is
 * chosen, directly or as the fallback in onError.
 */
package com.tordarel.ecare.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.tordarel.ecare.App;
import com.tordarel.ecare.R;
import com.tordarel.ecare.fragments.BiometricDialog;
import com.tordarel.ecare.fragments.FingerprintDialog;
import com.tordarel.ecare.util.Constants;
import com.tordarel.ecare.util.KeyboardUtil;

public class LockScreenActivity extends AppCompatActivity implements FingerprintDialog.FingerprintAuthenticationListener {

    /**
     * Result codes set through setResult and read by the caller when this screen finishes.
     */
    public static final int RESULT_LOCK_CODE_CORRECT = 0;

    public static final int RESULT_LOCK_CODE_INCORRECT = 1;
    public static final int RESULT_MAX_INCORRECT_LOCK_CODE_ENTRIES_REACHED = 2;

    /**
     * Extra keys shared by startActivity and onCreate.
     */
    private static final String ALLOW_BACK_KEY = "allow_back";
    private static final String REQUEST_CODE_KEY = "request_code";

    private LockCodeField mLockCodeField;

    private boolean mShouldAllowBack;

    /**
     * Counts wrong codes in a row; it is reset only when the limit is hit.
     */
    private int mIncorrectLockCodeEntryCount = 0;
    private TextView mTextViewForgotPassword, mTextViewVipStoresTitle;
    private TextView mTextViewLogIn, loginTextView;
    /**
     * Stays -1 when no extras arrive, which sends onCreate to its default branch.
     */
    private int requestCode = -1;
    private LinearLayout unlock_layout;
    private ImageView header_button;

    public enum AllowBack {

        YES,
        NO
    }

    public static void startActivity(Activity activity, int intentCode, AllowBack allowBack) {

        Intent intent = new Intent(activity, LockScreenActivity.class);
        // The choice travels as its ordinal. The same code is passed both as the request code and
        // as an extra, so this screen can tell why it was opened.
        intent.putExtra(ALLOW_BACK_KEY, allowBack.ordinal());
        intent.putExtra(REQUEST_CODE_KEY, intentCode);
        activity.startActivityForResult(intent, intentCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_lock_screen);

        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            // getInt returns 0 for a missing key, and YES has ordinal 0, so an absent allow_back
            // entry still allows back. With no extras at all, the flag stays false.
            mShouldAllowBack = extras.getInt(ALLOW_BACK_KEY) == AllowBack.YES.ordinal();
            requestCode = extras.getInt(REQUEST_CODE_KEY);
        }

        TextView enterLockCodeTextView = findViewById(R.id.enter_lock_code_text);
        // This getString is the private overload below, which looks keys up through App rather
        // than in resources.
        enterLockCodeTextView.setText(getString("enter_lock_code"));
        mTextViewForgotPassword = findViewById(R.id.textView_forgot_password);
        mTextViewForgotPassword.setText(getString("txt_log_in_forgot_password"));
        mTextViewForgotPassword.setPaintFlags(mTextViewForgotPassword.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        mTextViewLogIn = findViewById(R.id.textView_log_in);
        mTextViewLogIn.setText(getString("txt_log_in_button_text"));
        mTextViewLogIn.setPaintFlags(mTextViewLogIn.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        mTextViewVipStoresTitle = findViewById(R.id.stores_title_text_view);
        mTextViewVipStoresTitle.setText(getString("shops"));
        findViewById(R.id.support_image_view_backgground).setVisibility(View.GONE);


        unlock_layout = findViewById(R.id.unlock_layout);
        // Hidden until a lock-code path makes it visible.
        unlock_layout.setVisibility(View.INVISIBLE);
        TextView descriptionTextView = findViewById(R.id.stores_description_text_view);
        descriptionTextView.setText(getString("vip_stores_front_msg"));
        loginTextView = findViewById(R.id.login_text_view);
        loginTextView.setText(getString("lock_screen"));
        View openStoresLayout = findViewById(R.id.open_stores_blue_layout);
        TextView openStoresTextView = openStoresLayout.findViewById(R.id.button_text_view);
        openStoresTextView.setText(getString("look"));
        // Must run before the branch below, which uses mLockCodeField.
        setViewHandlers();
        ImageView background = findViewById(R.id.background_imageView);
        try {
            background.setImageDrawable(getResources().getDrawable(R.drawable.img_lock_screen));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // With REQUEST_CODE_MODIFY_LOCK_CODE_PIN the lock code boxes are shown at once; with the
        // biometric modify code the prompt opens.
        if (requestCode == MainActivity.REQUEST_CODE_MODIFY_LOCK_CODE_PIN) {
            unlock_layout.setVisibility(View.VISIBLE);
            mLockCodeField.requestFocus();
            Log.d("keyboard", "REQUEST_CODE_MODIFY_LOCK_CODE_PIN");
            KeyboardUtil.showKeyboard(this);
        }  else if (requestCode == MainActivity.REQUEST_CODE_MODIFY_LOCK_CODE_BIOMETRIC)
            openFingerPrintDialog();
        else {
            // Otherwise biometric unlock comes first. The lock code is shown only when biometrics
            // are off and a code is active; with neither, the screen offers just the links.
            App application = (App) getApplication();
            if (application.isBiometricUnlockEnabled())
                openFingerPrintDialog();
            else {
                if (application.isLockCodeActive()) {
                    Log.d("keyboard", "no lock code but lockcodeactive true");
                    unlock_layout.setVisibility(View.VISIBLE);
                    mLockCodeField.requestFocus();
                    KeyboardUtil.showKeyboard(this);
                }
            }
        }

        header_button = findViewById(R.id.header_button);
        ImageView store_map_image = findViewById(R.id.store_map);
        String applicationTheme = App.getApplication().getApplicationTheme();
        // Any theme other than these two leaves the layout's own map image.
        if (applicationTheme.equals("LIGHT_THEME")) {
            store_map_image.setImageResource(R.drawable.img_login_stores);

        } else if (applicationTheme.equals("DARK_THEME")) {
            store_map_image.setImageResource(R.drawable.img_login_stores_dark);

        }
    }

    private void openFingerPrintDialog() {
        if (getSupportFragmentManager() == null) return;
        // The platform BiometricPrompt exists from API 28. Older devices get FingerprintDialog,
        // which reports back through this activity's onSuccess and onError.
        if (Build.VERSION.SDK_INT >= 28) {
            BiometricDialog biometricDialog = new BiometricDialog();
            CancellationSignal cancellationSignal = biometricDialog.getCancellationSignal();
            String cancelText = getString("cancel");
            // Falls back to another key when "cancel" gives nothing usable, that is null, empty,
            // or text containing "missing".
            if (cancelText == null || cancelText.isEmpty() || cancelText.toLowerCase().contains("missing"))
                cancelText = getString("popup_cancel_button");
            // Help, error and failure all lead to onError; help and success also cancel the
            // signal.
            biometricDialog.displayBiometricPrompt(this, getString("unlock_the_screen_fingerprint_recognized"), "Unlock your app", cancelText, cancellationSignal, new BiometricPrompt.AuthenticationCallback() {
                @Override
                public void onAuthenticationError(int errorCode, @NonNull CharSequence errString) {
                    super.onAuthenticationError(errorCode, errString);
                    onError();
                }

                @Override
                public void onAuthenticationHelp(int helpCode, @NonNull CharSequence helpString) {
                    super.onAuthenticationHelp(helpCode, helpString);
                    cancellationSignal.cancel();
                    onError();
                }

                @Override
                public void onAuthenticationSucceeded(@NonNull BiometricPrompt.AuthenticationResult result) {
                    super.onAuthenticationSucceeded(result);
                    cancellationSignal.cancel();
                    onSuccess();
                }

                @Override
                public void onAuthenticationFailed() {
                    super.onAuthenticationFailed();
                    onError();
                }
            });

        } else {
            FingerprintDialog fingerprintDialog = FingerprintDialog.create("Touch ID for Mojot A1", "Unlock your app", LockScreenActivity.this);
            fingerprintDialog.show(getSupportFragmentManager(), "fragmentDialog");
        }
    }

    private String getString(String key) {
        return ((App) getApplication()).getString(key);
    }

    @Override
    public void onBackPressed() {
        // When back is allowed, the caller gets RESULT_LOCK_CODE_INCORRECT. Otherwise
        // finishAffinity closes this screen together with the activities below it in the task.
        if (mShouldAllowBack) {

            notifyLockCodeIncorrect();
            finish();

        } else {

            finishAffinity();
        }
    }

    private void setViewHandlers() {
        // The box container is lock_code_field, and a complete code goes straight to
        // onLockCodeAvailable.
        mLockCodeField = LockCodeField.attach((ViewGroup) findViewById(R.id.lock_code_field), new LockCodeField.Listener() {

            public void onLockCodeEntered(String lockCode) {

                onLockCodeAvailable(lockCode);
            }
        });
        mTextViewForgotPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openForgotPasswordFragment();
            }
        });
        mTextViewLogIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openLogInFragment();
            }
        });
        LinearLayout storesMainLayout = findViewById(R.id.stores_main_layout);
        storesMainLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openStoresFragment();
            }
        });
        ImageView supportImageView = findViewById(R.id.support_image_view);
        supportImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openSupportFragment();
            }
        });
        View storesView = findViewById(R.id.stores_view);
        storesView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openStoresFragment();
            }
        });
    }

    private void openForgotPasswordFragment() {
        // Each link opens LogInActivity above this screen without finishing it, so going back
        // returns here.
        Intent intent = new Intent(this, LogInActivity.class);
        intent.putExtra("showFragment", "forgotPassword");
        startActivity(intent);
    }

    private void openLogInFragment() {
        Intent intent = new Intent(this, LogInActivity.class);
        intent.putExtra("showFragment", "logIn");
        startActivity(intent);
    }

    private void openStoresFragment() {
        Intent intent = new Intent(this, LogInActivity.class);
        intent.putExtra("showFragment", "stores");
        startActivity(intent);
    }

    private void openSupportFragment() {
        Intent intent = new Intent(this, LogInActivity.class);
        intent.putExtra("showFragment", "support");
        startActivity(intent);
    }

    private void onLockCodeAvailable(String lockCode) {

        String correctLockCode = ((App) getApplication()).getLockCode();

        // A null stored code never equals the entry, so every attempt then counts as wrong.
        if (lockCode.equals(correctLockCode)) {

            notifyLockCodeCorrect(RESULT_LOCK_CODE_CORRECT);
            finish();

        } else {

            mIncorrectLockCodeEntryCount++;

            // On the wrong entry that brings the count to
            // Constants.MAX_INCORRECT_LOCK_CODE_ENTRIES, the count is reset and the screen closes
            // with the max-entries result. Earlier misses only show a toast and reset the boxes.
            if (mIncorrectLockCodeEntryCount == Constants.MAX_INCORRECT_LOCK_CODE_ENTRIES) {

                mIncorrectLockCodeEntryCount = 0;

                notifyMaxIncorrectLockCodeEntriesReached();
                finish();

            } else {

                Toast.makeText(this, getString("wrong_lock_code"), Toast.LENGTH_LONG).show();
                // Clearing before requestFocus puts the cursor back in the first box, which is now
                // empty.
                mLockCodeField.clear();
                mLockCodeField.requestFocus();
            }
        }
    }

    private void notifyLockCodeCorrect(int resultCode) {

        // Only records the result; the caller receives it when finish runs.
        setResult(resultCode);
    }

    private void notifyLockCodeIncorrect() {

        setResult(RESULT_LOCK_CODE_INCORRECT);
    }

    private void notifyMaxIncorrectLockCodeEntriesReached() {

        setResult(RESULT_MAX_INCORRECT_LOCK_CODE_ENTRIES_REACHED);
    }

    @Override
    public void onSuccess() {
        notifyLockCodeCorrect(RESULT_LOCK_CODE_CORRECT);
        finish();
    }

    @Override
    public void onError() {
        // Fall back to the lock code if one is set, otherwise move focus to the log-in link
        if (requestCode != 3) {
            App application = (App) getApplication();
            if (application.isLockCodeActive()) {
                unlock_layout.setVisibility(View.VISIBLE);
                mLockCodeField.requestFocus();
                KeyboardUtil.showKeyboard(this);
                Log.d("keyboard", "on error biometric ");
            } else {
                // With no lock code to fall back on, focus goes to the log-in link.
                mTextViewLogIn.requestFocus();
            }
        }
    }
}
