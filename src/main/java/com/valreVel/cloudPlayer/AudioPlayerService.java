/*
 * Runs audio playback as a long-lived media browser service. It owns a MediaSessionCompat, a
 * PlayQueue that decides which item comes next, and either a local AudioPlayer or a RemotePlayer
 * bound to a selected media route. Work is split across two handlers: mainHandler applies changes
 * to the player, session and notification, while workerHandler runs on a HandlerThread and does
 * slow jobs such as resolving URIs, loading artwork, saving positions and updating widgets, then
 * posts results back to the main side. Shared state is guarded by one lock, and QueueItem
 * references are compared by identity so results for an item that is no longer current are
 * dropped. Callbacks from the player, queue, audio focus, broadcasts and session all lead into
 * setPlayState, which updates wake locks, focus, the published state, the notification and
 * scrobbler broadcasts.
 */
package com.valreVel.cloudPlayer;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.Icon;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.RemoteControlClient;
import android.media.session.MediaSession;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.ResultReceiver;
import android.os.SystemClock;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.RatingCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Pair;
import android.view.Gravity;
import android.view.KeyEvent;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.valreVel.helpers.RadioTimeHelper;
import com.valreVel.providers.NGMediaStore;
import com.valreVel.providers.NGPodcastStore;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.audio.AudioCapabilities;
import com.google.android.exoplayer2.audio.AudioProcessor;
import com.google.android.exoplayer2.audio.AudioSink;
import com.google.android.exoplayer2.audio.DefaultAudioSink;
import com.google.android.exoplayer2.audio.SuperSoundProcessor;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.gms.cast.CastDevice;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.BindException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import fi.iki.elonen.NanoHTTPD;
import okhttp3.OkHttpClient;

import unnamed.AirPlayRouteProvider;
import unnamed.AllPlayManager;
import unnamed.ArtworkCache;
import unnamed.AudioBrowserHelper;
import com.google.android.exoplayer2.SimpleExoPlayer;
import unnamed.BaseWidgetProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.core.app.BundleCompat;
import com.google.android.exoplayer2.upstream.cache.CacheDataSourceFactory;
import okhttp3.ConnectionPool;
import unnamed.ContentUtils;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import unnamed.DebugLog;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import unnamed.FileUtils;
import unnamed.IoUtils;
import androidx.mediarouter.media.MediaItemStatus;
import unnamed.Logger;
import unnamed.LruCacheEvictor;
import androidx.media.MediaBrowserServiceCompat;
import unnamed.PlayableItem;
import unnamed.MediaLookup;
import unnamed.MediaMetadataUtils;
import androidx.mediarouter.media.MediaRouter;
import com.google.android.exoplayer2.source.MediaSource;
import androidx.core.app.NotificationCompat;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import unnamed.PackageUtils;
import unnamed.PathKeys;
import unnamed.PlatinumRouteProvider;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.source.ConcatenatingMediaSource;
import androidx.mediarouter.media.RemotePlaybackClient;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import unnamed.ReserveSlots;
import androidx.mediarouter.media.MediaSessionStatus;
import unnamed.SettingsUtils;
import com.google.android.exoplayer2.upstream.cache.SimpleCache;
import unnamed.SlotExtras;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import unnamed.VoiceSearchParams;

public class AudioPlayerService extends MediaBrowserServiceCompat {
    /**
     * Small notification icon resource, fixed per process by App.isClassicBuild. It is also the
     * fallback image in the pre-N custom notification views when an item has no artwork.
     */
    private static final int smallIconRes = App.isClassicBuild ? 2131231405 : 2131231404;

    /* PlaybackStateCompat actions and their RemoteControlClient transport flags, index by index */
    private static final long[] playbackActionMasks = {
            PlaybackStateCompat.ACTION_PAUSE,
            PlaybackStateCompat.ACTION_PLAY,
            PlaybackStateCompat.ACTION_PLAY_PAUSE,
            PlaybackStateCompat.ACTION_SET_RATING,
            PlaybackStateCompat.ACTION_STOP,
            PlaybackStateCompat.ACTION_SKIP_TO_NEXT,
            PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS,
            PlaybackStateCompat.ACTION_SEEK_TO,
            PlaybackStateCompat.ACTION_FAST_FORWARD,
            PlaybackStateCompat.ACTION_REWIND,
    };
    /**
     * Parallel to playbackActionMasks: updateRemoteControlState walks both arrays with the same
     * index and ORs entry i in whenever action i is present. The zero at the SEEK_TO position
     * means seeking adds no transport flag. Position updates are enabled separately on
     * JELLY_BEAN_MR2 and later. Reordering either array without the other would map actions to the
     * wrong buttons.
     */
    private static final int[] remoteControlFlags = {
            RemoteControlClient.FLAG_KEY_MEDIA_PAUSE,
            RemoteControlClient.FLAG_KEY_MEDIA_PLAY,
            RemoteControlClient.FLAG_KEY_MEDIA_PLAY_PAUSE,
            RemoteControlClient.FLAG_KEY_MEDIA_RATING,
            RemoteControlClient.FLAG_KEY_MEDIA_STOP,
            RemoteControlClient.FLAG_KEY_MEDIA_NEXT,
            RemoteControlClient.FLAG_KEY_MEDIA_PREVIOUS,
            0,
            RemoteControlClient.FLAG_KEY_MEDIA_FAST_FORWARD,
            RemoteControlClient.FLAG_KEY_MEDIA_REWIND,
    };

    /**
     * Session states that have a RemoteControlClient counterpart; entry i pairs with
     * rccPlaybackStates[i]. STATE_NONE is skipped before the lookup, and any other state missing
     * here is logged and not sent.
     */
    private static final int[] rccStateCodes = {
            PlaybackStateCompat.STATE_BUFFERING, PlaybackStateCompat.STATE_STOPPED,
            PlaybackStateCompat.STATE_PAUSED, PlaybackStateCompat.STATE_PLAYING,
            PlaybackStateCompat.STATE_ERROR,
    };
    /**
     * Same order as rccStateCodes, so for example STATE_PAUSED at index 2 becomes PLAYSTATE_PAUSED
     * at index 2.
     */
    private static final int[] rccPlaybackStates = {
            RemoteControlClient.PLAYSTATE_BUFFERING, RemoteControlClient.PLAYSTATE_STOPPED,
            RemoteControlClient.PLAYSTATE_PAUSED, RemoteControlClient.PLAYSTATE_PLAYING,
            RemoteControlClient.PLAYSTATE_ERROR,
    };

    /**
     * String metadata copied to the pre-Lollipop RemoteControlClient, index-aligned with
     * metadataEditorKeys. Missing values are written as empty strings, and a missing album artist
     * falls back to the artist.
     */
    private static final String[] metadataKeys = {
        MediaMetadataCompat.METADATA_KEY_TITLE,
        MediaMetadataCompat.METADATA_KEY_ARTIST,
        MediaMetadataCompat.METADATA_KEY_ALBUM,
        MediaMetadataCompat.METADATA_KEY_ALBUM_ARTIST,
        MediaMetadataCompat.METADATA_KEY_AUTHOR,
        MediaMetadataCompat.METADATA_KEY_COMPILATION,
        MediaMetadataCompat.METADATA_KEY_COMPOSER,
        MediaMetadataCompat.METADATA_KEY_DATE,
        MediaMetadataCompat.METADATA_KEY_GENRE,
        MediaMetadataCompat.METADATA_KEY_WRITER,
    };

    /**
     * Retriever keys matching metadataKeys position by position; the RemoteControlClient metadata
     * editor takes these integer keys.
     */
    private static final int[] metadataEditorKeys = {
        MediaMetadataRetriever.METADATA_KEY_TITLE,
        MediaMetadataRetriever.METADATA_KEY_ARTIST,
        MediaMetadataRetriever.METADATA_KEY_ALBUM,
        MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST,
        MediaMetadataRetriever.METADATA_KEY_AUTHOR,
        MediaMetadataRetriever.METADATA_KEY_COMPILATION,
        MediaMetadataRetriever.METADATA_KEY_COMPOSER,
        MediaMetadataRetriever.METADATA_KEY_DATE,
        MediaMetadataRetriever.METADATA_KEY_GENRE,
        MediaMetadataRetriever.METADATA_KEY_WRITER,
    };

    /**
     * Long-valued metadata copied to the RemoteControlClient only when the key is present, paired
     * by index with numericEditorKeys.
     */
    private static final String[] numericMetadataKeys = {
        MediaMetadataCompat.METADATA_KEY_TRACK_NUMBER,
        MediaMetadataCompat.METADATA_KEY_DISC_NUMBER,
        MediaMetadataCompat.METADATA_KEY_DURATION,
        MediaMetadataCompat.METADATA_KEY_YEAR,
    };
    /**
     * Index-aligned with numericMetadataKeys; for example METADATA_KEY_TRACK_NUMBER is written
     * under METADATA_KEY_CD_TRACK_NUMBER.
     */
    private static final int[] numericEditorKeys = {
        MediaMetadataRetriever.METADATA_KEY_CD_TRACK_NUMBER,
        MediaMetadataRetriever.METADATA_KEY_DISC_NUMBER,
        MediaMetadataRetriever.METADATA_KEY_DURATION,
        MediaMetadataRetriever.METADATA_KEY_YEAR,
    };

    /**
     * Notification id.
     */
    private static final int NOTIFY_ID = 43894823;
    /**
     * Separate notification id for the sleep timer notice, so cancelSleepTimer can remove it
     * without touching the playback notification posted under NOTIFY_ID.
     */
    private static final int sNotifyId2 = 23821984;

    /**
     * Sentinel compared with player and timeline durations. It equals Long.MIN_VALUE + 1, so it
     * can never be a real duration; when a duration equals it, getDuration falls back to metadata
     * and preloading is skipped.
     */
    private static final long TIME_UNSET = -9223372036854775807L;

    /**
     * Used as the action of the sleep-timer alarm, which is a service PendingIntent. The alarm
     * therefore arrives through onStartCommand, which passes it to mediaButtonReceiver; that
     * handler pauses playback and then clears the timer.
     */
    private static final String BROADCAST_SLEEP_TIMER_EXPIRED =
            "com.valreVel.player.sleep_timer_expired";
    /**
     * Sent by the sleep-timer notification's action; it only cancels the alarm and removes the
     * notification, leaving playback as it is.
     */
    private static final String BROADCAST_CANCEL_SLEEP_TIMER =
            "com.valreVel.player.cancel_sleep_timer";

    /* messages handled on the main looper */
    private static final int MAIN_SET_CURRENT_ITEM = 1;
    private static final int MAIN_UPDATE_REMOTE_CONTROL = 2;
    /**
     * Carries an {QueueItem, artwork} array from the worker. The artwork is used only when the
     * item is still current; otherwise it is released on the main thread.
     */
    private static final int MAIN_SHOW_NOTIFICATION = 3;
    private static final int MAIN_APPLY_EMBEDDED_ARTWORK_TO_MEDIA_SESSION = 4;
    private static final int MAIN_APPLY_ARTWORK_TO_RCC = 5;
    private static final int MAIN_START_PLAYBACK = 6;
    private static final int MAIN_SET_AND_MAYBE_PLAY_PLAY_QUEUE = 7;
    private static final int MAIN_UPDATE_MEDIA_SESSION_METADATA = 8;
    /**
     * Carries a Pair of the QueueItem and its resolved remote URI. A null URI becomes a playback
     * error, but only if that item is still the current one.
     */
    private static final int MAIN_REMOTE_URI_LOADED = 9;
    private static final int MAIN_SET_NEXT_ITEM = 10;

    /* messages handled on the background looper */
    private static final int WORKER_RESTORE_PLAY_QUEUE = 1;
    /**
     * Sent with a 2 s delay by scheduleStatusUpdate. Because the pending copy is removed before
     * each send, a burst of changes ends in a single save.
     */
    private static final int WORKER_SAVE_PLAY_QUEUE = 2;
    private static final int WORKER_RESOLVE_URI_AND_SET_CURRENT_ITEM = 3;
    private static final int WORKER_LOAD_CACHED_ARTWORK = 4;
    private static final int WORKER_LOAD_EMBEDDED_ARTWORK = 5;
    private static final int WORKER_PUSH_ARTWORK_TO_RCC = 6;
    private static final int WORKER_SHOW_NOTIFICATION = 7;
    private static final int WORKER_GET_URI = 8;
    private static final int WORKER_INCREMENT_PLAY_COUNT = 9;
    private static final int WORKER_SAVE_PLAY_POSITION = 10;
    private static final int WORKER_SAVE_TRACK_RATING = 11;
    private static final int WORKER_UPDATE_WIDGETS = 12;
    private static final int WORKER_GET_REMOTE_URI = 13;
    private static final int WORKER_PLAY_FROM_MEDIA_ID = 15;
    private static final int WORKER_PLAY_FROM_VOICE_SEARCH = 16;
    private static final int WORKER_SAVE_DURATION = 17;
    private static final int WORKER_SAVE_CURRENT_ITEM_SPEED = 18;
    /**
     * Posted by preloadNextItem with a delay, so the next item is resolved about a minute before
     * the current one ends. clearPlayback, scheduleQueueRefresh and a pause in
     * onPlayerStateChanged all cancel it.
     */
    private static final int WORKER_LOAD_NEXT_ITEM = 19;
    /**
     * Sent after an explicit play command. If no queue exists and none is about to be set, it
     * plays whatever an empty voice search returns, so play with nothing loaded can still produce
     * sound.
     */
    private static final int WORKER_PLAY_DEFAULT = 20;

    /**
     * Answers onGetRoot, onLoadChildren and onSearch. It is created at the start of onCreate,
     * before any browser client can reach the service.
     */
    private AudioBrowserHelper               mediaBrowserDelegate;
    /**
     * Returned by onBind for clients that are not media browsers, and also handed out through the
     * GetBinder session command, so in-process callers reach this service instance.
     */
    private final IBinder binder = new LocalBinder();
    /**
     * Wake lock.
     */
    private PowerManager.WakeLock            wakeLock      = null;
    /**
     * Wifi lock.
     */
    private WifiManager.WifiLock             wifiLock      = null;
    /**
     * Main looper handler.
     */
    private Handler                          mainHandler   = null;
    /**
     * Background looper handler.
     */
    private HandlerThread                    handlerThread = null;
    /**
     * Handler on handlerThread's looper. All disk, provider, network and artwork work is queued
     * here, so these jobs run one at a time in the order they were sent.
     */
    private Handler                          workerHandler = null;
    /**
     * start id of the service for releasing it.
     */
    private int                              startId       = -1;
    /**
     * Guards the play state, queue, player, playlist, current and next items and related fields.
     * Nearly every method that reads or writes them synchronizes on it, including player, route,
     * focus and broadcast callbacks.
     */
    private Object                           lock          = new Object();
    /**
     * True only between a granted requestAudioFocus and a granted abandonAudioFocus. It also
     * tracks whether becomingNoisyReceiver is registered, because the two always change together.
     */
    private boolean                          audioFocusHeld     = false;
    private AudioManager                     audioManager       = null;
    private MediaSessionCompat               mediaSession       = null;
    private SimpleExoPlayer                      player             = null;
    /**
     * Audio processors created by the current player's renderer factory. The list has its own
     * monitor because buildAudioProcessors adds to it without holding lock. On
     * SuperSoundConfigChanged each processor receives the new configuration.
     */
    private ArrayList<SuperSoundProcessor>   superSoundProcessors = new ArrayList<>();
    /**
     * Media source list prepared into the local player. Index 0 is the current item and index 1
     * the preloaded next item, if any.
     */
    private ConcatenatingMediaSource                   playlist           = null;
    /**
     * Speed and skip-silence values last applied or reported by the player. They are published as
     * the PLAYING speed and in the playback state extras.
     */
    private PlaybackParameters               playbackParameters = PlaybackParameters.DEFAULT;
    private boolean                          skipSilenceEnabled = false;
    private DataSource.Factory               dataSourceFactory     = null;
    private OkHttpClient                     httpClient            = null;
    /**
     * Limits the streaming cache. Its maximum comes from the setting in megabytes times 1024*1024;
     * for example 100 gives 104857600 bytes. buildMediaSource skips the cache entirely when the
     * maximum is below 5 MB.
     */
    private LruCacheEvictor                  cacheEvictor       = null;
    /**
     * Null if creating the cache failed or after onDestroy. HTTP sources are then built without a
     * cache.
     */
    private SimpleCache                      mediaCache         = null;
    /**
     * Set only below Lollipop, where the compat session exposes one. Every RemoteControlClient
     * update is guarded by a null check on this field.
     */
    private RemoteControlClient              remoteControlClient   = null;
    private MediaRouter                     mediaRouter           = null;
    private boolean                          receiversRegistered   = false;
    /**
     * MIME types that buildMediaSource hands to FallbackMediaSource instead of the extractor
     * pipeline.
     */
    private ArrayList<String>                unsupportedMimeTypes  = null;
    /**
     * When the wearable companion package is installed, artwork is always embedded straight into
     * the session metadata; see updateCurrentItemMetadata.
     */
    private boolean                          wearAppInstalled      = false;

    /**
     * BroadcastReceiver for handling different types of broadcasts.
     */
    private BroadcastReceiver mediaButtonReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // onStartCommand forwards its intent here, and a sticky restart delivers a null
            // intent, so a null intent must be tolerated.
            if (intent == null) {
                Logger.debug("AudioPlayerService", "IntentReceiver: null intent");
                return;
            }

            final String action = intent.getAction();
            if (Intent.ACTION_MEDIA_BUTTON.equals(action)) {
                // Below Lollipop, media buttons are ignored while a call is ringing or active, so
                // a headset press does not start music over the call.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    /* ignore media buttons during a call on < api21 */
                    final TelephonyManager mgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                    if (mgr != null && mgr.getCallState() != TelephonyManager.CALL_STATE_IDLE) {
                        Logger.debug("AudioPlayerService", "call state not idle, ignoring media button event");
                        return;
                    }
                }

                // Hands the button intent to the session callback, which reads the KeyEvent and
                // handles the double-press skip.
                sessionCallback.onMediaButtonEvent(intent);
            } else if ("com.valreVel.player.previous".equals(action)) {
                sessionCallback.onSkipToPrevious();
            } else if ("com.valreVel.player.play".equals(action)) {
                sessionCallback.onPlay();
                // After the play request, WORKER_PLAY_DEFAULT fills an empty player from the
                // library, but only if no queue is set or pending by the time the worker runs.
                workerHandler.sendEmptyMessage(WORKER_PLAY_DEFAULT);
            } else if ("com.valreVel.player.pause".equals(action)) {
                sessionCallback.onPause();
            } else if ("com.valreVel.player.next".equals(action)) {
                sessionCallback.onSkipToNext();
            } else if ("com.valreVel.player.toggle_repeat".equals(action)) {
                sessionCallback.toggleRepeat((ResultReceiver) null);
            } else if ("com.valreVel.player.toggle_shuffle".equals(action)) {
                sessionCallback.toggleShuffle((ResultReceiver) null);
            } else if ("com.valreVel.player.toggle_favorite".equals(action)) {
                sessionCallback.toggleFavorite((ResultReceiver) null);
            } else if ("com.valreVel.player.launch".equals(action)) {
                Intent launchIntent = ((App) getApplication()).getLaunchIntent();
                launchIntent.setAction("com.valreVel.cloudPlayer.PUI");
                context.startActivity(launchIntent);
            } else if ("com.valreVel.player.clear".equals(action)) {
                // Dismissing the notification while playing only pauses and sets
                // notificationCleared, so the next rebuild removes it. If already paused,
                // foreground is dropped and the builder reset at once.
                synchronized (lock) {
                    if (playState != PlayState.Paused) {
                        notificationCleared = true;
                        sessionCallback.onPause();
                    } else {
                        stopForeground(true);
                        notificationBuilder = null;
                    }
                }
            } else if (Intent.ACTION_SCREEN_ON.equals(action)) {
                synchronized (lock) {
                    // Embedded artwork is reloaded when the screen turns on, because the lock
                    // screen reads it from the session metadata.
                    if (artworkEmbedded) {
                        workerHandler.removeMessages(WORKER_LOAD_EMBEDDED_ARTWORK);
                        workerHandler.sendMessage(workerHandler
                                .obtainMessage(WORKER_LOAD_EMBEDDED_ARTWORK, currentItem));
                    }
                }
            } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                // While playing with the lock-screen player setting on, screen-off starts
                // LockPlayerActivity so it is already showing when the device wakes.
                if (isPlaying() && SettingsUtils.getLockPlayer(context)) {
                    final Intent lockIntent = new Intent(context, LockPlayerActivity.class);
                    lockIntent.setAction("com.valreVel.cloudPlayer.PUI");
                    lockIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    lockIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(lockIntent);
                }
            } else if (Intent.ACTION_HEADSET_PLUG.equals(action)) {
                // The sticky HEADSET_PLUG broadcast replayed when the receiver is registered is
                // ignored, so registering in onCreate never starts playback.
                if (isInitialStickyBroadcast()) {
                    return;
                }
                if (!SettingsUtils.getHeadsetAutoplay(context)) {
                    return;
                }
                if (VideoPlayerActivity.class
                        .equals(((App) getApplication()).getCurrentActivityClass())) {
                    /* no auto-resume on headset when video player is shown */
                    return;
                }
                // Auto-play needs a plug event with state 1, a wired headset confirmed by
                // AudioManager, and nothing already playing.
                if (intent.getIntExtra("state", -1) == 1 &&
                        (audioManager != null && audioManager.isWiredHeadsetOn()) &&
                        !isPlaying()) {
                    sessionCallback.onPlay();
                }
            } else if ("SuperSoundConfigChanged".equals(action)) {
                // Takes lock and then the list's own monitor, the same order preparePlayback uses
                // when it clears the list.
                synchronized (lock) {
                    synchronized (superSoundProcessors) {
                        for (SuperSoundProcessor superSoundProcessor : superSoundProcessors) {
                            superSoundProcessor
                                    .setConfig(SettingsUtils.getSuperSoundConfig(context));
                        }
                    }
                }
            } else if ("StreamingCacheSizeChanged".equals(action)) {
                synchronized (lock) {
                    // The setting is in megabytes; for example 256 becomes 268435456 bytes.
                    long cacheSizeMb = SettingsUtils.getStreamingCache(context);
                    cacheEvictor.setMaxBytes(cacheSizeMb * 1024L * 1024L);
                }
            } else if ("com.valreVel.action.UPDATE_REQUEST".equals(action)) {
                // Takes a snapshot of state under lock, then builds the widget state outside it
                // and lets the worker push it to the widgets.
                PlaybackStateCompat playbackState;
                MediaMetadataCompat metadata;
                Integer repeatMode = null;
                Boolean shuffleEnabled = null;
                synchronized (lock) {
                    playbackState = buildPlaybackState();
                    metadata = (currentItem != null) ? currentItem.item.getMetadata() : null;
                    if (playQueue != null) {
                        repeatMode = playQueue.getRepeatMode();
                        shuffleEnabled = playQueue.isShuffleEnabled();
                    }
                }
                final BaseWidgetProvider.WidgetState widgetState =
                        new BaseWidgetProvider.WidgetState(playbackState, metadata, repeatMode,
                        shuffleEnabled);
                workerHandler.sendMessage(workerHandler.obtainMessage(WORKER_UPDATE_WIDGETS,
                        widgetState));
            } else if (BROADCAST_SLEEP_TIMER_EXPIRED.equals(action)) {
                Logger.debug("AudioPlayerService", action);
                // Expiry pauses rather than stops, so the queue and position are kept; the alarm
                // and its notification are then cleared.
                sessionCallback.onPause();
                cancelSleepTimer(context);
            } else if (BROADCAST_CANCEL_SLEEP_TIMER.equals(action)) {
                cancelSleepTimer(context);
            }
        }
    };
    /**
     * Single callback shared by the media session, the broadcast receiver, audio focus and noisy
     * handling, so every transport request follows the same code paths.
     */
    private SessionCallback sessionCallback = new SessionCallback();
    /**
     * Volatile so readers outside the lock, such as the broadcast receiver, see the latest value.
     * It is written only in setPlayState, under lock.
     */
    private volatile PlayState playState = PlayState.None;
    /**
     * Last playing flag acted on by setPlayState. When it changes from true to false, foreground
     * is dropped but the notification is kept.
     */
    private volatile boolean mediaSessionActive = false;
    /**
     * Id of the item last announced to scrobblers, so a metachanged broadcast goes out once per
     * item. It is reset when playback completes.
     */
    private volatile String lastMetadataId = null;
    /**
     * Receiver found by findScrobblerComponent. It is looked up again when null or when its
     * package is no longer installed.
     */
    private volatile ComponentName scrobblerComponent = null;
    /**
     * Set when volume was halved for a duckable focus loss, so that regaining focus restores full
     * volume.
     */
    private boolean ducking = false;
    /**
     * Set when a transient focus loss paused playback, so a later AUDIOFOCUS_GAIN resumes. While
     * it is set, abandonAudioFocus returns early, so focus is kept and the gain callback can still
     * arrive.
     */
    private boolean pausedByFocusLoss = false;

    /**
     * Reacts to focus changes from AudioManager. The respect settings let the user ignore duck
     * requests and transient losses; a permanent loss always pauses.
     */
    protected AudioManager.OnAudioFocusChangeListener focusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(final int focusChange) {
            synchronized(lock) {
                if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
                    Logger.debug("AudioPlayerService", "AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK");
                    /* reduce our volume, continue playing */
                    if (isPlaying()) {
                        final boolean shouldRespectAudioFocus = SettingsUtils
                                .getRespectAudioDucking(getApplicationContext());
                        if (shouldRespectAudioFocus) {
                            if (player != null) {
                                // Ducking halves the local player's volume instead of pausing it.
                                player.setVolume(0.5f);
                                ducking = true;
                            }
                        } else {
                            Logger.debug("AudioPlayerService",
                                    "ignoring AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK (respect off)");
                        }
                    }
                } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                    Logger.debug("AudioPlayerService", "AUDIOFOCUS_LOSS_TRANSIENT");
                    /* Lost focus for short time. pause playback if music is currently playing. */
                    if (isPlaying()) {
                        final boolean shouldRespectAudioFocus = SettingsUtils
                                .getRespectAudioFocus(getApplicationContext());
                        if (shouldRespectAudioFocus) {
                            // The flag is set before pausing so the resulting Paused state does
                            // not give up focus: abandonAudioFocus returns early while
                            // pausedByFocusLoss is true.
                            pausedByFocusLoss = true;
                            sessionCallback.onPause();
                        } else {
                            Logger.debug("AudioPlayerService",
                                    "ignoring AUDIOFOCUS_LOSS_TRANSIENT (respect off)");
                        }
                    }
                } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                    Logger.debug("AudioPlayerService", "AUDIOFOCUS_GAIN mPausedByAudioFocusLoss=" +
                            pausedByFocusLoss + ", mDuckingAudioFocus=" + ducking);

                    /* Gained focus. resumes paused playback. */
                    if (pausedByFocusLoss) {
                        pausedByFocusLoss = false;
                        sessionCallback.onPlay();
                    } else if (ducking) {
                        /* restore volume after ducking */
                        ducking = false;
                        if (player != null) {
                            player.setVolume(1.0f);
                        }
                    }
                } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                    Logger.debug("AudioPlayerService", "AUDIOFOCUS_LOSS");
                    /* Lost focus permanently. pauses playback. */
                    pausedByFocusLoss = false;
                    if (isPlaying()) {
                        sessionCallback.onPause();
                    }
                    abandonAudioFocus();
                }
            }
        }
    };

    /**
     * BroadcastReceiver for handling ACTION_AUDIO_BECOMING_NOISY broadcast.
     */
    private BroadcastReceiver becomingNoisyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            if (intent == null) {
                return;
            }

            if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
                Logger.debug("AudioPlayerService", "ACTION_AUDIO_BECOMING_NOISY");

                // A change of local audio output has no effect on a remote route, so remote
                // playback continues.
                if (remotePlayer != null) {
                    return;
                }

                /* Pause the playback. */
                if (isPlaying()) {
                    sessionCallback.onPause();
                }
                // Clearing the flag stops a later AUDIOFOCUS_GAIN from resuming playback after the
                // output became noisy.
                pausedByFocusLoss = false; /* no resume, even if we were previously paused. */
            }
        }
    };

    /**
     * Current queue. It is replaced only in setPlayQueue and cleared in onDestroy; its event
     * listener is moved along with it, so an old queue's events are not handled.
     */
    private volatile PlayQueue playQueue = null;
    /**
     * The intent to play. For the local player it follows onPlayerStateChanged; on remote routes
     * the callbacks set it directly. isPlaying counts it, or resumeOnReady, as playing.
     */
    protected volatile boolean playWhenReady = false;
    /**
     * Asks for play once the local player next reaches READY. onPlayerStateChanged turns it into
     * setPlayWhenReady(true) and then clears it.
     */
    private volatile boolean resumeOnReady = false;
    /**
     * Pending seek in milliseconds, or -1. It is applied when a player is prepared, reported as
     * the position until then, and used as the start position of a remote load.
     */
    private volatile long resumePositionMs   = -1;
    /**
     * On remote routes, the wall-clock time at which position 0 would have played. The position is
     * now (or pauseTimeMs) minus this. For example, a status at 30000 ms received at time T stores
     * T-30000, so 5 s later the position reads 35000.
     */
    private volatile long   playbackStartTimeMs   = -1;
    /**
     * Wall-clock time at which remote playback paused, or -1 while it plays; it freezes the
     * derived position.
     */
    private volatile long   pauseTimeMs          = -1;
    /**
     * Local HTTP server started on demand when a remote route cannot fetch the item or artwork URI
     * itself. It is stopped when switching back to a local route.
     */
    private volatile MediaServer mediaServer = null;
    /**
     * True when the selected route's provider service class name ends with
     * .CastMediaRouteProviderService. It selects cast session parameters and the keep-alive
     * thread.
     */
    private volatile boolean castRoute = false;
    private volatile MediaRouter.RouteInfo mediaRoute = null;
    /**
     * Non-null while a remote route is selected. Most control code branches on it to choose
     * between remote and local playback.
     */
    private volatile RemotePlaybackClient remotePlayer = null;
    /**
     * Id of the item loaded on the remote player. Status callbacks for other ids are dropped, and
     * null means nothing is loaded, so play must load the item rather than resume it.
     */
    private volatile String remoteItemId = null;
    /**
     * Runs KeepAliveSender for a cast device; releaseRemotePlayer interrupts it.
     */
    private Thread keepAliveThread = null;

    private RemotePlaybackClient.StatusCallback remoteCallback = new RemotePlaybackClient.StatusCallback() {
        @Override
        public void onItemStatusChanged(Bundle data, String sessionId,
                MediaSessionStatus sessionStatus, String itemId, MediaItemStatus itemStatus) {
            Logger.debug("AudioPlayerService", "STATUS CALLBACK onItemStatusChanged itemStatus=" +
                    itemStatus);
            // Ignores statuses for any item other than the one last loaded, such as an earlier
            // item still reporting after a skip.
            if (!itemId.equals(remoteItemId)) {
                Logger.debug("AudioPlayerService", "UNKNOWN ITEM ID");
                return;
            }
            synchronized (lock) {
                long when = System.currentTimeMillis();
                switch (itemStatus.getPlaybackState()) {
                    case 0: // pending
                        setPlayState(PlayState.Preparing);
                        break;
                    case 1: // playing
                        // Re-anchors the derived position to the reported one: getCurrentPosition
                        // now returns itemStatus.getContentPosition() and advances with the wall clock.
                        playbackStartTimeMs = when - itemStatus.getContentPosition();
                        pauseTimeMs = -1;
                        resumePositionMs = -1;
                        playWhenReady = true;
                        // Forced so the state is republished even when already Playing, which
                        // refreshes the position the session reports.
                        setPlayState(PlayState.Playing, true);
                        break;
                    case 2: // paused
                        playbackStartTimeMs = when - itemStatus.getContentPosition();
                        // Freezes the derived position at the reported value until play resumes.
                        pauseTimeMs = when;
                        playWhenReady = false;
                        setPlayState(PlayState.Paused);
                        break;
                    case 3: // buffering
                        setPlayState(PlayState.Buffering);
                        break;
                    case 4: // finished
                        // On completion the position anchor is reset and the play counted. Repeat
                        // mode 1 loads the same item again; otherwise the queue moves on.
                        playbackStartTimeMs = -1;
                        pauseTimeMs = -1;
                        incrementPlayCount();
                        if (playQueue.getRepeatMode() == 1) {
                            playRemoteItem();
                            break;
                        }
                        playQueue.skipNext(true);
                        break;
                    case 6: // invalidated
                        // An invalidated item keeps its paused position as a pending seek, so a
                        // later play loads from there. Like a cancel, it then drops the item id,
                        // so play loads again instead of resuming.
                        if (playState == PlayState.Paused) {
                            resumePositionMs = getCurrentPosition();
                        }
                        // fall through
                    case 5: // canceled
                        remoteItemId = null;
                        break;
                    case 7: // error
                        handlePlaybackError();
                        break;
                    default: {
                        Logger.debug("AudioPlayerService", "unhandled onItemStatusChanged: " +
                                itemStatus.getPlaybackState());
                        break;
                    }
                }
            }
        }

        @Override
        public void onSessionStatusChanged(Bundle data, String sessionId,
                MediaSessionStatus sessionStatus) {
            Logger.debug("AudioPlayerService",
                    "STATUS CALLBACK onSessionStatusChanged sessionStatus=" + sessionStatus);
            final int statusCode = sessionStatus.getSessionState();
            // Session status codes 1 and 2 end the session here: the session id and item id are
            // cleared, so the next play starts a new session and a new load.
            if (statusCode == 1 || statusCode == 2) {
                remotePlayer.setSessionId((String) null);
                remoteItemId = null;
            }
        }

        @Override
        public void onSessionChanged(String sessionId) {
            Logger.debug("AudioPlayerService",
                    "STATUS CALLBACK onSessionChanged sessionId=" + sessionId);
        }
    };
    private Toast toast = null;

    /* separate references to the current and next items, so callbacks from
     * previous items can be told apart */
    private volatile QueueItem currentItem = null;
    /**
     * Set when a saved queue is restored, so the first setCurrentItem resumes the saved position
     * even for items shorter than the resume minimum. That call clears it.
     */
    private volatile boolean resumeFromSavedPosition = false;
    /**
     * True when the item has artwork that reaches the session metadata only through the screen-on
     * reload, not on every metadata update.
     */
    private volatile boolean artworkEmbedded = false; /* for lockscreen */
    /**
     * Item whose source sits at playlist index 1; null when nothing is preloaded.
     */
    private volatile QueueItem nextItem = null;
    /**
     * Last built notification. The worker posts it in WORKER_SHOW_NOTIFICATION, and onStartCommand
     * reuses it when it must enter the foreground.
     */
    private volatile Notification notification = null;
    /**
     * Set when the user dismissed the notification during playback; shouldRemoveNotification
     * consumes it.
     */
    private volatile boolean notificationCleared = false;
    /**
     * Reused below N; from N on, a new builder is created for every build, so each build starts
     * with an empty action list. Null means no playback notification is shown.
     */
    private volatile Notification.Builder notificationBuilder = null;

    private PlayQueue.PlayQueueListener queueListener = new PlayQueue.PlayQueueListener() {
        @Override
        public void onStateChanged(final int reason, final boolean playWhenReady) {
            Logger.debug("AudioPlayerService", "onCurrentItemChanged reason=" + reason);
            synchronized (lock) {
                // Reason 6 is the advance made in onPositionDiscontinuity after the player already
                // moved into the preloaded item, so playback must not be rebuilt. Every other
                // reason saves the old position, carries over the play intent and reloads the
                // current item.
                if (reason != 6) {
                    saveCurrentPosition();
                    resumeOnReady = playWhenReady;
                    // For reason 2, nextItem is kept, so setCurrentItem can reuse it through
                    // switchToNextItem when it matches the new current item. Other reasons drop
                    // it.
                    if (reason != 2) {
                        nextItem = null;
                    }
                    resumePositionMs = -1;
                    scheduleQueueRefresh();
                }
                // Every change, reason 6 included, schedules a delayed queue save.
                scheduleStatusUpdate();
            }
        }

        @Override
        public void onQueueEmpty() {
            Logger.debug("AudioPlayerService", "onQueueBecameEmpty");
            synchronized (lock) {
                // An emptied queue goes through the same teardown as clearing the queue: playback
                // is released, metadata cleared and the state reset to None.
                setPlayQueue(null, Boolean.valueOf(false), true);
            }
        }

        @Override
        public void onQueueChanged() {
            Logger.debug("AudioPlayerService", "onQueueChanged");
            synchronized (lock) {
                // A preloaded item may no longer be the queue's next one, so it is resolved again.
                // WORKER_LOAD_NEXT_ITEM stops early when the next item is unchanged.
                if (nextItem != null) {
                    workerHandler.sendEmptyMessage(WORKER_LOAD_NEXT_ITEM);
                }
                scheduleStatusUpdate();
            }
        }

        @Override
        public void onQueueFinished() {
            Logger.debug("AudioPlayerService", "onEndOfQueue");
            synchronized (lock) {
                setPlayState(AudioPlayerService.PlayState.Stopped);
            }
        }
    };

    /**
     * Consecutive automatic skips after errors. It is reset when Playing is reached and capped at
     * 10 in handlePlaybackError, so a run of failing items stops advancing.
     */
    private int errorRetryCount = 0;

    private Player.Listener playerEventListener = new Player.Listener() {
        @Override
        public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {
            if (timeline == null) {
                return;
            }
            Logger.debug("AudioPlayerService",
                    "onTimelineChanged windowCount=" + timeline.getWindowCount() +
                            ", periodCount=" + timeline.getPeriodCount());
            synchronized (lock) {
                // check player refs if main item has changed
                final QueueItem[] queueItemsToCheck = { currentItem, nextItem };

                int windowCount = timeline.getWindowCount();
                for (int i = 0; i < windowCount; i++) {
                    Timeline.Window window = new Timeline.Window();
                    timeline.getWindow(i, window);
                    Logger.debug("AudioPlayerService", String.format("onTimelineChanged window %d { defaultPositionUs=%d, durationUs=%d }",
                            Integer.valueOf(i), Long.valueOf(window.getDefaultPositionUs()),
                            Long.valueOf(window.getDurationUs())));
                    // Once a single window with a known duration is playing, a preload of the next
                    // item can be scheduled.
                    if (windowCount == 1 && window.getDurationUs() != TIME_UNSET &&
                            playState == AudioPlayerService.PlayState.Playing) {
                        preloadNextItem();
                    }
                    if (i < queueItemsToCheck.length && queueItemsToCheck[i] != null) {
                        final long durationUs = window.getDurationUs();
                        // Player durations are in microseconds and stored durations in
                        // milliseconds; for example 215400000 µs compares against 215400 ms. On a
                        // mismatch, the worker writes the new value back.
                        if (durationUs != TIME_UNSET
                                && queueItemsToCheck[i].item.getDuration() != durationUs / 1000L) {
                            Pair duration = new Pair<>(queueItemsToCheck[i], durationUs);
                            workerHandler.sendMessage(workerHandler.obtainMessage(WORKER_SAVE_DURATION, duration));
                        }
                    }
                }
            }
            for (int i = 0; i < timeline.getPeriodCount(); i++) {
                Timeline.Period period = new Timeline.Period();
                timeline.getPeriod(i, period);
                Logger.debug("AudioPlayerService", String.format("onTimelineChanged period %d { durationUs=%d, positionInWindowUs=%d }",
                        Integer.valueOf(i), Long.valueOf(period.getDurationUs()),
                        Long.valueOf(period.getPositionInWindowUs())));
            }
        }

        @Override
        public void onPositionDiscontinuity(int reason) {
            Logger.debug("AudioPlayerService", "onPositionDiscontinuity reason=" + reason);
            synchronized (lock) {
                // period transition
                if (reason == 0) {
                    if (player.getCurrentWindowIndex() != 0 && nextItem != null) {
                        playQueue.advance(6, true);
                        incrementPlayCount();
                        switchToNextItem();
                    } else {
                        // Otherwise, for example when repeat-one loops back into window 0, only
                        // the published position is refreshed.
                        updatePlaybackState();
                    }
                }
            }
        }

        @Override
        public void onPlayerError(ExoPlaybackException error) {
            synchronized (lock) {
                Logger.error("AudioPlayerService", "onPlayerError", error);
                String errorStr = error.toString();
                // Errors whose text mentions EACCES or Permission denied on M and later, while
                // storage permission is not granted, are not skipped past. The state goes to
                // Error, and if the user was playing, the session sends PermissionRequest so a
                // client can ask for it.
                if ((errorStr.contains("EACCES") || errorStr.contains("Permission denied"))
                        && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                        && getApplicationContext().checkSelfPermission(
                                "android.permission.READ_EXTERNAL_STORAGE") != 0) {
                    final boolean wasPlaying = isPlaying();
                    setPlayState(PlayState.Error);
                    if (wasPlaying) {
                        mediaSession.sendSessionEvent("PermissionRequest", null);
                    }
                } else {
                    handlePlaybackError();
                }
            }
        }

        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            Logger.debug("AudioPlayerService",
                    "onPlayerStateChanged playWhenReady=" + playWhenReady + ", playbackState=" +
                            playbackStateName(playbackState));

            // The field is volatile and is updated before lock is taken.
            if (AudioPlayerService.this.playWhenReady != playWhenReady) {
                Logger.debug("AudioPlayerService", "playWhenReady changed from " +
                        AudioPlayerService.this.playWhenReady + " to " + playWhenReady);
                AudioPlayerService.this.playWhenReady = playWhenReady;
            }
            synchronized (lock) {
                switch (playbackState) {
                    case 2: // buffering
                        setPlayState(PlayState.Buffering);
                        break;
                    case 3: // ready
                        // READY while not playing but with a resume pending starts the player; the
                        // callback that follows, with playWhenReady true, then sets Playing.
                        if (!AudioPlayerService.this.playWhenReady && resumeOnReady) {
                            player.setPlayWhenReady(true);
                        } else if (AudioPlayerService.this.playWhenReady ||
                                playState != PlayState.Paused) {
                            setPlayState(AudioPlayerService.this.playWhenReady ? PlayState.Playing :
                                    (playState == PlayState.Playing) ? PlayState.Paused :
                                            PlayState.Ready);
                        }
                        resumeOnReady = false;
                        // A preload is only scheduled while playing; any other READY cancels a
                        // pending preload.
                        if (AudioPlayerService.this.playWhenReady) {
                            preloadNextItem();
                        } else {
                            workerHandler.removeMessages(WORKER_LOAD_NEXT_ITEM);
                        }
                        break;
                    case 4: // ended
                        // ENDED while playing counts the play; repeat mode 1 restarts the item in
                        // place, and any other mode moves the queue on.
                        if (isPlaying()) {
                            incrementPlayCount();
                            if (playQueue.getRepeatMode() == 1) {
                                player.seekTo(0L);
                            } else {
                                playQueue.skipNext(true);
                            }
                        } else {
                            Logger
                                    .debug("AudioPlayerService",
                                            "unexpected STATE_ENDED as playWhenReady=false");
                        }
                        break;
                    default:
                        break;
                }
            }
        }

        @Override
        public void onRepeatModeChanged(int repeatMode) {
            Logger.debug("AudioPlayerService",
                    "onRepeatModeChanged repeatMode=" + repeatMode);
        }

        @Override
        public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
            Logger.debug("AudioPlayerService",
                    "onShuffleModeEnabledChanged shuffleModeEnabled=" + shuffleModeEnabled);
        }

        @Override
        public void onPlaybackParametersChanged(PlaybackParameters params) {
            Logger.debug("AudioPlayerService",
                    "onPlaybackParametersChanged: speed=" + params.speed + ", skipSilence=" +
                            skipSilenceEnabled);
            playbackParameters = params;
            updatePlaybackState();
        }

        // ExoPlayer 2.14 reports skip silence apart from the playback parameters.
        @Override
        public void onSkipSilenceEnabledChanged(boolean skipSilenceEnabled) {
            updatePlaybackState();
        }

        private String playbackStateName(final int playbackState) {
            switch (playbackState) {
                case 1: return "IDLE";
                case 2: return "BUFFERING";
                case 3: return "READY";
                case 4: return "ENDED";
                default: return "UNKNOWN";
            }
        }

        @Override
        public void onTracksChanged(TrackGroupArray trackGroups,
                                    TrackSelectionArray trackSelections) {
        }

        @Override
        public void onLoadingChanged(boolean isLoading) {
        }
    };

    private Handler.Callback mainCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(final Message msg) {
            // Runs on the main looper. Any exception is logged and the message reported as
            // unhandled instead of escaping the handler.
            try {
                switch (msg.what) {
                    case MAIN_SET_CURRENT_ITEM: {
                        final QueueItem item = (QueueItem) msg.obj;
                        // A null item means the queue had no current item; this is handled as a
                        // playback error, which may skip ahead.
                        if (item.item == null) {
                            handlePlaybackError();
                            break;
                        }

                        long startTime = System.currentTimeMillis();
                        setCurrentItem(item);
                        Logger.debug("AudioPlayerService", "setCurrentItem took " +
                                (System.currentTimeMillis() - startTime) + "ms");
                        break;
                    }

                    case MAIN_UPDATE_REMOTE_CONTROL: {
                        updateRemoteControlState((PlaybackStateCompat) msg.obj);
                        break;
                    }

                    case MAIN_SHOW_NOTIFICATION: {
                        synchronized (lock) {
                            final Object[] args = (Object[]) msg.obj;
                            final ArtworkCache.ArtworkDrawable currentArtwork =
                                    (ArtworkCache.ArtworkDrawable) args[1];
                            // Artwork loaded for an item that is no longer current is released
                            // instead of shown, because ownership came with the message.
                            if (args[0] == currentItem) {
                                buildNotification(true, currentArtwork);
                            } else if (currentArtwork != null) {
                                currentArtwork.release(false);
                            }
                        }
                        break;
                    }

                    case MAIN_APPLY_EMBEDDED_ARTWORK_TO_MEDIA_SESSION: {
                        synchronized (lock) {
                            final Pair data = (Pair) msg.obj;
                            // The bitmap is a copy made on the worker. It is recycled when the
                            // session is gone or the item changed; otherwise it goes into the
                            // metadata.
                            if (mediaSession != null && data.first == currentItem) {
                                MediaMetadataCompat.Builder builder =
                                        new MediaMetadataCompat.Builder(
                                                currentItem.item.getMetadata());
                                builder.putBitmap(MediaMetadataCompat.METADATA_KEY_ART,
                                        (Bitmap) data.second);
                                try {
                                    // notifyRemote is false, so attaching artwork does not trigger
                                    // another widget update.
                                    setMetadata(builder.build(), false);
                                } catch (final OutOfMemoryError ex) {
                                    Logger.error("AudioPlayerService",
                                            "oom updating lockscreen artwork", ex);
                                }
                            } else {
                                ((Bitmap) data.second).recycle();
                            }
                        }
                        break;
                    }

                    case MAIN_APPLY_ARTWORK_TO_RCC: {
                        final Object[] args = (Object[]) msg.obj;
                        applyArtworkToRemote((QueueItem) args[0],
                                (ArtworkCache.ArtworkDrawable) args[1]);
                        break;
                    }

                    case MAIN_START_PLAYBACK: {
                        startPlayback((Pair<Uri, Map<String, String>>) msg.obj);
                        break;
                    }

                    case MAIN_SET_AND_MAYBE_PLAY_PLAY_QUEUE: {
                        // arg1 of 1 forces play; otherwise null leaves playWhenReady as it is.
                        // arg2 of 1 schedules a queue save. For example queueOnPlay sends 1 and 1,
                        // while a restored queue arrives with 0 and 0.
                        setPlayQueue((PlayQueue) msg.obj,
                                msg.arg1 == 1 ? Boolean.valueOf(true) : null, msg.arg2 == 1);
                        break;
                    }

                    case MAIN_UPDATE_MEDIA_SESSION_METADATA: {
                        synchronized (lock) {
                            // The identity check drops updates for an item that was replaced while
                            // the worker was saving.
                            if (currentItem == msg.obj) {
                                setMetadata(currentItem.item.getMetadata());
                                updatePlaybackState();
                                updateNotification();
                            }
                        }
                        break;
                    }

                    case MAIN_REMOTE_URI_LOADED: {
                        final Pair data = (Pair) msg.obj;
                        synchronized (lock) {
                            if (currentItem == data.first) {
                                // A null remote URI, for instance when resolving a cloud item
                                // failed, becomes a playback error.
                                if (data.second == null) {
                                    handlePlaybackError();
                                } else {
                                    preparePlayback((Pair<Uri, Map<String, String>>) data.second);
                                }
                            }
                        }
                        break;
                    }

                    case MAIN_SET_NEXT_ITEM: {
                        final Object[] args = (Object[]) msg.obj;

                        long startTime = System.currentTimeMillis();
                        setNextItem((QueueItem) args[0],
                                (Pair<Uri, Map<String, String>>) args[1]);
                        Logger.debug("AudioPlayerService", "setNextItem took " +
                                (System.currentTimeMillis() - startTime) + "ms");
                        break;
                    }

                    default: {
                        return false;
                    }
                }
                return true;
            } catch (final Exception ex) {
                Logger.error("AudioPlayerService", "handleMessage(main) error for what=" +
                        msg.what, ex);
                return false;
            }
        }
    };

    private Handler.Callback workerCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(final Message msg) {
            // Runs on handlerThread and does blocking queue, provider, artwork and network work,
            // posting results to mainHandler. Exceptions are logged and the message counted as
            // unhandled.
            final Context context = getApplicationContext();
            try {
                switch (msg.what) {
                    case WORKER_RESTORE_PLAY_QUEUE: {
                        PlayQueue queue = PlayQueue.restoreFromFile(context);
                        // A restored queue without a current item is discarded together with its
                        // saved copy. Otherwise pending WORKER_PLAY_DEFAULT and
                        // MAIN_SET_AND_MAYBE_PLAY_PLAY_QUEUE messages are removed before the
                        // restored queue is posted without a play flag.
                        if (queue != null) {
                            queue.setContext(context);
                            if (queue.getCurrentItem() == null) {
                                Logger.error("AudioPlayerService",
                                        "aborting play queue restore as currentItem is null");
                                PlayQueue.deleteSavedQueue(context);
                                break;
                            }
                            resumeFromSavedPosition = true;
                            workerHandler.removeMessages(WORKER_PLAY_DEFAULT);
                            mainHandler.removeMessages(MAIN_SET_AND_MAYBE_PLAY_PLAY_QUEUE);
                            mainHandler.sendMessage(mainHandler.obtainMessage(
                                    MAIN_SET_AND_MAYBE_PLAY_PLAY_QUEUE, queue));
                        }
                        break;
                    }

                    case WORKER_SAVE_PLAY_QUEUE: {
                        PlayQueue queue;
                        // Only the reference is read under lock; the save runs outside it. A null
                        // queue clears the saved copy.
                        synchronized (lock) {
                            queue = playQueue;
                        }
                        if (queue == null) {
                            PlayQueue.deleteSavedQueue(context);
                            break;
                        }
                        queue.saveToFile();
                        break;
                    }

                    case WORKER_RESOLVE_URI_AND_SET_CURRENT_ITEM: {
                        // A fresh QueueItem is built every time, so identity checks against
                        // currentItem tell this result apart from earlier ones. Speed and saved
                        // position are read here, off the main thread.
                        QueueItem item = new QueueItem();
                        synchronized (lock) {
                            item.item = playQueue.getCurrentItem();
                        }
                        if (item.item == null) {
                            Logger.error("AudioPlayerService", "getCurrentItem returned null");
                        } else {
                            item.speed = item.item.getSpeed();
                            item.position = item.item.getPlayPosition();
                        }
                        // Only the latest resolve stays pending on the main side.
                        mainHandler.removeMessages(MAIN_SET_CURRENT_ITEM);
                        mainHandler.sendMessage(mainHandler.obtainMessage(MAIN_SET_CURRENT_ITEM,
                                item));
                        break;
                    }

                    case WORKER_LOAD_CACHED_ARTWORK: {
                        QueueItem item = (QueueItem) msg.obj;
                        ArtworkCache.ArtworkDrawable artwork =
                                ArtworkCache.getInstance().loadArtwork(item.item, 0);
                        mainHandler.sendMessage(mainHandler.obtainMessage(MAIN_SHOW_NOTIFICATION,
                                new Object[]{item, artwork}));
                        break;
                    }

                    case WORKER_LOAD_EMBEDDED_ARTWORK: {
                        QueueItem item = (QueueItem) msg.obj;
                        ArtworkCache.ArtworkDrawable artwork =
                                ArtworkCache.getInstance().loadArtwork(item.item, 1);
                        if (artwork != null) {
                            Bitmap source = artwork.getBitmap();
                            Bitmap copy = null;
                            try {
                                // The copy is what gets posted, since the cached artwork is
                                // released just below. An Error during the copy only skips the
                                // session update.
                                copy = source.copy(source.getConfig(), false);
                            } catch (Error ex) {
                                Logger.error("AudioPlayerService", "bmp copy error", ex);
                            }
                            if (copy != null) {
                                mainHandler.sendMessage(mainHandler.obtainMessage(
                                        MAIN_APPLY_EMBEDDED_ARTWORK_TO_MEDIA_SESSION,
                                        new Pair(item, copy)));
                            }
                            artwork.release(false);
                        }
                        break;
                    }

                    case WORKER_PUSH_ARTWORK_TO_RCC: {
                        QueueItem item = (QueueItem) msg.obj;
                        ArtworkCache.ArtworkDrawable artwork =
                                ArtworkCache.getInstance().loadArtwork(item.item, 1);
                        mainHandler.sendMessage(mainHandler.obtainMessage(MAIN_APPLY_ARTWORK_TO_RCC,
                                new Object[]{item, artwork}));
                        break;
                    }

                    case WORKER_SHOW_NOTIFICATION: {
                        long startTime = System.currentTimeMillis();
                        // arg1 is 1 while playing: the notification is posted through
                        // startForeground so playback runs as a foreground service; otherwise
                        // NotificationManager only updates it. The artwork it was built with is
                        // released after posting.
                        if (msg.arg1 == 1) {
                            startForeground(NOTIFY_ID, notification);
                            Logger.debug("AudioPlayerService", "startForeground took " +
                                    (System.currentTimeMillis() - startTime) + "ms");
                        } else {
                            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE))
                                    .notify(NOTIFY_ID, notification);
                            Logger.debug("AudioPlayerService", "notify took " +
                                    (System.currentTimeMillis() - startTime) + "ms");
                        }
                        if (msg.obj instanceof ArtworkCache.ArtworkDrawable) {
                            ((ArtworkCache.ArtworkDrawable) msg.obj).release(false);
                        }
                        break;
                    }

                    case WORKER_GET_URI: {
                        PlayableItem item;
                        synchronized (lock) {
                            item = playQueue.getCurrentItem();
                        }
                        if (item == null) {
                            Logger.error("AudioPlayerService", "getCurrentItem returned null");
                            break;
                        }
                        // The local URI is preferred and the remote URI is the fallback; the
                        // result feeds startPlayback on the remote route.
                        Pair<Uri, Map<String, String>> uri = item.getUri();
                        if (uri == null) {
                            uri = item.getRemoteUri();
                        }
                        if (uri == null) {
                            Logger.debug("AudioPlayerService", "getUri returned null");
                            break;
                        }
                        mainHandler.removeMessages(MAIN_START_PLAYBACK);
                        mainHandler.sendMessage(mainHandler.obtainMessage(MAIN_START_PLAYBACK, uri));
                        break;
                    }

                    case WORKER_INCREMENT_PLAY_COUNT: {
                        PlayableItem item = (PlayableItem) msg.obj;
                        item.incrementPlayCount();
                        Bundle params = new Bundle();
                        long duration = item.getDuration();
                        // Duration in milliseconds is logged as whole seconds, for example 215400
                        // becomes 215; an unknown duration logs 0.
                        params.putLong("value", duration > 0L ? duration / 1000L : 0L);
                        App.logEvent(context, "dt_song_played", params);
                        break;
                    }

                    case WORKER_SAVE_PLAY_POSITION: {
                        Pair data = (Pair) msg.obj;
                        ((PlayableItem) data.first).setPlayPosition(((Long) data.second).longValue());
                        break;
                    }

                    case WORKER_SAVE_TRACK_RATING: {
                        Pair data = (Pair) msg.obj;
                        // setRating reports whether anything changed; only then is the session
                        // metadata refreshed and the event logged. Star ratings are logged as
                        // whole numbers, for example 4.0 becomes 4.
                        if (((QueueItem) data.first).item.setRating((RatingCompat) data.second)) {
                            mainHandler.removeMessages(MAIN_UPDATE_MEDIA_SESSION_METADATA);
                            mainHandler.sendMessage(mainHandler.obtainMessage(
                                    MAIN_UPDATE_MEDIA_SESSION_METADATA, data.first));
                            try {
                                RatingCompat rating = (RatingCompat) data.second;
                                int style = rating.getRatingStyle();
                                if (style == RatingCompat.RATING_HEART) {
                                    if (rating.hasHeart()) {
                                        App.logEvent(context, "dt_favorite");
                                    }
                                } else if (style == RatingCompat.RATING_5_STARS && rating.isRated()) {
                                    Bundle params = new Bundle();
                                    params.putLong("value", (long) rating.getStarRating());
                                    App.logEvent(context, "dt_rate", params);
                                }
                            } catch (Exception ex) {
                                Logger.error("AudioPlayerService", "answers error", ex);
                            }
                        }
                        break;
                    }

                    case WORKER_UPDATE_WIDGETS: {
                        BaseWidgetProvider.updateWidgets(context,
                                (BaseWidgetProvider.WidgetState) msg.obj);
                        break;
                    }

                    case WORKER_GET_REMOTE_URI: {
                        QueueItem item = (QueueItem) msg.obj;
                        long startTime = System.currentTimeMillis();
                        // Blocking lookup of a streamable URI. The result, even null, returns with
                        // the item, so MAIN_REMOTE_URI_LOADED can check the item is still current.
                        Pair<Uri, Map<String, String>> uri = item.item.getRemoteUri();
                        Logger.debug("AudioPlayerService", "getRemoteUri took " +
                                (System.currentTimeMillis() - startTime) + "ms");
                        if (uri == null) {
                            Logger.error("AudioPlayerService", "getRemoteUri returned null");
                        }
                        mainHandler.removeMessages(MAIN_REMOTE_URI_LOADED);
                        mainHandler.sendMessage(mainHandler.obtainMessage(MAIN_REMOTE_URI_LOADED,
                                new Pair(item, uri)));
                        break;
                    }

                    case WORKER_PLAY_FROM_MEDIA_ID: {
                        playFromMediaId((String) msg.obj);
                        break;
                    }

                    case WORKER_PLAY_FROM_VOICE_SEARCH: {
                        playFromSearch((VoiceSearchParams) msg.obj);
                        break;
                    }

                    case WORKER_SAVE_DURATION: {
                        Pair data = (Pair) msg.obj;
                        // The message carries microseconds from the timeline, and the stored
                        // duration is in milliseconds.
                        if (((QueueItem) data.first).item.setDuration(
                                ((Long) data.second).longValue() / 1000L)) {
                            mainHandler.removeMessages(MAIN_UPDATE_MEDIA_SESSION_METADATA);
                            mainHandler.sendMessage(mainHandler.obtainMessage(
                                    MAIN_UPDATE_MEDIA_SESSION_METADATA, data.first));
                        }
                        break;
                    }

                    case WORKER_SAVE_CURRENT_ITEM_SPEED: {
                        Pair data = (Pair) msg.obj;
                        ((PlayableItem) data.first).setSpeed(((Float) data.second).floatValue());
                        break;
                    }

                    case WORKER_LOAD_NEXT_ITEM: {
                        QueueItem item = new QueueItem();
                        synchronized (lock) {
                            // Stops when this exact item is already preloaded; playQueue and
                            // nextItem are read together under lock.
                            item.item = playQueue.getNextItem();
                            if (nextItem != null && nextItem.item == item.item) {
                                break;
                            }
                        }
                        if (item.item == null) {
                            Logger.error("AudioPlayerService", "getNextItem returned null");
                            break;
                        }
                        item.speed = item.item.getSpeed();
                        item.position = item.item.getPlayPosition();
                        // Without a URI nothing is preloaded, and the item is prepared the normal
                        // way when it becomes current.
                        Pair<Uri, Map<String, String>> uri = item.item.getAnyUri();
                        if (uri == null) {
                            Logger.error("AudioPlayerService",
                                    "getAnyUri for nextItem returned null");
                            break;
                        }
                        mainHandler.removeMessages(MAIN_SET_NEXT_ITEM);
                        mainHandler.sendMessage(mainHandler.obtainMessage(MAIN_SET_NEXT_ITEM,
                                new Object[]{item, uri}));
                        break;
                    }

                    case WORKER_PLAY_DEFAULT: {
                        synchronized (lock) {
                            // No default play when a queue exists or one is already waiting on the
                            // main thread, such as a restored queue.
                            if (playQueue != null
                                    || mainHandler.hasMessages(MAIN_SET_AND_MAYBE_PLAY_PLAY_QUEUE)) {
                                break;
                            }
                        }
                        playFromSearch(new VoiceSearchParams(null, null));
                        break;
                    }

                    default: {
                        return false;
                    }
                }
                return true;
            } catch (final Exception ex) {
                Logger.error("AudioPlayerService", "handleMessage(back) error for what=" +
                        msg.what, ex);
                return false;
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        final Context context = getApplicationContext();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The playback and sleep timer notifications are posted to this channel.
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                    .createNotificationChannel(new NotificationChannel("playback",
                            context.getString(R.string.playback_channel_name),
                            NotificationManager.IMPORTANCE_LOW));
        }
        // The artwork cache reads content: artwork URIs through this context.
        ArtworkCache.getInstance(context);
        mediaBrowserDelegate = new AudioBrowserHelper(context);
        wearAppInstalled =
                PackageUtils.isPackageInstalled(context, "com.google.android.wearable.app");
        // mainHandler is non-null only between onCreate and onDestroy, so a second onCreate
        // without a destroy in between is a lifecycle error.
        if (mainHandler != null) {
            throw new IllegalStateException("onDestroy not called");
        }
        stopForeground(true);
        unsupportedMimeTypes = new ArrayList<>(Arrays.asList(
                "audio/x-many", "audio/x-ms-wma", "audio/dsd", "audio/wav", "audio/aiff",
                "audio/mod"));

        // Created without an explicit looper, so it uses the thread running onCreate, which for a
        // service is the main thread.
        mainHandler = new Handler(mainCallback);
        handlerThread = new HandlerThread("AudioPlayerService");
        handlerThread.start();
        workerHandler = new Handler(handlerThread.getLooper(), workerCallback);

        /* Create a wake lock. */
        final PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "AudioPlayerService");
        // Not reference counted, so the repeated acquire calls in updateWakeLocks need only one
        // release.
        wakeLock.setReferenceCounted(false);

        mediaRouter = MediaRouter.getInstance(context);
        AirPlayRouteProvider.startProvider(context);
        PlatinumRouteProvider.registerWith(context);
        AllPlayManager.register(context);

        if (PackageUtils.isPackageInstalled(context, "airplay.android")) {
            // automatically remove third party route provider
            for (MediaRouter.ProviderInfo provider : mediaRouter.getProviders()) {
                // Only the first provider with that id is removed.
                if ("airplay.android".equals(provider.getPackageName())) {
                    mediaRouter.removeProvider(provider.getProviderInstance());
                    break;
                }
            }
        }

        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        final OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.connectTimeout(10L, TimeUnit.SECONDS)
                .readTimeout(10L, TimeUnit.SECONDS)
                .writeTimeout(10L, TimeUnit.SECONDS)
                .connectionPool(new ConnectionPool(0, 1L, TimeUnit.NANOSECONDS));
        // This client is shared by every OkHttpDataSource that buildMediaSource creates for http
        // URIs.
        httpClient = builder.build();
        dataSourceFactory = new DefaultDataSourceFactory(context, "valreVel CloudPlayer");
        cacheEvictor = new LruCacheEvictor(SettingsUtils.getStreamingCache(context) * 1024L * 1024L);
        try {
            // A cache failure is not fatal: mediaCache stays null and http items stream without a
            // cache.
            final File cacheDir = new File(FileUtils.getStorageDir(context), "media_cache");
            mediaCache = new SimpleCache(cacheDir, cacheEvictor);
        } catch (final Exception ex) {
            Logger.error("AudioPlayerService", "error creating cache", ex);
        }

        final ComponentName mediaButtonComponent =
                new ComponentName(context, MediaButtonReceiver.class);
        final Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        mediaButtonIntent.setComponent(mediaButtonComponent);
        // This PendingIntent sends media buttons to MediaButtonReceiver, and the session callback
        // then handles them.
        final PendingIntent mediaButtonPendingIntent =
                PendingIntent.getBroadcast(context, 0, mediaButtonIntent, PendingIntent.FLAG_MUTABLE);

        mediaSession = new MediaSessionCompat(context,
                "AudioPlayerService", mediaButtonComponent, mediaButtonPendingIntent);
        setSessionToken(mediaSession.getSessionToken());
        mediaSession.setMediaButtonReceiver(mediaButtonPendingIntent);
        mediaSession.setCallback(sessionCallback);
        mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
        mediaSession.setRatingType(5);
        Bundle extras = new Bundle();
        SlotExtras.apply(extras, false, true, true);
        ReserveSlots.setReserveSkipSlots(extras, true, true);
        mediaSession.setExtras(extras);

        mediaSession.setActive(true);

        // Below Lollipop the compat session provides a RemoteControlClient; its presence turns on
        // every RemoteControlClient update path.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            remoteControlClient = (RemoteControlClient)
                    mediaSession.getRemoteControlClient();
        }

        // Publishes the initial None state before any queue is restored.
        updatePlaybackState();

        // The saved queue is read on the worker and set on the main thread without starting
        // playback.
        workerHandler.sendEmptyMessage(WORKER_RESTORE_PLAY_QUEUE);

        // Two registrations: in-app broadcasts through BroadcastHelper, and screen and headset
        // broadcasts through the context. Both deliver to mediaButtonReceiver and are undone
        // together in onDestroy.
        if (!receiversRegistered) {
            final IntentFilter appIntentFilter = new IntentFilter();
            appIntentFilter.addAction("com.valreVel.action.UPDATE_REQUEST");
            appIntentFilter.addAction("SuperSoundConfigChanged");
            appIntentFilter.addAction("StreamingCacheSizeChanged");
            LocalBroadcastManager.getInstance(context)
                    .registerReceiver(mediaButtonReceiver, appIntentFilter);
            final IntentFilter systemIntentFilter = new IntentFilter();
            systemIntentFilter.addAction(Intent.ACTION_SCREEN_ON);
            systemIntentFilter.addAction(Intent.ACTION_SCREEN_OFF);
            systemIntentFilter.addAction(Intent.ACTION_HEADSET_PLUG);
            registerReceiver(mediaButtonReceiver, systemIntentFilter);
            receiversRegistered = true;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onDestroy() {
        // Tears down in order: receivers, route, session, queue and local player, remote player,
        // focus, cache, worker thread, then locks. Steps that post or remove handler messages run
        // before the handlers are nulled.
        Logger.debug("AudioPlayerService", "onDestroy: " + this);
        final Context context = getApplicationContext();
        if (receiversRegistered) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(mediaButtonReceiver);
            unregisterReceiver(mediaButtonReceiver);
            receiversRegistered = false;
        }

        // Selecting a null route detaches the session from any remote route.
        mediaRouter.setMediaSessionCompat(null);

        remoteControlClient = null;

        mediaSession.release();
        mediaSession = null;

        if (playQueue != null) {
            // The listener is detached before the queue is dropped, so no queue events arrive
            // during teardown.
            playQueue.setEventListener(null, null);
            playQueue = null;
        }
        clearPlayback();

        releaseRemotePlayer();

        if (mediaServer != null) {
            mediaServer.stop();
            mediaServer = null;
        }

        pausedByFocusLoss = false;
        abandonAudioFocus();
        audioManager = null;

        mediaRouter = null;

        // The cache is released on its own thread and its errors are ignored, so onDestroy does
        // not wait for it.
        final SimpleCache finalCache = mediaCache;
        mediaCache = null;
        if (finalCache != null) {
            new Thread() {
                @Override
                public void run() {
                    try {
                        finalCache.release();
                    } catch (final Exception ex) {
                    }
                }
            }.start();
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            // quitSafely lets messages that are already due finish first; quit, used on older
            // platforms, discards every pending message.
            handlerThread.quitSafely();
        } else {
            handlerThread.quit();
        }
        handlerThread = null;
        workerHandler = null;
        mainHandler = null;

        final WifiManager.WifiLock lockedWifi = wifiLock;
        if (lockedWifi != null) {
            if (lockedWifi.isHeld()) {
                wifiLock.release();
            }
            wifiLock = null;
        }

        if (wakeLock.isHeld()) {
            wakeLock.release();
        }
        wakeLock = null;

        startId = -1;

        super.onDestroy();
    }

    private void clearPlayback(boolean resetParameters) {
        // Pending next-item work is cancelled first, so a late MAIN_SET_NEXT_ITEM cannot add to a
        // playlist that was just dropped. Passing false keeps speed and skip silence, as
        // setCurrentItem does while it fetches a remote URI for the same item.
        mainHandler.removeMessages(MAIN_SET_NEXT_ITEM);
        workerHandler.removeMessages(WORKER_LOAD_NEXT_ITEM);
        final SimpleExoPlayer oldPlayer = player;
        if (oldPlayer != null) {
            oldPlayer.release();
            player = null;
        }
        playlist = null;
        nextItem = null;
        if (resetParameters) {
            playbackParameters = PlaybackParameters.DEFAULT;
            skipSilenceEnabled = false;
        }
    }

    private void clearPlayback() {
        // Full reset, playback parameters included.
        clearPlayback(true);
    }

    private void releaseRemotePlayer() {
        // With a remote player present, stops its session only if connected and active, releases
        // it and clears the item id and route. Any keep-alive thread is interrupted in either
        // case.
        if (remotePlayer != null) {
            if (remotePlayer.isSessionManagementSupported() && remotePlayer.hasSession()) {
                // The library calls back on a failed request (the route may be gone), so a callback is given.
                remotePlayer.endSession(null, new RemotePlaybackClient.SessionActionCallback() {});
            }
            remotePlayer.release();
            remotePlayer = null;
            remoteItemId = null;
            mediaRoute = null;
        }
        final Thread thread = keepAliveThread;
        if (thread != null) {
            thread.interrupt();
            keepAliveThread = null;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Media browser clients get the MediaBrowserService binder; any other bind gets
        // LocalBinder.
        if ("android.media.browse.MediaBrowserService".equals(intent.getAction())) {
            return super.onBind(intent);
        }
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Browser unbinds never stop the service. Other unbinds stop it with the latest start id,
        // but only when nothing is playing, so unbinding during playback keeps it running.
        if ("android.media.browse.MediaBrowserService".equals(intent.getAction())) {
            return true;
        }

        /* nothing is playing, safe to release */
        if (!isPlaying()) {
            stopSelf(startId);
        }
        return true;
    }

    /**
     * Scans running services for the first entry with this class name and returns its foreground
     * flag; false when the service is not listed.
     */
    public static boolean isServiceRunningForeground(Context context, Class<?> serviceClass) {
        final ActivityManager manager = (ActivityManager) context.getSystemService(
                Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager
                .getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return service.foreground;
            }
        }
        return false;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final Context context = getApplicationContext();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Start actions go to DebugLog only in non-debuggable builds; a null intent logs an
            // empty action.
            if (!PackageUtils.isDebuggable(context)) {
                DebugLog.log("AudioPlayerService onStartCommand: "
                        + ((intent != null) ? intent.getAction() : ""));
            }
            // On API 26 and later, every start other than the clear action, when not already in
            // the foreground, briefly enters the foreground. The existing playback notification is
            // reused and kept after leaving the foreground; without one, a minimal notification is
            // posted and removed at once.
            if ((intent == null || !"com.valreVel.player.clear".equals(intent.getAction()))
                    && !isServiceRunningForeground(context, getClass())) {
                synchronized (lock) {
                    if (notificationBuilder != null && notification != null) {
                        startForeground(NOTIFY_ID, notification);
                        stopForeground(false);
                    } else {
                        final NotificationCompat.Builder builder =
                                new NotificationCompat.Builder(context, "playback");
                        builder.setSmallIcon(smallIconRes)
                                .setVisibility(1)
                                .setCategory("transport")
                                .setOngoing(true)
                                .setShowWhen(false)
                                .setOnlyAlertOnce(true);
                        /* promote to foreground briefly as required by Android O */
                        startForeground(NOTIFY_ID, builder.build());
                        stopForeground(true);
                    }
                }
            }
        }

        // Saved so onUnbind can stop the service with the latest start id.
        this.startId = startId;
        // Every start intent, including the null one from a sticky restart, is handled by the
        // receiver's action switch.
        mediaButtonReceiver.onReceive(context, intent);
        // START_STICKY has the system recreate the service after it is killed, delivering a null
        // intent.
        return START_STICKY;
    }

    private static void cancelSleepTimer(final Context context) {
        // Rebuilds a PendingIntent equal to the one SetSleepTimer scheduled (request code 0, same
        // component and action), which is what AlarmManager.cancel matches on, then removes the
        // timer notification.
        final AlarmManager alarmManager =
                (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        final PendingIntent pendingIntent = PendingIntent.getService(context, 0,
                new Intent(context, AudioPlayerService.class)
                        .setAction(BROADCAST_SLEEP_TIMER_EXPIRED), PendingIntent.FLAG_IMMUTABLE);
        alarmManager.cancel(pendingIntent);
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                .cancel(sNotifyId2);
    }

    private void setPlayState(final PlayState newState) {
        setPlayState(newState, false);
    }

    /* forceUpdate if only metadata has changed */
    private void setPlayState(final PlayState newState, final boolean forceUpdate) {
        // Single entry point for play-state changes. Under lock it resets flags, updates wake
        // locks and focus, publishes the session and RemoteControlClient states, refreshes the
        // notification, tells scrobblers, and saves the position when pausing or stopping.
        // forceUpdate reruns all of this for an unchanged state.
        final long startTime = System.currentTimeMillis();
        synchronized (lock) {
            // Time spent waiting for the lock is measured from before the monitor was entered;
            // waits over 5 ms are logged.
            long time = System.currentTimeMillis() - startTime;
            if (time > 5) {
                Logger.debug("AudioPlayerService", "setPlayState lockTime=" + time + "ms");
            }
            long tookStartTime = System.currentTimeMillis();
            // Setting the same state again does nothing unless forced, and a forced update never
            // notifies scrobblers.
            if (playState == newState && !forceUpdate) {
                Logger.debug("AudioPlayerService", "PlayState already set to: " + playState);
            } else {
                final PlayState oldPlayState = playState;

                playState = newState;
                Logger.debug("AudioPlayerService", "PlayState changed " + oldPlayState + " -> " +
                        playState);

                final boolean isInitialPlayState = (playState == PlayState.None);

                // None, Stopped and Error cancel any intent to play. None also forgets the current
                // and next items and the embedded-artwork flag.
                if (isInitialPlayState || playState == PlayState.Stopped ||
                        playState == PlayState.Error) {
                    playWhenReady = false;
                    resumeOnReady = false;
                    if (isInitialPlayState) {
                        artworkEmbedded = false;
                        nextItem = null;
                        currentItem = null;
                    }
                }

                long startTimeMillis = System.currentTimeMillis();
                // Wake locks and audio focus follow the new state before it is published; the log
                // label mentions focus because updateWakeLocks also requests and abandons it.
                updateWakeLocks();
                Logger.debug("AudioPlayerService", "setPlayState updateAudioFocus took " +
                        (System.currentTimeMillis() - startTimeMillis) + "ms");

                /* update media session's state first */
                startTimeMillis = System.currentTimeMillis();
                final PlaybackStateCompat playbackState = buildPlaybackState();
                setPlaybackState(playbackState);
                Logger.debug("AudioPlayerService", "setPlayState PS took " +
                        (System.currentTimeMillis() - startTimeMillis) + "ms");

                /* update rcc's state if enabled */
                tookStartTime = System.currentTimeMillis();
                // Buffering reaches the RemoteControlClient after 200 ms, and any later state
                // cancels it first, so a buffering spell shorter than 200 ms is never shown there.
                // Other states are applied at once.
                if (remoteControlClient != null) {
                    mainHandler.removeMessages(MAIN_UPDATE_REMOTE_CONTROL);
                    if (playbackState.getState() == PlaybackStateCompat.STATE_BUFFERING) {
                        mainHandler.sendMessageDelayed(mainHandler
                                .obtainMessage(MAIN_UPDATE_REMOTE_CONTROL, playbackState), 200L);
                    } else {
                        updateRemoteControlState(playbackState);
                    }
                }
                Logger.debug("AudioPlayerService", "setPlayState PS RC took " +
                        (System.currentTimeMillis() - tookStartTime) + "ms");

                final boolean isPlaying = isPlaying();
                // The notification is rebuilt only when the playing flag flips or on the initial
                // state. Going from playing to not playing leaves the foreground but keeps the
                // notification, which buildNotification then reposts through NotificationManager.
                if (mediaSessionActive != isPlaying || isInitialPlayState) {
                    if (mediaSessionActive && !isPlaying && !isInitialPlayState) {
                        /* moved from foreground to background. */
                        stopForeground(false);
                    }
                    mediaSessionActive = isPlaying;
                    updateNotification();
                }
                if (!forceUpdate) {
                    notifyScrobblers(oldPlayState);
                }

                // handle specific new play state
                if (playState == PlayState.Paused || playState == PlayState.Stopped) {
                    saveCurrentPosition();
                    scheduleStatusUpdate();
                } else if (playState == PlayState.Playing) {
                    errorRetryCount = 0;
                }
            }
            time = System.currentTimeMillis() - tookStartTime;
            if (time > 5) {
                Logger.debug("AudioPlayerService", "setPlayState took " + time + "ms");
            }
        }
    }

    /* 'notifyRemote' is false when only artwork was added, to avoid updating widgets again */
    private void setMetadata(final MediaMetadataCompat metadata, boolean notifyRemote) {
        // A NoSuchMethodError from the session's setMetadata is caught and logged. Widgets are
        // then updated on the worker, outside lock, unless notifyRemote is false.
        synchronized (lock) {
            try {
                mediaSession.setMetadata(metadata);
            } catch (final NoSuchMethodError ex) {
                Logger.error("AudioPlayerService", "error calling setMetadata", ex);
            }
        }

        if (notifyRemote) {
            final BaseWidgetProvider.WidgetState widgetState =
                    new BaseWidgetProvider.WidgetState(metadata);
            workerHandler.sendMessage(workerHandler.obtainMessage(WORKER_UPDATE_WIDGETS,
                    widgetState));
        }
    }

    private void setMetadata(final MediaMetadataCompat metadata) {
        setMetadata(metadata, true);
    }

    private void setPlaybackState(final PlaybackStateCompat playbackState) {
        Integer repeatMode = null;
        Boolean shuffleEnabled = null;

        synchronized (lock) {
            // Repeat and shuffle are read under lock together with the session update, so widgets
            // get values that match what the session was given.
            mediaSession.setPlaybackState(playbackState);

            if (playQueue != null) {
                repeatMode = playQueue.getRepeatMode();
                shuffleEnabled = playQueue.isShuffleEnabled();
            }
        }

        final BaseWidgetProvider.WidgetState widgetState =
                new BaseWidgetProvider.WidgetState(playbackState, repeatMode, shuffleEnabled);
        workerHandler.sendMessage(workerHandler.obtainMessage(WORKER_UPDATE_WIDGETS,
                widgetState));
    }

    private void updatePlaybackState() {
        synchronized (lock) {
            setPlaybackState(buildPlaybackState());
        }
    }

    public static ComponentName findScrobblerComponent(final Context context) {
        // Returns the first installed scrobbler receiver from a fixed list of three, checked in
        // order, or null when none is installed.
        if (PackageUtils.isPackageInstalled(context, "fm.last.android")) {
            return new ComponentName("fm.last.android",
                    "fm.last.android.scrobbler.AndroidMusicIntentReceiver");
        }
        if (PackageUtils.isPackageInstalled(context, "com.adam.aslfms")) {
            return new ComponentName("com.adam.aslfms",
                    "com.adam.aslfms.receiver.AndroidMusicReceiver");
        }
        if (PackageUtils.isPackageInstalled(context, "fr.outadev.lastfm.scrobb")) {
            return new ComponentName("fr.outadev.lastfm.scrobb",
                    "fr.outadev.lastfm.scrobb.scrobbler.AndroidMusicIntentReceiver");
        }
        return null;
    }

    private void notifyScrobblers(final PlayState oldPlayState) {
        final Context context = getApplicationContext();
        if (!SettingsUtils.isLastFmScrobbleEnabled(context)) {
            return;
        }
        Intent broadcastIntent = null;
        // A new item id is always announced as metachanged first, whatever the state change.
        // Otherwise, leaving Playing sends playstatechanged for a pause, or playbackcomplete for
        // Stopped or None; entering Playing sends playstatechanged.
        if (currentItem != null && !currentItem.item.getId().equals(lastMetadataId)) {
            broadcastIntent = new Intent("com.android.music.metachanged");
            lastMetadataId = currentItem.item.getId();
        } else if (oldPlayState == PlayState.Playing) {
            if (playState == PlayState.Paused) {
                broadcastIntent = new Intent("com.android.music.playstatechanged");
            } else if (playState == PlayState.Stopped || playState == PlayState.None) {
                broadcastIntent = new Intent("com.android.music.playbackcomplete");
                lastMetadataId = null;
            }
        } else if (playState == PlayState.Playing) {
            broadcastIntent = new Intent("com.android.music.playstatechanged");
        }
        if (broadcastIntent != null) {
            // The receiver is looked up again when its cached package has been uninstalled.
            if (scrobblerComponent == null || !PackageUtils
                    .isPackageInstalled(context, scrobblerComponent.getPackageName())) {
                scrobblerComponent = findScrobblerComponent(context);
            }
            if (scrobblerComponent != null) {
                Logger.debug("AudioPlayerService",
                        "Notify Last.fm: " + broadcastIntent.getAction());
                if (currentItem != null) {
                    final MediaMetadataCompat metadata = currentItem.item.getMetadata();
                    String track =
                            metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE);
                    String artist =
                            metadata.getString(MediaMetadataCompat.METADATA_KEY_ARTIST);
                    String album =
                            metadata.getString(MediaMetadataCompat.METADATA_KEY_ALBUM);
                    long duration =
                            metadata.getLong(MediaMetadataCompat.METADATA_KEY_DURATION);
                    broadcastIntent.putExtra("artist", artist);
                    broadcastIntent.putExtra("album", album);
                    broadcastIntent.putExtra("track", track);
                    broadcastIntent.putExtra("duration", duration);
                }
                // playing reflects the new state; for example a pause broadcast carries false.
                broadcastIntent.putExtra("playing", (playState == PlayState.Playing));

                broadcastIntent.setComponent(scrobblerComponent);
                sendBroadcast(broadcastIntent);

                // playbackcomplete is followed by a playstatechanged with the same extras, so
                // receivers that only watch play state also see the stop.
                if ("com.android.music.playbackcomplete".equals(broadcastIntent.getAction())) {
                    // notify separate playstatechanged
                    broadcastIntent.setAction("com.android.music.playstatechanged");
                    sendBroadcast(broadcastIntent);
                }
            }
        }
    }

    private void updateWakeLocks() {
        synchronized (lock) {
            /* if we are at an active play state, acquire wake lock */
            if (playState == PlayState.Preparing || playState == PlayState.Buffering ||
                    playState == PlayState.Playing) {
                if (!wakeLock.isHeld()) {
                    wakeLock.acquire();
                }
                if (wifiLock != null && !wifiLock.isHeld()) {
                    wifiLock.acquire();
                }
            }
            // Local playback requests focus on entering Playing; remote playback never requests
            // local focus.
            if (playState == PlayState.Playing) {
                if (remotePlayer == null) {
                    requestAudioFocus();
                }
                return;
            }
            // By operator precedence this is Stopped, Error, None, or Paused on Lollipop and
            // later, so a pause below Lollipop keeps focus.
            if (playState == PlayState.Stopped ||
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP &&
                            playState == PlayState.Paused || playState == PlayState.Error ||
                            playState == PlayState.None) {
                abandonAudioFocus();
            }
            // Focus left over from local playback is dropped once a remote player exists.
            if (audioFocusHeld && remotePlayer != null) {
                abandonAudioFocus();
            }
            // Inactive states release both locks; Preparing and Buffering keep them.
            if (playState == PlayState.None || playState == PlayState.Ready ||
                    playState == PlayState.Paused ||
                    playState == PlayState.Stopped || playState == PlayState.Error) {
                if (wifiLock != null && wifiLock.isHeld()) {
                    wifiLock.release();
                }
                if (wakeLock.isHeld()) {
                    wakeLock.release();
                }
            }
        }
    }

    private void requestAudioFocus() {
        // The noisy receiver is registered only when focus is granted, so becoming noisy pauses
        // playback only while focus is held.
        synchronized (lock) {
            if (audioFocusHeld) {
                return;
            }
            final int result =
                    audioManager
                            .requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC,
                                    AudioManager.AUDIOFOCUS_GAIN);
            if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                Logger.debug("AudioPlayerService", "ACQUIRED AUDIO FOCUS");
                final IntentFilter intentFilter =
                        new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
                registerReceiver(becomingNoisyReceiver, intentFilter);
                audioFocusHeld = true;
            } else {
                Logger.debug("AudioPlayerService", "requestAudioFocus failed");
            }
        }
    }

    private void abandonAudioFocus() {
        // Does nothing while a transient-loss pause is waiting for focus to return. The noisy
        // receiver is unregistered only when abandoning succeeds, matching its registration.
        synchronized (lock) {
            if (!audioFocusHeld || pausedByFocusLoss) {
                return;
            }
            final int result = audioManager.abandonAudioFocus(focusListener);
            if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                Logger.debug("AudioPlayerService", "ABANDONED AUDIO FOCUS");
                unregisterReceiver(becomingNoisyReceiver);
                audioFocusHeld = false;
            } else {
                Logger.debug("AudioPlayerService", "abandonAudioFocus failed");
            }
        }
    }

    private long getCurrentPosition() {
        final long startTime = System.currentTimeMillis();
        // Order of precedence: a pending seek, then the derived remote time, then the local
        // player, else 0. For example, a remote anchor of 1000000 with a pause at 1045000 gives
        // 45000 ms.
        synchronized (lock) {
            long time = System.currentTimeMillis() - startTime;
            if (time > 5) {
                Logger.debug("AudioPlayerService", "getCurrentPosition lockTime=" + time + "ms");
            }
            long position = 0;
            if (resumePositionMs != -1) { // delayed seek before start playing
                position = resumePositionMs;
            } else if (remotePlayer != null) {
                if (playbackStartTimeMs != -1) {
                    position = ((pauseTimeMs != -1 ? pauseTimeMs : System.currentTimeMillis())
                            - (playbackStartTimeMs));
                }
            } else if (player != null) {
                position = player.getCurrentPosition();
            }
            return position;
        }
    }

    private long getDuration() {
        // The local player's duration when it is known. Otherwise, and always on remote routes,
        // the duration from the current item's metadata; 0 when there is no item.
        synchronized (lock) {
            if (remotePlayer == null && player != null) {
                long playerDuration = player.getDuration();
                if (playerDuration != TIME_UNSET) {
                    return playerDuration;
                }
            }
            if (currentItem != null) {
                return currentItem.item.getMetadata()
                        .getLong(MediaMetadataCompat.METADATA_KEY_DURATION);
            }
            return 0;
        }
    }

    private Boolean isCurrentFavorite() {
        // Returns null when there is no item, no user rating or an unsupported style, and null
        // hides the favorite action. For five-star ratings only exactly 5 counts as favorite.
        synchronized (lock) {
            if (currentItem == null) {
                return null;
            }
            final RatingCompat rating = currentItem.item.getMetadata()
                    .getRating(MediaMetadataCompat.METADATA_KEY_USER_RATING);
            if (rating == null) {
                return null;
            }
            switch (rating.getRatingStyle()) {
                case RatingCompat.RATING_HEART: {
                    return rating.hasHeart();
                }
                case RatingCompat.RATING_5_STARS: {
                    return (rating.getStarRating() == 5.0f);
                }
                default: {
                    return null;
                }
            }
        }
    }

    /**
     * Build playback state for media session.
     */
    private PlaybackStateCompat buildPlaybackState() {
        // Translates playState into a PlaybackStateCompat with position, speed, actions, custom
        // actions and parameter extras. getCurrentPosition is called once up front, so every
        // branch reports the same snapshot.
        synchronized (lock) {
            final PlaybackStateCompat.Builder builder = new PlaybackStateCompat.Builder();
            final long currentPosition = getCurrentPosition();

            switch (playState) {
                case None: {
                    builder.setState(PlaybackStateCompat.STATE_NONE, -1L, 0.0f);
                    break;
                }
                // Preparing and Buffering both publish STATE_BUFFERING at speed 0, so clients do
                // not advance the position; only Playing publishes the real speed.
                case Preparing: {
                    builder.setState(PlaybackStateCompat.STATE_BUFFERING, currentPosition, 0.0f);
                    break;
                }
                case Buffering: {
                    builder.setState(PlaybackStateCompat.STATE_BUFFERING, currentPosition, 0.0f);
                    break;
                }
                // Ready, meaning prepared but not yet playing, is published as STOPPED with the
                // position.
                case Ready: {
                    builder.setState(PlaybackStateCompat.STATE_STOPPED, currentPosition, 0.0f);
                    break;
                }
                case Playing: {
                    builder.setState(PlaybackStateCompat.STATE_PLAYING, currentPosition,
                            playbackParameters.speed);
                    break;
                }
                case Paused: {
                    builder.setState(PlaybackStateCompat.STATE_PAUSED, currentPosition, 0.0f);
                    break;
                }
                case Stopped: {
                    // Stopped reports a pending resume position when there is one, otherwise -1,
                    // the unknown position.
                    builder.setState(PlaybackStateCompat.STATE_STOPPED,
                            (resumePositionMs != -1) ? resumePositionMs : -1L, 0.0f);
                    break;
                }
                case Error: {
                    builder.setState(PlaybackStateCompat.STATE_ERROR, -1L, 0.0f);
                    break;
                }
                default: {
                    throw new IllegalStateException("unhandled state: " + playState);
                }
            }

            // Play, pause, play/pause, rating and play-from-search are always offered. Skip
            // actions depend on the queue, and seeking needs a positive duration in metadata.
            long standardActions = PlaybackStateCompat.ACTION_PLAY_FROM_SEARCH |
                    PlaybackStateCompat.ACTION_PLAY_PAUSE |
                    PlaybackStateCompat.ACTION_SET_RATING |
                    PlaybackStateCompat.ACTION_PLAY |
                    PlaybackStateCompat.ACTION_PAUSE;
            if (playQueue != null) {
                if (playQueue.canSkipNext()) {
                    standardActions |= PlaybackStateCompat.ACTION_SKIP_TO_NEXT;
                }
                if (playQueue.canSkipPrevious()) {
                    standardActions |= PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS;
                }
            }
            if (currentItem != null &&
                    (currentItem.item.getMetadata()
                            .getLong(MediaMetadataCompat.METADATA_KEY_DURATION) > 0)) {
                standardActions |= PlaybackStateCompat.ACTION_SEEK_TO;
            }
            builder.setActions(standardActions);

            // Custom actions need a queue. Podcast items get 10 s back and 30 s forward, which
            // onCustomAction handles; the favorite and shuffle icons reflect their current values.
            if (playQueue != null) {
                if (currentItem != null && currentItem.item instanceof
                        NGPodcastStore.PodcastItem) {
                    builder.addCustomAction("Replay10", "Replay 10s", 2131231278);
                    builder.addCustomAction("Forward30", "Forward 30s", 2131231051);
                }
                Boolean isFavorite = isCurrentFavorite();
                if (isFavorite != null) {
                    builder.addCustomAction("ToggleFavorite", "Favorite",
                            isFavorite.booleanValue() ? 2131231047 : 2131231046);
                }
                if (playQueue.supportsShuffle()) {
                    builder.addCustomAction("ToggleShuffle", "Shuffle",
                            playQueue.isShuffleEnabled() ? 2131231300 : 2131231301);
                }
            }

            // Speed and skip silence go into extras, so clients can read them in any state.
            final Bundle extras = new Bundle();
            extras.putFloat("Speed", playbackParameters.speed);
            extras.putBoolean("SkipSilence", skipSilenceEnabled);
            builder.setExtras(extras);

            return builder.build();
        }
    }

    private boolean isPlaying() {
        // A pending resume counts as playing, so pause, notification and lock decisions treat the
        // player as about to play.
        return playWhenReady || resumeOnReady;
    }

    private void setPlayQueue(final PlayQueue newQueue, final Boolean playWhenReady,
                              boolean notifyRemote) {
        final long startTime = System.currentTimeMillis();
        synchronized (lock) {
            long time = System.currentTimeMillis() - startTime;
            if (time > 5) {
                Logger.debug("AudioPlayerService", "setPlayQueue lockTime=" + time + "ms");
            }
            final long tookStartTime = System.currentTimeMillis();
            // The old item's position is saved only when switching away during playback.
            if (playState == PlayState.Playing) {
                saveCurrentPosition();
            }
            final PlayQueue oldQueue = playQueue;
            // The old queue's listener is removed first, so its events cannot reach this service
            // after the swap.
            if (oldQueue != null) {
                oldQueue.setEventListener(null, null);
            }

            playQueue = newQueue;

            if (playQueue != null) {
                playQueue.setContext(getApplicationContext());
                playQueue.setEventListener(mainHandler, queueListener);
                // Repeat carries over when both queues support it and the new queue has no mode of
                // its own. Shuffle carries over the same way, but only with the keep-shuffle
                // setting on.
                if (oldQueue != null) {
                    if (playQueue.supportsRepeat() && oldQueue.supportsRepeat() &&
                            !oldQueue.isRepeatModeUnset() && playQueue.isRepeatModeUnset()) {
                        playQueue.setRepeatMode(oldQueue.getRepeatMode());
                    }
                    if (SettingsUtils.getRememberShuffle(getApplicationContext()) &&
                            playQueue.supportsShuffle() && oldQueue.supportsShuffle() &&
                            playQueue.isShuffleUnset()) {
                        playQueue.setShuffleEnabled(oldQueue.isShuffleEnabled());
                    }
                }
            }

            // Any prepared player is released; scheduleQueueRefresh then rebuilds playback for the
            // new queue's current item.
            clearPlayback();

            mediaSession.sendSessionEvent("PlayQueueChanged", null);

            if (notifyRemote) {
                scheduleStatusUpdate();
            }

            if (playQueue != null) {
                // A null flag leaves playWhenReady as it was, so a restored queue neither starts
                // nor stops playback.
                if (playWhenReady != null) {
                    this.playWhenReady = playWhenReady;
                }
                scheduleQueueRefresh();
            } else {
                // With no queue, the remote item is stopped, session metadata cleared and the
                // state reset to None, which also removes the notification.
                if (remotePlayer != null && remotePlayer.hasSession()) {
                    remotePlayer.stop(null, null);
                }
                setMetadata((MediaMetadataCompat) null);
                setPlayState(PlayState.None);
            }
            time = System.currentTimeMillis() - tookStartTime;
            if (time > 5) {
                Logger.debug("AudioPlayerService", "setPlayQueue took " + time + "ms");
            }
        }
    }

    public void setPlayQueue(final PlayQueue playQueue, final boolean playWhenReady) {
        // Public entry for bound clients: it always applies the given play flag and schedules a
        // queue save.
        setPlayQueue(playQueue, Boolean.valueOf(playWhenReady), true);
    }

    public PlayQueue getPlayQueue() {
        synchronized (lock) {
            return playQueue;
        }
    }

    private static boolean hasControlFilter(MediaRouter.RouteInfo route, String action) {
        return route.supportsControlAction("android.media.intent.category.REMOTE_PLAYBACK", action);
    }

    private static boolean isRemotePlaybackRoute(MediaRouter.RouteInfo route) {
        // A route qualifies only when its remote playback category supports all six of play, seek,
        // get status, pause, resume and stop.
        return hasControlFilter(route, "android.media.intent.action.PLAY") &&
                hasControlFilter(route, "android.media.intent.action.SEEK") &&
                hasControlFilter(route, "android.media.intent.action.GET_STATUS") &&
                hasControlFilter(route, "android.media.intent.action.PAUSE") &&
                hasControlFilter(route, "android.media.intent.action.RESUME") &&
                hasControlFilter(route, "android.media.intent.action.STOP");
    }

    public void setMediaRoute(final MediaRouter.RouteInfo route) {
        synchronized (lock) {
            // Null routes, the default route and routes without full remote control all count as local.
            final boolean isLocal =
                    (route == null || route.isDefault() || !isRemotePlaybackRoute(route));
            // Local to local, and choosing the already selected remote route, change nothing.
            if (mediaRoute == null && isLocal) {
                return;
            }
            if (route != null && route.equals(mediaRoute)) {
                return;
            }

            Logger.debug("AudioPlayerService", "setMediaRoute: " + route);

            // A playing or paused position is kept as a pending seek, so playback continues there
            // on the new route.
            if (playState == PlayState.Playing || playState == PlayState.Paused) {
                /* save current position before releasing the player */
                resumePositionMs = getCurrentPosition();
            }

            releaseRemotePlayer();
            mediaRouter.setMediaSessionCompat(isLocal ? null : mediaSession);

            // Back to local: the Wi-Fi lock and media server are dropped and the current item is
            // resolved again; preparePlayback then creates a new local player.
            if (isLocal) {
                if (wifiLock != null) {
                    if (wifiLock.isHeld()) {
                        wifiLock.release();
                    }
                    wifiLock = null;
                }
                if (mediaServer != null) {
                    mediaServer.stop();
                    mediaServer = null;
                }
                if (playQueue != null) {
                    scheduleQueueRefresh();
                }
                return;
            }

            // Going remote releases the local player before the remote player is created.
            clearPlayback();

            mediaRoute = route;
            final Context context = getApplicationContext();
            remotePlayer = new RemotePlaybackClient(context, route);
            remotePlayer.setStatusCallback(remoteCallback);

            final ComponentName componentName = route.getProvider().getComponentName();
            castRoute =
                    componentName.getClassName().endsWith(".CastMediaRouteProviderService");
            Bundle loggingParams = null;
            if (castRoute) {
                final CastDevice castDevice = CastDevice.getFromBundle(route.getExtras());
                if (castDevice != null) {
                    // Keep-alive datagrams go to the cast device's address and service port.
                    keepAliveThread = new Thread(new KeepAliveSender(castDevice.getIpAddress(),
                            castDevice.getServicePort()));
                    keepAliveThread.start();
                    String model = castDevice.getModelName();
                    if (!TextUtils.isEmpty(model)) {
                        loggingParams = new Bundle();
                        loggingParams.putString("model", model);
                    }
                    App.logEvent(context, "dt_route_cast", loggingParams);
                } else {
                    Logger.error("AudioPlayerService", "null CastDevice");
                }
            } else if (componentName.equals(new ComponentName(context, AirPlayRouteProvider.class))) {
                Bundle extras = route.getExtras();
                if (extras != null && extras.containsKey("model")) {
                    loggingParams = new Bundle();
                    loggingParams.putString("model", extras.getString("model"));
                }
                App.logEvent(context, "dt_route_airplay", loggingParams);
            } else if (componentName.equals(new ComponentName(context, AllPlayManager.class))) {
                App.logEvent(context, "dt_route_allplay");
            } else if (componentName.equals(new ComponentName(context, PlatinumRouteProvider.class))) {
                App.logEvent(context, "dt_route_dlna");
            }
            // The Wi-Fi lock is created once per remote route and is not reference counted;
            // updateWakeLocks holds it only in active states.
            if (wifiLock == null) {
                final WifiManager wifiManager =
                        (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF,
                        "AudioPlayerService");
                wifiLock.setReferenceCounted(false);
            }
            // When play is wanted, the item is loaded now. Otherwise, if already connected, only a
            // session is started, and its result loads the item if play was requested by then.
            if (playWhenReady) {
                playRemoteItem();
            } else if (remotePlayer.isSessionManagementSupported()) {
                startCastSession();
            }
        }
    }

    private void startCastSession() {
        Bundle castParams;
        // Cast routes get cast application parameters and a plain session is started on other
        // routes. The result callback loads the current item if play is wanted by then.
        if (castRoute) {
            castParams = new Bundle();
            castParams.putString("com.google.android.gms.cast.EXTRA_CAST_APPLICATION_ID",
                    "YOUR_CAST_APP_ID");
            castParams.putBoolean("com.google.android.gms.cast.EXTRA_CAST_RELAUNCH_APPLICATION", true);
            castParams.putBoolean("com.google.android.gms.cast.EXTRA_DEBUG_LOGGING_ENABLED", true);
            castParams.putBoolean(
                    "com.google.android.gms.cast.EXTRA_CAST_STOP_APPLICATION_WHEN_SESSION_ENDS", true);
        } else {
            castParams = null;
        }
        remotePlayer.startSession(castParams, new RemotePlaybackClient.SessionActionCallback() {
            @Override
            public void onResult(Bundle data, String sessionId, MediaSessionStatus sessionStatus) {
                Logger.debug("AudioPlayerService",
                        "START SESSION onResult sessionId=" + sessionId);
                synchronized (lock) {
                    if (playWhenReady) {
                        playRemoteItem();
                    }
                }
            }
        });
    }

    private boolean routeSupportsScheme(String scheme) {
        // True when any control filter of the selected route declares the scheme; mediaRoute must
        // be set.
        for (IntentFilter controlFilter : mediaRoute.getControlFilters()) {
            if (controlFilter.hasDataScheme(scheme)) {
                return true;
            }
        }
        return false;
    }

    private void playRemoteItem() {
        // A null URI makes startPlayback fetch one on the worker, which posts MAIN_START_PLAYBACK
        // and calls back in with it.
        startPlayback((Pair<Uri, Map<String, String>>) null);
    }

    private void startPlayback(Pair<Uri, Map<String, String>> anyUri) {
        synchronized (lock) {
            // Clearing the item id and position anchor makes callbacks for the previous load be
            // ignored.
            remoteItemId = null;
            playbackStartTimeMs = -1;
            pauseTimeMs = -1;
            // The load path runs when the route is not yet connected or a session is already
            // active. A connected route without a session starts one first, at the end of this
            // method.
            if (!remotePlayer.isSessionManagementSupported() || remotePlayer.hasSession()) {
                // Without a URI, WORKER_GET_URI resolves one off the main thread and re-enters
                // here through MAIN_START_PLAYBACK.
                if (anyUri == null) {
                    workerHandler.removeMessages(WORKER_GET_URI);
                    workerHandler.sendEmptyMessage(WORKER_GET_URI);
                    return;
                }

                Uri mediaUri = anyUri.first;
                final boolean mediaSchemeSupported = routeSupportsScheme(mediaUri.getScheme());
                Bundle metadata =
                        MediaMetadataUtils.toBundle(currentItem.item.getMetadata());
                metadata.putLong("Size", currentItem.item.getSize());
                String artworkUriString = metadata.getString("android.media.metadata.ARTWORK_URI");
                final boolean artworkSchemeSupported;
                if (artworkUriString == null) {
                    artworkSchemeSupported = true;
                } else {
                    artworkSchemeSupported = routeSupportsScheme(Uri.parse(artworkUriString).getScheme());
                }
                // When the route cannot fetch the media or artwork scheme, that URI is rewritten
                // to this device's Wi-Fi address and served by MediaServer. The random suffix
                // changes on every load, while the server always serves the current item.
                if (!mediaSchemeSupported || !artworkSchemeSupported) {
                    /* serve unsupported uris through the local media server */
                    InetAddress ipAddress = getWifiAddress(getApplicationContext());
                    // Without a Wi-Fi address there is no way to serve the files, so the load is
                    // abandoned.
                    if (ipAddress == null) {
                        Logger.error("AudioPlayerService", "no IP address");
                        return;
                    }
                    if (mediaServer == null) {
                        // Tries ports 8080 to 8095 in turn; a bind failure moves to the next port,
                        // and any other failure stops trying.
                        int tries = 0;
                        while (tries < 16) {
                            int port = 8080 + tries;
                            mediaServer = new MediaServer(port);
                            try {
                                mediaServer.start();
                                break;
                            } catch (final BindException ex) {
                                Logger.debug("AudioPlayerService", "port " + port +
                                        " not available for media server");
                                mediaServer = null;
                                tries++;
                            } catch (final Exception ex) {
                                Logger.error("AudioPlayerService",
                                        "error starting media server", ex);
                                mediaServer = null;
                                break;
                            }
                        }
                        if (mediaServer == null) {
                            return;
                        }
                    }
                    String baseUrl = String.format(Locale.US, "http://%s:%d/",
                            ipAddress.getHostAddress(),
                            Integer.valueOf(mediaServer.getListeningPort()));
                    if (!mediaSchemeSupported) {
                        mediaUri = Uri.parse(baseUrl + "media/" + UUID.randomUUID());
                    }
                    if (!artworkSchemeSupported) {
                        metadata.putString("android.media.metadata.ARTWORK_URI",
                                baseUrl + "artwork/" + UUID.randomUUID());
                    }
                }
                Logger.debug("AudioPlayerService",
                        "playCurrentItemOnRemotePlayer sessionId=" + remotePlayer.getSessionId());

                // Headers from the URI pair reach the route as an HTTP headers bundle in the
                // custom extras.
                Bundle customExtras = null;
                if (anyUri.second != null && anyUri.second.size() > 0) {
                    customExtras = new Bundle();
                    Bundle headers = new Bundle();
                    for (String key : anyUri.second.keySet()) {
                        String value = anyUri.second.get(key);
                        Logger.debug("AudioPlayerService", "header " + key);
                        headers.putString(key, value);
                    }
                    customExtras.putBundle("android.media.intent.extra.HTTP_HEADERS", headers);
                }

                // The pending seek becomes the load's start position; otherwise the load starts at
                // 0.
                long position = (resumePositionMs != -1) ? resumePositionMs : 0L;
                String mimeType = currentItem.item.getMimeType();
                if (mimeType == null) {
                    mimeType = "application/octet-stream";
                }
                if (playQueue instanceof RadioTimeHelper.RadioPlayQueue &&
                        mediaRoute.getProvider().getComponentName().getClassName()
                                .endsWith(".CastMediaRouteProviderService")) {
                    String path = mediaUri.getPath();
                    if (TextUtils.isEmpty(path) || "/".equals(path)) {
                        String url = mediaUri.toString();
                        if (!url.endsWith("/")) {
                            url += "/";
                        }
                        mediaUri = Uri.parse(url + ";");
                    }
                }
                remotePlayer.play(mediaUri, mimeType, metadata, position, customExtras,
                        new RemotePlaybackClient.ItemActionCallback() {
                            @Override
                            public void onError(String error, int code, Bundle data) {
                                Logger.error("AudioPlayerService", "PLAY onError: code=" + code
                                        + ", error=" + error);
                            }

                            @Override
                            public void onResult(Bundle data, String sessionId,
                                    MediaSessionStatus sessionStatus, String itemId,
                                    MediaItemStatus itemStatus) {
                                Logger.debug("AudioPlayerService",
                                        "PLAY onResult itemId=" + itemId + ", itemStatus=" +
                                                itemStatus);
                                synchronized (lock) {
                                    // Later status callbacks are matched against the id from this
                                    // load result.
                                    remoteItemId = itemId;
                                    if (itemStatus.getPlaybackState() == 3) {
                                        setPlayState(PlayState.Buffering);
                                    }
                                }
                            }
                        });
                return;
            }
            Logger.debug("AudioPlayerService",
                    "playCurrentItemOnRemotePlayer START SESSION");

            // Connected without a session: Buffering is shown and a session started, whose result
            // calls playRemoteItem again if play is still wanted.
            setPlayState(PlayState.Buffering);
            startCastSession();
        }
    }

    private void scheduleQueueRefresh() {
        // Cancels pending next-item work and any older resolve, then asks the worker for the
        // current item, which the main thread passes to setCurrentItem.
        mainHandler.removeMessages(MAIN_SET_NEXT_ITEM);
        workerHandler.removeMessages(WORKER_LOAD_NEXT_ITEM);
        workerHandler.removeMessages(WORKER_RESOLVE_URI_AND_SET_CURRENT_ITEM);
        workerHandler.sendEmptyMessage(WORKER_RESOLVE_URI_AND_SET_CURRENT_ITEM);
    }

    private void preloadNextItem() {
        // Needs the preload setting on, no item already preloaded, a local player and a known
        // duration. Items with under 5 s left are not preloaded.
        if (!SettingsUtils.getGaplessPlayback(getApplicationContext())) {
            return;
        }
        synchronized (lock) {
            if (nextItem != null) {
                return;
            }
            long duration = player.getDuration();
            if (duration == TIME_UNSET) {
                return;
            }
            long remaining = duration - player.getCurrentPosition();
            if (remaining < 5000L) {
                return;
            }
            long delay;
            // The preload is scheduled for one minute before the end; for example 240000 ms
            // remaining gives a delay of 180000 ms, while 40000 ms remaining preloads at once.
            if (remaining > 60000L) {
                delay = remaining - 60000L;
            } else {
                delay = 0L;
            }
            Logger.debug("AudioPlayerService", "loading nextItem in " + delay + "ms");
            workerHandler.removeMessages(WORKER_LOAD_NEXT_ITEM);
            workerHandler.sendEmptyMessageDelayed(WORKER_LOAD_NEXT_ITEM, delay);
        }
    }

    private void showToast(int resId) {
        // Shown only while an activity of the app is on screen; any earlier toast is cancelled
        // first so messages do not stack up.
        if (((App) getApplication()).getCurrentActivityClass() == null) {
            return;
        }
        final Context context = getApplicationContext();
        final Toast oldToast = toast;
        if (oldToast != null) {
            oldToast.cancel();
        }
        toast = Toast.makeText(context, resId, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    private void setCurrentItem(QueueItem item) {
        final Context context = getApplicationContext();
        synchronized (lock) {
            // When the new current item is the one already at playlist index 1, the old source is
            // removed and the player carries on with the preloaded one, without a new prepare.
            if (player != null && nextItem != null && nextItem.item == item.item
                    && playlist.getSize() > 1) {
                /* already prepared as next item */
                switchToNextItem();
                return;
            }
            currentItem = item;
            nextItem = null;
            // A saved position is restored only past 5 s and at least 5 s before the end, and only
            // for items longer than the resume minimum unless a queue was just restored. For
            // example, with a 20 minute minimum, a 30 minute item saved at 12:00 resumes there and
            // a 4 minute song does not.
            if (currentItem.position > 5000L && SettingsUtils.getBookmarking(context)) {
                long duration = currentItem.item.getDuration();
                if ((duration > SettingsUtils.getBookmarkThreshold(context) * 60000
                        || resumeFromSavedPosition) && duration - currentItem.position > 5000L) {
                    resumePositionMs = currentItem.position;
                    Logger.debug("AudioPlayerService", "restoring playPosition=" +
                            currentItem.position + ", duration=" + duration);
                }
            }
            resumeFromSavedPosition = false;
            updateCurrentItemMetadata();
            Pair<Uri, Map<String, String>> uri = currentItem.item.getUri();
            // Read as (URI present and not http) or streaming allowed: local URIs always play,
            // while http URIs and cloud items without a URI need streaming to be allowed.
            if (uri != null && !uri.first.getScheme().startsWith("http")
                    || SettingsUtils.shouldDownloadArtwork(context)) {
                if (uri != null) {
                    preparePlayback(uri);
                } else {
                    Logger.debug("AudioPlayerService", "cloud item, need to get remote uri");
                    // Playback parameters are kept while the remote URI is fetched on the worker;
                    // MAIN_REMOTE_URI_LOADED then calls preparePlayback.
                    clearPlayback(false);
                    setPlayState(PlayState.Preparing);
                    workerHandler.removeMessages(WORKER_GET_REMOTE_URI);
                    workerHandler.sendMessage(workerHandler.obtainMessage(WORKER_GET_REMOTE_URI,
                            currentItem));
                }
            } else {
                // Streaming is not allowed: the user is told, the player released, and the item
                // handled as an error, which may skip to the next item.
                showToast(2131755235);
                clearPlayback();
                handlePlaybackError();
            }
        }
    }

    private void switchToNextItem() {
        synchronized (lock) {
            // Saves the finished item's position, promotes nextItem, and removes every source
            // before the last, so the playlist keeps only the new current item at index 0, and
            // applies the new item's own speed and skip silence. The new item is published at 0
            // (the player may not have left the old source yet) and the position is then read from
            // the player again. Scrobblers receive a metachanged for the new id.
            saveCurrentPosition();
            resumePositionMs = 0L;
            currentItem = nextItem;
            nextItem = null;
            while (playlist.getSize() > 1) {
                playlist.removeMediaSource(0);
            }
            updatePlaybackParameters();
            updateCurrentItemMetadata();
            updatePlaybackState();
            resumePositionMs = -1;
            notifyScrobblers(playState);
        }
    }

    private void updateCurrentItemMetadata() {
        final Context context = getApplicationContext();
        synchronized (lock) {
            MediaMetadataCompat metadata = currentItem.item.getMetadata();
            if (mediaSession != null) {
                boolean hasArtwork = ArtworkCache.getInstance().hasArtwork(currentItem.item);
                // Without a wearable companion, and without both metadata artwork support and the
                // setting, only the flag is set and the screen-on reload adds the artwork.
                // Otherwise artwork is embedded now.
                if (!wearAppInstalled && (!PackageUtils.supportsMetadataArtwork(context)
                        || !PackageUtils.isMetadataArtworkEnabled(context))) {
                    artworkEmbedded = hasArtwork;
                } else {
                    artworkEmbedded = false;
                    if (hasArtwork) {
                        // Only artwork already in memory is used here; when it is absent, the
                        // worker loads it and MAIN_APPLY_EMBEDDED_ARTWORK_TO_MEDIA_SESSION adds it
                        // later.
                        ArtworkCache.ArtworkDrawable artwork =
                                ArtworkCache.getInstance().getCachedArtwork(currentItem.item, 1);
                        if (artwork != null) {
                            Bitmap source = artwork.getBitmap();
                            Bitmap copy;
                            try {
                                copy = source.copy(source.getConfig(), false);
                            } catch (Error ex) {
                                Logger.debug("AudioPlayerService", "bmp copy error", ex);
                                copy = null;
                            }
                            if (copy != null) {
                                MediaMetadataCompat.Builder builder =
                                        new MediaMetadataCompat.Builder(metadata);
                                builder.putBitmap(MediaMetadataCompat.METADATA_KEY_ART, copy);
                                metadata = builder.build();
                            }
                            artwork.release(false);
                        } else {
                            workerHandler.removeMessages(WORKER_LOAD_EMBEDDED_ARTWORK);
                            workerHandler.sendMessage(workerHandler.obtainMessage(
                                    WORKER_LOAD_EMBEDDED_ARTWORK, currentItem));
                        }
                    }
                }
            }
            setMetadata(metadata);
            // Below Lollipop, the RemoteControlClient gets its own copy of the metadata.
            if (remoteControlClient != null) {
                updateRemoteControlMetadata(currentItem);
            }
            updateNotification();
        }
    }

    private void setNextItem(QueueItem item, Pair<Uri, Map<String, String>> uri) {
        final Context context = getApplicationContext();
        synchronized (lock) {
            // Builds the next item's source and makes it the only entry after index 0; a repeated
            // call for the same item is logged and ignored.
            if (nextItem == null || nextItem.item != item.item) {
                nextItem = item;
                MediaSource source = buildMediaSource(context, nextItem.item, uri);
                while (playlist.getSize() > 1) {
                    playlist.removeMediaSource(1);
                }
                playlist.addMediaSource(source);
                return;
            }
            Logger.error("AudioPlayerService", "setNextItem: already set");
        }
    }

    private MediaSource buildMediaSource(Context context, final PlayableItem item,
                                         final Pair<Uri, Map<String, String>> uri) {
        MediaMetadataCompat metadata = item.getMetadata();
        NGMediaStore.AudioCodec audioCodec = NGMediaStore.AudioCodec.Unknown;
        // The stored codec is an ordinal into NGMediaStore.AudioCodec; Unknown when the key is
        // absent.
        if (metadata.containsKey("android.media.metadata.CODEC_AUDIO")) {
            long codecIndex = metadata.getLong("android.media.metadata.CODEC_AUDIO");
            audioCodec = NGMediaStore.AudioCodec.values()[(int) codecIndex];
        }
        String mimeType = item.getMimeType();
        String title = metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE);
        String artist = metadata.getString(MediaMetadataCompat.METADATA_KEY_ARTIST);
        Logger.debug("AudioPlayerService",
                String.format("title=[%s] artist=[%s] mimeType=%s audioCodec=%s",
                        title == null ? "" : title, artist == null ? "" : artist, mimeType,
                        audioCodec));
        // Unsupported MIME types and DTS audio go to FallbackMediaSource with the raw URI and
        // headers; everything else uses the extractor pipeline.
        if (!unsupportedMimeTypes.contains(mimeType) && audioCodec != NGMediaStore.AudioCodec.Dts) {
            boolean isHttp = uri.first.getScheme().startsWith("http");
            DataSource.Factory upstreamFactory;
            // Non-http URIs read through the default factory; http URIs get an OkHttpDataSource
            // that carries the URI's headers.
            if (!isHttp) {
                upstreamFactory = dataSourceFactory;
            } else {
                upstreamFactory = new HttpDataSource.BaseFactory() {
                    @Override
                    protected DefaultHttpDataSource createDataSourceInternal(
                            HttpDataSource.RequestProperties requestProperties) {
                        DefaultHttpDataSource dataSource = new DefaultHttpDataSource(
                                "valreVel CloudPlayer", 10000, 10000, false, requestProperties) {
                            @Override
                            public long open(DataSpec dataSpec)
                                    throws HttpDataSource.HttpDataSourceException {
                                try {
                                    return super.open(dataSpec);
                                } catch (HttpDataSource.InvalidResponseCodeException ex) {
                                    // On HTTP 401 the item's remote URI is fetched again and
                                    // written by reflection into the DataSpec's first Uri-typed
                                    // field. With the new headers applied, open is tried once
                                    // more. Any other failure, or a failed replacement, rethrows
                                    // the original exception.
                                    if (ex.responseCode == 401) {
                                        /* authorization expired, retry with a fresh remote uri */
                                        Pair<Uri, Map<String, String>> remoteUri = item.getRemoteUri();
                                        if (remoteUri != null) {
                                            boolean uriReplaced = false;
                                            try {
                                                for (Field field : dataSpec.getClass().getDeclaredFields()) {
                                                    if (Uri.class.isAssignableFrom(field.getType())) {
                                                        field.setAccessible(true);
                                                        field.set(dataSpec, remoteUri.first);
                                                        uriReplaced = true;
                                                        break;
                                                    }
                                                }
                                            } catch (Exception ex2) {
                                                Logger.error("AudioPlayerService", "uri override error", ex2);
                                            }
                                            if (uriReplaced) {
                                                if (remoteUri.second != null && remoteUri.second.size() > 0) {
                                                    for (String key : remoteUri.second.keySet()) {
                                                        setRequestProperty(key, remoteUri.second.get(key));
                                                    }
                                                }
                                                return super.open(dataSpec);
                                            }
                                        }
                                    }
                                    throw ex;
                                }
                            }
                        };
                        if (uri.second != null && uri.second.size() > 0) {
                            for (String key : uri.second.keySet()) {
                                dataSource.setRequestProperty(key, uri.second.get(key));
                            }
                        }
                        return dataSource;
                    }
                };
            }
            // HTTP reads go through the disk cache only when it exists and its limit is at least 5
            // MB, that is 5 * 1024 * 1024 bytes.
            DataSource.Factory factory = isHttp && mediaCache != null
                    && cacheEvictor.getMaxBytes() >= 5242880L
                    ? new CacheDataSourceFactory(mediaCache, upstreamFactory) : upstreamFactory;
            DefaultExtractorsFactory extractorFactory = new DefaultExtractorsFactory();
            extractorFactory.setConstantBitrateSeekingEnabled(true);
            return new ProgressiveMediaSource.Factory(factory, extractorFactory)
                    .setCustomCacheKey(item.getId()).createMediaSource(uri.first);
        }
        return new ManyMediaSource(context, uri.first, uri.second);
    }

    private void preparePlayback(Pair<Uri, Map<String, String>> uri) {
        final Context context = getApplicationContext();
        synchronized (lock) {
            // On a remote route a pending resume becomes an intent to play, and the item is loaded
            // only when playing is wanted.
            if (remotePlayer != null) {
                if (resumeOnReady) {
                    playWhenReady = true;
                    resumeOnReady = false;
                }
                if (playWhenReady) {
                    startPlayback(uri);
                }
            } else {
                MediaSource source = buildMediaSource(context, currentItem.item, uri);
                final boolean newPlayer = (player == null);
                // A player is built on first use and reused after stop() for later items.
                // Processors are cleared before the new factory can add its own.
                if (newPlayer) {
                    synchronized (superSoundProcessors) {
                        superSoundProcessors.clear();
                    }
                    DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(context) {
                        @Override
                        protected AudioSink buildAudioSink(Context sinkContext, boolean enableFloatOutput,
                                boolean enableAudioTrackPlaybackParams, boolean enableOffload) {
                            if (!SuperSoundProcessor.isLoaded()) {
                                return super.buildAudioSink(sinkContext, enableFloatOutput,
                                        enableAudioTrackPlaybackParams, enableOffload);
                            }
                            SuperSoundProcessor processor = new SuperSoundProcessor(
                                    SettingsUtils.getSuperSoundConfig(context));
                            synchronized (superSoundProcessors) {
                                superSoundProcessors.add(processor);
                            }
                            return new DefaultAudioSink(AudioCapabilities.getCapabilities(sinkContext),
                                    new AudioProcessor[]{processor});
                        }
                    };
                    renderersFactory.setExtensionRendererMode(2);
                    player = new SimpleExoPlayer.Builder(context, renderersFactory)
                            .setTrackSelector(new DefaultTrackSelector(context)).build();
                    // Screens' background threads reach the player through setPlayQueue and
                    // getCurrentPosition.
                    player.setThrowsWhenUsingWrongThread(false);
                    player.addListener(playerEventListener);
                    // A new player starts with the current play intent. Queue repeat mode 1 maps
                    // to player repeat mode 1 and every other mode maps to 0.
                    player.setPlayWhenReady(playWhenReady);
                    player.setRepeatMode(playQueue.getRepeatMode() != 1 ? 0 : 1);
                } else {
                    player.stop();
                }
                updatePlaybackParameters();
                // Every prepare starts a fresh playlist holding only the current item; setNextItem
                // adds a next item later.
                playlist = new ConcatenatingMediaSource();
                playlist.addMediaSource(source);
                player.prepare(playlist);
                // A pending seek is applied after prepare and then cleared; a reused player
                // without one is sent to position 0.
                if (resumePositionMs != -1) {
                    player.seekTo((long) (int) resumePositionMs);
                    resumePositionMs = -1;
                } else if (!newPlayer) {
                    player.seekTo(0L);
                }
            }
        }
    }

    private boolean updatePlaybackParameters() {
        synchronized (lock) {
            // Skip silence applies only when the item's metadata is eligible and the setting is
            // on. The field is rebuilt when speed or skip silence differ, and the player is told
            // only when its own parameters differ. Returns whether they were applied.
            final boolean skipSilence =
                    MediaMetadataUtils.isSkipSilenceEligible(currentItem.item.getMetadata())
                            && SettingsUtils.getSkipSilence(getApplicationContext());
            if (playbackParameters.speed != currentItem.speed
                    || skipSilenceEnabled != skipSilence) {
                playbackParameters = new PlaybackParameters(currentItem.speed, 1.0F);
                skipSilenceEnabled = skipSilence;
            }
            PlaybackParameters current = player.getPlaybackParameters();
            if (current != null && current.equals(playbackParameters)
                    && player.getSkipSilenceEnabled() == skipSilenceEnabled) {
                return false;
            }
            player.setPlaybackParameters(playbackParameters);
            player.setSkipSilenceEnabled(skipSilenceEnabled);
            return true;
        }
    }

    public PlayableItem getCurrentItem() {
        synchronized (lock) {
            return currentItem != null ? currentItem.item : null;
        }
    }

    private boolean shouldRemoveNotification() {
        synchronized (lock) {
            // True after a user dismissal, on Error, or when neither playing nor paused; the check
            // consumes the dismissal flag. For example Stopped and None remove the notification,
            // Paused keeps it.
            if (notificationCleared || playState == PlayState.Error
                    || !(isPlaying() || playState == PlayState.Paused)) {
                notificationCleared = false;
                return true;
            }
            return false;
        }
    }

    private void updateNotification() {
        buildNotification(false, null);
    }

    private void buildNotification(boolean artworkLoaded, ArtworkCache.ArtworkDrawable loadedArtwork) {
        ArtworkCache.ArtworkDrawable artwork = loadedArtwork;
        synchronized (lock) {
            final Context context = getApplicationContext();
            if (!shouldRemoveNotification()) {
                boolean hasArtwork = ArtworkCache.getInstance().hasArtwork(currentItem.item);
                // The first call for an item tries the in-memory artwork. When it is missing, the
                // worker loads it and MAIN_SHOW_NOTIFICATION calls back with artworkLoaded true,
                // so it is not requested again; until then nothing is posted for this item.
                if (loadedArtwork == null && hasArtwork && !artworkLoaded) {
                    long startTime = System.currentTimeMillis();
                    artwork = ArtworkCache.getInstance().getCachedArtwork(currentItem.item, 0);
                    Logger.debug("AudioPlayerService", "getCachedArtwork took " +
                            (System.currentTimeMillis() - startTime) + "ms");
                    if (artwork == null) {
                        workerHandler.removeMessages(WORKER_LOAD_CACHED_ARTWORK);
                        workerHandler.sendMessage(workerHandler.obtainMessage(
                                WORKER_LOAD_CACHED_ARTWORK, currentItem));
                        return;
                    }
                }
                if (notificationBuilder == null || Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    notificationBuilder = new Notification.Builder(context);
                    notificationBuilder.setOnlyAlertOnce(true);
                    notificationBuilder.setSmallIcon(smallIconRes);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        notificationBuilder.setShowWhen(false);
                    }
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        notificationBuilder.setCategory(Notification.CATEGORY_TRANSPORT);
                        notificationBuilder.setVisibility(Notification.VISIBILITY_PUBLIC);
                    }
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        notificationBuilder.setChannelId("playback");
                    }
                    Intent launchIntent = new Intent(context, AudioPlayerService.class);
                    launchIntent.setAction("com.valreVel.player.launch");
                    notificationBuilder.setContentIntent(
                            PendingIntent.getService(context, 0, launchIntent, PendingIntent.FLAG_IMMUTABLE));
                    Intent clearIntent = new Intent(context, AudioPlayerService.class);
                    clearIntent.setAction("com.valreVel.player.clear");
                    notificationBuilder.setDeleteIntent(
                            PendingIntent.getService(context, 0, clearIntent, PendingIntent.FLAG_IMMUTABLE));
                }
                final boolean isPlaying = isPlaying();
                // Ongoing only while playing, so a paused notification can be swiped away, which
                // sends the clear action.
                notificationBuilder.setOngoing(isPlaying);
                MediaMetadataCompat metadata = currentItem.item.getMetadata();
                String title = metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE);
                String artist = metadata.getString(MediaMetadataCompat.METADATA_KEY_ARTIST);
                String album = metadata.getString(MediaMetadataCompat.METADATA_KEY_ALBUM);
                // A missing artist shows a default string. Below N a missing album does too, while
                // N and later leave the sub text empty.
                String artistText = TextUtils.isEmpty(artist) ? context.getString(2131755836) : artist;
                String albumText = Build.VERSION.SDK_INT < Build.VERSION_CODES.N
                        && TextUtils.isEmpty(album) ? context.getString(2131755835) : album;
                Bitmap bitmap = (artwork != null) ? artwork.getBitmap() : null;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    Notification.MediaStyle style = new Notification.MediaStyle();
                    style.setMediaSession(
                            (MediaSession.Token) mediaSession.getSessionToken().getToken());
                    notificationBuilder.setStyle(style);
                    notificationBuilder.setContentTitle(title);
                    notificationBuilder.setContentText(artistText);
                    notificationBuilder.setSubText(albumText);
                    notificationBuilder.setLargeIcon(bitmap != null ? Icon.createWithBitmap(bitmap)
                            : Icon.createWithResource(context, 2131230917));
                    // Actions keep insertion order, and the indices record where previous,
                    // play/pause and next landed. For example, with no previous item, play/pause
                    // is 0, next 1 and favorite 2.
                    LinkedHashMap<String, AbstractMap.SimpleEntry<Integer, String>> actions =
                            new LinkedHashMap<>();
                    int previousIndex;
                    if (playQueue.canSkipPrevious()) {
                        previousIndex = actions.size();
                        actions.put("com.valreVel.player.previous",
                                new AbstractMap.SimpleEntry<>(Integer.valueOf(2131231419), "Previous"));
                    } else {
                        previousIndex = -1;
                    }
                    int playPauseIndex = actions.size();
                    if (isPlaying) {
                        actions.put("com.valreVel.player.pause",
                                new AbstractMap.SimpleEntry<>(Integer.valueOf(2131231414), "Pause"));
                    } else {
                        actions.put("com.valreVel.player.play",
                                new AbstractMap.SimpleEntry<>(Integer.valueOf(2131231415), "Play"));
                    }
                    int nextIndex;
                    if (playQueue.canSkipNext()) {
                        nextIndex = actions.size();
                        actions.put("com.valreVel.player.next",
                                new AbstractMap.SimpleEntry<>(Integer.valueOf(2131231412), "Next"));
                    } else {
                        nextIndex = -1;
                    }
                    Boolean isFavorite = isCurrentFavorite();
                    if (isFavorite != null) {
                        actions.put("com.valreVel.player.toggle_favorite",
                                new AbstractMap.SimpleEntry<>(Integer.valueOf(
                                        isFavorite.booleanValue() ? 2131231410 : 2131231411),
                                        "Favorite"));
                    }
                    for (String action : actions.keySet()) {
                        AbstractMap.SimpleEntry<Integer, String> entry = actions.get(action);
                        Intent intent = new Intent(context, AudioPlayerService.class);
                        intent.setAction(action);
                        PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
                        notificationBuilder.addAction(new Notification.Action.Builder(
                                entry.getKey().intValue(), entry.getValue(), pendingIntent).build());
                    }
                    // The compact view shows all three when both skips exist, only play/pause when
                    // next is missing, and play/pause with next otherwise.
                    if (previousIndex != -1 && nextIndex != -1) {
                        style.setShowActionsInCompactView(previousIndex, playPauseIndex, nextIndex);
                    } else if (nextIndex == -1) {
                        style.setShowActionsInCompactView(playPauseIndex);
                    } else {
                        style.setShowActionsInCompactView(playPauseIndex, nextIndex);
                    }
                    notification = notificationBuilder.build();
                } else {
                    // Below N, custom RemoteViews replace the content views: a normal layout and a
                    // big layout that adds a close button.
                    notification = notificationBuilder.build();
                    notification.contentView = createRemoteViews(2131493038);
                    notification.bigContentView = createRemoteViews(2131493039);
                    bindRemoteViews(notification.contentView, 2131493038, bitmap, title,
                            artistText, albumText);
                    bindRemoteViews(notification.bigContentView, 2131493039, bitmap, title,
                            artistText, albumText);
                }
                // The worker posts it, with arg1 telling it to use startForeground while playing;
                // the artwork goes along so it can be released after posting.
                workerHandler.sendMessage(workerHandler.obtainMessage(WORKER_SHOW_NOTIFICATION,
                        isPlaying ? 1 : 0, 0, artwork));
                return;
            }
            // When the notification is removed, artwork passed in is released since it will not be
            // shown.
            if (loadedArtwork != null) {
                loadedArtwork.release(false);
            }
            stopForeground(true);
            notificationBuilder = null;
        }
    }

    private RemoteViews createRemoteViews(int layoutId) {
        // Wires previous and next clicks to service intents; only the big layout gets a clear
        // button.
        final Context context = getApplicationContext();
        RemoteViews views = new RemoteViews(getPackageName(), layoutId);
        Intent previousIntent = new Intent(context, AudioPlayerService.class);
        previousIntent.setAction("com.valreVel.player.previous");
        views.setOnClickPendingIntent(2131296733,
                PendingIntent.getService(context, 0, previousIntent, PendingIntent.FLAG_IMMUTABLE));
        Intent nextIntent = new Intent(context, AudioPlayerService.class);
        nextIntent.setAction("com.valreVel.player.next");
        views.setOnClickPendingIntent(2131296684,
                PendingIntent.getService(context, 0, nextIntent, PendingIntent.FLAG_IMMUTABLE));
        if (layoutId == 2131493039) {
            Intent clearIntent = new Intent(context, AudioPlayerService.class);
            clearIntent.setAction("com.valreVel.player.clear");
            views.setOnClickPendingIntent(2131296389,
                    PendingIntent.getService(context, 0, clearIntent, PendingIntent.FLAG_IMMUTABLE));
        }
        return views;
    }

    private void bindRemoteViews(RemoteViews views, int layoutId, Bitmap bitmap, String title,
                                 String artist, String album) {
        // Falls back to the small icon when there is no artwork. The big layout hides skip buttons
        // as INVISIBLE (4), the normal one as GONE (8), and the play/pause image and click action
        // follow isPlaying.
        final Context context = getApplicationContext();
        if (bitmap != null) {
            views.setImageViewBitmap(com.zendesk.sdk.R.id.icon, bitmap);
        } else {
            views.setImageViewResource(com.zendesk.sdk.R.id.icon, smallIconRes);
        }
        views.setTextViewText(com.zendesk.belvedere.R.id.title, title);
        views.setTextViewText(2131296336, artist);
        views.setTextViewText(2131296292, album);
        if (layoutId == 2131493039) {
            views.setViewVisibility(2131296733, playQueue.canSkipPrevious() ? 0 : 4);
            views.setViewVisibility(2131296684, playQueue.canSkipNext() ? 0 : 4);
        } else {
            views.setViewVisibility(2131296733, playQueue.canSkipPrevious() ? 0 : 8);
            views.setViewVisibility(2131296684, playQueue.canSkipNext() ? 0 : 8);
        }
        Intent intent = new Intent(context, AudioPlayerService.class);
        if (isPlaying()) {
            views.setImageViewResource(2131296721, 2131231414);
            intent.setAction("com.valreVel.player.pause");
        } else {
            views.setImageViewResource(2131296721, 2131231415);
            intent.setAction("com.valreVel.player.play");
        }
        views.setOnClickPendingIntent(2131296721, PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_IMMUTABLE));
    }

    protected void handlePlaybackError() {
        // Always enters Error. If it was playing and a next item exists, up to 10 consecutive
        // errors each restore the play intent and skip silently; the count resets when Playing is
        // reached.
        final boolean wasPlaying = isPlaying();
        setPlayState(PlayState.Error);
        if (wasPlaying && playQueue.canSkipNext()) {
            if (errorRetryCount < 10) {
                playWhenReady = true;
                errorRetryCount++;
                playQueue.skipNextSilently();
            }
        }
    }

    public static WifiInfo getWifiInfo(Context context) {
        try {
            // Any failure, including a missing service, returns null.
            return ((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo();
        } catch (Exception ex) {
            Logger.error("AudioPlayerService", "getWifiInfo", ex);
            return null;
        }
    }

    public static InetAddress getWifiAddress(Context context) {
        try {
            WifiInfo info = getWifiInfo(context);
            if (info == null) {
                return null;
            }
            // WifiInfo holds the IPv4 address as an int with the first octet in the low byte; for
            // example 0x0101A8C0 becomes 192.168.1.1. Zero means there is no address.
            int ipAddress = info.getIpAddress();
            if (ipAddress == 0) {
                return null;
            }
            return InetAddress.getByAddress(new byte[]{(byte) (ipAddress & 0xff),
                    (byte) (ipAddress >> 8 & 0xff), (byte) (ipAddress >> 16 & 0xff),
                    (byte) (ipAddress >> 24 & 0xff)});
        } catch (Exception ex) {
            Logger.error("AudioPlayerService", "getWifiAddress", ex);
            return null;
        }
    }

    private void updateRemoteControlState(PlaybackStateCompat playbackState) {
        // Maps the session state through the parallel state tables. JELLY_BEAN_MR2 and later also
        // pass position and speed and enable position updates. Transport flags follow the action
        // masks; for example PLAY, PAUSE and SKIP_TO_NEXT give the play, pause and next flags.
        final int state = playbackState.getState();
        if (state == PlaybackStateCompat.STATE_NONE) {
            return;
        }
        int rccState = -1;
        for (int i = 0; i < rccStateCodes.length; i++) {
            if (rccStateCodes[i] == state) {
                rccState = rccPlaybackStates[i];
                break;
            }
        }
        if (rccState == -1) {
            Logger.error("AudioPlayerService",
                    "setPlaybackStateOnRemoteControlClient could map rccState: " + playbackState);
            return;
        }
        int flags;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            remoteControlClient.setPlaybackState(rccState, playbackState.getPosition(),
                    playbackState.getPlaybackSpeed());
            flags = RemoteControlClient.FLAG_KEY_MEDIA_POSITION_UPDATE;
        } else {
            remoteControlClient.setPlaybackState(rccState);
            flags = 0;
        }
        final long actions = playbackState.getActions();
        for (int i = 0; i < playbackActionMasks.length; i++) {
            if ((playbackActionMasks[i] & actions) != 0L) {
                flags |= remoteControlFlags[i];
            }
        }
        remoteControlClient.setTransportControlFlags(flags);
    }

    private void updateRemoteControlMetadata(QueueItem item) {
        final MediaMetadataCompat metadata = item.item.getMetadata();
        // editMetadata(true) starts from empty values, so every key is written again.
        final RemoteControlClient.MetadataEditor metaEditor = remoteControlClient.editMetadata(true);

        for (int j = 0; j < metadataKeys.length; j++) {
            String key = metadataKeys[j];
            String str = metadata.getString(key);
            if (str == null && MediaMetadataCompat.METADATA_KEY_ALBUM_ARTIST.equals(key)) {
                str = metadata.getString(MediaMetadataCompat.METADATA_KEY_ARTIST);
            }
            if (str == null) {
                str = "";
            }
            metaEditor.putString(metadataEditorKeys[j], str);
        }

        for (int i = 0; i < numericMetadataKeys.length; i++) {
            if (metadata.containsKey(numericMetadataKeys[i])) {
                final long num = metadata.getLong(numericMetadataKeys[i]);
                metaEditor.putLong(numericEditorKeys[i], num);
            }
        }

        // In-memory artwork is copied and applied now; otherwise the worker loads it and
        // MAIN_APPLY_ARTWORK_TO_RCC applies it later. An item without artwork clears the image.
        if (ArtworkCache.getInstance().hasArtwork(item.item)) {
            ArtworkCache.ArtworkDrawable artwork = ArtworkCache.getInstance().getCachedArtwork(item.item, 1);
            if (artwork != null) {
                Bitmap bitmap = artwork.getBitmap();
                try {
                    bitmap = bitmap.copy(bitmap.getConfig(), false);
                } catch (Error ex) {
                    Logger.error("AudioPlayerService", "bitmap copy error", ex);
                } finally {
                    artwork.release(false);
                }
                try {
                    metaEditor.putBitmap(RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK, bitmap);
                } catch (Error ex) {
                    Logger.error("AudioPlayerService", "putBitmap error", ex);
                }
            } else {
                workerHandler.removeMessages(WORKER_PUSH_ARTWORK_TO_RCC);
                workerHandler.sendMessage(workerHandler.obtainMessage(WORKER_PUSH_ARTWORK_TO_RCC,
                        item));
            }
        } else {
            metaEditor.putBitmap(RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK, null);
        }
        metaEditor.apply();
    }

    private void applyArtworkToRemote(QueueItem item, ArtworkCache.ArtworkDrawable artwork) {
        synchronized (lock) {
            // Artwork for an item that is no longer current is released. Otherwise a copy is
            // applied with editMetadata(false), which keeps the text metadata, and the cached
            // artwork is released.
            if (currentItem != item) {
                if (artwork != null) {
                    artwork.release(false);
                }
                return;
            }
            Bitmap bitmap = null;
            if (artwork != null) {
                bitmap = artwork.getBitmap();
                try {
                    bitmap = bitmap.copy(bitmap.getConfig(), false);
                } catch (Error ex) {
                    Logger.error("AudioPlayerService", "bitmap copy error", ex);
                }
                artwork.release(false);
            }
            RemoteControlClient.MetadataEditor metaEditor = remoteControlClient.editMetadata(false);
            metaEditor.putBitmap(RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK, bitmap);
            try {
                metaEditor.apply();
            } catch (OutOfMemoryError ex) {
                Logger.error("AudioPlayerService", "error applying artwork to rcc", ex);
            }
        }
    }

    private void saveCurrentPosition() {
        synchronized (lock) {
            // The position is read under lock and written on the worker, replacing any older
            // pending save. The Error state skips saving, so a failed item keeps its earlier
            // position.
            if (currentItem == null) {
                Logger.debug("AudioPlayerService", "saveCurrentItemPlayPosition: current item is null");
            } else if (playState != PlayState.Error) {
                Long position = getCurrentPosition();
                Pair data = new Pair<>(currentItem.item, position);
                workerHandler.removeMessages(WORKER_SAVE_PLAY_POSITION);
                workerHandler.sendMessage(workerHandler.obtainMessage(WORKER_SAVE_PLAY_POSITION, data));
            }
        }
    }

    private void incrementPlayCount() {
        synchronized (lock) {
            // A pending increment not yet handled is replaced by this one.
            if (currentItem == null) {
                Logger.debug("AudioPlayerService", "incrementCurrentItemPlayCount: current item is null");
            } else {
                workerHandler.removeMessages(WORKER_INCREMENT_PLAY_COUNT);
                workerHandler.sendMessage(workerHandler.obtainMessage(WORKER_INCREMENT_PLAY_COUNT,
                        currentItem.item));
            }
        }
    }

    @Override
    public BrowserRoot onGetRoot(final String packageName,
                                 final int uid, final Bundle rootHint) {
        // Browser requests are passed straight to AudioBrowserHelper.
        return mediaBrowserDelegate.onGetRoot(packageName, uid, rootHint);
    }

    @Override
    public void onLoadChildren(final String parentId,
                               final Result<List<MediaBrowserCompat.MediaItem>> result) {
        mediaBrowserDelegate.onLoadChildren(getApplication(), parentId, result);
    }

    @Override
    public void onSearch(final String query, final Bundle extras,
                         final Result<List<MediaBrowserCompat.MediaItem>> result) {
        mediaBrowserDelegate.onSearch(query, extras, result);
    }

    private void queueOnPlay(PlayQueue playQueue) {
        // Replaces any pending queue request; arg1 and arg2 of 1 mean start playing and schedule a
        // queue save.
        mainHandler.removeMessages(MAIN_SET_AND_MAYBE_PLAY_PLAY_QUEUE);
        Message msg = mainHandler
                .obtainMessage(MAIN_SET_AND_MAYBE_PLAY_PLAY_QUEUE, playQueue);
        msg.arg1 = 1;
        msg.arg2 = 1;
        mainHandler.sendMessage(msg);
    }

    private void playFromIds(ArrayList<Long> ids, final int initialPos) {
        queueOnPlay(new ArrayPlayQueue(ids, initialPos, NGMediaStore.Domain.class));
    }

    public void playFromMediaId(String mediaId) {
        final Context context = getApplicationContext();
        // Runs on the worker because it queries providers. A media id splits into a hierarchy and
        // a music id; radio and podcast ids build single-item queues at once.
        String[] hierarchy = PathKeys.splitPath(mediaId);
        String musicId = PathKeys.getQueryPart(mediaId);
        if (hierarchy != null && hierarchy.length != 0 && musicId != null) {
            if ("__RADIO__".equals(hierarchy[0])) {
                queueOnPlay(new RadioTimeHelper.RadioPlayQueue(musicId));
                return;
            }
            if ("__PODCASTS__".equals(hierarchy[0])) {
                queueOnPlay(new ArrayPlayQueue(Arrays.asList(new Long[]{Long.valueOf(musicId)}), 0,
                        NGPodcastStore.Domain.class));
                return;
            }
            ArrayList<Long> ids = null;
            // Folder ids play every song in that folder, or in no folder for a one-level id, in
            // the default sort order.
            if ("__FOLDERS__".equals(hierarchy[0])) {
                String[] selectionArgs;
                String selection;
                if (hierarchy.length == 2) {
                    selectionArgs = new String[]{hierarchy[1]};
                    selection = "FolderId=?";
                } else {
                    selection = "FolderId IS NULL";
                    selectionArgs = null;
                }
                ids = ContentUtils.queryIds(context, NGMediaStore.Media.contentUri, "_id",
                        selection, selectionArgs, NGMediaStore.Media.defaultSortOrder);
            } else if ("__SONGS__".equals(hierarchy[0])) {
                ids = new ArrayList<>();
                ids.add(Long.valueOf(musicId));
            } else {
                // Category ids must have exactly two levels, the second being the numeric category
                // id. An unknown category leaves ids null and ends in the no-ids log.
                if (hierarchy.length != 2) {
                    Logger.error("AudioPlayerService", "onPlayFromMediaIdAsync: invalid mediaId=" + mediaId);
                    return;
                }
                if ("__BY_PLAYLIST__".equals(hierarchy[0])) {
                    ids = MediaLookup.getPlaylistSongIds(context, Long.valueOf(hierarchy[1]));
                } else if ("__BY_GENRE__".equals(hierarchy[0])) {
                    ids = MediaLookup.getGenreSongIds(context, Long.valueOf(hierarchy[1]));
                } else if ("__BY_ALBUM__".equals(hierarchy[0])) {
                    ids = MediaLookup.getAlbumSongIds(context, Long.valueOf(hierarchy[1]).longValue());
                } else if ("__BY_ARTIST__".equals(hierarchy[0])) {
                    ids = MediaLookup.getArtistSongIds(context, Long.valueOf(hierarchy[1]).longValue());
                }
            }
            if (ids != null && ids.size() != 0) {
                // Playback starts at the chosen song's index; for example ids [7, 12, 30] with
                // music id 12 start at 1, and a missing id starts at 0.
                int position = ids.indexOf(Long.valueOf(musicId));
                if (position == -1) {
                    Logger.error("AudioPlayerService", "onPlayFromMediaIdAsync pos -1");
                    position = 0;
                }
                playFromIds(ids, position);
                return;
            }
            Logger.error("AudioPlayerService", "onPlayFromMediaIdAsync no mediaIds");
            return;
        }
        Logger.error("AudioPlayerService", "onPlayFromMediaIdAsync: invalid mediaId=" + mediaId);
    }

    public void playFromSearch(VoiceSearchParams searchParams) {
        // Runs on the worker; an empty result leaves the queue as it is.
        ArrayList<Long> ids = MediaLookup.search(getApplicationContext(), searchParams);
        if (ids != null && ids.size() != 0) {
            playFromIds(ids, 0);
            return;
        }
        Logger.debug("AudioPlayerService", "unable to find any media for search query");
    }

    private void scheduleStatusUpdate() {
        // Debounces queue saves: every call pushes the save 2 s further out.
        workerHandler.removeMessages(WORKER_SAVE_PLAY_QUEUE);
        workerHandler.sendEmptyMessageDelayed(WORKER_SAVE_PLAY_QUEUE, 2000L);
    }

    /**
     * Serves the current item and its artwork to remote players that cannot reach them directly.
     */
    class MediaServer extends NanoHTTPD {
        public MediaServer(int port) {
            // Listens on the given port; startPlayback retries with the next port when binding
            // fails.
            super(port);
        }

        @Override
        public NanoHTTPD.Response serve(NanoHTTPD.IHTTPSession session) {
            Map<String, String> headers = session.getHeaders();
            String uri = session.getUri();
            // Any path starting with /media serves the current item, whatever suffix startPlayback
            // added. File URIs are served directly and http URIs proxied; other schemes fall
            // through to 404.
            if (uri.startsWith("/media")) {
                PlayableItem item;
                synchronized (lock) {
                    item = currentItem.item;
                }
                Pair<Uri, Map<String, String>> itemUri = item.getUri();
                if (itemUri == null) {
                    itemUri = item.getRemoteUri();
                }
                String mimeType = item.getMimeType();
                if (itemUri != null) {
                    if (mimeType == null) {
                        mimeType = "application/octet-stream";
                    }
                    String scheme = itemUri.first.getScheme();
                    if ("file".equals(scheme)) {
                        return serveFile(headers, new File(itemUri.first.getPath()), mimeType);
                    }
                    if (scheme.startsWith("http")) {
                        return serveUri(headers, itemUri, mimeType);
                    }
                }
            } else if (uri.startsWith("/artwork")) {
                MediaMetadataCompat metadata;
                synchronized (lock) {
                    metadata = currentItem.item.getMetadata();
                }
                String artUri = metadata.getString(MediaMetadataCompat.METADATA_KEY_ART_URI);
                if (TextUtils.isEmpty(artUri)) {
                    artUri = metadata.getString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI);
                }
                if (!TextUtils.isEmpty(artUri)) {
                    String path = null;
                    if (artUri.startsWith(NGMediaStore.fileUri)) {
                        path = artUri.substring(NGMediaStore.fileUri.length());
                    } else if (artUri.startsWith("file://")) {
                        path = artUri.substring(7);
                    }
                    if (path != null) {
                        return serveFile(headers, new File(path), "image/jpeg");
                    }
                }
            }
            return notFound();
        }

        /* proxies a remote uri, passing through range related headers */
        private NanoHTTPD.Response serveUri(Map<String, String> headers,
                                            Pair<Uri, Map<String, String>> uri, String mimeType) {
            // Proxies an http URI: only Range and If-None-Match are forwarded from the client,
            // then the URI's own headers; connect and read timeouts are 8 s each.
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(uri.first.toString()).openConnection();
                for (String key : headers.keySet()) {
                    if (!key.equalsIgnoreCase("Range") && !key.equalsIgnoreCase("If-None-Match")) {
                        continue;
                    }
                    connection.setRequestProperty(key, headers.get(key));
                }
                if (uri.second != null) {
                    for (String key : uri.second.keySet()) {
                        connection.setRequestProperty(key, uri.second.get(key));
                    }
                }
                connection.setConnectTimeout(8000);
                connection.setReadTimeout(8000);
                connection.setRequestMethod("GET");
                connection.setDoInput(true);
                connection.connect();
                final int responseCode = connection.getResponseCode();
                final String responseMessage = connection.getResponseMessage();
                NanoHTTPD.Response.IStatus status = new NanoHTTPD.Response.IStatus() {
                    @Override
                    public String getDescription() {
                        return responseMessage;
                    }

                    @Override
                    public int getRequestStatus() {
                        return responseCode;
                    }
                };
                // A missing Content-Length makes Integer.valueOf throw, and the request ends as a
                // 404 from the catch below.
                final int contentLength = Integer.valueOf(connection.getHeaderField("Content-Length"));
                // Non-2xx upstream responses are relayed with their error body and status message.
                final InputStream stream = responseCode / 100 == 2
                        ? connection.getInputStream() : connection.getErrorStream();
                FilterInputStream sizedStream = new FilterInputStream(stream) {
                    @Override
                    public int available() {
                        return contentLength;
                    }
                };
                final HttpURLConnection openConnection = connection;
                NanoHTTPD.Response response = new NanoHTTPD.Response(status, mimeType, sizedStream) {
                    @Override
                    protected void send(OutputStream outputStream) {
                        // The stream and connection are closed after sending, even when sending
                        // fails.
                        try {
                            super.send(outputStream);
                        } finally {
                            IoUtils.closeQuietly(stream);
                            openConnection.disconnect();
                        }
                    }
                };
                // Only Content-Length, Content-Type, Content-Range and ETag are copied back, one
                // value each.
                for (Map.Entry<String, List<String>> entry : connection.getHeaderFields().entrySet()) {
                    String key = entry.getKey();
                    if (TextUtils.isEmpty(key) || !key.equalsIgnoreCase("Content-Length")
                            && !key.equalsIgnoreCase("Content-Type") && !key.equalsIgnoreCase("Content-Range")
                            && !key.equalsIgnoreCase("ETag")) {
                        continue;
                    }
                    response.addHeader(key, entry.getValue().get(0));
                }
                return response;
            } catch (Exception ex) {
                Logger.error("AudioPlayerService", "serveUri error", ex);
                if (connection != null) {
                    connection.disconnect();
                }
                return notFound();
            }
        }

        private NanoHTTPD.Response serveFile(Map<String, String> headers, File file, String mimeType) {
            NanoHTTPD.Response response;
            try {
                // The ETag hashes path, modification time and length, so it changes whenever the
                // file does.
                String etag = Integer.toHexString((file.getAbsolutePath() + file.lastModified()
                        + file.length()).hashCode());

                /* parse a "bytes=start-end" range header */
                long startFrom = 0L;
                long endAt = -1L;
                String range = headers.get("range");
                // Parses bytes=start-end; a missing or non-numeric end stays -1, meaning to the
                // end. A suffix form such as bytes=-500 has its dash at 0 and is not parsed, so
                // the start stays 0.
                if (range != null && range.startsWith("bytes=")) {
                    range = range.substring(6);
                    int minus = range.indexOf('-');
                    if (minus > 0) {
                        try {
                            startFrom = Long.parseLong(range.substring(0, minus));
                            try {
                                endAt = Long.parseLong(range.substring(minus + 1));
                            } catch (NumberFormatException ignored) {
                            }
                        } catch (NumberFormatException ignored) {
                        }
                    }
                }

                long fileLen = file.length();
                // Any Range header gives a partial response; for example bytes=100-199 on a
                // 1000-byte file returns 100 bytes with Content-Range bytes 100-199/1000, and an
                // end past the file is taken as its last byte. A start at or past the end gives
                // 416.
                if (range != null && startFrom >= 0L) {
                    if (startFrom >= fileLen) {
                        response = newResponse(NanoHTTPD.Response.Status.RANGE_NOT_SATISFIABLE,
                                "text/plain", "");
                        response.addHeader("Content-Range", "bytes 0-0/" + fileLen);
                        response.addHeader("ETag", etag);
                    } else {
                        if (endAt < 0L || endAt >= fileLen) {
                            endAt = fileLen - 1L;
                        }
                        long newLen = endAt - startFrom + 1L;
                        if (newLen < 0L) {
                            newLen = 0L;
                        }
                        final long dataLen = newLen;
                        // available() reports the range length, and the stream is skipped to the
                        // range start.
                        FileInputStream stream = new FileInputStream(file) {
                            @Override
                            public int available() {
                                return (int) dataLen;
                            }
                        };
                        stream.skip(startFrom);
                        response = newResponse(NanoHTTPD.Response.Status.PARTIAL_CONTENT, mimeType, stream);
                        response.addHeader("Content-Length", "" + newLen);
                        response.addHeader("Content-Range", "bytes " + startFrom + "-" + endAt + "/" + fileLen);
                        response.addHeader("ETag", etag);
                        addDlnaHeaders(response, headers, mimeType);
                    }
                } else if (etag.equals(headers.get("if-none-match"))) {
                    response = newResponse(NanoHTTPD.Response.Status.NOT_MODIFIED, mimeType, "");
                } else {
                    response = newResponse(NanoHTTPD.Response.Status.OK, mimeType, new FileInputStream(file));
                    response.addHeader("Content-Length", "" + fileLen);
                    response.addHeader("ETag", etag);
                    addDlnaHeaders(response, headers, mimeType);
                }
            } catch (IOException ex) {
                // An IOException while opening or skipping the file gives 403.
                response = forbidden("Reading file failed.");
            }
            return response;
        }

        private void addDlnaHeaders(NanoHTTPD.Response response, Map<String, String> headers,
                                    String mimeType) {
            // Picks a client type from 1 to 4 from the user agent, server, friendly name or client
            // info headers, or 0 otherwise, and passes it with the MIME type to
            // PlatinumRouteProvider for the content features header.
            String server = headers.get("server");
            String userAgent = headers.get("user-agent");
            String clientInfo = headers.get("x-av-client-info");
            String friendlyName = headers.get("friendlyname.dlna.org");
            int clientType = userAgent != null && (userAgent.indexOf("XBox") != -1 || userAgent.indexOf("Xenon") != -1)
                    || server != null && server.indexOf("Xbox") != -1 ? 1
                    : friendlyName != null && friendlyName.indexOf("XBOX-ONE") != -1 ? 2
                    : userAgent != null && userAgent.indexOf("Sonos") != -1 ? 3
                    : userAgent != null && userAgent.indexOf("PLAYSTATION 3") != -1
                    || clientInfo != null && clientInfo.indexOf("PLAYSTATION 3") != -1
                    ? 4 : 0;
            response.addHeader("transferMode.dlna.org", "Streaming");
            response.addHeader("contentFeatures.dlna.org",
                    PlatinumRouteProvider.getProfile(clientType, mimeType));
        }

        private NanoHTTPD.Response newResponse(NanoHTTPD.Response.Status status, String mimeType,
                                               InputStream stream) {
            // Every response advertises byte-range support.
            NanoHTTPD.Response response = new NanoHTTPD.Response(status, mimeType, stream);
            response.addHeader("Accept-Ranges", "bytes");
            return response;
        }

        private NanoHTTPD.Response newResponse(NanoHTTPD.Response.Status status, String mimeType,
                                               String message) {
            NanoHTTPD.Response response = new NanoHTTPD.Response(status, mimeType, message);
            response.addHeader("Accept-Ranges", "bytes");
            return response;
        }

        private NanoHTTPD.Response notFound() {
            return newResponse(NanoHTTPD.Response.Status.NOT_FOUND, "text/plain",
                    "Error 404, file not found.");
        }

        private NanoHTTPD.Response forbidden(String message) {
            return newResponse(NanoHTTPD.Response.Status.FORBIDDEN, "text/plain",
                    "FORBIDDEN: " + message);
        }
    }

    static class QueueItem {
        /**
         * A new QueueItem is made for each resolve, so identity comparison with currentItem and
         * nextItem identifies stale results. speed and position are copies taken on the worker;
         * SetSpeed changes speed in place.
         */
        protected PlayableItem item;
        protected float  speed;
        protected long       position;

        private QueueItem() {
        }
    }

    /**
     * Keeps the connection to a cast device alive.
     */
    static class KeepAliveSender implements Runnable {
        private InetAddress address;
        private int port;

        public KeepAliveSender(InetAddress address, int port) {
            // A port below 1 is replaced with 8009.
            this.address = address;
            this.port = port;
            if (this.port < 1) {
                this.port = 8009;
            }
        }

        @Override
        public void run() {
            // Sends the same KEEP-ALIVE datagram with a short sleep between sends until
            // interrupted; send errors are logged and the loop goes on. An interrupt during sleep
            // is set again, so the loop condition sees it.
            DatagramSocket socket;
            InetSocketAddress socketAddress;
            try {
                socket = new DatagramSocket();
                socketAddress = new InetSocketAddress(address, port);
            } catch (Exception ex) {
                Logger.error("AudioPlayerService", "socket error", ex);
                return;
            }
            byte[] bytes = "KEEP-ALIVE".getBytes();
            DatagramPacket packet = new DatagramPacket(bytes, bytes.length);
            packet.setSocketAddress(socketAddress);
            Thread thread = Thread.currentThread();
            while (!thread.isInterrupted()) {
                try {
                    socket.send(packet);
                } catch (Exception ex) {
                    Logger.error("AudioPlayerService", "send error", ex);
                }
                try {
                    Thread.sleep(8L);
                } catch (InterruptedException ex) {
                    thread.interrupt();
                }
            }
            socket.close();
        }
    }

    /**
     * Published as session states in buildPlaybackState. Ready means prepared but not yet played,
     * and None means there is no queue.
     */
    public enum PlayState {
        None,
        Preparing,
        Buffering,
        Ready,
        Paused,
        Playing,
        Stopped,
        Error
    }

    class SessionCallback extends MediaSessionCompat.Callback {
        /**
         * Time of the last play/pause or headset-hook key-down, used for the double-press skip.
         */
        private long lastButtonTime = 0L;

        private SessionCallback() {
        }

        @Override
        public void onCommand(String cmd, Bundle extras, ResultReceiver resultReceiver) {
            final Context context = getApplicationContext();
            Logger.debug("AudioPlayerService", "onCommand: " + cmd);

            // GetBinder returns LocalBinder through the result receiver, giving in-process session
            // clients the service object.
            if ("GetBinder".equals(cmd)) {
                if (resultReceiver != null) {
                    Bundle result = new Bundle();
                    BundleCompat.putBinder(result, "Binder", binder);
                    resultReceiver.send(0, result);
                }
            } else if ("ToggleShuffle".equals(cmd)) {
                toggleShuffle(resultReceiver);
            } else if ("ToggleRepeat".equals(cmd)) {
                toggleRepeat(resultReceiver);
            } else if ("ToggleFavorite".equals(cmd)) {
                toggleFavorite(resultReceiver);
            } else if ("ToggleSkipSilence".equals(cmd)) {
                toggleSkipSilence(resultReceiver);
            } else if ("Replay10".equals(cmd)) {
                seekRelative(-10000L);
            } else if ("Forward30".equals(cmd)) {
                seekRelative(30000L);
            } else if ("SetSpeed".equals(cmd)) {
                // Speed must lie between 0.5 and 2.0 and needs a local player. It is applied at
                // once and saved to the item 2 s later, so a run of changes is saved once.
                final float speed = extras.getFloat("Speed", 1.0f);
                if (speed < 0.5f || speed > 2.0f) {
                    Logger.debug("AudioPlayerService", "onCommand(SetSpeed): " + speed +
                            " not supported");
                    return;
                }

                synchronized (lock) {
                    if (player == null) {
                        return;
                    }
                    if (currentItem.speed == speed) {
                        return;
                    }
                    currentItem.speed = speed;
                    updatePlaybackParameters();
                    workerHandler.removeMessages(WORKER_SAVE_CURRENT_ITEM_SPEED);
                    workerHandler.sendMessageDelayed(workerHandler
                                    .obtainMessage(WORKER_SAVE_CURRENT_ITEM_SPEED,
                                            new Pair(currentItem.item, Float.valueOf(speed))),
                            2000L);
                }
            } else if ("SetSleepTimer".equals(cmd)) {
                final int minutes = extras.getInt("Minutes");
                if (minutes <= 0) {
                    Logger.error("AudioPlayerService",
                            "onCommand(SetSleepTimer): invalid minutes=" + minutes);
                    return;
                }
                final Calendar beforeCal = Calendar.getInstance();
                // Minutes become milliseconds; for example 30 gives 1800000. The alarm uses
                // elapsed realtime, so wall-clock changes do not move it, and it is exact from
                // KitKat on where the phone allows exact alarms (from Android 12 the user grants them).
                final long interval = minutes * 60 * 1000;
                final long elapsedTimeInMillis = SystemClock.elapsedRealtime() + interval;
                final AlarmManager alarmManager =
                        (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                final PendingIntent pendingIntent = PendingIntent.getService(context, 0,
                        new Intent(context, AudioPlayerService.class)
                                .setAction(BROADCAST_SLEEP_TIMER_EXPIRED), PendingIntent.FLAG_IMMUTABLE);
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT
                        || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !alarmManager.canScheduleExactAlarms())) {
                    alarmManager.set(AlarmManager.ELAPSED_REALTIME, elapsedTimeInMillis,
                            pendingIntent);
                } else {
                    alarmManager.setExact(AlarmManager.ELAPSED_REALTIME,
                            elapsedTimeInMillis, pendingIntent);
                }
                final Calendar afterCal = Calendar.getInstance();
                // The displayed expiry is computed from wall-clock time, and the date is added
                // when it falls on another day, for example 60 minutes set at 23:30.
                final long expiryTimeInMillis = beforeCal.getTimeInMillis() + interval;
                afterCal.setTimeInMillis(expiryTimeInMillis);
                final boolean diffDays =
                        (beforeCal.get(Calendar.DATE) != afterCal.get(Calendar.DATE));
                int flags = DateUtils.FORMAT_SHOW_TIME;
                if (diffDays) {
                    flags |= DateUtils.FORMAT_SHOW_DATE;
                }
                final String timeString =
                        DateUtils.formatDateTime(context, expiryTimeInMillis, flags);

                final PendingIntent cancelIntent = PendingIntent.getService(context, 0,
                        new Intent(context, AudioPlayerService.class)
                                .setAction(BROADCAST_CANCEL_SLEEP_TIMER), PendingIntent.FLAG_IMMUTABLE);
                final NotificationManager notificationManager = (NotificationManager) context
                        .getSystemService(Context.NOTIFICATION_SERVICE);
                final NotificationCompat.Builder builder =
                        new NotificationCompat.Builder(context, "playback");
                builder.setVisibility(1)
                        .setSmallIcon(2131231420)
                        .setContentTitle((CharSequence) context.getString(2131755772, timeString))
                        .setContentText((CharSequence) context.getString(2131755160))
                        .setTicker(context.getString(2131755771))
                        .setContentIntent(cancelIntent)
                        .setAutoCancel(true)
                        .setShowWhen(false)
                        .setOnlyAlertOnce(true);

                notificationManager.notify(sNotifyId2, builder.build());

                // The formatted expiry time goes back to the caller under TimeStr.
                if (resultReceiver != null) {
                    final Bundle result = new Bundle();
                    result.putString("TimeStr", timeString);
                    resultReceiver.send(0, result);
                }
            }
        }

        protected void toggleShuffle(ResultReceiver resultReceiver) {
            // Flips shuffle through onSetShuffleMode and sends the new value back under flag.
            synchronized (lock) {
                if (playQueue != null && playQueue.supportsShuffle()) {
                    boolean shuffleEnabled = !playQueue.isShuffleEnabled();
                    onSetShuffleMode(shuffleEnabled ? PlaybackStateCompat.SHUFFLE_MODE_ALL :
                            PlaybackStateCompat.SHUFFLE_MODE_NONE);

                    if (resultReceiver != null) {
                        final Bundle result = new Bundle();
                        result.putBoolean("flag", shuffleEnabled);
                        resultReceiver.send(0, result);
                    }
                }
            }
        }

        protected void toggleRepeat(ResultReceiver resultReceiver) {
            synchronized (lock) {
                if (playQueue != null && playQueue.supportsRepeat()) {
                    int repeatMode = playQueue.getRepeatMode();
                    // Read as PlaybackStateCompat modes, this cycles none, then all, then one,
                    // then none; group also goes to one, and unknown modes are passed through
                    // unchanged.
                    switch (repeatMode) {
                        case 0: {
                            repeatMode = 2;
                            break;
                        }
                        case 1: {
                            repeatMode = 0;
                            break;
                        }
                        case 2:
                        case 3: {
                            repeatMode = 1;
                            break;
                        }
                        default: {
                            Logger.debug("AudioPlayerService",
                                    "unhandled repeat mode: " + repeatMode);
                            break;
                        }
                    }
                    onSetRepeatMode(repeatMode);
                    if (resultReceiver != null) {
                        final Bundle result = new Bundle();
                        result.putInt("repeat_mode", repeatMode);
                        resultReceiver.send(0, result);
                    }
                }
            }
        }

        @Override
        public void onCustomAction(String action, Bundle extras) {
            // Handles the custom actions published by buildPlaybackState; the vendor AVRCP action
            // only has its extras logged.
            Logger.debug("AudioPlayerService", "onCustomAction: " + action);

            if ("Replay10".equals(action)) {
                seekRelative(-10000L);
            } else if ("Forward30".equals(action)) {
                seekRelative(30000L);
            } else if ("ToggleShuffle".equals(action)) {
                toggleShuffle((ResultReceiver) null);
            } else if ("ToggleFavorite".equals(action)) {
                toggleFavorite((ResultReceiver) null);
            } else if ("com.samsung.android.bt.AVRCP".equals(action) && extras != null) {
                if (extras.containsKey("repeat")) {
                    Logger.debug("AudioPlayerService", "Samsung repeat=" + extras.getInt("repeat"));
                }
                if (extras.containsKey("shuffle")) {
                    Logger.debug("AudioPlayerService",
                            "Samsung shuffle=" + extras.getInt("shuffle"));
                }
            }
        }

        /**
         * A second play/pause or headset hook press within 500 ms skips to the next item.
         */
        @Override
        public boolean onMediaButtonEvent(final Intent mediaButtonEvent) {
            final KeyEvent event = (KeyEvent) mediaButtonEvent
                    .getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            if (event == null) {
                Logger.error("AudioPlayerService",
                        "onMediaButtonEvent: no key event...");
                return false;
            }

            Logger.debug("AudioPlayerService", "onMediaButtonEvent: " + event);
            final int keyCode = event.getKeyCode();
            switch (event.getAction()) {
                case KeyEvent.ACTION_DOWN: {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                        case KeyEvent.KEYCODE_HEADSETHOOK: {
                            // Only key-down of play/pause or headset hook is handled here. Other
                            // keys use the default handling, and key-up returns false.
                            if (lastButtonTime != 0L &&
                                    (System.currentTimeMillis() - lastButtonTime) < 500L) {
                                onSkipToNext();
                            } else {
                                handleMediaKey();
                            }
                            // The time is updated after every press, so each further press within
                            // 500 ms of the previous one skips again.
                            lastButtonTime = System.currentTimeMillis();
                            return true;
                        }
                        default:
                            return super.onMediaButtonEvent(mediaButtonEvent);
                    }
                }
                default:
                    return false;
            }
        }

        public void handleMediaKey() {
            // Toggles by the isPlaying view, so a pending resume counts as playing and is paused.
            if (isPlaying()) {
                onPause();
            } else {
                onPlay();
            }
        }

        @Override
        public void onFastForward() {
            Logger.debug("AudioPlayerService", "onFastForward");
            seekRelative(30000L);
        }

        @Override
        public void onPause() {
            Logger.debug("AudioPlayerService", "onPause");
            synchronized (lock) {
                switch (playState) {
                    case None:
                    case Preparing:
                    case Buffering:
                    case Ready:
                    case Playing:
                        // A pending resume (the next item still loading) is dropped first.
                        // Remote: pause the loaded item, or just clear the intent when nothing is
                        // loaded yet. Local: without a player only the intent is cleared, and with
                        // one the player's state callback sets Paused. Paused, Stopped and Error
                        // are left alone.
                        resumeOnReady = false;
                        if (remotePlayer != null) {
                            if (remoteItemId != null) {
                                remotePlayer.pause(null, new RemotePlaybackClient.SessionActionCallback() {
                                    @Override
                                    public void onResult(Bundle data, String sessionId,
                                            MediaSessionStatus sessionStatus) {
                                        Logger.debug("AudioPlayerService",
                                                "PAUSE onResult: sessionStatus=" + sessionStatus);
                                    }
                                });
                            } else {
                                playWhenReady = false;
                            }
                        } else if (player == null) {
                            playWhenReady = false;
                        } else {
                            player.setPlayWhenReady(false);
                        }
                        break;
                    default:
                        break;
                }
            }
        }

        @Override
        public void onPlay() {
            Logger.debug("AudioPlayerService", "onPlay mPlayState=" + String.valueOf(playState));
            synchronized (lock) {
                switch (playState) {
                    case None:
                    case Preparing:
                    case Buffering:
                    case Ready:
                    case Paused:
                        // Remote: resume the loaded item, or load the current one. Local: without
                        // a player the intent is stored for preparePlayback; otherwise the
                        // player's callbacks set Playing.
                        if (remotePlayer != null) {
                            if (remoteItemId != null) {
                                Logger.debug("AudioPlayerService", "mRemotePlayer resume");
                                remotePlayer.resume(null, new RemotePlaybackClient.SessionActionCallback() {
                                    @Override
                                    public void onResult(Bundle data, String sessionId,
                                            MediaSessionStatus sessionStatus) {
                                        Logger.debug("AudioPlayerService",
                                                "RESUME onResult: sessionStatus=" + sessionStatus);
                                    }
                                });
                            } else {
                                playWhenReady = true;
                                if (currentItem != null) {
                                    playRemoteItem();
                                }
                            }
                        } else if (player == null) {
                            playWhenReady = true;
                        } else {
                            player.setPlayWhenReady(true);
                        }
                        break;
                    case Stopped: {
                        if (remotePlayer != null) {
                            playWhenReady = true;
                            playRemoteItem();
                        } else if (player == null) {
                            playWhenReady = true;
                        } else {
                            // From Stopped the existing local player is sent to the pending
                            // position, or to 0.
                            final long position =
                                    (resumePositionMs != -1) ? resumePositionMs : 0L;
                            player.seekTo((long) (int) position);
                            resumePositionMs = -1;
                        }
                        break;
                    }
                    case Error: {
                        // After an error the current item is resolved again, and play starts once
                        // the player is ready.
                        resumeOnReady = true;
                        scheduleQueueRefresh();
                        break;
                    }
                    default:
                        break;
                }
            }
        }

        @Override
        public void onRewind() {
            Logger.debug("AudioPlayerService", "onRewind");
            seekRelative(-10000L);
        }

        private void seekRemote(final long position) {
            synchronized (lock) {
                // Needs a loaded item. On success the position anchor is set from the reported
                // position and frozen unless the status is 1; on error the pending seek is dropped
                // and the state republished.
                if (remoteItemId == null) {
                    return;
                }
                remotePlayer.seek(remoteItemId, position, null,
                        new RemotePlaybackClient.ItemActionCallback() {
                            @Override
                            public void onError(String error, int code, Bundle data) {
                                Logger.error("AudioPlayerService",
                                        "SEEK onError: code=" + code + ", error=" + error);
                                synchronized (lock) {
                                    resumePositionMs = -1;
                                    updatePlaybackState();
                                }
                            }

                            @Override
                            public void onResult(Bundle data, String sessionId,
                                    MediaSessionStatus sessionStatus, String itemId,
                                    MediaItemStatus itemStatus) {
                                Logger.debug("AudioPlayerService",
                                        "SEEK onResult itemId=" + itemId + ", itemStatus=" +
                                                itemStatus);
                                synchronized (lock) {
                                    long when = System.currentTimeMillis();
                                    playbackStartTimeMs = when - itemStatus.getContentPosition();
                                    if (itemStatus.getPlaybackState() == 1) {
                                        pauseTimeMs = -1;
                                    } else {
                                        pauseTimeMs = when;
                                    }
                                    resumePositionMs = -1;
                                }
                            }
                        });
            }
        }

        @Override
        public void onSeekTo(final long position) {
            Logger.debug("AudioPlayerService", "onSeekTo: " + position);
            synchronized (lock) {
                // The target is stored as pending first, so the published position jumps at once.
                // Local seeks clear it right away and remote seeks when their result arrives; in
                // Stopped it stays pending for the next play.
                resumePositionMs = position;
                updatePlaybackState();
                if (playState != PlayState.Stopped) {
                    if (remotePlayer != null) {
                        seekRemote(position);
                    } else if (player != null) {
                        player.seekTo((long) (int) position);
                        resumePositionMs = -1;
                    }
                }
            }
        }

        private void seekRelative(final long offset) {
            synchronized (lock) {
                // Clamps below zero to 0 but ignores seeks past the duration; for example Replay10
                // at 5 s goes to 0, and Forward30 with 20 s left does nothing.
                final long newPos = getCurrentPosition() + offset;
                long target = 0L;
                if (newPos >= 0L) {
                    if (newPos > getDuration()) {
                        return;
                    }
                    target = newPos;
                }
                onSeekTo(target);
            }
        }

        protected void toggleFavorite(ResultReceiver resultReceiver) {
            synchronized (lock) {
                // A heart rating flips. A five-star rating toggles between exactly 5 stars and
                // unrated, so any other star value becomes 5. Other styles are ignored, and
                // resultReceiver is not answered.
                if (currentItem == null) {
                    Logger.debug("AudioPlayerService", "onToggleFavorite: current item is null");
                    return;
                }
                final RatingCompat oldRating = currentItem.item.getMetadata()
                        .getRating(MediaMetadataCompat.METADATA_KEY_USER_RATING);
                if (oldRating == null) {
                    Logger.debug("AudioPlayerService", "onToggleFavorite: null rating");
                    return;
                }

                switch (oldRating.getRatingStyle()) {
                    case RatingCompat.RATING_HEART: {
                        onSetRating(RatingCompat.newHeartRating(!oldRating.hasHeart()));
                        break;
                    }
                    case RatingCompat.RATING_5_STARS: {
                        onSetRating(oldRating.isRated() && oldRating.getStarRating() == 5.0f
                                ? RatingCompat.newUnratedRating(RatingCompat.RATING_5_STARS)
                                : RatingCompat.newStarRating(RatingCompat.RATING_5_STARS, 5.0f));
                        break;
                    }
                    default: {
                        Logger.debug("AudioPlayerService",
                                "onToggleFavorite: unsupported rating=" + oldRating);
                        break;
                    }
                }
            }
        }

        protected void toggleSkipSilence(ResultReceiver resultReceiver) {
            Context context = getApplicationContext();
            synchronized (lock) {
                // Flips the stored setting and reapplies parameters. The result reports the
                // effective value, which stays false for items that are not eligible.
                if (player == null) {
                    return;
                }
                SettingsUtils.setSkipSilence(context, !SettingsUtils.getSkipSilence(context));
                updatePlaybackParameters();
                if (resultReceiver != null) {
                    final Bundle result = new Bundle();
                    result.putBoolean("SkipSilence", skipSilenceEnabled);
                    resultReceiver.send(0, result);
                }
            }
        }

        @Override
        public void onSetRating(RatingCompat rating) {
            Logger.debug("AudioPlayerService", "onSetRating: " + rating);
            // The rating is saved on the worker, and a pending save is replaced by the latest
            // rating.
            synchronized (lock) {
                if (currentItem == null) {
                    Logger.debug("AudioPlayerService", "onSetRating: current item is null");
                } else {
                    Pair data = new Pair<>(currentItem, rating);
                    workerHandler.removeMessages(WORKER_SAVE_TRACK_RATING);
                    workerHandler.sendMessage(
                            workerHandler.obtainMessage(WORKER_SAVE_TRACK_RATING, data));
                }
            }
        }

        @Override
        public void onSkipToNext() {
            Logger.debug("AudioPlayerService", "onSkipToNext");
            // Does nothing without a queue or without a next item.
            synchronized (lock) {
                if (playQueue == null) {
                    return;
                }
                if (!playQueue.canSkipNext()) {
                    return;
                }
                playQueue.skipNextSilently();
            }
        }

        @Override
        public void onSkipToPrevious() {
            Logger.debug("AudioPlayerService", "onSkipToPrevious");
            synchronized (lock) {
                if (playQueue == null) {
                    return;
                }
                if (!playQueue.canSkipPrevious()) {
                    return;
                }
                switch (playState) {
                    case Ready:
                    case Playing:
                    case Paused: {
                        // More than 5 s into the item, previous restarts it instead of skipping:
                        // remote routes seek to 0, the local player is sent to 0. Otherwise the
                        // queue goes back one item.
                        if (getCurrentPosition() > 5000L) {
                            if (remotePlayer != null) {
                                onSeekTo(0L);
                                break;
                            }
                            /* restart the current item, resuming playback once ready */
                            if (!playWhenReady) {
                                resumeOnReady = true;
                            }
                            player.seekTo(0L);
                            break;
                        }
                        playQueue.skipPrevious();
                        break;
                    }
                    default: {
                        playQueue.skipPrevious();
                        break;
                    }
                }
            }
        }

        @Override
        public void onStop() {
            Logger.debug("AudioPlayerService", "onStop: pausing...");
            // Stop is handled as pause, so the queue and position are kept.
            onPause();
        }

        @Override
        public void onPlayFromMediaId(String mediaId, Bundle extras) {
            Logger.debug("AudioPlayerService",
                    "onPlayFromMediaId: " + mediaId + ", extras=" + extras);
            // Media id lookup queries providers, so it runs on the worker.
            workerHandler.sendMessage(workerHandler.obtainMessage(
                    WORKER_PLAY_FROM_MEDIA_ID, mediaId));
        }

        @Override
        public void onPlayFromSearch(String query, Bundle extras) {
            final VoiceSearchParams voiceSearchParams = new VoiceSearchParams(query, extras);
            Logger.debug("AudioPlayerService", "onPlayFromSearch: " + voiceSearchParams);
            // The search runs on the worker, and an empty result leaves the queue unchanged.
            workerHandler.sendMessage(workerHandler.obtainMessage(
                    WORKER_PLAY_FROM_VOICE_SEARCH, voiceSearchParams));
        }

        @Override
        public void onSkipToQueueItem(long id) {
            Logger.debug("AudioPlayerService", "onSkipToQueueItem: " + id);
        }

        @Override
        public void onSetRepeatMode(int repeatMode) {
            Logger.debug("AudioPlayerService", "onSetRepeatMode: " + repeatMode);
            // Group is stored as all. The player loops by itself only for mode 1; for other modes
            // the queue handles what follows the end of an item.
            if (playQueue != null && playQueue.supportsRepeat()) {
                if (repeatMode == PlaybackStateCompat.REPEAT_MODE_GROUP) {
                    repeatMode = PlaybackStateCompat.REPEAT_MODE_ALL;
                }

                playQueue.setRepeatMode(repeatMode);
                mediaSession.setRepeatMode(repeatMode);

                if (player != null) {
                    player.setRepeatMode(repeatMode != 1 ? 0 : 1);
                }
                final BaseWidgetProvider.WidgetState widgetState =
                        new BaseWidgetProvider.WidgetState(Integer.valueOf(repeatMode));
                workerHandler.sendMessage(workerHandler.obtainMessage(WORKER_UPDATE_WIDGETS,
                        widgetState));
            }
        }

        @Override
        public void onSetShuffleMode(int shuffleMode) {
            Logger.debug("AudioPlayerService", "onSetShuffleMode: " + shuffleMode);
            if (playQueue != null && playQueue.supportsShuffle()) {
                // All and group both enable shuffle. The session gets 1 or 0, and the playback
                // state is republished because the shuffle custom action icon depends on it.
                boolean shuffleEnabled = (shuffleMode == PlaybackStateCompat.SHUFFLE_MODE_ALL ||
                        shuffleMode == PlaybackStateCompat.SHUFFLE_MODE_GROUP);
                playQueue.setShuffleEnabled(shuffleEnabled);
                mediaSession.setShuffleMode(shuffleEnabled ? 1 : 0);
                updatePlaybackState();
                final BaseWidgetProvider.WidgetState widgetState =
                        new BaseWidgetProvider.WidgetState(Boolean.valueOf(shuffleEnabled));
                workerHandler.sendMessage(workerHandler.obtainMessage(WORKER_UPDATE_WIDGETS,
                        widgetState));
            }
        }
    }

    /**
     * Returned from onBind and through GetBinder; gives in-process clients direct access to the
     * service's public methods.
     */
    public class LocalBinder extends Binder {
        public AudioPlayerService getService() {
            return AudioPlayerService.this;
        }
    }
}
