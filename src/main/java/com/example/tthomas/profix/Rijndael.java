package com.example.tthomas.profix;

import android.content.Context;
import android.content.SharedPreferences;

/*
 * The app's encryption for everything it sends to and reads from the server (the server uses
 * the same scheme):
 *
 * - Cipher: Openssl's AES/CBC/PKCS5Padding. The key text is padded with "0" (or cut) to 32
 *   characters, and the result is base64(cipher) + ":" + base64(iv).
 * - encrypt(text) / decrypt(text): that cipher with the app-wide key (Openssl's key) and a fixed
 *   IV (the padded key's first 16 bytes), so that the same text always gives the same result:
 *   the app signs in to Firebase with the encrypted password.
 * - Texts under the per-user key get a random 16-byte IV.
 * - Per-user key: the strings "RandomKey" (the "random" of the sign-in / sign-up reply) and
 *   "AppKey" (the device token) of the SharedPreferences "AppData", concatenated, then padded or
 *   cut to 32 like any key. It doesn't depend on "UserID".
 * - decryptUser(text, ctx): the cipher with the per-user key.
 * - encryptUser(text, userID, ctx) = encrypt(userID) + "." + <text with the per-user key>. The
 *   part before the "." (which Base64 never contains) lets the server find the user, and so the
 *   key, without the key.
 * - Every result is one line of ASCII: standard Base64 without line breaks.
 * - Texts to decrypt may come with JSON escaping backslashes and white space; both are dropped.
 */
public final class Rijndael
{
    private Rijndael()
    {
    }

    public static String encrypt(String text) throws Exception
    {
        return oneLine(Openssl.encryptFixedIv(text));
    }

    public static String decrypt(String text) throws Exception
    {
        return checked(Openssl.decrypt(cleanCipherText(text)));
    }

    public static String encryptUser(String text, String userID, Context context) throws Exception
    {
        return encrypt(userID) + "." + oneLine(Openssl.encrypt(text, userKey(context)));
    }

    public static String decryptUser(String text, Context context) throws Exception
    {
        return checked(Openssl.decrypt(cleanCipherText(text), userKey(context)));
    }

    private static String userKey(Context context)
    {
        SharedPreferences appData = context.getSharedPreferences("AppData", Context.MODE_PRIVATE);
        return appData.getString("RandomKey", "") + appData.getString("AppKey", "");
    }

    private static String oneLine(String cipherText) throws Exception
    {
        return checked(cipherText).replace("\n", "").replace("\r", "");
    }

    private static String cleanCipherText(String cipherText)
    {
        return cipherText.replace("\\", "").replaceAll("\\s", "");
    }

    // Openssl answers null when it fails
    private static String checked(String result) throws Exception
    {
        if (result == null)
        {
            throw new Exception("Rijndael: the cipher failed");
        }
        return result;
    }
}
