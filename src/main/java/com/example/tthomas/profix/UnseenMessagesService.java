package com.example.tthomas.profix;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.greenrobot.eventbus.EventBus;

/**
 * Counts the unread messages for the badge on the messaging icon. Screens stop and start it in
 * onResume. The chat screen keeps a copy of every message under ChatMessages/<user>/<post>/<other user>
 * and sets its "seen" to true once shown, as the chat lists count their badges; this service posts an
 * UnseenMessagesEvent with the number of messages still unseen when it starts and on every change.
 */
public class UnseenMessagesService extends Service {

    private DatabaseReference mMessagesDatabase;
    private ValueEventListener mUnseenListener;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        FirebaseUser currentUser = FirebaseAuth.getInstance().getCurrentUser();
        if (!Utils_Main.USE_FIREBASE || currentUser == null) {
            stopSelf();
            return START_NOT_STICKY;
        }
        if (mUnseenListener == null) {
            mMessagesDatabase = FirebaseDatabase.getInstance().getReference().child("ChatMessages").child(currentUser.getUid());
            mUnseenListener = new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    int numOfUnseen = 0;
                    for (DataSnapshot post : dataSnapshot.getChildren()) {
                        for (DataSnapshot chat : post.getChildren()) {
                            for (DataSnapshot message : chat.getChildren()) {
                                if (Boolean.FALSE.equals(message.child("seen").getValue())) {
                                    numOfUnseen++;
                                }
                            }
                        }
                    }
                    EventBus.getDefault().post(new UnseenMessagesEvent(String.valueOf(numOfUnseen)));
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                }
            };
            mMessagesDatabase.addValueEventListener(mUnseenListener);
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        if (mUnseenListener != null) {
            mMessagesDatabase.removeEventListener(mUnseenListener);
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
