// Stand-in for Firebase's FirebaseTooManyRequestsException, written for this app: the type the phone
// sign-in code tests for when the SMS quota is used up. Nothing here raises it.
package com.google.firebase;

public class FirebaseTooManyRequestsException extends FirebaseException {
    public FirebaseTooManyRequestsException(String message) {
        super(message);
    }
}
