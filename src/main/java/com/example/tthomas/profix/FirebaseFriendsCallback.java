package com.example.tthomas.profix;

import java.util.ArrayList;

/**
 * Receives the friend keys read by Utils_Firebase.getFriends.
 */
public interface FirebaseFriendsCallback
{
    void onCallback(ArrayList<String> friendEmails);
}
