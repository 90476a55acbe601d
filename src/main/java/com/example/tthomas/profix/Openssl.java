/*
 * Encrypts and decrypts strings with AES in CBC mode with PKCS5 padding; the output is the Base64
 * ciphertext, a ":", then the Base64 IV. The one- and two-argument overloads supply the class key
 * and a random or fixed IV, then call encrypt(String, String, byte[]). decrypt splits on ":" and
 * reverses the steps using the same 32-character key rule. Failures are caught and returned as
 * null.
 */
package com.example.tthomas.profix;

import android.util.Base64;

import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Openssl {

    /**
     * Default key used by the overloads that take no key.
     */
    private static String key = "password";

    // Key is padded with "0" or truncated to this length before encrypting or decrypting
    private static int CIPHER_KEY_LEN = 32;

    private static String CIPHER_NAME = "AES/CBC/PKCS5PADDING";


    public static String encrypt(String targetStr) {
        return encrypt(targetStr, Openssl.key);
    }

    public static String encrypt(String targetStr, String key) {
        byte[] ivBytes = new byte[16];
        // A fresh random 16-byte IV per call makes equal inputs encrypt differently; the IV
        // travels in the output for decrypt.
        new SecureRandom().nextBytes(ivBytes);
        return encrypt(targetStr, key, ivBytes);
    }

    // With the app-wide key and a fixed IV (the padded key's first 16 bytes): the same text always gives the same result
    public static String encryptFixedIv(String targetStr) {
        return encrypt(targetStr, key, Arrays.copyOf((key + "0000000000000000").getBytes(), 16));
    }

    public static String encrypt(String targetStr, String key, byte[] ivBytes) {

        try {

            // Example: a 10-character key gets 22 "0"s appended, and a 40-character key keeps its
            // first 32; with ASCII characters that is a 32-byte AES-256 key.
            if(key.length() < CIPHER_KEY_LEN){

                int loopSize = CIPHER_KEY_LEN - key.length();

                for (int i=0; i<loopSize; i++) {

                    key = key + "0";
                }

            }else if(key.length() > CIPHER_KEY_LEN){

                key = key.substring(0, CIPHER_KEY_LEN);
            }


            Cipher cipher1 = Cipher.getInstance(CIPHER_NAME);

            IvParameterSpec iv1 = new IvParameterSpec(ivBytes);

            // Non-ASCII key characters encode to more than 32 bytes, which init rejects, so the
            // call returns null.
            SecretKeySpec skeySpec1 = new SecretKeySpec(key.getBytes("UTF-8"), "AES");

            cipher1.init(Cipher.ENCRYPT_MODE, skeySpec1, iv1);

            byte[] encryptedAES = cipher1.doFinal(targetStr.getBytes());

            // Base64 output never contains ":", so decrypt can split on it safely; DEFAULT adds
            // line breaks, which decode accepts.
            String finalResult = Base64.encodeToString(encryptedAES, Base64.DEFAULT) + ":"
                    + Base64.encodeToString(ivBytes, Base64.DEFAULT);

            return finalResult;

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String decrypt(String ivAndCipherText) {
        return decrypt(ivAndCipherText, Openssl.key);
    }

    public static String decrypt(String ivAndCipherText, String key) {

        // Appending 32 zeros and cutting to 32 characters gives the same key as encrypt's
        // pad-or-truncate steps.
        key = (key + "00000000000000000000000000000000").substring(0, CIPHER_KEY_LEN);

        try {
            String[] parts = ivAndCipherText.split(":");

            // parts[1] is the IV and parts[0] the ciphertext; text without ":" throws here and
            // returns null.
            IvParameterSpec iv1 = new IvParameterSpec(Base64.decode(parts[1], Base64.DEFAULT));

            SecretKeySpec skeySpec1 = new SecretKeySpec(key.getBytes("UTF-8"), "AES");

            Cipher cipher1 = Cipher.getInstance(CIPHER_NAME);

            cipher1.init(Cipher.DECRYPT_MODE, skeySpec1, iv1);

            // A wrong key or IV usually fails the padding check here and returns null.
            byte[] decryptedText = cipher1.doFinal(Base64.decode(parts[0], Base64.DEFAULT));

            String result = new String(decryptedText);

            return result;

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

}
