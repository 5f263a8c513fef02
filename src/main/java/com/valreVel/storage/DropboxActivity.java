/*
 * Runs the Dropbox SDK OAuth2 sign-in as a short-lived activity and saves the result. onCreate
 * starts the SDK flow, which leaves this screen and so triggers onPause, which sets a flag. The
 * next onResume reads the auth result, stores credentials, requests a Dropbox source sync, logs a
 * join_group event and finishes. showNotification posts a notification whose tap reopens this
 * activity to complete sign-in.
 */
package com.valreVel.storage;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.valreVel.cloudPlayer.App;
import com.valreVel.cloudPlayer.MediaLibraryService;
import com.valreVel.cloudPlayer.R;
import com.valreVel.providers.NGMediaStore;

import unnamed.SettingsUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.dropbox.core.android.Auth;

public class DropboxActivity extends AppCompatActivity {

	/**
	 * Set in onPause so that only the onResume after returning from the auth flow reads the
	 * result; the first onResume after onCreate sees false and does nothing.
	 */
	private boolean authPending = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		try {
			Auth.startOAuth2Authentication(this, "YOUR_DROPBOX_APP_KEY");
		} catch (Exception e) {
			Log.e("DropboxActivity", "dropbox auth error", e);
			// If the auth flow cannot be started, the activity closes at once.
			finish();
		}
	}

	@Override
	public void onPause() {
		authPending = true;
		super.onPause();
	}


	@Override
	public void onResume() {
		super.onResume();
		if (authPending) {
			authPending = false;
			String secret = Auth.getOAuth2Token();
			String token = Auth.getUid();
			// Credentials are stored only when both values are non-empty; otherwise sign-in is
			// treated as abandoned and the activity still finishes.
			if (!TextUtils.isEmpty(secret) && !TextUtils.isEmpty(token)) {
				Context ctx = getApplicationContext();
				SettingsUtils.setDropboxCredentials(ctx, token, secret);

				// The sync is requested with scan flags 0.
				MediaLibraryService.Companion.requestSourceSync(ctx, NGMediaStore.SourceType.Dropbox, 0);

				Bundle params = new Bundle();
				params.putString("group_id", "Dropbox");
				App.logEvent(ctx, "join_group", params);
			}
			finish();
		}
	}

	public static void showNotification(Context context) {
		Intent intent = new Intent(context, DropboxActivity.class);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "general")
				.setSmallIcon(R.drawable.sys_ic_status_bar)
				.setContentTitle(context.getString(R.string.sign_in_to_something, context.getString(R.string.library_source_dropbox)))
				.setContentText(context.getString(R.string.click_to_complete_sign_in))
				.setContentIntent(PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE))
				.setPriority(1)
				.setOnlyAlertOnce(true)
				.setAutoCancel(true)
				.setShowWhen(false)
				.setLocalOnly(true);

		// A fixed id makes repeated calls replace one notification, and setOnlyAlertOnce keeps
		// updates from alerting again.
		NotificationManagerCompat.from(context).notify(67556999, builder.build());
	}
}
