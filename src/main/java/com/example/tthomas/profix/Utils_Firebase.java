/*
 * Reads a user's friend list once from the Firebase Realtime Database, under
 * Friends/<currentUserEmail>. Neither lookup returns its result; each passes it to a callback
 * supplied by the caller once the read completes, so callers must carry on from inside that
 * callback. getFriends hands over every child key, and isFriend reduces the same keys to a yes/no
 * answer. encodeEmail turns an email into a string usable as a database key.
 */
package com.example.tthomas.profix;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;

// This helper class centralizes the Firebase friend lookups in one location
public final class Utils_Firebase {

    public static String encodeEmail(String email) {
        return email.replace(".", ",");
    }

    public static void getFriends(String currentUserEmail, final FirebaseFriendsCallback firebaseFriendsCallback ) {
        final ArrayList<String> friendEmails = new ArrayList<>();
        DatabaseReference myRef = FirebaseDatabase.getInstance().getReference();
        // The child keys under this node are taken as the friend emails; an absent or empty node
        // yields an empty list.
        myRef.child("Friends").child(currentUserEmail).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                for (DataSnapshot postSnapshot: dataSnapshot.getChildren()) {
                    friendEmails.add(postSnapshot.getKey());
                }
                firebaseFriendsCallback.onCallback(friendEmails);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
    }

    /**
     * Compares keys by exact string equality, so possibleFriendEmail must be in the same form as
     * the stored keys. Otherwise it never matches, and the callback gets false.
     */
    public static void isFriend(String currentUserEmail, final String possibleFriendEmail, final FirebaseIsFriendCallback firebaseIsFriendCallback) {
        DatabaseReference myRef = FirebaseDatabase.getInstance().getReference();
        myRef.child("Friends").child(currentUserEmail).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                Boolean isFriend = false;
                for (DataSnapshot postSnapshot: dataSnapshot.getChildren()) {
                    if (possibleFriendEmail.equals(postSnapshot.getKey())){
                        isFriend = true;
                        break;
                    }
                }
                firebaseIsFriendCallback.onCallback(isFriend);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
    }

}
