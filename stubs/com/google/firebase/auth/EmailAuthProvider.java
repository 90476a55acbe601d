// Stand-in for Firebase Authentication's EmailAuthProvider, written for this app: makes an email +
// password credential for the FirebaseAuth stand-in.
package com.google.firebase.auth;

public class EmailAuthProvider {
    public static final String PROVIDER_ID = "password";

    public static AuthCredential getCredential(String email, String password) {
        return new AuthCredential(PROVIDER_ID, email, password);
    }
}
