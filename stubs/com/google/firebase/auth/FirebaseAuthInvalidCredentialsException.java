// Stand-in for Firebase Authentication's FirebaseAuthInvalidCredentialsException, written for this app:
// raised by the FirebaseAuth stand-in for a wrong password, a wrong SMS code or a malformed email or
// phone number.
package com.google.firebase.auth;

import com.google.firebase.FirebaseException;

public class FirebaseAuthInvalidCredentialsException extends FirebaseException {
    public FirebaseAuthInvalidCredentialsException(String message) {
        super(message);
    }
}
