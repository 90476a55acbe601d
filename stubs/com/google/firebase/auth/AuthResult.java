// Stand-in for Firebase Authentication's AuthResult, written for this app: the result of a sign-in or
// sign-up task of the FirebaseAuth stand-in.
package com.google.firebase.auth;

public interface AuthResult {
    FirebaseUser getUser();
}
