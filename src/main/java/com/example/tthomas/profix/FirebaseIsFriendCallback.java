package com.example.tthomas.profix;

/**
 * Receives the answer of Utils_Firebase.isFriend.
 */
public interface FirebaseIsFriendCallback
{
    void onCallback(Boolean isFriend);
}
