/*
 * Performs sign-in in an embedded WebView that loads the authorization URL carried as data by the
 * launching intent. Each finished page is checked for the redirect prefix; from that redirect the
 * code parameter is taken and exchanged through OneDriveClient. Once tokens are stored, the
 * activity requests a source sync with the scanFlags extra, logs a join_group event, sets
 * RESULT_OK and finishes. Any other outcome finishes without setting a result.
 */
package com.valreVel.storage;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import com.valreVel.cloudPlayer.App;
import com.valreVel.cloudPlayer.MediaLibraryService;
import com.valreVel.providers.NGMediaStore;

import unnamed.SettingsUtils;
import unnamed.OneDriveClient;

public class OneDriveActivity extends AppCompatActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		int flags = 0;
		Intent intent = getIntent();
		if (intent != null) {
			// scanFlags defaults to 0 and is copied into a final local so the auth callback can
			// use it.
			flags = intent.getIntExtra("scanFlags", 0);
		}

		final int scanFlags = flags;
		WebView browser = new WebView(this);
		setContentView(browser);
		// JavaScript is enabled so the sign-in pages can run their scripts.
		browser.getSettings().setJavaScriptEnabled(true);

		browser.setWebViewClient(new WebViewClient() {

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				// errors are ignored
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				// Only a finished page starting with this redirect prefix is handled; every other
				// page is left for the user to navigate.
				if (url.startsWith("https://login.microsoftonline.com/common/oauth2/nativeclient")) {
					Uri uri = Uri.parse(url);
					String authCode = uri.getQueryParameter("code");
					// Without a code the activity finishes with no result set, so the caller
					// receives RESULT_CANCELED.
					if (TextUtils.isEmpty(authCode)) {
						Log.e("OneDriveActivity", "redirect uri is missing code parameter");
						finish();
						return;
					}
					final Context ctx = getApplicationContext();
					OneDriveClient.exchangeAuthCode(ctx, authCode, new OneDriveClient.AuthCallback() {
						@Override
						public void onAuthSucceeded(Intent data) {
							// Sync, logging and RESULT_OK happen only when the tokens were stored;
							// either way the activity finishes.
							if (SettingsUtils.storeOneDriveTokens(ctx, data)) {
								MediaLibraryService.Companion.requestSourceSync(ctx, NGMediaStore.SourceType.OneDrive, scanFlags);

								Bundle params = new Bundle();
								params.putString("group_id", "OneDrive");
								App.logEvent(ctx, "join_group", params);
								setResult(RESULT_OK);
							}
							finish();
						}

						@Override
						public void onAuthFailed() {
							Log.e("OneDriveActivity", "getToken failed");
							finish();
						}
					});
				}
			}

		});
		// The launching intent must carry the authorization URL as its data, because a missing
		// data URI throws here.
		browser.loadUrl(getIntent().getData().toString());
	}
}
