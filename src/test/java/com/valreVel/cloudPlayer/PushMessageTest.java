// G5: a push message, delivered to MessagingService the way FCM delivers it (a service intent with the
// message in its extras), shows a notification whose tap opens the app's home screen with the data.
package com.valreVel.cloudPlayer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class PushMessageTest {
    @Test
    public void pushMessageOpensTheApp() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The gcm.n.title and gcm.n.body extras carry the notification's title and body, while
        // "station" is a plain data key that must reach the screen the tap opens.
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE")
                .setClass(context, MessagingService.class)
                .putExtra("from", "1234567890")
                .putExtra("google.message_id", "0:1")
                .putExtra("gcm.n.title", "New station")
                .putExtra("gcm.n.body", "Listen now")
                .putExtra("station", "jazz");

        ServiceController<MessagingService> service = Robolectric.buildService(MessagingService.class, push).create();
        // create() alone never sees the push; startCommand passes the built intent to the
        // service's onStartCommand.
        service.startCommand(0, 1);

        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        ShadowNotificationManager shadowNm = shadowOf(nm);
        // Polling every 20 ms for up to 10 seconds allows for a notification posted after
        // startCommand returns; on timeout the loop falls through and the assertNotNull below
        // reports the failure.
        long deadline = System.currentTimeMillis() + 10000;
        while (shadowNm.getAllNotifications().isEmpty() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        // Looked up by the fixed id the service posts with, so a different id yields null here.
        Notification notification = shadowNm.getNotification(926845860);
        assertNotNull("the message is shown as a notification", notification);
        assertEquals("New station", shadowOf(notification).getContentTitle().toString());
        assertEquals("Listen now", shadowOf(notification).getContentText().toString());
        // getNotificationChannel returns null for an unknown channel id, so this fails if the
        // service posted without creating its channel.
        assertNotNull("posted on a channel the app created", nm.getNotificationChannel(notification.getChannelId()));

        // getSavedIntent exposes the intent inside the PendingIntent, so its target, extras and
        // flags are checked without launching anything.
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(HomeActivity.class.getName(), opens.getComponent().getClassName());
        assertTrue(shadowOf(notification.contentIntent).isActivityIntent());
        assertEquals("jazz", opens.getStringExtra("station"));
        // Masked rather than compared, since other flags may be set alongside CLEAR_TOP.
        assertTrue((opens.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        service.destroy();
    }
}
