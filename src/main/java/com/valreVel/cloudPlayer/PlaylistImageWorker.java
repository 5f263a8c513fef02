/*
 * Regenerates collage artwork for playlists in the background. Callers pass playlist ids to
 * Companion.enqueue, which schedules one WorkManager job with the ids as input data. doWork then
 * runs generateImages. For each playlist it gathers the artwork paths of the playlist's media.
 * When there are none, it clears the playlist's artwork; otherwise it renders a collage, writes it
 * to the playlist's artwork file and records it in the database. doWork turns out-of-memory errors
 * into retries and caps them by run attempt count.
 */
package com.valreVel.cloudPlayer;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import androidx.work.Data;

import com.valreVel.db.MediaDatabase;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import unnamed.ArtworkDao;
import unnamed.ArtworkUtils;
import unnamed.ArtworkCache;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.io.FilesKt;
import unnamed.CryptoUtils;
import kotlin.jvm.internal.Intrinsics;
import unnamed.Logger;
import unnamed.SongDao;
import androidx.work.OneTimeWorkRequest;
import unnamed.CollectionWithArtwork;
import unnamed.CollectionDao;
import unnamed.CollectionMediaDao;
import androidx.work.WorkManager;
import androidx.work.WorkRequest;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

public final class PlaylistImageWorker extends Worker {


    public PlaylistImageWorker(Context context, WorkerParameters params) {
        super(context, params);
    }
    public static final class Companion {

        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        /**
         * Stores the ids under the "playlistIds" key that generateImages reads back, so the two
         * key strings must stay identical. Each call builds and enqueues a new request, so
         * repeated calls run the work again.
         */
        public final void enqueue(long[] playlistIds) {
            Intrinsics.checkParameterIsNotNull(playlistIds, "playlistIds");
            WorkManager.getInstance().enqueue((WorkRequest) new OneTimeWorkRequest.Builder(PlaylistImageWorker.class).setInputData(new Data.Builder().putLongArray("playlistIds", playlistIds).build()).build());
        }
    }

    public static final Companion companion = new Companion(null);

    @Override
    public Result doWork() {
        // Starts as failure, so any exception other than OutOfMemoryError is logged and ends the
        // job without a retry.
        Result result = Result.failure();
        try {
            result = generateImages();
        } catch (OutOfMemoryError e) {
            Logger.error("PlaylistImageWorker", "playlist image oom", e);
            // Running out of memory while building bitmaps is treated as transient and retried.
            result = Result.retry();
        } catch (Exception e) {
            Logger.error("PlaylistImageWorker", "playlist image error", e);
        }
        // A retry passes through only while getRunAttemptCount is below 5. The first run counts as
        // 0, so once runs 0 to 4 have asked to retry, a run with count 5 that asks again is
        // reported as failure.
        if (!Result.retry().equals(result) || getRunAttemptCount() < 5) {
            return result;
        }
        return Result.failure();
    }

    private final Result generateImages() throws IOException {
        // A request without the id array, for example one not built through enqueue, fails without
        // retry.
        long[] playlistIds = getInputData().getLongArray("playlistIds");
        if (playlistIds == null) {
            return Result.failure();
        }
        Context context = getApplicationContext();
        Intrinsics.checkExpressionValueIsNotNull(context, "applicationContext");
        SongDao mediaDao = MediaDatabase.Companion.getInstance(context).songDao();
        Context context2 = getApplicationContext();
        Intrinsics.checkExpressionValueIsNotNull(context2, "applicationContext");
        ArtworkDao artworkDao = MediaDatabase.Companion.getInstance(context2).artworkDao();
        Context context3 = getApplicationContext();
        Intrinsics.checkExpressionValueIsNotNull(context3, "applicationContext");
        CollectionDao playlistDao = MediaDatabase.Companion.getInstance(context3).collectionDao();
        Context context4 = getApplicationContext();
        Intrinsics.checkExpressionValueIsNotNull(context4, "applicationContext");
        CollectionMediaDao playlistItemDao = MediaDatabase.Companion.getInstance(context4).collectionMediaDao();
        Intrinsics.checkExpressionValueIsNotNull(playlistIds, "playlistIds");
        // Playlists are handled one at a time in the order getByIds returns them. An exception on
        // one playlist leaves the loop, so the remaining playlists are not processed in this run.
        Iterator it = playlistDao.getByIds(playlistIds).iterator();
        while (true) {
            if (it.hasNext()) {
                CollectionWithArtwork playlist = (CollectionWithArtwork) it.next();
                long playlistId = playlist.getId();
                List<String> list = null;
                // Negative ids are built-in smart playlists
                if (playlistId == -2) {
                    // The window for recent media is 14 * 24 * 60 * 60 * 1000 = 1,209,600,000 ms
                    // before now, computed as a long.
                    list = mediaDao.getRecentArtworkPaths(System.currentTimeMillis() - 14L * 24 * 60 * 60 * 1000);
                } else if (playlistId == -3) {
                    list = mediaDao.getMostPlayedArtworkPaths();
                } else if (playlistId == -4) {
                    list = mediaDao.getTopRatedArtworkPaths();
                } else {
                    // Any other id, including a negative one not matched above, is treated as a
                    // regular playlist and read from its items.
                    list = playlistItemDao.getArtworkPaths(playlist.getId());
                }
                List<String> artworkPaths = list;
                // With no media artwork, the playlist's stored artwork is removed rather than left
                // in place.
                if (artworkPaths.isEmpty()) {
                    Long artworkId = playlist.getArtworkId();
                    if (artworkId != null) {
                        long longValue = artworkId.longValue();
                        // The playlist's reference is cleared before the artwork row is deleted,
                        // so the playlist never points at a removed row.
                        playlistDao.updateArtworkId(playlist.getId(), (Long) null);
                        artworkDao.deleteById(longValue);
                    }
                    String artworkPath = playlist.getArtworkLocalPath();
                    if (artworkPath != null) {
                        Context context5 = getApplicationContext();
                        Intrinsics.checkExpressionValueIsNotNull(context5, "applicationContext");
                        // The file is deleted by its path even when no artwork id was stored.
                        ArtworkUtils.ArtworkFetcher.deleteArtwork(context5, artworkPath);
                    }
                } else {
                    String oldArtworkPath = playlist.getArtworkLocalPath();
                    // The old file is hashed here, before saveBitmapAtSizes may overwrite the same
                    // path, so the later comparison sees the previous content. A missing path, or
                    // one that is not a regular file, gives null and forces an update.
                    String oldHash = oldArtworkPath != null && new File(oldArtworkPath).isFile() ? CryptoUtils.hashToHex(FilesKt.readBytes(new File(oldArtworkPath))) : null;
                    String fileName = ArtworkUtils.ArtworkFetcher.buildCollectionKey(playlist.getId());
                    if (fileName != null) {
                        Context context6 = getApplicationContext();
                        Intrinsics.checkExpressionValueIsNotNull(context6, "applicationContext");
                        // The collage is rendered at the large artwork size but saved below at the
                        // medium size, passed as a one-element array of sizes.
                        Bitmap bitmap = ArtworkUtils.ArtworkFetcher.buildCollage(artworkPaths, ArtworkUtils.ArtworkFetcher.getLargeArtworkSize(context6));
                        if (bitmap != null) {
                            Context context7 = getApplicationContext();
                            Intrinsics.checkExpressionValueIsNotNull(context7, "applicationContext");
                            File file = ArtworkUtils.ArtworkFetcher.getArtworkFile(context7, fileName);
                            ArtworkUtils.ArtworkFetcher helper = ArtworkUtils.ArtworkFetcher.INSTANCE;
                            int[] options = new int[1];
                            Context context8 = getApplicationContext();
                            Intrinsics.checkExpressionValueIsNotNull(context8, "applicationContext");
                            options[0] = ArtworkUtils.ArtworkFetcher.getMediumArtworkSize(context8);
                            ArtworkUtils.ArtworkFetcher.ArtworkSaveResult saveResult = helper.saveBitmapAtSizes(bitmap, file, options);
                            // The bitmap is recycled right after saving and must not be used past
                            // this point.
                            bitmap.recycle();
                            // A failed save leaves the playlist's current artwork id unchanged.
                            if (saveResult.isSaved()) {
                                // Skip the update when the same file was rewritten with identical content
                                boolean unchanged = oldHash != null
                                        && Intrinsics.areEqual((Object) playlist.getArtworkLocalPath(), (Object) file.getPath())
                                        && Intrinsics.areEqual((Object) oldHash, (Object) CryptoUtils.hashToHex(FilesKt.readBytes(new File(file.getPath()))));
                                if (!unchanged) {
                                    // The cache entry for this file's URI is evicted so a later
                                    // load reads the rewritten file rather than the cached image.
                                    ArtworkCache.getInstance(getApplicationContext()).remove(Uri.fromFile(file).toString());
                                    ArtworkUtils.ArtworkFetcher helper2 = ArtworkUtils.ArtworkFetcher.INSTANCE;
                                    Context context9 = getApplicationContext();
                                    Intrinsics.checkExpressionValueIsNotNull(context9, "applicationContext");
                                    String path = file.getPath();
                                    Intrinsics.checkExpressionValueIsNotNull(path, "file.path");
                                    // A new artwork record is inserted for the path with the saved
                                    // size, and its id replaces the playlist's artwork id.
                                    playlistDao.updateArtworkId(playlist.getId(), helper2.insertArtworkRecord(context9, path, saveResult.getSize(), null));
                                }
                            }
                        }
                    }
                }
            } else {
                // Reached once every playlist returned by getByIds has been handled, including
                // when none were returned.
                return Result.success();
            }
        }
    }
}
