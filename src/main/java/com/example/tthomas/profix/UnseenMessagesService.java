package com.example.tthomas.profix;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Counts the unread messages for the badge on the messaging icon. Screens stop and start it in
 * onResume. For now it only keeps running.
 */
public class UnseenMessagesService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
