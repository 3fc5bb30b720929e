/*
 * Shows the system biometric prompt tied to an elliptic-curve signing key held in the Android
 * Keystore. displayBiometricPrompt checks device support, gets the key under a fixed alias or
 * creates it, and starts a SHA256withECDSA signature for it. It then passes that signature to the
 * prompt as its CryptoObject. Callers get a CancellationSignal from getCancellationSignal and pass
 * it in; the negative button cancels that signal and reports onAuthenticationFailed to the same
 * callback.
 */
package com.tordarel.ecare.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Build;
import android.os.CancellationSignal;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Log;

import androidx.annotation.RequiresApi;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;

@RequiresApi(api = Build.VERSION_CODES.P)
public class BiometricDialog {
    private static final String TAG = "BiometricDialog";

    /**
     * Every prompt shares this one alias, so a single key pair is created on first use and reused
     * afterwards.
     */
    private static final String KEY_NAME = "test";

    @SuppressLint("WrongConstant")
    public void displayBiometricPrompt(Context context,
                                       String title,
                                       String subTitle,
                                       String negativeButtonText, CancellationSignal cancellationSignal, BiometricPrompt.AuthenticationCallback callback) {
        // The fingerprint, face and iris features are checked. Without any of them nothing is
        // shown and the callback is never called.
        if (isSupportBiometricPrompt(context)) {
            Log.i(TAG, "Try authentication");
            // Create the BiometricPrompt instance.
            BiometricPrompt.Builder builder = new BiometricPrompt
                    .Builder(context)
                    .setTitle(title)
                    .setSubtitle(subTitle);
            // If the signature cannot be set up, the error is logged and reported through
            // onAuthenticationError. The prompt is built but never shown.
            Signature signature = null;
            try {
                signature = initSignature(KEY_NAME);
            } catch (Exception e) {
                e.printStackTrace();
                callback.onAuthenticationError(BiometricPrompt.BIOMETRIC_ERROR_HW_UNAVAILABLE, e.toString());
            }

            // The negative button's listener runs on the main executor, the same thread that
            // receives the authentication callbacks.
            BiometricPrompt biometricPrompt = builder
                    .setNegativeButton(negativeButtonText,
                            context.getMainExecutor(),
                            new DialogInterface.OnClickListener()  {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    cancellationSignal.cancel();
                                    callback.onAuthenticationFailed();

                                }
                            })
                    .build();
            // A successful authentication hands the callback a CryptoObject whose signature is
            // ready to sign.
            if (signature != null) {
                Log.i(TAG, "Show biometric prompt");

                biometricPrompt.authenticate(new BiometricPrompt.CryptoObject(signature),
                        cancellationSignal,
                        context.getMainExecutor(),
                        callback);
            }

        }
    }

    /**
     * Fingerprint counts on any API level; face and iris count only from API 29, where those
     * feature constants exist.
     */
    private boolean isSupportBiometricPrompt(Context context) {
        PackageManager packageManager = context.getPackageManager();
        if (packageManager.hasSystemFeature(PackageManager.FEATURE_FINGERPRINT)
                || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                && (packageManager.hasSystemFeature(PackageManager.FEATURE_FACE)
                || packageManager.hasSystemFeature(PackageManager.FEATURE_IRIS)))) {
            return true;
        }
        return false;
    }

    /**
     * Each call returns a fresh signal whose cancel listener only logs, so one signal should be
     * used per prompt.
     */
    public CancellationSignal getCancellationSignal() {
        //create a cancellationSignal to cancel it
        CancellationSignal cancellationSignal = new CancellationSignal();
        cancellationSignal.setOnCancelListener(new CancellationSignal.OnCancelListener() {
            @Override
            public void onCancel() {
                Log.i(TAG, "Canceled");
            }
        });
        return cancellationSignal;
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    private KeyPair generateKeyPair(String keyName, boolean invalidatedByBiometricEnrollment) throws Exception {
        // The generator comes from the AndroidKeyStore provider, so the private key stays in the
        // keystore under the alias.
        KeyPairGenerator kpg = KeyPairGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore");

        // The key uses the P-256 curve and may only sign. It allows SHA-256, SHA-384 and SHA-512
        // digests, which covers the SHA256withECDSA signature used in initSignature.
        kpg.initialize(new KeyGenParameterSpec.Builder(keyName, KeyProperties.PURPOSE_SIGN)
                .setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1"))
                .setDigests(KeyProperties.DIGEST_SHA256,
                        KeyProperties.DIGEST_SHA384,
                        KeyProperties.DIGEST_SHA512)
                // Require the user to authenticate with a biometric to authorize every use of the key
                .setUserAuthenticationRequired(true)
                .setInvalidatedByBiometricEnrollment(invalidatedByBiometricEnrollment)
                .build());

        return kpg.generateKeyPair();
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    private KeyPair getKeyPair(String keyName) throws Exception {
        KeyPair keyPair = null;

        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        // The keystore must be loaded before any alias lookup, and null means no password or
        // stream.
        keyStore.load(null);

        if (keyStore.containsAlias(keyName)) {
            // Get public key

            PublicKey publicKey = keyStore.getCertificate(keyName).getPublicKey();
            // Get private key
            PrivateKey privateKey = (PrivateKey) keyStore.getKey(keyName, null);
            // Return a key pair
            keyPair = new KeyPair(publicKey, privateKey);
        } else {
            // With false, enrolling a new biometric does not invalidate the key, so the same alias
            // keeps working after enrollment changes.
            keyPair = generateKeyPair(keyName, false);
        }
        return keyPair;
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    private Signature initSignature(String keyName) throws Exception {

        KeyPair keyPair = getKeyPair(keyName);

        if (keyPair != null) {
            // Starting the signature with the private key is what binds the prompt to this key.
            Signature signature = Signature.getInstance("SHA256withECDSA");
            signature.initSign(keyPair.getPrivate());
            return signature;
        }
        return null;
    }
}
