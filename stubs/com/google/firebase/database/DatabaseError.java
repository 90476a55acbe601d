// Stand-in for the Firebase Realtime Database library, written for this app (in-memory, in-process).
// The in-memory tree never fails, so no error is ever handed out; the type is here for the callers' signatures.
package com.google.firebase.database;

public class DatabaseError {

    private final String message;

    DatabaseError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
