/*
 * Encrypts and decrypts text with a DESede/CBC/PKCS5Padding cipher pair set up once per instance.
 * encrypt takes UTF-8 bytes, encrypts them, Base64-encodes without line breaks and appends a fixed
 * marker; decrypt strips the marker and reverses those steps. The static digest and random-string
 * helpers share no state with the ciphers. Every failure is caught, so callers get null rather
 * than an exception.
 */
package com.valnovo.mobileclient.utils;

import android.util.Base64;
import android.util.Log;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * Implementation using TripleDES (DESede/CBC) encryption.
 */
public class TripleDesCipher {

    private String algorithm = "DESede";
    private String transformation = "DESede/CBC/PKCS5Padding";
    private SecretKey _key;
    private IvParameterSpec _iv;
    private Cipher _encryptCipher;
    private Cipher _decryptCipher;

    /**
     * If any setup step throws, the exception is only printed and the fields not yet reached stay
     * null; encrypt and decrypt then fail inside their own try blocks and return null.
     */
    private TripleDesCipher() {
        try {
            DESedeKeySpec keySpec =
                    new DESedeKeySpec("REPLACE_WITH_24_BYTE_KEY".getBytes());
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(algorithm);
            _key = keyFactory.generateSecret(keySpec);

            _iv = new IvParameterSpec(new byte[8]);

            // There is one Cipher per direction, each initialised once with the same key and IV;
            // doFinal returns a cipher to that state, so both can be reused across calls.
            _encryptCipher = Cipher.getInstance(transformation);
            _decryptCipher = Cipher.getInstance(transformation);
            _encryptCipher.init(Cipher.ENCRYPT_MODE, _key, _iv);
            _decryptCipher.init(Cipher.DECRYPT_MODE, _key, _iv);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static TripleDesCipher create() {
        return new TripleDesCipher();
    }

    /**
     * Hashes the concatenation encoded with the platform default charset, and the 32 digest bytes
     * Base64-encode to 44 characters. A null argument is concatenated as the text null. Returns
     * null only if SHA-256 is unavailable.
     */
    public static String sha256Base64(String login, String deviceId) {
        String temp = null;
        String result = null;
        temp = login + deviceId;
        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance("SHA-256");
            md.update(temp.getBytes());
            byte[] mdbytes = md.digest();
            result = Base64.encodeToString(mdbytes, Base64.NO_WRAP);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return result;
    }

    public static String generateRandomString() {
        // The alphabet has 58 characters: ten digits and both cases of every letter except Q and
        // V. Each of the ten picks is drawn uniformly through SecureRandom.
        String alphabet = "1234567890AaBbCcDdEeFfGgHhIiJjKkLlMmNnOoPpRrSsTtUuWwXxYyZz";
        int size = 10;
        SecureRandom random = new SecureRandom();
        StringBuilder password = new StringBuilder(size);
        for (int i = 0; i < size; ++i) {
            password.append(alphabet.charAt(random.nextInt(alphabet.length())));
        }

        return password.toString();
    }

    public String encrypt(String unencryptedString) {
        String encryptedString = null;
        try {
            byte[] plainText = unencryptedString.getBytes("UTF8");
            byte[] encryptedText = _encryptCipher.doFinal(plainText);
            encryptedString = Base64.encodeToString(encryptedText, Base64.NO_WRAP);
            // The marker is added after Base64 encoding, and decrypt removes it before decoding.
            encryptedString = encryptedString + "4hakmMyfY8ea3QurFSGp8tvH";

        } catch (Exception e) {
            e.printStackTrace();
        }
        return encryptedString;
    }

    public String decrypt(String methodName, String encryptedString) {
        // These two method names return the input untouched, skipping both marker removal and
        // decryption.
        if ("gps.androidgetapk".equals(methodName) || "GPS.androidgetapkpacketV2".equals(methodName)) {
            Log.i(getClass().getName(), "Special case for GET_APK call - passing on without decryption");
            return encryptedString;
        }
        String decryptedString = null;
        try {
            if (encryptedString.contains("4hakmMyfY8ea3QurFSGp8tvH")) {
                encryptedString = encryptedString.replace("4hakmMyfY8ea3QurFSGp8tvH", "");
            }
            byte[] encryptedText = Base64.decode(encryptedString, Base64.NO_WRAP);
            // Bad Base64, a wrong key or broken padding throws here and is logged, leaving the
            // result null.
            byte[] plainText = _decryptCipher.doFinal(encryptedText);
            decryptedString = new String(plainText, "UTF8");
        } catch (Exception e) {
            Log.w(getClass().getName(), "Error decrypting string", e);
        }
        return decryptedString;
    }

}
