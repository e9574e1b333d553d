/*
 * Static AES helper where setKey turns a string into the shared key and encrypt then applies AES
 * in ECB mode with PKCS5 padding, Base64-encoding the result into a static field that
 * getLastEncrypted reads. setKey has to run before encrypt, and callers read the output from
 * getLastEncrypted after the call.
 */
package com.zalrebex.zangi.utils;

import android.util.Base64;

import java.io.UnsupportedEncodingException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class AesCipher {
    /**
     * Holds the Base64 text of the latest successful encrypt call; a failed call leaves the
     * previous value here.
     */
    private static String lastEncrypted;

    public static String getLastEncrypted() {
        return lastEncrypted;
    }

    public static void setLastEncrypted(String encr) {
        lastEncrypted = encr;
    }

    private static byte[] keyBytes;

    private static SecretKeySpec key;

    /**
     * The UTF-8 bytes of the string become the key as they are, so they must come to 16, 24 or 32
     * bytes for Cipher.init to accept them later; SecretKeySpec does not check the length.
     */
    public static void setKey(String keyString) {
        try {
            keyBytes = keyString.getBytes("UTF-8");
            key = new SecretKeySpec(keyBytes, "AES");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    // The result is stored via setLastEncrypted; the return value is always null.
    public static String encrypt(String stringToEncrypt) {

        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");

            // Throws when setKey was never called or the key length is invalid; the catch below
            // prints the error and nothing is stored.
            cipher.init(Cipher.ENCRYPT_MODE, key);

            byte[] stringBytes = stringToEncrypt.getBytes("UTF-8");

            byte[] raw = cipher.doFinal(stringBytes);

            // NO_WRAP keeps the Base64 text on one line, without the line breaks the default flag
            // inserts every 76 characters.
            raw = Base64.encode(raw, Base64.NO_WRAP);

            String binString = new String(raw, "UTF-8");
            setLastEncrypted(binString);
        } catch (Exception e) {
            System.out.println("Error while encrypting: " + e.toString());
        }
        return null;
    }
}
