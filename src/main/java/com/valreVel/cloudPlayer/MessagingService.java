/*
 * Turns each incoming Firebase cloud message into a system notification that opens HomeActivity.
 * The message's data payload is copied into the launch intent as string extras, and the title and
 * body come from the message's notification part. The notification plays the default notification
 * sound and dismisses itself when tapped. Any exception while building or posting it is caught and
 * logged, so none escapes onMessageReceived.
 */
package com.valreVel.cloudPlayer;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class MessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        try {
            RemoteMessage.Notification notification = remoteMessage.getNotification();

            Intent intent = new Intent(this, HomeActivity.class);
            // CLEAR_TOP brings an existing HomeActivity in the task to the front and closes the
            // activities above it, instead of stacking a new copy over them.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            Map<String, String> data = remoteMessage.getData();
            if (data != null) {
                // Every data key becomes an extra of the same name, for example data {"id": "7"}
                // becomes the string extra "id" = "7".
                for (String key : data.keySet()) {
                    intent.putExtra(key, data.get(key));
                }
            }

            // One-shot means the pending intent works for only one tap; request code 0 means each
            // new message reuses the same pending intent slot. Android 12 and later refuse a
            // pending intent without a mutability flag, and nothing here needs to change it.
            PendingIntent pendingIntent = PendingIntent.getActivity(
                    this,
                    0,
                    intent,
                    PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT
                            | PendingIntent.FLAG_IMMUTABLE
            );
            Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            // The notification is posted on the "general" channel; on Android 8 and later that
            // channel must exist for it to show.
            NotificationCompat.Builder notificationBuilder =
                    new NotificationCompat.Builder(this, "general")
                            .setSmallIcon(2131231404)
                            .setContentTitle(notification.getTitle())
                            .setContentText(notification.getBody())
                            .setAutoCancel(true)
                            .setSound(soundUri)
                            .setContentIntent(pendingIntent);

            NotificationManager notificationManager = (NotificationManager) getSystemService(
                    Context.NOTIFICATION_SERVICE);

            // A fixed notification id means each new message replaces the previous notification
            // rather than adding another one.
            notificationManager.notify(926845860, notificationBuilder.build());
        } catch (Exception ex) {
            Log.e("MessagingService", "message error", ex);
        }
    }
}
