// Stand-in for the Firebase Realtime Database library, written for this app (in-memory, in-process).
package com.google.firebase.database;

public interface ValueEventListener {

    void onDataChange(DataSnapshot dataSnapshot);

    void onCancelled(DatabaseError databaseError);
}
