/*
 * Static helpers that each construct one newer Android platform object: a notification channel, a
 * biometric prompt builder or crypto object, a fingerprint crypto object, or a keystore key spec
 * builder. The helpers share the overloaded name m and are told apart only by parameter types, so
 * callers pick one by the argument they pass. Three no-argument variants have empty bodies, and
 * one prints a stack trace.
 */
package com.tordarel.ecare;

import android.app.NotificationChannel;
import android.content.Context;
import android.hardware.biometrics.BiometricPrompt;
import android.hardware.fingerprint.FingerprintManager;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;

import java.security.Signature;

import javax.crypto.Cipher;

public final /* synthetic */ class App$$ExternalSyntheticApiModelOutline0 {
    public static void m() {
    }

    public static NotificationChannel m(String str, CharSequence charSequence, int i) {
        return new NotificationChannel(str, charSequence, i);
    }

    public static void m$1() {
    }

    public static void m$2() {
    }

    /**
     * Prints the stack trace of a key that became permanently invalid and does not rethrow, so the
     * caller continues.
     */
    public static void m(KeyPermanentlyInvalidatedException keyPermanentlyInvalidatedException) {
        keyPermanentlyInvalidatedException.printStackTrace();
    }

    public static BiometricPrompt.Builder m(Context context) {
        return new BiometricPrompt.Builder(context);
    }

    public static BiometricPrompt.CryptoObject m(Signature signature) {
        return new BiometricPrompt.CryptoObject(signature);
    }

    public static FingerprintManager.CryptoObject m(Cipher cipher) {
        return new FingerprintManager.CryptoObject(cipher);
    }

    /**
     * Takes a keystore alias and a bitmask of KeyProperties purposes.
     */
    public static KeyGenParameterSpec.Builder m(String str, int i) {
        return new KeyGenParameterSpec.Builder(str, i);
    }
}
