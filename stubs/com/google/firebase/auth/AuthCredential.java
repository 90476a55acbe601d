// Stand-in for Firebase Authentication's AuthCredential, written for this app: what the FirebaseAuth
// stand-in signs in with (email + password, a Google or Facebook token, or a phone verification).
package com.google.firebase.auth;

public class AuthCredential {
    final String provider;
    // email, token or verification id
    final String first;
    // password or SMS code; null for tokens
    final String second;

    AuthCredential(String provider, String first, String second) {
        this.provider = provider;
        this.first = first;
        this.second = second;
    }
}
