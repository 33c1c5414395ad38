package com.pelvetra.amocrm.utils;

import android.util.Base64;

import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Decrypts strings stored encrypted by older versions (the saved password before version 29).
 */
public class EncryptString {

    /**
     * data is Base64 of a 16-byte IV followed by the AES/CBC/PKCS5 cipher text; the AES-128 key
     * is the first 16 bytes of the SHA-256 of key (UTF-8).
     */
    public static String decrypt(String key, String data) throws Exception {
        // SHA-256 gives 32 bytes and only the first 16 are kept, which makes the key AES-128.
        byte[] keyBytes = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(key.getBytes("UTF-8")), 16);
        byte[] raw = Base64.decode(data, Base64.DEFAULT);

        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // Bytes 0 to 15 are the IV and the cipher text starts at byte 16. Data shorter than 16
        // bytes throws here.
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(keyBytes, "AES"), new IvParameterSpec(raw, 0, 16));
        return new String(cipher.doFinal(raw, 16, raw.length - 16), "UTF-8");
    }
}
