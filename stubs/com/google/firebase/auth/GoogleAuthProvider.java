// Stand-in for Firebase Authentication's GoogleAuthProvider, written for this app: makes a credential
// from a Google id token; FirebaseAuth signs in the account linked to that token.
package com.google.firebase.auth;

public class GoogleAuthProvider {
    public static final String PROVIDER_ID = "google.com";

    public static AuthCredential getCredential(String idToken, String accessToken) {
        return new AuthCredential(PROVIDER_ID, idToken != null ? idToken : accessToken, null);
    }
}
