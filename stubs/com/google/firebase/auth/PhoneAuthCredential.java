// Stand-in for Firebase Authentication's PhoneAuthCredential, written for this app: a verification id
// and the SMS code typed for it; checked when FirebaseAuth signs in with it.
package com.google.firebase.auth;

public class PhoneAuthCredential extends AuthCredential {
    PhoneAuthCredential(String verificationId, String code) {
        super(PhoneAuthProvider.PROVIDER_ID, verificationId, code);
    }
}
