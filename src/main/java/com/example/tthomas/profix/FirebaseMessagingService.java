/*
 * Turns each started push into either a live update for the chat already open or a tray
 * notification, then stops itself. onStartCommand keeps only intents that carry a text extra and
 * hands them to onMessageReceived. That method reads every value through extra(), so a missing
 * extra becomes an empty string and the equals calls never see null. The routing choice rests on
 * three default preferences written by the chat screen. The service keeps no state of its own
 * between starts.
 */
package com.example.tthomas.profix;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Receives chat pushes of the server chat: the push service starts it with the message's data as
 * String extras (type, fromUserID, fromUserName, postID, canCreateEventInCalendar "1"/"0",
 * eventStartTime, eventEndTime in ms or "", text). A push for the chat on screen (default prefs
 * chatIsActive, chatUserID, chatPostID, kept by Message_Chat_Activity) is passed on to it as a
 * local broadcast with the action REQUEST_ACCEPT; any other shows a notification that opens that
 * chat.
 */
public class FirebaseMessagingService extends Service {

    /**
     * Action of the local broadcast; a receiver must register for this exact string to get the
     * pushNotification* extras.
     */
    public static final String REQUEST_ACCEPT = "com.example.tthomas.profix.REQUEST_ACCEPT";

    /**
     * Channel id passed to the builder on every version; the channel itself is only created on
     * Android 8 and later.
     */
    private static final String CHANNEL_ID = "chat_messages";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Intents without a text extra are ignored, yet stopSelf below still runs for them.
        if (intent != null && intent.hasExtra("text")) {
            onMessageReceived(intent);
        }
        // stopSelf(startId) stops the service only if no newer start has arrived, so overlapping
        // pushes are each handled first; START_NOT_STICKY keeps the system from recreating the
        // service after it is killed.
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    private void onMessageReceived(Intent push) {
        String fromUserID = extra(push, "fromUserID");
        String fromUserName = extra(push, "fromUserName");
        String postID = extra(push, "postID");
        String text = extra(push, "text");

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // All three must hold: the chat screen flag is on and both sender and post equal the open
        // chat's. For example, with chatUserID "u7" and chatPostID "p3", a push from u7 on post p9
        // takes the notification path.
        if (prefs.getBoolean("chatIsActive", false) && prefs.getString("chatUserID", "").equals(fromUserID)
                && prefs.getString("chatPostID", "").equals(postID)) {
            // Extras are renamed with a pushNotification prefix; the receiving screen reads these
            // names, not the push's own keys.
            Intent broadcast = new Intent(REQUEST_ACCEPT);
            broadcast.putExtra("pushNotificationMessageType", extra(push, "type"));
            broadcast.putExtra("pushNotificationFromUserID", fromUserID);
            broadcast.putExtra("pushNotificationFromUserName", fromUserName);
            broadcast.putExtra("pushNotificationFromCanCreateEventInCalendar", extra(push, "canCreateEventInCalendar"));
            broadcast.putExtra("pushNotificationEventStartTime", extra(push, "eventStartTime"));
            broadcast.putExtra("pushNotificationEventEndTime", extra(push, "eventEndTime"));
            broadcast.putExtra("pushNotificationText", text);
            LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
            // Returning here means no notification is shown for a chat that is already on screen.
            return;
        }

        Intent chatIntent = new Intent(this, Message_Chat_Activity.class);
        chatIntent.putExtra("user_id", fromUserID);
        chatIntent.putExtra("user_name", fromUserName);
        chatIntent.putExtra("post_id", postID);
        chatIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The request code and the notification id below come from the same sender|post string, so
        // a second push for that pair reuses this PendingIntent (FLAG_UPDATE_CURRENT refreshes its
        // extras) and replaces the earlier notification instead of stacking.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, (fromUserID + "|" + postID).hashCode(), chatIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel whose id already exists does not add a second one, so doing this
            // on every push is harmless.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Messages", NotificationManager.IMPORTANCE_DEFAULT));
        }
        // Image messages show a fixed line instead of their text; tapping opens the chat, and
        // setAutoCancel removes the notification.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.img_default_profile_pic)
                .setContentTitle(fromUserName)
                .setContentText(extra(push, "type").equals("image") ? "Sent a picture" : text)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);
        manager.notify((fromUserID + "|" + postID).hashCode(), builder.build());
    }

    /**
     * Maps a missing extra to "" so callers never handle null.
     */
    private static String extra(Intent intent, String name) {
        String value = intent.getStringExtra(name);
        return value != null ? value : "";
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Only started, never bound.
        return null;
    }
}
