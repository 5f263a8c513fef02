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
import unnamed.ArtworkHelper;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.io.FilesKt;
import unnamed.HashUtils;
import unnamed.ImageCache;
import kotlin.jvm.internal.Intrinsics;
import unnamed.Logger;
import unnamed.MediaDao;
import androidx.work.OneTimeWorkRequest;
import unnamed.Playlist;
import unnamed.PlaylistDao;
import unnamed.PlaylistItemDao;
import androidx.work.WorkManager;
import androidx.work.WorkRequest;
import androidx.work.Worker;

/**
 * Background job that rebuilds each playlist's collage artwork from the artwork paths of its
 * tracks, or clears the artwork when there are none.
 */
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
         * Queues one one-time job carrying every id under the "playlistIds" key, which
         * generateImages reads back.
         */
        public final void enqueue(long[] playlistIds) {
            Intrinsics.checkParameterIsNotNull(playlistIds, "playlistIds");
            WorkManager.getInstance().enqueue((WorkRequest) new OneTimeWorkRequest.Builder(PlaylistImageWorker.class).setInputData(new Data.Builder().putLongArray("playlistIds", playlistIds).build()).build());
        }
    }

    public static final Companion companion = new Companion(null);

    @Override
    public Result doWork() {
        // Starts as FAILURE so any exception other than OutOfMemoryError ends the work without a
        // retry.
        Result result = Result.FAILURE;
        try {
            result = generateImages();
        } catch (OutOfMemoryError e) {
            Logger.error("PlaylistImageWorker", "playlist image oom", e);
            // Running out of memory is treated as transient: the collage bitmaps may fit on a
            // later attempt.
            result = Result.RETRY;
        } catch (Exception e) {
            Logger.error("PlaylistImageWorker", "playlist image error", e);
        }
        // Retries are capped. Once getRunAttemptCount() reaches 5, a RETRY becomes FAILURE, so a
        // playlist that always runs out of memory stops being rescheduled.
        if (result != Result.RETRY || getRunAttemptCount() < 5) {
            return result;
        }
        return Result.FAILURE;
    }

    private final Result generateImages() throws IOException {
        long[] playlistIds = getInputData().getLongArray("playlistIds");
        // Input is missing when the job was not queued through Companion.enqueue; without ids
        // there is nothing to do, so the job fails.
        if (playlistIds == null) {
            return Result.FAILURE;
        }
        Context context = getApplicationContext();
        Intrinsics.checkExpressionValueIsNotNull(context, "applicationContext");
        MediaDao mediaDao = MediaDatabase.companion.getInstance(context).mediaDao();
        Context context2 = getApplicationContext();
        Intrinsics.checkExpressionValueIsNotNull(context2, "applicationContext");
        ArtworkDao artworkDao = MediaDatabase.companion.getInstance(context2).artworkDao();
        Context context3 = getApplicationContext();
        Intrinsics.checkExpressionValueIsNotNull(context3, "applicationContext");
        PlaylistDao playlistDao = MediaDatabase.companion.getInstance(context3).playlistDao();
        Context context4 = getApplicationContext();
        Intrinsics.checkExpressionValueIsNotNull(context4, "applicationContext");
        PlaylistItemDao playlistItemDao = MediaDatabase.companion.getInstance(context4).playlistItemDao();
        Intrinsics.checkExpressionValueIsNotNull(playlistIds, "playlistIds");
        // Only playlists that the DAO returns for these ids are processed, so an id with no
        // matching row is skipped silently.
        Iterator it = playlistDao.getPlaylists(playlistIds).iterator();
        while (true) {
            if (it.hasNext()) {
                Playlist playlist = (Playlist) it.next();
                long playlistId = playlist.getId();
                List<String> list = null;
                // Negative ids are built-in smart playlists
                if (playlistId == -2) {
                    // The recently added list uses the cutoff from MediaDao, so its collage
                    // follows the same window as the list.
                    list = mediaDao.getRecentlyAddedArtworkPaths(MediaDao.companion.getRecentlyAddedCutoff());
                } else if (playlistId == -3) {
                    list = mediaDao.getMostPlayedArtworkPaths();
                } else if (playlistId == -4) {
                    list = mediaDao.getRecentlyPlayedArtworkPaths();
                } else {
                    list = playlistItemDao.getArtworkPaths(playlist.getId());
                }
                List<String> artworkPaths = list;
                // With no track artwork, any old artwork row and file are removed so the playlist
                // does not keep a stale collage.
                if (artworkPaths.isEmpty()) {
                    Long artworkId = playlist.getArtworkId();
                    if (artworkId != null) {
                        long longValue = artworkId.longValue();
                        // The playlist's reference is cleared before the artwork row is deleted,
                        // so the playlist never points at a missing row.
                        playlistDao.setArtworkId(playlist.getId(), (Long) null);
                        artworkDao.deleteArtwork(longValue);
                    }
                    String artworkPath = playlist.getArtworkPath();
                    if (artworkPath != null) {
                        Context context5 = getApplicationContext();
                        Intrinsics.checkExpressionValueIsNotNull(context5, "applicationContext");
                        ArtworkHelper.companion.deleteArtworkFile(context5, artworkPath);
                    }
                } else {
                    String oldArtworkPath = playlist.getArtworkPath();
                    // The old file is hashed before the new collage overwrites it, because the
                    // save below may reuse the same path.
                    String oldHash = oldArtworkPath != null ? HashUtils.hash(FilesKt.readBytes(new File(oldArtworkPath))) : null;
                    String fileName = ArtworkHelper.companion.getPlaylistArtworkFileName(playlist.getId());
                    if (fileName != null) {
                        Context context6 = getApplicationContext();
                        Intrinsics.checkExpressionValueIsNotNull(context6, "applicationContext");
                        // A null bitmap means no collage could be built; the existing artwork is
                        // then left untouched.
                        Bitmap bitmap = ArtworkHelper.companion.createCollage(artworkPaths, ArtworkHelper.companion.getArtworkSize(context6));
                        if (bitmap != null) {
                            Context context7 = getApplicationContext();
                            Intrinsics.checkExpressionValueIsNotNull(context7, "applicationContext");
                            File file = ArtworkHelper.companion.getArtworkFile(context7, fileName);
                            ArtworkHelper.Companion helper = ArtworkHelper.companion;
                            int[] options = new int[1];
                            Context context8 = getApplicationContext();
                            Intrinsics.checkExpressionValueIsNotNull(context8, "applicationContext");
                            options[0] = ArtworkHelper.companion.getCompressQuality(context8);
                            ArtworkHelper.Companion.SaveResult saveResult = helper.saveBitmap(bitmap, file, options);
                            // The bitmap is recycled right after saving to free its memory before
                            // the next playlist, which keeps the risk of running out of memory
                            // lower.
                            bitmap.recycle();
                            if (saveResult.isSuccess()) {
                                // Skip the update when the same file was rewritten with identical content
                                boolean unchanged = oldHash != null
                                        && Intrinsics.areEqual((Object) playlist.getArtworkPath(), (Object) file.getPath())
                                        && Intrinsics.areEqual((Object) oldHash, (Object) HashUtils.hash(FilesKt.readBytes(new File(file.getPath()))));
                                if (!unchanged) {
                                    // The cache key is the file URI; it is evicted because the
                                    // path can stay the same while the content changes.
                                    ImageCache.getInstance(getApplicationContext()).evict(Uri.fromFile(file).toString());
                                    ArtworkHelper.Companion helper2 = ArtworkHelper.companion;
                                    Context context9 = getApplicationContext();
                                    Intrinsics.checkExpressionValueIsNotNull(context9, "applicationContext");
                                    String path = file.getPath();
                                    Intrinsics.checkExpressionValueIsNotNull(path, "file.path");
                                    // Each change inserts a new artwork row and points the
                                    // playlist at it; the previous row is not deleted here.
                                    playlistDao.setArtworkId(playlist.getId(), Long.valueOf(ArtworkHelper.Companion.insertArtwork$default(helper2, context9, path, saveResult.getVibrantColor(), 0L, null, 24, null)));
                                }
                            }
                        }
                    }
                }
            } else {
                return Result.SUCCESS;
            }
        }
    }
}
