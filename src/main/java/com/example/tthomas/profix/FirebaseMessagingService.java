package com.example.tthomas.profix;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Receives push messages. A chat push for the open chat is passed on to Message_Chat_Activity as a
 * local broadcast with the action REQUEST_ACCEPT. For now it only holds that action name.
 */
public class FirebaseMessagingService extends Service {

    public static final String REQUEST_ACCEPT = "com.example.tthomas.profix.REQUEST_ACCEPT";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
