/*
 * Player screen shown over the lock screen, with a clock that updates each minute. The window
 * flags are added before super.onCreate. onResume closes the screen if a secure device is already
 * unlocked, and otherwise posts the clock message. Each time that message is handled, it updates
 * the text and reposts itself for the start of the next minute. onPause removes the pending
 * message, so the clock stops while the screen is hidden.
 */
package com.valreVel.cloudPlayer;

import android.app.KeyguardManager;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.text.format.DateUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.LayoutRes;

import java.util.Calendar;

import unnamed.BasePlayerActivity;

public class LockPlayerActivity extends BasePlayerActivity {
    private TextView clockView = null;

    @LayoutRes
    @Override
    public int getLayoutResId() {
        return R.layout.lock_player_layout;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Flags and system UI visibility are applied before super.onCreate, so they are in place
        // when the content view is created.
        final Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_FULLSCREEN);
        final View decorView = window.getDecorView();
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
        super.onCreate(savedInstanceState);
        clockView = (TextView) findViewById(R.id.time);
    }

    @Override
    public void onBackPressed() {
        super.moveBackOrFinish();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Despite its name, this becomes true when the screen was finished because the device is
        // unlocked. Its only effect is to skip starting the clock.
        boolean locked = false;
        final int currentApiVersion = Build.VERSION.SDK_INT;
        // isDeviceSecure and isDeviceLocked need API 23. Below that the screen never closes here.
        if (currentApiVersion >= Build.VERSION_CODES.M) {
            final KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
            if (keyguardManager.isDeviceSecure()) {
                if (!keyguardManager.isDeviceLocked()) {
                    finish();
                    locked = true;
                }
            }
        }
        if (!locked) {
            postMessage(643453);
        }
    }

    @Override
    public void onPause() {
        // Removing the pending tick stops the clock callbacks while paused; onResume starts the
        // clock again.
        uiHandler.removeMessages(643453);
        super.onPause();
    }

    @Override
    public boolean handleBaseMessage(Message msg) {
        final Context context = getApplicationContext();
        if (msg.what == 643453) {
            final Calendar currentTime = Calendar.getInstance();
            String datePartString = DateUtils.formatDateTime(context, currentTime.getTimeInMillis(), DateUtils.FORMAT_SHOW_TIME);
            // Keeps only the text before the first space, dropping a trailing AM/PM marker (newer
            // platforms put a narrow no-break space, U+202F, before it).
            final int space = datePartString.replace('\u202F', ' ').indexOf(' ');
            if (space != -1) {
                datePartString = datePartString.substring(0, space);
            }
            clockView.setText(datePartString);
            // Next tick at the start of the next minute. At 10:41:27.350, adding a minute gives
            // 10:42:27.350; zeroing seconds and milliseconds gives 10:42:00.000, so the delay is
            // about 32.65 s.
            currentTime.setTimeInMillis(currentTime.getTimeInMillis() + 60000);
            currentTime.set(Calendar.MILLISECOND, 0);
            currentTime.set(Calendar.SECOND, 0);
            postMessage(643453, currentTime.getTimeInMillis() - System.currentTimeMillis());
            return true;
        } else {
            return super.handleBaseMessage(msg);
        }
    }
}
