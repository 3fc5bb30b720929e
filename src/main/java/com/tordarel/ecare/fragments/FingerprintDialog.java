/*
 * Asks for a fingerprint and passes the outcome to a FingerprintAuthenticationListener. The static
 * authenticate entry point picks the path: from API 28 it drives BiometricDialog with an anonymous
 * callback, and below that it shows this DialogFragment, built by create. The dialog listens on
 * the sensor between onResume and onPause, using a fresh CancellationSignal each time. Sensor
 * success, sensor error, the Cancel button and Back all go through report, which stops the sensor,
 * dismisses the dialog and calls the listener at most once.
 */
package com.tordarel.ecare.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.hardware.fingerprint.FingerprintManagerCompat;
import androidx.core.os.CancellationSignal;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.tordarel.ecare.App;
import com.tordarel.ecare.R;

/**
 * Fingerprint prompt for devices below API 28, which lack the platform BiometricPrompt. It
 * listens on the sensor while resumed and reports once: onSuccess for a recognised finger,
 * onError for a sensor error, Cancel or Back. A finger that does not match keeps it listening.
 */
public class FingerprintDialog extends DialogFragment {

    /**
     * The title and subtitle are kept in the arguments Bundle, so they survive a recreation; the
     * listener field does not.
     */
    private static final String TITLE = "title";
    private static final String SUBTITLE = "subtitle";

    /**
     * Implemented by LogInActivity and SettingsLockScreenBiometricFragment, which act on onSuccess
     * and roll back on onError.
     */
    public interface FingerprintAuthenticationListener {
        void onSuccess();

        void onError();
    }

    /**
     * Set by create or, after a recreation, by onAttach from a listening host; it stays null when
     * neither applies.
     */
    private FingerprintAuthenticationListener mListener;
    /**
     * Replaced in every onResume and read by the error callback to tell its own cancel apart from
     * a real sensor error.
     */
    private CancellationSignal mCancellationSignal;
    /**
     * Latch that makes report act only on its first call, so a later Back or a late sensor error
     * cannot override a result already given.
     */
    private boolean mReported;

    public static FingerprintDialog create(String title, String subtitle, FingerprintAuthenticationListener listener) {
        FingerprintDialog dialog = new FingerprintDialog();
        Bundle args = new Bundle();
        args.putString(TITLE, title);
        args.putString(SUBTITLE, subtitle);
        dialog.setArguments(args);
        dialog.mListener = listener;
        return dialog;
    }

    /**
     * Asks for a finger the way the device supports: the platform prompt from API 28 (a
     * non-matching finger or its cancel button counts as an error there), this dialog below.
     */
    static void authenticate(FragmentActivity activity, String title, String subtitle, FingerprintAuthenticationListener listener) {
        // 28 is the first API level with the platform BiometricPrompt used by BiometricDialog.
        if (Build.VERSION.SDK_INT >= 28) {
            BiometricDialog biometricDialog = new BiometricDialog();
            // All three callbacks share this signal; once it is cancelled, the error the prompt
            // raises for that cancel is ignored.
            android.os.CancellationSignal signal = biometricDialog.getCancellationSignal();
            biometricDialog.displayBiometricPrompt(activity, title, subtitle, App.getApplication().getString("cancel"), signal,
                    new BiometricPrompt.AuthenticationCallback() {
                        @Override
                        public void onAuthenticationError(int errorCode, CharSequence errString) {
                            if (!signal.isCanceled()) {
                                listener.onError();
                            }
                        }

                        @Override
                        public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                            // The signal is cancelled before the listener runs, so the error
                            // callback that may follow is skipped and onSuccess is the only
                            // report.
                            signal.cancel();
                            listener.onSuccess();
                        }

                        @Override
                        public void onAuthenticationFailed() {
                            // On this path a single non-matching finger ends the attempt with
                            // onError.
                            signal.cancel();
                            listener.onError();
                        }
                    });
        } else {
            // Below API 28 the dialog is built through create, so the listener is held directly.
            create(title, subtitle, listener).show(activity.getSupportFragmentManager(), "fragmentDialog");
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // After a recreation the listener is gone; a host activity that listens takes its place.
        if (mListener == null && context instanceof FingerprintAuthenticationListener) {
            mListener = (FingerprintAuthenticationListener) context;
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_fingerprint, null);
        Bundle args = getArguments();
        if (args != null) {
            ((TextView) view.findViewById(R.id.title_text_view)).setText(args.getString(TITLE));
            ((TextView) view.findViewById(R.id.description_text_view)).setText(args.getString(SUBTITLE));
        }
        View cancelButton = view.findViewById(R.id.cancel_button);
        ((TextView) cancelButton.findViewById(R.id.button_text_view)).setText(App.getApplication().getString("cancel"));
        // Cancel reports a failure, which the listeners treat the same as a sensor error.
        cancelButton.setOnClickListener(v -> report(false));

        AlertDialog dialog = new AlertDialog.Builder(getActivity()).create();
        dialog.setView(view, 0, 0, 0, 0);
        // A stray tap outside does not close the dialog and count as an error, but Back still
        // reaches onCancel.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A cancelled signal cannot be reused, so each resume starts a new listen with a new
        // signal.
        mCancellationSignal = new CancellationSignal();
        // No crypto object, flags 0 and no handler. onAuthenticationFailed is not overridden, so a
        // non-matching finger is ignored and listening goes on.
        FingerprintManagerCompat.from(requireContext()).authenticate(null, 0, mCancellationSignal,
                new FingerprintManagerCompat.AuthenticationCallback() {
                    @Override
                    public void onAuthenticationSucceeded(FingerprintManagerCompat.AuthenticationResult result) {
                        report(true);
                    }

                    @Override
                    public void onAuthenticationError(int errMsgId, CharSequence errString) {
                        // The cancel in onPause also ends here; that one is not an error.
                        if (mCancellationSignal != null && !mCancellationSignal.isCanceled()) {
                            report(false);
                        }
                    }
                }, null);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mCancellationSignal != null) {
            // Stops the sensor while the dialog is not in the foreground; onResume starts it
            // again.
            mCancellationSignal.cancel();
        }
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        super.onCancel(dialog);
        // Back cancels the dialog, which counts as a failure.
        report(false);
    }

    private void report(boolean success) {
        if (mReported) return;
        mReported = true;
        if (mCancellationSignal != null) {
            // Cancelling first means the sensor error raised by this cancel is ignored by the
            // guard in onAuthenticationError.
            mCancellationSignal.cancel();
        }
        // Allows state loss because report can run from a sensor callback after the host's state
        // was saved.
        dismissAllowingStateLoss();
        // With no listener the result is dropped, although the dialog still closes.
        if (mListener != null) {
            if (success) {
                mListener.onSuccess();
            } else {
                mListener.onError();
            }
        }
    }
}
