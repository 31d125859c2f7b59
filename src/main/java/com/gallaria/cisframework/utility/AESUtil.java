/*
 * Base64-decodes a string and AES-decrypts it with one fixed key, returning the plaintext bytes.
 */
package com.gallaria.cisframework.utility;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Decrypts the CISFrameworkConfig asset: AES-128/ECB/PKCS5 of Base64 text under this build's key.
 */
public class AESUtil {
    private static final String KEY = "CISFrameworkKey1";

    public static byte[] aesDecrypt(String base64) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY.getBytes("UTF-8"), "AES"));
            return cipher.doFinal(Base64.decode(base64, Base64.DEFAULT));
        } catch (Exception ex) {
            // Any failure, such as malformed Base64 or bad padding, gives a zero-length array
            // instead of an exception.
            return new byte[0];
        }
    }
}
