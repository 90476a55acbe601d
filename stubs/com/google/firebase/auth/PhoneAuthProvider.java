// Stand-in for Firebase Authentication's PhoneAuthProvider, written for this app. No SMS can be sent
// from here: verifyPhoneNumber makes a 6-digit code, keeps it, and calls onCodeSent on the main looper;
// tests read the code with getLastCodeSentTo and type it, and FirebaseAuth checks it on sign-in.
package com.google.firebase.auth;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.google.firebase.FirebaseException;

import java.security.SecureRandom;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class PhoneAuthProvider {
    public static final String PROVIDER_ID = "phone";

    private static final PhoneAuthProvider INSTANCE = new PhoneAuthProvider();
    private static final SecureRandom RANDOM = new SecureRandom();

    public static PhoneAuthProvider getInstance() {
        return INSTANCE;
    }

    public void verifyPhoneNumber(String phoneNumber, long timeout, TimeUnit unit, Activity activity,
                                  OnVerificationStateChangedCallbacks callbacks) {
        verifyPhoneNumber(phoneNumber, timeout, unit, activity, callbacks, null);
    }

    public void verifyPhoneNumber(final String phoneNumber, long timeout, TimeUnit unit, Activity activity,
                                  final OnVerificationStateChangedCallbacks callbacks, ForceResendingToken token) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // E.164: "+", country code, up to 15 digits
                if (phoneNumber == null || !phoneNumber.matches("\\+[1-9][0-9]{6,14}")) {
                    callbacks.onVerificationFailed(new FirebaseAuthInvalidCredentialsException("The format of the phone number is invalid."));
                    return;
                }
                String code = String.format(Locale.US, "%06d", RANDOM.nextInt(1000000));
                String verificationId = UUID.randomUUID().toString();
                FirebaseAuth.verifications.put(verificationId, new String[]{phoneNumber, code});
                FirebaseAuth.lastCodes.put(phoneNumber, code);
                callbacks.onCodeSent(verificationId, new ForceResendingToken());
            }
        });
    }

    public static PhoneAuthCredential getCredential(String verificationId, String code) {
        return new PhoneAuthCredential(verificationId, code);
    }

    /** For tests (they play the SMS part): the code last sent to this number, or null. */
    public static String getLastCodeSentTo(String phoneNumber) {
        return FirebaseAuth.lastCodes.get(phoneNumber);
    }

    public static class ForceResendingToken {
        ForceResendingToken() {
        }
    }

    public abstract static class OnVerificationStateChangedCallbacks {
        public abstract void onVerificationCompleted(PhoneAuthCredential credential);

        public abstract void onVerificationFailed(FirebaseException e);

        public void onCodeSent(String verificationId, ForceResendingToken token) {
        }
    }
}
