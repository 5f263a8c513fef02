/*
 * Runs a local HTTP sync server on port 9968, advertises it as a DNS-SD service through
 * BonjourManager, and manages wake and Wi-Fi locks, timers and broadcasts around each sync
 * session. startSyncService packs the device name, passcode hash and token into an intent;
 * handleIntent stores them, registers the event receiver and posts START_SERVER to SyncHandler.
 * SyncHandler runs on its own HandlerThread, so server start, stop, TXT updates and wake-ups run
 * one at a time off the main thread. The HTTP context carries this service under "service", and
 * the protected callbacks (onRequestStart/End, onSyncStart/Stop, onFilePut, resetPingTimeout)
 * track the session state shared with the receiver and the timer threads. onDestroy posts
 * STOP_SERVER before FINISH_SELF so the server is torn down before the handler thread quits.
 */
package com.valreVel.sync;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaScannerConnection;
import android.media.MediaScannerConnection.MediaScannerConnectionClient;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiManager.WifiLock;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.valreVel.cloudPlayer.HomeActivity;
import com.valreVel.cloudPlayer.MediaLibraryService;
import com.valreVel.cloudPlayer.R;
import com.valreVel.cloudPlayer.SettingsActivity;

import java.io.File;
import java.net.BindException;
import java.sql.Date;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.ReentrantLock;

import javax.jmdns.ServiceInfo;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.crashlytics.android.Crashlytics;

import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestHandlerRegistry;

import unnamed.BonjourManager;
import unnamed.CryptoUtils;
import unnamed.PathUtil;
import unnamed.MediaLookup;
import unnamed.PackageUtils;
import unnamed.AppPrefs;
import unnamed.SettingsUtils;

public class SyncService extends Service implements MediaScannerConnectionClient {
    /**
     * Being static, this is set when the class loads, not in onCreate, so one value is reported
     * across service instances until resetStartTime runs.
     */
    private static long startTime = System.currentTimeMillis(); // survive service restarts
    public static void resetStartTime() { startTime = System.currentTimeMillis(); }

    /**
     * handleIntent only configures and starts the server when both passcode_hash and device_name
     * are present, so every start path must go through here or carry the same extras.
     */
    public static void startSyncService(Context context) {
        Intent i = new Intent(context, SyncService.class);
        i.putExtra("device_name", SyncService.getDeviceName(context, true));
        i.putExtra("passcode_hash", AuthUtils.getEncodedPasscode(context));
        
        String authToken = AuthUtils.getToken(context);
        i.putExtra("auth_token", authToken);
        
        // startForegroundService obliges the service to call startForeground soon after starting
        // on Android O and later, which both onCreate and onStartCommand do.
        ContextCompat.startForegroundService(context, i);
    }

    /**
     * Stopping leads to onDestroy, which queues STOP_SERVER and then FINISH_SELF on the handler
     * thread.
     */
    public static void stopSyncService(Context context) {
        context.stopService(new Intent(context, SyncService.class));
    }    

    /** The running service, or null; requestSync reaches it through this. */
    private static volatile SyncService instance = null;

    /**
     * Asks connected clients to sync: the running server publishes its TXT records again, which
     * clients watching the DNS-SD service see as a change.
     */
    public static void requestSync() {
        // Reads the volatile field once so that onDestroy clearing it between the check and the
        // use cannot cause a null dereference.
        SyncService service = instance;
        // A null serviceInfo means no record has been registered yet, so there are no TXT records
        // to republish.
        if (service != null && service.syncHandler != null && service.serviceInfo != null) {
            service.syncHandler.sendEmptyMessage(UPDATE_TXTRECORDS);
        }
    }

    public static void requestSync(Context context) {
        requestSync();
    }
 
    /**
     * All work here runs on handlerThread's looper in arrival order, so a slow message such as
     * WAKEUP_SERVER, which sleeps 20 seconds, delays every message behind it.
     */
    class SyncHandler extends Handler {
    	public SyncHandler(Looper looper) {
    		super(looper);
    	}
    	
        @Override
        public void handleMessage(Message msg){
        	Log.d("SyncService", "Handling Message: " + msg.what);
        	switch (msg.what) {
        	case UPDATE_TXTRECORDS:
        		Log.d("SyncService", "UPDATE_TXTRECORDS");
        		updateTxtRecords();
        		break;
        	case FINISH_SELF:
        		Log.d("SyncService", "Finishing self");
                // The registration is withdrawn before the looper quits, because nothing handles
                // messages on this thread afterwards.
                if (serviceInfo != null) {
                    BonjourManager.getInstance(SyncService.this).unregisterService(serviceInfo);
                }
        		// After quit, later sendEmptyMessage calls on this handler are dropped rather than
        		// run.
        		getLooper().quit();
        		handlerThread = null;
        		break;
        	case WAKEUP_SERVER:
        		Log.d("SyncService", "WAKEUP_SERVER");
        		wakeUp();
        		break;
        	case START_SERVER:
        		Log.d("SyncService", "START_SERVER");
        		startServer();
        		break;
        	case STOP_SERVER:
        		Log.d("SyncService", "STOP_SERVER");
        		// Checks for a queued FINISH_SELF before removeCallbacksAndMessages wipes it; in
        		// onDestroy's sequence both messages may already be queued, and re-posting
        		// FINISH_SELF afterwards still lets the thread end.
        		boolean trueStop = hasMessages(FINISH_SELF);
        		// Clearing the queue also discards any pending START_SERVER or UPDATE_TXTRECORDS,
        		// so none of them can restart or touch the server after this stop.
        		removeCallbacksAndMessages(null);
        		stopServer();
        		if (trueStop) { 
            		sendEmptyMessage(FINISH_SELF);
            	}
        		break;
            case NUDGE_JMDNS:
                BonjourManager.getInstance(SyncService.this).nudgeService(serviceInfo);
                break;
        	}
        	Log.d("SyncService", "Finished handling message");
        }    		  
    }    
    
    /**
     * Message codes for SyncHandler; each value is distinct so the switch sends each to one
     * branch.
     */
    private static final int START_SERVER=0;
    private static final int STOP_SERVER=1;
    private static final int WAKEUP_SERVER=2;
    private static final int UPDATE_TXTRECORDS=3;
    private static final int FINISH_SELF=4;
    private static final int NUDGE_JMDNS=5;
    
    /**
     * Set before setUpListener runs, so a second START_SERVER while setup is underway only
     * refreshes TXT records; cleared only at the end of stopServer.
     */
    private volatile boolean serverRunning = false; 
    private volatile RequestListenerThread listenerThread = null;
    private volatile ServiceInfo serviceInfo = null;
    /**
     * Computed once per service instance from the serial number, so the advertised name stays the
     * same across server restarts.
     */
    private String serviceName = null;
    
    private String deviceName = null;
    /**
     * Zero means the name has never changed since startup; getDeviceNameChangeTime returns null in
     * that case.
     */
    private long deviceNameChangeTime = 0;
    
    private String passcodeHash = null;
    /**
     * Also stamped when the auth token changes, so clients see a single change time for both
     * credentials.
     */
    private long passcodeChangeTime = 0;
    
    private String authToken = null;

    /**
     * Zero means no cancel has been requested in the current sync; onSyncStart resets it.
     */
    private long cancelTimestamp = 0;
    /**
     * Records the source that was syncing when cancel was requested, so getCancelTime answers only
     * for that source.
     */
    private String cancelSyncSource = null;
    
    private TimerTask pingTimeoutTask = null; // disconnect sync if no ping activity after 60 seconds
    /**
     * Each Timer owns its own thread and is created lazily; ping and lock tasks are replaced while
     * holding the timer's own monitor.
     */
    private Timer pingTimer = null;
    
    private TimerTask lockTimerTask = null; // wait x seconds before releasing locks when not syncing
    private Timer lockTimer = null;
    
    private TimerTask cancelTimerTask = null; // stop a cancelled sync after x seconds
    private Timer cancelTimer = null;
    /**
     * Guards cancelTimer and cancelTimerTask, which requestCancel, onSyncStop and stopServer reach
     * from different threads.
     */
    private Object timerLock = new Object();
    
    private boolean syncing = false;
    private String syncSource = null;
    /**
     * Counts only files from the current syncSource; reset in both onSyncStart and onSyncStop.
     */
    private int syncFileCount = 0;
    
    /**
     * Fraction from 0 to 1; it stays 0 until the first battery broadcast arrives, so isBatteryLow
     * reports true until then.
     */
    private float batteryLevel = 0.0f;
    private boolean plugged = false;
    
    private ReentrantLock serverLock = null;
    /**
     * Set when the screen turns off during a sync and cleared in onSyncStop.
     */
    private volatile boolean screenOff = false;
    
    /**
     * Built only on Android O and later; on older versions it stays null and updateForeground
     * builds its own notification.
     */
    private Notification foregroundNotification = null;
    /**
     * Both receiver registrations happen together under this flag, and a single unregisterReceiver
     * in onDestroy removes the receiver from both filters.
     */
    private boolean receiverRegistered = false;
    /**
     * Runs on the main thread; server work goes through syncHandler messages, while battery fields
     * are written directly.
     */
    private BroadcastReceiver eventReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.d("SyncService", "onReceive: " + action);
            // This broadcast comes from the repeating alarm set in setUpListener.
            if (action.equals("com.valreVel.intent.action.SYNC_WAKEUP")) {
                syncHandler.sendEmptyMessage(WAKEUP_SERVER);
            } else if (action.equals(Intent.ACTION_BATTERY_CHANGED)) {
                Bundle extras = intent.getExtras();
                if (extras != null) {
                    try {
                        int level = extras.getInt(BatteryManager.EXTRA_LEVEL);
                        int scale = extras.getInt(BatteryManager.EXTRA_SCALE);
                        // Example: level 45 and scale 100 give 0.45; a missing extra reads as 0,
                        // and float division by zero gives NaN or Infinity rather than throwing.
                        batteryLevel = (float)level / (float)scale;
                        // Any non-zero plug type (AC, USB or wireless) counts as plugged.
                        plugged = extras.getInt(BatteryManager.EXTRA_PLUGGED) != 0;
                    } catch (RuntimeException e) {
                        Log.e("SyncService", "error getting battery status", e);
                    }
                }
            } else if (action.equals(Intent.ACTION_SCREEN_OFF)) {
                // Locks are not reference-counted and acquireLocks skips a held lock, so releasing
                // first makes the next acquire a fresh one, which with ACQUIRE_CAUSES_WAKEUP turns
                // the screen back on; this is skipped while a call is active.
                if (isSyncing() && !isInCall()) {
                    releaseLocks();
                    acquireLocks();
                    screenOff = true;
                }
            } else if (action.equals(Intent.ACTION_SCREEN_ON)) {
                if (isSyncing() && screenOff) {
                }
            } else if (action.equals(Intent.ACTION_MEDIA_EJECT) || action.equals(Intent.ACTION_MEDIA_UNMOUNTED)) {
            	// Removing storage stops the server; the matching MEDIA_MOUNTED falls through to
            	// the final branch and starts it again.
            	syncHandler.sendEmptyMessage(STOP_SERVER);
            } else if (action.equals("com.valreVel.intent.action.NUDGE_JMDNS")) {
                syncHandler.sendEmptyMessage(NUDGE_JMDNS);
            } else {
                // Only CONNECTIVITY_ACTION and MEDIA_MOUNTED reach this branch among the
                // registered actions; for a running server START_SERVER just refreshes the TXT
                // records.
                if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                    if (isSyncing()) {
                    	// A network change during a sync gives the client a fresh 60-second ping
                    	// window instead of ending the sync.
                    	resetPingTimeout();
                    }
                }
                syncHandler.sendEmptyMessage(START_SERVER);
            }
        }        
    };

    private SyncHandler syncHandler;
    private HandlerThread handlerThread;
    private PendingIntent alarmIntent;
    private WakeLock wakeLock;
    private MediaScannerConnection mediaScanner;
    private WifiLock wifiLock;

    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    @Override
    public void onCreate() {
        Log.d("SyncService", "onCreate()");
        
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // With reference counting off, one release undoes any number of acquires, which the
        // screen-off re-acquire and releaseLocks rely on.
        wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "SyncService");
        wakeLock.setReferenceCounted(false);
        
        WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        // High-performance Wi-Fi mode exists only from API 12, so older devices fall back to the
        // full mode.
        wifiLock = wifiManager.createWifiLock(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1 ? WifiManager.WIFI_MODE_FULL_HIGH_PERF : WifiManager.WIFI_MODE_FULL, "SyncService");        
        wifiLock.setReferenceCounted(false);
        
        // Passing this as client routes scan results to onScanCompleted; onDestroy disconnects it.
        mediaScanner = new MediaScannerConnection(getApplicationContext(), this);
        mediaScanner.connect();
        
        handlerThread = new HandlerThread("SyncService");
        handlerThread.start();
        syncHandler = new SyncHandler(handlerThread.getLooper());
        // instance is published only after syncHandler exists, so requestSync's null checks cover
        // it.
        instance = this;
        
        // On Android O and later the service stays foreground for its whole life with a fixed
        // notification; its Disable action sends SYNC_DISABLE back to this service, which
        // handleIntent handles.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Context context = getApplicationContext();
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, "general");
            notificationBuilder.setOngoing(true);
            notificationBuilder.setShowWhen(false);
            notificationBuilder.setOnlyAlertOnce(true);
            notificationBuilder.setSmallIcon(R.drawable.notify_icon);
            notificationBuilder.setCategory("transport");
            notificationBuilder.setPriority(1);
            Intent i = new Intent(this, SettingsActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            PendingIntent pending = PendingIntent.getActivity(this, 0, i, PendingIntent.FLAG_IMMUTABLE);
            notificationBuilder.setContentIntent(pending);
            notificationBuilder.setContentTitle((CharSequence) "AirSync server is running");
            notificationBuilder.setContentText((CharSequence) "Tap to disable in app settings");
            Intent disableIntent = new Intent(context, SyncService.class);
            disableIntent.setAction("com.valreVel.intent.action.SYNC_DISABLE");
            notificationBuilder.addAction(0, "Disable server", PendingIntent.getService(context, 0, disableIntent, PendingIntent.FLAG_IMMUTABLE));
            foregroundNotification = notificationBuilder.build();
            // Id 323 is shared with onStartCommand and updateForeground, so all of them update
            // this one notification.
            startForeground(323, foregroundNotification);
        }
    }

    @Override
    public void onDestroy() {
    	Log.d("SyncService", "onDestroy()");
        // Cleared first so requestSync stops posting to a handler that is about to quit.
        instance = null;
        if (syncHandler != null) {
            Log.d("SyncService", "Send stop message");
            // STOP_SERVER is queued before FINISH_SELF so the listener, timers and Bonjour record
            // are torn down before the looper quits.
            syncHandler.sendEmptyMessage(STOP_SERVER);
        }
        if (receiverRegistered) {
            Log.d("SyncService", "Unregister receiver");
            unregisterReceiver(eventReceiver);
            receiverRegistered = false;
        }
        if (mediaScanner != null && mediaScanner.isConnected()) {
            mediaScanner.disconnect();
        }
        // Runs on the main thread straight away rather than waiting for the queued stop.
        releaseLocks();
        if (syncHandler != null) {
        	Log.d("SyncService", "Send finish self signal");
            syncHandler.sendEmptyMessage(FINISH_SELF); // should shutdown server first
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            stopForeground(true);
        }
        Log.d("SyncService", "Done onDestroy");
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onStart(Intent intent, int startId) {
        Log.d("SyncService", "onStart");
        handleIntent(intent, startId);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d("SyncService", "onStartCommand");
        // startForeground runs again on every start command because the service is started through
        // ContextCompat.startForegroundService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Re-sends the notification built in onCreate with the same id, satisfying the
            // foreground requirement for each startForegroundService call.
            startForeground(323, foregroundNotification);
        }
        if (!PackageUtils.isSyncTimeoutDisabled(getApplicationContext())) {
            Crashlytics.log("SyncService onStartCommand: " + ((intent != null) ? intent.getAction() : ""));
        }          
		handleIntent(intent, startId);
        // START_STICKY lets the system restart the service with a null intent, which handleIntent
        // answers by sending a fresh, fully populated start.
        return START_STICKY;
    }

    /**
     * The timestamp lets receivers tell which cancel request a broadcast belongs to.
     */
    private void sendCancelBroadcast() {
        Intent backToNormal = new Intent("com.valreVel.intent.action.SYNC_CANCELED");
        backToNormal.putExtra("cancelTimestamp", cancelTimestamp);
        sendBroadcast(backToNormal);
    }

    /**
     * The first request stamps the time and source and schedules onSyncStop in 10 seconds;
     * repeated requests while that task is pending only rebroadcast with the same timestamp.
     */
    private void requestCancel() {
        synchronized (timerLock) {
            if (cancelTimerTask != null) {
                sendCancelBroadcast();
                return;
            }
            
            Log.d("SyncService", "user requested sync cancel");
            
            cancelTimestamp = System.currentTimeMillis();
            cancelSyncSource = syncSource;
            cancelTimerTask = new TimerTask() {
                @Override
                public void run() {
                    // Runs on the cancel Timer's thread, not on the handler thread.
                    onSyncStop();
                }
            };
            
            if (cancelTimer == null) cancelTimer = new Timer();
            // 10000 ms gives the client 10 seconds to end the sync itself before it is stopped
            // here.
            cancelTimer.schedule(cancelTimerTask, 10000L);
            
            sendCancelBroadcast();
        }
    }
    
    /**
     * Checks run in a fixed order: null intent, disable action, cancel extra, then configuration;
     * each earlier case returns before the rest.
     */
    private void handleIntent(Intent intent, int startId) {
        if (intent == null) {
            Log.e("SyncService", "Starting with null Intent, restarting service");
            startSyncService(getApplicationContext());
            return;
        }
        
        if ("com.valreVel.intent.action.SYNC_DISABLE".equals(intent.getAction())) {
            // disable
            SettingsUtils.setAirSyncEnabled(getApplicationContext(), false);
            // stopSelf leads to onDestroy, which stops the server and ends the handler thread.
            stopSelf();
            return;
        }
        
        if (intent.hasExtra("cancel_sync")) {
            requestCancel();
            return;
        }
        
        if (intent.hasExtra("passcode_hash") && intent.hasExtra("device_name")) { // started by activity/service
            String newPasscodeHash = intent.getStringExtra("passcode_hash");
            
            // The first value is just stored; a later, different value also stamps
            // passcodeChangeTime, so a change from hash "a" to "b" records the time of the switch.
            if (passcodeHash == null) {
                passcodeHash = newPasscodeHash;
            } else if (!passcodeHash.equals(newPasscodeHash)) {
                passcodeChangeTime = System.currentTimeMillis();
                passcodeHash = newPasscodeHash;
            }
            
            String newAuthToken = intent.getStringExtra("auth_token");
            
            // getStringExtra returns null when the extra is absent, so the token may stay null
            // until a start carries one.
            if (authToken == null) {
                authToken = newAuthToken;
            } else if (!authToken.equals(newAuthToken)) {
                passcodeChangeTime = System.currentTimeMillis(); // just use one time stamp for now
                authToken = newAuthToken;
            }
            
            String newDeviceName = intent.getStringExtra("device_name");
            
            Log.d("SyncService", "device name is now: " + newDeviceName);
            // A name change also republishes the TXT records, but only once a service record
            // exists.
            if (deviceName == null) { // assume initial startup
                deviceName = newDeviceName;
            } else if (!deviceName.equals(newDeviceName)) {
                Log.d("SyncService", "device name is now: " + newDeviceName);
                Log.d("SyncService", "mServiceInfo: " + serviceInfo);
                deviceNameChangeTime = System.currentTimeMillis();
                deviceName = newDeviceName;
                if (serviceInfo != null) syncHandler.sendEmptyMessage(UPDATE_TXTRECORDS);
            }
                                
			// The receiver is registered once per service instance; later starts only update the
			// stored values and post START_SERVER.
			if (!receiverRegistered) {
				IntentFilter intentFilter = new IntentFilter();
	            intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
	            intentFilter.addAction("com.valreVel.intent.action.SYNC_WAKEUP");
	            intentFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
	            intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
	            intentFilter.addAction(Intent.ACTION_SCREEN_ON);
	            intentFilter.addAction("com.valreVel.intent.action.NUDGE_JMDNS");
	            // A priority just below the maximum places this receiver ahead of most others for
	            // ordered broadcasts.
	            intentFilter.setPriority(Integer.MAX_VALUE - 1);
	            // Exported: NUDGE_JMDNS has no sender in the app (at target 34 Android 14 throws
	            // without the flag).
	            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) registerReceiver(eventReceiver, intentFilter, RECEIVER_EXPORTED);
	            else registerReceiver(eventReceiver, intentFilter);
                receiverRegistered = true;
                // Media broadcasts carry a file: URI, and a filter without a data scheme would not
                // match them, so they need this separate filter.
                intentFilter = new IntentFilter();
                intentFilter.addAction(Intent.ACTION_MEDIA_EJECT);
                intentFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
                intentFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
                intentFilter.addDataScheme("file");
                registerReceiver(eventReceiver, intentFilter);
			}
	        // Posted on every valid start; if the server is already running this only refreshes
	        // the TXT records.
	        syncHandler.sendEmptyMessage(START_SERVER);
        } else {
            Log.e("SyncService", "missing intent data... aborting.");
            // Without the expected extras the service stops instead of running unconfigured.
            stopSelf();
        }
    }

    /**
     * Ringing and off-hook both count as a call; from Android 12 this always returns false.
     */
    private boolean isInCall() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // From Android 12 (target 31+) the call state needs READ_PHONE_STATE, which the app lacks.
        if (tm != null && Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            int state = tm.getCallState();
            if (state == TelephonyManager.CALL_STATE_RINGING || state == TelephonyManager.CALL_STATE_OFFHOOK) {
                return true;
            }
        }
        return false;
    }

    /**
     * Both arguments are ignored; the result is always the device model.
     */
    public static synchronized String getDeviceName(Context context, boolean initial) {
        return Build.MODEL;
    }    
    /**
     * Errors from setUpListener are caught, and stopServer undoes whatever part of the setup
     * completed and clears serverRunning.
     */
    private void startServer() {
        if (serverRunning) {
            updateTxtRecords();
            return;
        }
        
        serverRunning = true;
        
        try {
            setUpListener();
        } catch (Exception e) {
            Log.e("SyncService", "startServer", e);
            stopServer();
        }
    }

    /**
     * Hashtable rejects null values, so the optional hardware and device name entries are added
     * only when present.
     */
    protected Hashtable<String, String> buildTxtRecords() {
        Hashtable<String, String> ht = new Hashtable<String, String>();
        ht.put("DNTPVersion", "1");
        ht.put("OSName", "Android");
        // Gives values such as "13 (33)": the release string followed by the API level.
        ht.put("OSVersion", String.format("%s (%d)", Build.VERSION.RELEASE, Build.VERSION.SDK_INT));
        ht.put("Brand", Build.BRAND);
        ht.put("Device", Build.DEVICE);
        ht.put("Fingerprint", Build.FINGERPRINT);
        ht.put("Id", Build.ID);
        ht.put("Manufacturer", Build.MANUFACTURER);
        ht.put("Model", Build.MODEL);
        ht.put("Product", Build.PRODUCT);
        ht.put("SerialNumber", PackageUtils.getDeviceId(this)); // used for service name
        String hardware = PackageUtils.getSystemProperty("ro.hardware");
        if (hardware != null) ht.put("Hardware", hardware); 
        if (deviceName != null && deviceName.length() > 0) ht.put("DeviceName", deviceName); 
        ht.put("Flags", String.valueOf(1));
        
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        if (wm != null) {
            Display display = wm.getDefaultDisplay();
            if (display != null) {
                // Gives values such as "1080x2400" from the default display's width and height.
                ht.put("DisplayResolution", String.format("%sx%s", display.getWidth(), display.getHeight()));
            }
        }
        return ht;    
    }    
    
    /**
     * Order of setup: handler registry and shared context, listener bind and start, TXT records,
     * service name, Bonjour registration, wake-up alarm, then Wi-Fi sleep policy.
     */
    private void setUpListener() throws Exception {
        Log.d("SyncService", "starting sync server");
        
        HttpRequestHandlerRegistry registry = new HttpRequestHandlerRegistry();
        registry.register("/device/*", new CommandHandler("DeviceCmd"));
        registry.register("/auth/*", new CommandHandler("AuthCmd"));
        registry.register("/fs/*", new CommandHandler("FileSystemCmd"));
        registry.register("/sync/*", new CommandHandler("SyncCmd"));
        registry.register("/ping", new PingHandler());
        BasicHttpContext context = new BasicHttpContext();
        // Handlers reach this service through the "service" attribute of the shared context.
        context.setAttribute("service", this);
        serverLock = new ReentrantLock();
        try {
            // One retry after 5 seconds if the port is still bound; an interrupted wait rethrows
            // the original BindException, and a second failure propagates to startServer.
            listenerThread = new RequestListenerThread(9968, registry, context);
        } catch (BindException e) {
            // wait 5 seconds and try again
            try {
                Thread.sleep(5000);
            } catch (InterruptedException ignore) {
                throw e;
            }
            listenerThread = new RequestListenerThread(9968, registry, context);
        }
        
        // A non-daemon listener thread keeps running independently of the threads that started it.
        listenerThread.setDaemon(false);
        listenerThread.start();
        
        Hashtable<String, String> ht = buildTxtRecords();
        
        if (serviceName == null) {
            // derived from the serial number
            serviceName = CryptoUtils.hashToString(ht.get("SerialNumber").getBytes(), 3);
        }
        
        ServiceInfo oldServiceInfo = serviceInfo;
        
        Log.d("SyncService", "Creating new service info");
        // Port 9968 matches the listener above; weight and priority are both 0.
        serviceInfo = ServiceInfo.create("_dntp._tcp.local.", serviceName, 9968, 0, 0, ht);
        BonjourManager.getInstance(this).registerService(serviceInfo);
        // The old record is withdrawn only when it differs from the new one, so restarting with
        // identical data leaves the fresh registration in place.
        if (oldServiceInfo != null && !serviceInfo.equals(oldServiceInfo)) {
            Log.d("SyncService", "Unregistering old service");
            BonjourManager.getInstance(this).unregisterService(oldServiceInfo);
        }

        Intent intent = new Intent("com.valreVel.intent.action.SYNC_WAKEUP");
        // The same action and request code each time produce a matching PendingIntent, which
        // stopServer later cancels through the stored reference.
        alarmIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, intent, PendingIntent.FLAG_IMMUTABLE);
        AlarmManager mgr = (AlarmManager)getSystemService(ALARM_SERVICE);
        // 21600000 ms is 6 hours; the first broadcast comes about 6 hours from now and then
        // repeats inexactly at that spacing.
        long interval = 21600000L;
        mgr.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + interval, interval, alarmIntent);
        
        try {
            // The current policy is saved before being overwritten so stopServer can restore it;
            // any failure here is only logged and the server keeps running.
            AppPrefs.putInt(this, "wifi_sleep_policy", Settings.System.getInt(getContentResolver(), Settings.System.WIFI_SLEEP_POLICY));
            
            // keep WiFi from sleeping
            Settings.System.putInt(getContentResolver(), Settings.System.WIFI_SLEEP_POLICY, Settings.System.WIFI_SLEEP_POLICY_NEVER); 
        } catch (Exception e) {
            Log.e("SyncService", "failed to set WiFi sleep policy", e);
        }
    }

    /**
     * Does nothing on Android O and later, where onCreate's notification is permanent; below that,
     * a notification is shown only while a sync is in progress.
     */
    private void updateForeground(boolean bool) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) return;
        if (!bool) {
            stopForeground(true);
        } else {
            Context context = getApplicationContext();
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, "general");
            notificationBuilder.setOngoing(true);
            notificationBuilder.setShowWhen(false);
            notificationBuilder.setOnlyAlertOnce(true);
            notificationBuilder.setSmallIcon(R.drawable.notify_icon);
            notificationBuilder.setCategory("transport");
            notificationBuilder.setPriority(1);
            Intent i = new Intent(this, HomeActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            PendingIntent pending = PendingIntent.getActivity(this, 0, i, PendingIntent.FLAG_IMMUTABLE);
            notificationBuilder.setContentIntent(pending);
            notificationBuilder.setContentTitle((CharSequence) "valreVel Player");
            notificationBuilder.setContentText((CharSequence) "AirSync in progress");
            startForeground(323, notificationBuilder.build());
        }
    }

    /**
     * Each step checks for null first, so this also undoes a partial setUpListener and can run
     * again after an earlier stop.
     */
    private void stopServer() {
        Log.d("SyncService", "stopping sync server");
        
        if (alarmIntent != null) {
            AlarmManager mgr = (AlarmManager)getSystemService(ALARM_SERVICE);
            mgr.cancel(alarmIntent);
            alarmIntent = null;
        }

        if (serviceInfo != null) {
            BonjourManager.getInstance(this).unregisterService(serviceInfo);
        }

        // Ending an active sync here still sends SYNC_STOPPED and releases the locks.
        if (syncing) {
            onSyncStop();
        }

        if (listenerThread !=  null) {
            try {
                listenerThread.interrupt();
                // The reference is cleared in finally, so a failed shutdown still lets a later
                // start create a new listener.
                listenerThread.shutdown();
            } catch (Exception e) {
                Log.e("SyncService", "failed to terminate listener thread");
            } finally {
                listenerThread = null;
            }
        }
        
        if (lockTimer !=  null) {
            lockTimer.cancel();
            lockTimer = null;
            // Cancelling the timer also drops any pending delayed release, so the locks are
            // released here instead.
            releaseLocks();
        }
        
        if (pingTimer !=  null) {
            pingTimer.cancel();
            pingTimer = null;
        }
        
        synchronized (timerLock) {
            if (cancelTimer != null) {
                cancelTimer.cancel();
                cancelTimer = null;
            }
        }
        
        try {
            // Falls back to the default policy when none was saved, for example if saving in
            // setUpListener failed.
            int sleepPolicy = AppPrefs.getInt(this, "wifi_sleep_policy", Settings.System.WIFI_SLEEP_POLICY_DEFAULT);
            Settings.System.putInt(getContentResolver(), Settings.System.WIFI_SLEEP_POLICY, sleepPolicy); 
        } catch (Exception e) {
            Log.e("SyncService", "failed to restore WiFi sleep policy", e);
        }
        
        serverRunning = false;
        updateForeground(false);
        Log.d("SyncService", "Stopped");
    }

    /**
     * The flag is persisted before SYNC_PAIRED is broadcast, so receivers see it already set.
     */
    protected void markPaired() {
        AppPrefs.putBoolean(this, "PairingCompleted", true);
        
        sendBroadcast(new Intent("com.valreVel.intent.action.SYNC_PAIRED"));
    }

    /**
     * setText on a registered ServiceInfo republishes the records; IllegalStateException is only
     * logged.
     */
    private void updateTxtRecords() {
        Hashtable<String, String> ht = buildTxtRecords();
        try {
            Log.d("SyncService", "Updating " + serviceInfo);
            serviceInfo.setText(ht);
        } catch (IllegalStateException e) {
            Log.e("SyncService", "ZeroConf update txt records error", e);
        }
    }

    /**
     * Both checks keep repeated calls from stacking acquires; together with non-counted locks one
     * releaseLocks undoes them.
     */
    private void acquireLocks() {
        if (!wakeLock.isHeld()) {
            wakeLock.acquire();
        }
        if (!wifiLock.isHeld()) {
            wifiLock.acquire();
        }
    }

    private void releaseLocks() {
        if (wifiLock.isHeld()) {
            wifiLock.release();
        }
        if (wakeLock.isHeld()) {
            wakeLock.release();
        }
    }

    /**
     * During a sync the locks follow the sync lifecycle, so requests do not touch them; otherwise
     * a pending delayed release is cancelled and the locks are taken for this request.
     */
    protected void onRequestStart(HttpContext context) {
        if (syncing) return;
    	Timer currentLockTimer = lockTimer;
    	if (currentLockTimer != null) {
    		synchronized (currentLockTimer) {
    			if (lockTimerTask != null) lockTimerTask.cancel();
    		}
    	}
    	
    	acquireLocks();

    	// Marks the context so onRequestEnd schedules a release only for requests that acquired
    	// locks.
    	context.setAttribute("locksAcquired", "1");
    }

    /**
     * Each finished request reschedules the release 10 seconds later: requests ending at t=0 s and
     * t=4 s release the locks at t=14 s.
     */
    protected void onRequestEnd(HttpContext context) {
    	if (syncing) return;
    	
    	if (context.getAttribute("locksAcquired") != null) {
    		Timer currentLockTimer = lockTimer;
    		// The timer is created on first use and reused until stopServer cancels it.
    		if (currentLockTimer == null) lockTimer = currentLockTimer = new Timer("LockTimer");
    		
    		synchronized (currentLockTimer) {
    			if (lockTimerTask != null) lockTimerTask.cancel();
    			lockTimerTask = new TimerTask() {
                    @Override
        			public void run() {
    		    		releaseLocks();
        			}
    			};
    			currentLockTimer.schedule(lockTimerTask, 10000L);
    		}
    	}
    }
    
    /**
     * Holds the locks for 20 seconds on the handler thread, which blocks other queued messages for
     * that time; skipped during a sync, where locks are already held.
     */
    private void wakeUp() {
    	// temporarily acquire locks
    	if (syncing) return;
        acquireLocks();
        try {
            Thread.sleep(20000);
        } catch (InterruptedException ignore) {
            Log.d("SyncService", "wakeup sleep", ignore);
        }
        releaseLocks();
    }
    
    /**
     * Below 10 percent counts as low: 0.09 is low, 0.10 is not.
     */
    protected boolean isBatteryLow() {
    	return batteryLevel < 0.1f;
    }

    protected float getBatteryLevel() {
    	return batteryLevel;
    }

    protected boolean isPlugged() {
    	return plugged;
    }
    
    protected boolean isSyncing() { return syncing; }
    
    /**
     * Both conditions matter: a stale or null source never matches once the sync has stopped.
     */
    protected boolean isSyncingWith(String source) {
        return syncing && syncSource != null && syncSource.equals(source);
    }
    
    /**
     * Resets the file count and cancel stamp, cancels any pending lock release and holds the locks
     * for the whole sync before starting the 60-second ping window.
     */
    protected void onSyncStart(String source) {
        Context context = getApplicationContext();
        syncing = true;
        syncSource = source;
        Log.d("SyncService", "onSyncStart: " + source);
        
        syncFileCount = 0;
        cancelTimestamp = 0;
        
        if (lockTimerTask != null) lockTimerTask.cancel();
        
        acquireLocks();
        updateForeground(true);
        sendBroadcast(new Intent("com.valreVel.intent.action.SYNC_STARTED"));
        resetPingTimeout();
    }
    
    /**
     * Called from the handler thread, the cancel timer, the ping timer and handlers; while the
     * database file is being written the stop is deferred and onDatabaseWriteEnd completes it.
     */
    protected void onSyncStop() {
        if (databaseWriting) {
            Log.d("SyncService", "delaying sync stop as we are still writing database (desktop bug)");
            stopPending = true;
            return;
        }

        int fileCount = syncFileCount;
        syncFileCount = 0;
        
        Context context = getApplicationContext();
        
        // Clearing the cancel task lets the next sync be cancelled again, since requestCancel only
        // rebroadcasts while a task exists.
        synchronized (timerLock) {
            if (cancelTimerTask != null) {
                cancelTimerTask.cancel();
                cancelTimerTask = null;
            }
        }
        
        releaseLocks();
        updateForeground(false);
        sendBroadcast(new Intent("com.valreVel.intent.action.SYNC_STOPPED"));
        
        // A null Parcelable is passed to MediaLibraryService as the job argument.
        MediaLibraryService.Companion.requestParcelJob(context, (Parcelable) null);
        
        // Only the pending ping task is cancelled; the ping timer itself stays for later syncs.
        Timer currentPingTimer = pingTimer;
        if (currentPingTimer != null) {
            synchronized (currentPingTimer) {
                if (pingTimeoutTask != null) pingTimeoutTask.cancel();
            }
        }
        syncSource = null;
        syncing = false;
        screenOff = false;
    }

    private boolean databaseWriting = false;
    private boolean stopPending = false;
    
    /**
     * Only the file named "MediaDatabase.sqlite3.new" sets the flag; every other file is ignored.
     */
    protected void onDatabaseWriteStart(File f) {
        if (f != null && f.getName().equals("MediaDatabase.sqlite3.new")) {
            databaseWriting = true;
        }
    }
    
    /**
     * The flag clears whether or not the write succeeded, and a deferred stop runs at that point.
     */
    protected void onDatabaseWriteEnd(File f, boolean success) {
        if (f != null && f.getName().equals("MediaDatabase.sqlite3.new")) {
            databaseWriting = false;
            if (stopPending) {
                Log.d("SyncService", "doing sync stop now that database write is done (desktop bug)");
                stopPending = false;
                onSyncStop();
            }
        }
    }
    
    /**
     * Files count toward the session only when they come from the current sync source; every file
     * is still handed to the media library and the system scanner.
     */
    public void onFilePut(String syncSrc, String path, String mimeType) {
        if (isSyncingWith(syncSrc)) {
            syncFileCount++;
        }
        Log.d("SyncService", "onFileSystemPut mimeType=" + mimeType);
        Context context = getApplicationContext(); 
        
        // add to the media library as soon as it arrives
        Uri fileUri = Uri.fromFile(new File(path));
        MediaLibraryService.Companion.requestUriScan(context, fileUri);
        
        if (mediaScanner != null && mediaScanner.isConnected()) {
            // The system scanner reports back through onScanCompleted once it has processed the
            // file.
            mediaScanner.scanFile(path, mimeType);
        }
    }
    
    /**
     * With the timeout disabled the pending task is cancelled and cleared; otherwise each call
     * replaces it, so pings at t=0 s and t=30 s push expiry to t=90 s.
     */
    protected void resetPingTimeout() {
        if (PackageUtils.isSyncTimeoutDisabled(this)) {
            Log.d("SyncService", "sync timeout is currently disabled in the settings");
            Timer currentPingTimer = pingTimer;
            if (currentPingTimer != null) {
                synchronized (currentPingTimer) {
                    if (pingTimeoutTask != null) {
                        pingTimeoutTask.cancel();
                        pingTimeoutTask = null;
                    }
                }
            }
            return;
        }
        Timer currentPingTimer = pingTimer;
        if (currentPingTimer == null) pingTimer = currentPingTimer = new Timer("PingTimer");
        
        synchronized (currentPingTimer) {
            if (pingTimeoutTask != null) pingTimeoutTask.cancel();
            pingTimeoutTask = new TimerTask() {
                @Override
                public void run() {
                    Log.d("SyncService", "we didn't get expected ping... syncStop!");
                    // The wake-up runs 2 seconds after the timeout and holds the locks for 20
                    // seconds so the device stays reachable for a reconnect.
                    syncHandler.sendEmptyMessageDelayed(WAKEUP_SERVER, 2000);
                    onSyncStop();
                }
            };
            currentPingTimer.schedule(pingTimeoutTask, 60*1000);
        }
    }
    
    protected String getPasscodeHash() {
        return passcodeHash;
    }
    
    /**
     * SimpleDateFormat is not thread-safe, so every use synchronizes on this shared instance;
     * times are formatted in the local time zone.
     */
    private DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    
    protected String getServerStartTime() {
        if (startTime == 0) return null;
        synchronized (dateFormat) {
            return dateFormat.format(new Date(startTime));
        }
    }
    
    protected String getDeviceNameChangeTime() {
        if (deviceNameChangeTime == 0) return null;
        synchronized (dateFormat) {
            return dateFormat.format(new Date(deviceNameChangeTime));
        }        
    }

    protected String getPasscodeChangeTime() {
        if (passcodeChangeTime == 0) return null;
        synchronized (dateFormat) {
            return dateFormat.format(new Date(passcodeChangeTime));
        }        
    }
    
    /**
     * Returns a time only when a cancel was stamped and the caller asks about the source that was
     * cancelled.
     */
    protected String getCancelTime(String source) {
        if (cancelTimestamp == 0 || cancelSyncSource == null || !cancelSyncSource.equals(source)) return null;
        synchronized (dateFormat) {
            return dateFormat.format(new Date(cancelTimestamp));
        }                
    }

    @Override
    public void onMediaScannerConnected() { }
    
    /**
     * The MEDIA_TYPE fix is applied only on KitKat and later and only to URIs whose path contains
     * "/file/".
     */
    @Override
    public void onScanCompleted(final String path, final Uri uri) {
        Log.d("SyncService", String.format("onScanCompleted: %s %s", path, uri));
        // A null URI means the scanner did not insert the file, so there is no record to update.
        if (uri == null) return;
        
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			String mimeType = PathUtil.getMimeType(path, null);
			int match;
			if (mimeType != null && uri.getPath().indexOf("/file/") != - 1) {
			    // Playlists are checked first because "audio/x-mpegurl" also starts with "audio/"
			    // and would otherwise be classed as audio.
			    if (mimeType.equals("audio/x-mpegurl")) {
                    match = MediaStore.Files.FileColumns.MEDIA_TYPE_PLAYLIST;
                } else if (mimeType.startsWith("audio/")) {
                    match = MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO;
                } else if (mimeType.startsWith("video/")) {
                    match = MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;
                } else if (mimeType.startsWith("image/")) {
                    match = MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE;
                } else {
                    match = -1;
                }
			    
			    // A type outside audio, video, image and playlist leaves the record unchanged.
			    if (match != -1) {
			        Context context = getApplicationContext();
			        
			        ContentValues values = new ContentValues(1);
			        values.put(MediaStore.Files.FileColumns.MEDIA_TYPE, match);
			        try {
			            int updateCount = context.getContentResolver().update(uri, values, null, null);
			            // Any count other than one row, including zero, is logged but not retried.
			            if (updateCount != 1) {
			                Log.e("SyncService", "error updating Google DB file record: " + uri);			                
			            }
			        } catch(Exception e) {
			            Log.e("SyncService", "error updating Google DB file record: " + uri, e);
			        }

			        // Only audio files go on to MediaLookup, after the type update has been
			        // attempted.
			        if (match == MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO) {
			            MediaLookup.processAudioFile(context, path);
			        }
			    }
			}
		}
    }    
}
