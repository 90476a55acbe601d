// Stand-in for Firebase Authentication's FacebookAuthProvider, written for this app: makes a credential
// from a Facebook access token; FirebaseAuth signs in the account linked to that token.
package com.google.firebase.auth;

public class FacebookAuthProvider {
    public static final String PROVIDER_ID = "facebook.com";

    public static AuthCredential getCredential(String accessToken) {
        return new AuthCredential(PROVIDER_ID, accessToken, null);
    }
}
