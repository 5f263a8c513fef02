package com.valreVel.cloudPlayer;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;

import java.util.Map;

import unnamed.NotificationCompat;
import unnamed.RemoteMessage;

/**
 * Shows each received push message as a notification that opens the home screen.
 */
public class MessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        try {
            RemoteMessage.Notification notification = remoteMessage.b();

            Intent intent = new Intent(this, HomeActivity.class);
            // Clear-top brings an existing home screen forward instead of stacking a new one.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            // Every data entry is copied into the intent extras so the home screen can read the
            // message payload.
            Map<String, String> data = remoteMessage.a();
            if (data != null) {
                for (String key : data.keySet()) {
                    intent.putExtra(key, data.get(key));
                }
            }

            // One-shot means the pending intent works for only one tap; request code 0 means each
            // new message reuses the same pending intent slot.
            PendingIntent pendingIntent = PendingIntent.getActivity(
                    this,
                    0,
                    intent,
                    PendingIntent.FLAG_ONE_SHOT
            );
            Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            NotificationCompat.Builder notificationBuilder =
                    new NotificationCompat.Builder(this, "general")
                            .a(2131231404)
                            .a(notification.a())
                            .b(notification.b())
                            .d(true)
                            .setSound(soundUri)
                            .a(pendingIntent);

            NotificationManager notificationManager = (NotificationManager) getSystemService(
                    Context.NOTIFICATION_SERVICE);

            // A fixed notification id means each new message replaces the previous one instead of
            // adding another.
            notificationManager.notify(926845860, notificationBuilder.b());
        } catch (Exception ex) {
            Log.e("MessagingService", "message error", ex);
        }
    }
}
