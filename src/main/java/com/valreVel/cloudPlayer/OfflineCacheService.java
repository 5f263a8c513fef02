/*
 * Gathers every pinned media item, whether pinned itself or reached through a pinned album,
 * artist, genre, composer, playlist or folder, and tries to download each remote one into an
 * "offline" folder under app storage. Each saved file's path goes into the provider's LocalPath
 * column, and afterwards cached files of items no longer pinned are deleted. onHandleIntent holds
 * a partial wake lock around cacheOffline, which runs on the IntentService worker thread and uses
 * the notification manager set in onCreate for its progress and completion notifications. When no
 * suitable connection exists, isConnectionAllowed sets a postponed flag that restartPostponedCache
 * later reads to start the service again.
 */
package com.valreVel.cloudPlayer;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.PowerManager;
import android.support.v4.media.MediaMetadataCompat;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import androidx.core.app.NotificationCompat;

import com.valreVel.providers.NGMediaStore;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.UUID;

import unnamed.IoUtils;
import unnamed.AppPrefs;
import unnamed.ContentUtils;
import unnamed.PlayableItem;
import unnamed.MediaLookup;
import unnamed.SettingsUtils;
import unnamed.StreamUtils;
import unnamed.WriteListener;
import unnamed.NetworkUtils;
import unnamed.FileUtils;

/**
 * IntentService handles each start request in turn on one worker thread, so two cacheOffline runs
 * never overlap within this service.
 */
public class OfflineCacheService extends IntentService {
    private static final String TAG = "OfflineCacheService";
    
    /**
     * Set in onCreate and cleared in onDestroy; cacheOffline dereferences it without a null check,
     * so it is only usable while the service is alive.
     */
    private NotificationManager notificationManager = null;
    
    public OfflineCacheService() {
        super("OfflineCacheWorker");
    }

    /**
     * A random UUID base keeps names from colliding across items and repeated downloads; the codec
     * only picks the extension, so an Aac item gets "<uuid>.m4a", and an item with no codec key or
     * an unhandled codec gets a bare UUID.
     */
    private static String generateCacheFileName(Context context, PlayableItem mediaItem) {
        String filename = UUID.randomUUID().toString();

        MediaMetadataCompat metadata = mediaItem.getMetadata();
        if (metadata.containsKey("android.media.metadata.CODEC_AUDIO")) {
            long audioCodecValue = metadata.getLong("android.media.metadata.CODEC_AUDIO");
            // The stored long is used as an ordinal into AudioCodec.values(); a value outside that
            // range throws here, and since this runs before the download try block the exception
            // ends the whole run in onHandleIntent.
            NGMediaStore.AudioCodec audioCodec = NGMediaStore.AudioCodec.values()[(int)audioCodecValue];
            switch (audioCodec) {
                case Mp3:
                    filename = filename + ".mp3";
                    break;
                case Aac:
                case Alac:
                    filename = filename + ".m4a";
                    break;
                case Vorbis:
                    filename = filename + ".ogg";
                    break;
                case Flac:
                    filename = filename + ".flac";
                    break;
                case Pcm:
                    filename = filename + ".wav";
                    break;
                case WmaLossless:
                case WmaPro:
                case WmaV1:
                case WmaV2:
                    filename = filename + ".wma";
                    break;
                default:
                    Log.d(TAG,"unhandled audioCodec: "+audioCodec);
                    break;
            }
        }

        return filename;
    }

    /**
     * Runs in two phases: collect and download pinned items, then unset LocalPath and delete files
     * for remote rows that are no longer pinned.
     */
    private void cacheOffline() {
        final Context context = getApplicationContext();
        final ContentResolver resolver = context.getContentResolver();

        // 100 * 1024 * 1024 = 104,857,600 bytes that must stay free after each download.
        final long kMinimumSpaceFree = 100 * 1024 * 1024; // 100 MB

        Log.d(TAG,"cacheOffline start, cache folder: "+FileUtils.getStorageDir(context).getPath());

        // The set drops an id reached by several routes, such as a pinned song inside a pinned
        // album, and keeps insertion order, so directly pinned songs download first, then albums,
        // artists, genres, composers, playlists and folders.
        LinkedHashSet<Long> pinnedMediaIds = new LinkedHashSet<Long>();
        ArrayList<Long> songIds;
        songIds = ContentUtils.queryIds(context, NGMediaStore.Media.CONTENT_URI, "_id", "Pinned=1", null, NGMediaStore.Media.DEFAULT_SORT_ORDER);
        if (songIds != null && songIds.size() > 0) {
            Log.d(TAG,"cacheOffline: "+songIds.size()+" pinned songs");
            pinnedMediaIds.addAll(songIds);
        }
        ArrayList<Long> albumIds;
        albumIds = ContentUtils.queryIds(context, NGMediaStore.Album.CONTENT_URI, "_id", "Pinned=1", null, NGMediaStore.Album.DEFAULT_SORT_ORDER);
        if (albumIds != null && albumIds.size() > 0) {
            Log.d(TAG,"cacheOffline: "+albumIds.size()+" pinned albums");
            for (long id : albumIds) {
                // Each pinned container id is expanded into its song ids; a null result just adds
                // nothing.
                songIds = MediaLookup.getMediaIds(context, id, NGMediaStore.Album.CONTENT_URI);
                if (songIds != null) {
                    pinnedMediaIds.addAll(songIds);
                }
            }
        }
        ArrayList<Long> artistIds;
        artistIds = ContentUtils.queryIds(context, NGMediaStore.Artist.CONTENT_URI, "_id", "Pinned=1", null, NGMediaStore.Artist.DEFAULT_SORT_ORDER);
        if (artistIds != null && artistIds.size() > 0) {
            Log.d(TAG,"cacheOffline: "+artistIds.size()+" pinned artists");
            for (long id : artistIds) {
                songIds = MediaLookup.getMediaIds(context, id, NGMediaStore.Artist.CONTENT_URI);
                if (songIds != null) {
                    pinnedMediaIds.addAll(songIds);
                }
                // Artists are expanded a second time through the album-artists URI, and any songs
                // found both ways collapse into one entry in the set.
                songIds = MediaLookup.getMediaIds(context, id, NGMediaStore.Artist.albumArtistsUri);
                if (songIds != null) {
                    pinnedMediaIds.addAll(songIds);
                }
            }
        }
        ArrayList<Long> genreIds;
        genreIds = ContentUtils.queryIds(context, NGMediaStore.Genre.CONTENT_URI, "_id", "Pinned=1", null, NGMediaStore.Genre.DEFAULT_SORT_ORDER);
        if (genreIds != null && genreIds.size() > 0) {
            Log.d(TAG,"cacheOffline: "+genreIds.size()+" pinned genres");
            for (long id : genreIds) {
                songIds = MediaLookup.getMediaIds(context, id, NGMediaStore.Genre.CONTENT_URI);
                if (songIds != null) {
                    pinnedMediaIds.addAll(songIds);
                }
            }
        }
        ArrayList<Long> composerIds;
        composerIds = ContentUtils.queryIds(context, NGMediaStore.Composer.CONTENT_URI, "_id", "Pinned=1", null, NGMediaStore.Composer.DEFAULT_SORT_ORDER);
        if (composerIds != null && composerIds.size() > 0) {
            Log.d(TAG,"cacheOffline: "+composerIds.size()+" pinned composers");
            for (long id : composerIds) {
                songIds = MediaLookup.getMediaIds(context, id, NGMediaStore.Composer.CONTENT_URI);
                if (songIds != null) {
                    pinnedMediaIds.addAll(songIds);
                }
            }
        }
        ArrayList<Long> playlistIds;
        playlistIds = ContentUtils.queryIds(context, NGMediaStore.Collection2.CONTENT_URI, "_id", "Pinned=1", null, NGMediaStore.Collection2.DEFAULT_SORT_ORDER);
        if (playlistIds != null && playlistIds.size() > 0) {
            Log.d(TAG,"cacheOffline: "+playlistIds.size()+" pinned playlists");
            for (long id : playlistIds) {
                songIds = MediaLookup.getMediaIds(context, id, NGMediaStore.Collection2.CONTENT_URI);
                if (songIds != null) {
                    pinnedMediaIds.addAll(songIds);
                }
            }
        }
        ArrayList<Long> folderIds;
        folderIds = ContentUtils.queryIds(context, NGMediaStore.Folder.CONTENT_URI, "_id", "Pinned=1", null, NGMediaStore.Folder.DEFAULT_SORT_ORDER);
        if (folderIds != null && folderIds.size() > 0) {
            Log.d(TAG,"cacheOffline: "+folderIds.size()+" pinned folders");
            for (long id : folderIds) {
                songIds = MediaLookup.getMediaIds(context, id, NGMediaStore.Folder.CONTENT_URI);
                if (songIds != null) {
                    pinnedMediaIds.addAll(songIds);
                }
            }
        }

        // The download phase needs at least one pinned id, but the cleanup below always runs, so
        // with nothing pinned every cached remote file is removed.
        if (pinnedMediaIds.size() > 0) {
            Log.d(TAG,"cacheOffline: pinnedMediaIds count="+pinnedMediaIds.size());
            final NGMediaStore.Domain mediaRepository = new NGMediaStore.Domain(context);
            File cacheFolder = getCacheFolder(context);
            cacheFolder.mkdirs();

            final Intent notificationIntent = new Intent(context, AudioPlayerService.class);
            notificationIntent.setAction("com.valreVel.player.launch");
            // Tapping the progress notification starts AudioPlayerService with the launch action.
            final PendingIntent contentIntent = PendingIntent.getService(context, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);

            final NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, "downloads");
            //noinspection ConstantConditions,deprecation
            notificationBuilder
                    .setContentTitle((CharSequence) context.getString(R.string.saving_offline))
                    .setSmallIcon(R.drawable.stat_sync)
                    .setVisibility(1)
                    .setContentIntent(contentIntent);

            // The counters feed the completion notification; abortCaching stops the loop once
            // space runs low.
            int cachedItemCount = 0, failedItemCount = 0;
            boolean abortCaching = false;
            for (Long pinnedMediaId : pinnedMediaIds) {
                // Checked before every item, so losing the allowed connection mid-run stops before
                // the next download, keeps files already saved and sets the postponed flag.
                if (!isConnectionAllowed(context)) {
                    break;
                }
                final PlayableItem mediaItem = mediaRepository.getItem(pinnedMediaId);
                if (mediaItem == null) {
                    Log.e(TAG,"error getting item for mediaId="+pinnedMediaId);
                    continue;
                }
                if (mediaItem.getSourceType() == NGMediaStore.SourceType.Local) {
                    continue; // skip local items
                }
                // The item's reported size is taken from usable space, and at least
                // kMinimumSpaceFree must remain: with 600 MB free a 450 MB item leaves 150 MB and
                // proceeds, while a 550 MB item leaves 50 MB and aborts the whole run, not just
                // that item.
                if (cacheFolder.getUsableSpace()-mediaItem.getSize() >= kMinimumSpaceFree) {
                    File cacheFile = new File(cacheFolder, generateCacheFileName(context, mediaItem));
                    Pair<Uri,Map<String,String>> uriHeaders = mediaItem.getUriAndHeaders();
                    if (uriHeaders != null) {
                        // The status line reads "Title - Artist", with the artist part left out
                        // when it is empty.
                        String statusTag = mediaItem.getMetadata().getString(MediaMetadataCompat.METADATA_KEY_TITLE);
                        String artist = mediaItem.getMetadata().getString(MediaMetadataCompat.METADATA_KEY_ARTIST);
                        if (!TextUtils.isEmpty(artist)) {
                            statusTag = statusTag + " - " + artist;
                        }
                        // The bar stays indeterminate until the write listener reports a
                        // percentage.
                        notificationBuilder.setContentText(statusTag).setProgress(100, 0, true);
                        //noinspection ConstantConditions
                        notificationManager.notify(1211991103, notificationBuilder.build());
                        HttpURLConnection connection = null;
                        try {
                            final URL url = new URL(uriHeaders.first.toString());
                            connection = (HttpURLConnection)url.openConnection();
                            // 30 * 1000 ms is 30 seconds for both connecting and each read.
                            connection.setConnectTimeout(30 * 1000);
                            connection.setReadTimeout(30 * 1000);
                            // Request headers supplied by the item are copied onto the connection
                            // before it is opened for reading.
                            if (uriHeaders.second != null) {
                                for (String key : uriHeaders.second.keySet()) {
                                    connection.addRequestProperty(key, uriHeaders.second.get(key));
                                }
                            }
                            InputStream is = new BufferedInputStream(connection.getInputStream());
                            // HttpURLConnection returns -1 when the length is unknown or does not
                            // fit in an int.
                            int contentLength = connection.getContentLength();
                            // fall back to the item's size when the server sends no length
                            final long totalLength = contentLength != -1 ? contentLength : mediaItem.getSize();
                            WriteListener progressListener = null;
                            // When no total is known the listener stays null and the notification
                            // stays indeterminate for this item.
                            if (totalLength > 0) {
                                progressListener = new WriteListener() {
                                    private int totalWritten = 0, lastPercent = 0;
                                    @Override
                                    public void onWrite(int written, byte[] buffer) {
                                        totalWritten += written;
                                        // For example, 5,000,000 of 20,000,000 bytes gives 25;
                                        // notify only fires when the whole percent changes, so an
                                        // item posts at most about 100 updates.
                                        int percent = (int)((totalWritten / (float)totalLength) * 100.0f);
                                        if (percent != lastPercent) {
                                            lastPercent = percent;
                                            //noinspection ConstantConditions
                                            notificationBuilder.setProgress(100, percent, false);
                                            notificationManager.notify(1211991103, notificationBuilder.build());
                                        }
                                    }
                                };
                            }
                            // A copy that returns 0, or a file whose length differs from a known
                            // Content-Length, counts as failed; the partial file is deleted so it
                            // is not kept.
                            if (StreamUtils.copyStreamToFile(is, cacheFile, progressListener) == 0 || (contentLength != -1 && contentLength != cacheFile.length())) {
                                Log.e(TAG, "error downloading " + mediaItem);
                                ++failedItemCount;
                                cacheFile.delete();
                                // continue inside try still runs the finally block, so the
                                // connection is closed before the next item.
                                continue;
                            }
                            Log.d(TAG,"downloaded: "+cacheFile.getPath());
                        } catch (Exception ex) {
                            Log.e(TAG,"error downloading "+mediaItem,ex);
                            ++failedItemCount;
                            cacheFile.delete();
                            continue;
                        } finally {
                            if (connection != null) { connection.disconnect(); }
                        }
                        // The item counts as cached once the file is on disk, even if the provider
                        // update below fails.
                        ++cachedItemCount;
                        ContentValues values = new ContentValues(1);
                        values.put("LocalPath", cacheFile.getPath());
                        final Uri updateUri = NGMediaStore.Media.getMediaUri(pinnedMediaId);
                        // The update must touch exactly one row; otherwise it is logged and
                        // MediaLookup.touch is skipped.
                        if (resolver.update(updateUri, values, null, null) != 1) {
                            Log.e(TAG,"error updating mediaId="+pinnedMediaId+" with localPath="+cacheFile.getPath());
                            continue;
                        }
                        try {
                            // A failure here is only logged; the download and its LocalPath stay
                            // recorded.
                            MediaLookup.touch(context, cacheFile);
                        } catch (Exception ex) {
                            Log.e(TAG,"error inserting audio file into google db: "+cacheFile.getPath());
                        }
                    }
                    else {
                        Log.e(TAG,"error getting uri for "+mediaItem);
                    }
                }
                else {
                    Log.e(TAG,"aborting caching, low on space: "+cacheFolder.getUsableSpace());
                    // Setting the flag makes the check after this branch break out of the loop,
                    // skipping every remaining item.
                    abortCaching = true;
                }

                if (abortCaching) {
                    break;
                }
            }

            // The completion notice appears only when something was attempted; any failure wins,
            // so 3 cached and 2 failed reports the failure text for 2 songs.
            if ((failedItemCount > 0) || (cachedItemCount > 0)) {
                final int count = failedItemCount > 0 ? failedItemCount : cachedItemCount;
                // The plural form is picked by count and String.format then puts the count into
                // it, and that text fills the success or failure string.
                final String format = context.getResources().getQuantityString(R.plurals.song_numeric, count);
                final NotificationCompat.Builder completeBuilder = new NotificationCompat.Builder(context, "downloads");
                completeBuilder.setVisibility(1)
                        .setContentTitle((CharSequence) context.getString(R.string.offline_download_complete))
                        .setContentText(context.getString(failedItemCount > 0 ? R.string.offline_download_failed : R.string.offline_download_succeeded, String.format(format,count)))
                        .setAutoCancel(true);
                if (failedItemCount > 0) {
                    // Tapping the failure notice starts this service again, retrying the pinned
                    // items.
                    PendingIntent intent = PendingIntent.getService(context,0,new Intent(context, OfflineCacheService.class),PendingIntent.FLAG_IMMUTABLE);
                    completeBuilder
                            .setSmallIcon(R.drawable.stat_notify_error)
                            .setCategory("err")
                            .setContentIntent(intent);
                }
                else {
                    // On success the notice reuses the player launch intent from the progress
                    // notification.
                    completeBuilder.setSmallIcon(R.drawable.stat_notify).setContentIntent(contentIntent);
                }
                notificationManager.notify(1211991103, completeBuilder.build());
            }
        }

        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        Cursor cursor = null;
        try {
            // Selects non-local rows that still carry a LocalPath, meaning files cached by earlier
            // runs.
            final String where = "SourceType!="+NGMediaStore.SourceType.Local.getValue()+
                                    " AND LocalPath IS NOT NULL";
            cursor = resolver.query(NGMediaStore.Media.CONTENT_URI, new String[] { "_id",  "LocalPath" }, where, null, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    long mediaId = cursor.getLong(0);
                    // pinnedMediaIds holds every currently pinned id, not only those downloaded in
                    // this run, so files of still-pinned items survive even when the loop stopped
                    // early.
                    if (!pinnedMediaIds.contains(mediaId)) {
                        final String localPath = cursor.getString(1);
                        // LocalPath is cleared even when deletion fails, so the row no longer
                        // points at the file either way.
                        if (!FileUtils.deleteFileSafely(new File(localPath))) {
                            Log.e(TAG,"error deleting localPath="+localPath);
                        }
                        else {
                            Log.d(TAG,"deleted: "+localPath);
                        }
                        Uri uri = NGMediaStore.Media.getMediaUri(cursor.getLong(0));
                        ContentValues values = new ContentValues(1);
                        values.putNull("LocalPath");
                        // Updates are collected while the cursor is read and applied in one batch
                        // after it is closed.
                        ops.add(ContentProviderOperation.newUpdate(uri).withValues(values).build());
                    }
                }
            }
        } catch (Exception ex) {
            Log.e(TAG,"query error",ex);
        } finally {
            IoUtils.closeQuietly(cursor);
        }
        if (ops.size() > 0) {
            try {
                // A batch failure is only logged; the files deleted above stay deleted while their
                // rows keep LocalPath.
                resolver.applyBatch(NGMediaStore.AUTHORITY, ops);
            } catch (Exception ex) {
                Log.e(TAG,"applyBatch error",ex);
            }
        }

        Log.d(TAG,"cacheOffline end");
    }

    /**
     * The flag is cleared before starting the service, so each postponement causes one restart;
     * isConnectionAllowed sets it again if the connection is still unsuitable.
     */
    public static void restartPostponedCache(Context context) {
        if (AppPrefs.getBoolean(context, "CacheOfflinePostponed", false)) {
            AppPrefs.putBoolean(context, "CacheOfflinePostponed", false);
            context.startService(new Intent(context, OfflineCacheService.class));
        }
    }

    private static File getCacheFolder(Context context) {
        File root = FileUtils.getStorageDir(context);
        return new File(root, "offline");
    }

    /**
     * True only when a network is connected and either Wi-Fi is up or
     * SettingsUtils.getDownloadArtwork is true; a false result also records the postponed flag as
     * a side effect.
     */
    private static boolean isConnectionAllowed(Context context) {
        boolean result = NetworkUtils.isNetworkConnected(context) &&
                         (NetworkUtils.isWifiConnected(context) || SettingsUtils.getDownloadArtwork(context));
        if (!result)  {
            AppPrefs.putBoolean(context,"CacheOfflinePostponed",true);
            Log.d(TAG,"appropriate data connection not available, postponing download");
        }
        return result;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before onHandleIntent, so the manager is ready when cacheOffline posts
        // notifications.
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Override
    public void onDestroy() {
        notificationManager = null;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        PowerManager.WakeLock wakeLock = null;
        // A null intent is logged and nothing is cached.
        if (intent == null) {
            Log.e(TAG, "null intent");
        }
        else {
            try {
                PowerManager powerManager = (PowerManager)getSystemService(Context.POWER_SERVICE);
                // A partial wake lock keeps the CPU running with the screen off during long
                // downloads; it has no timeout, so the finally block must release it.
                wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
                wakeLock.acquire();
                cacheOffline();
            } catch (Exception ex) {
                // Catching here means an exception from cacheOffline still reaches the finally
                // block that releases the wake lock.
                Log.e(TAG, "cacheOffline error", ex);
            } finally {
                if (wakeLock != null) {
                    try {
                        wakeLock.release();
                    } catch (Exception ex) {
                        Log.e(TAG, "wakelock release error", ex);
                    }
                }
            }
        }
    }
}
