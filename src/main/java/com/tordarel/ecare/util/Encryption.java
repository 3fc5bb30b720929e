package com.tordarel.ecare.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/CBC/PKCS5Padding with a key derived from key and salt by PBKDF2WithHmacSHA1. Cipher text is
 * Base64 without line breaks. The same key, salt and iv must be used to decrypt.
 */
public class Encryption {

    private static final int ITERATIONS = 1000;
    private static final int KEY_LENGTH = 128;

    private final SecretKeySpec mKey;
    private final byte[] mIv;

    private Encryption(SecretKeySpec key, byte[] iv) {
        mKey = key;
        mIv = iv;
    }

    /**
     * Returns null when the key cannot be derived. iv must be 16 bytes long.
     */
    public static Encryption getDefault(String key, String salt, byte[] iv) {
        try {
            PBEKeySpec spec = new PBEKeySpec(key.toCharArray(), salt.getBytes(StandardCharsets.UTF_8), ITERATIONS, KEY_LENGTH);
            byte[] derived = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded();
            return new Encryption(new SecretKeySpec(derived, "AES"), iv.clone());
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public String encryptOrNull(String data) {
        try {
            byte[] encrypted = cipher(Cipher.ENCRYPT_MODE).doFinal(data.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(encrypted, Base64.NO_WRAP);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Null for text that is not Base64 or was not encrypted with this key.
     */
    public String decryptOrNull(String data) {
        try {
            byte[] decrypted = cipher(Cipher.DECRYPT_MODE).doFinal(Base64.decode(data, Base64.NO_WRAP));
            return new String(decrypted, StandardCharsets.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private Cipher cipher(int mode) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, mKey, new IvParameterSpec(mIv));
        return cipher;
    }
}
