/*
 * Fetches album artwork in the background through WorkManager and records the resulting artwork id
 * on album rows. The companion's enqueueAlbum schedules a run for one album with a known image
 * url. Its enqueueAll schedules a sweep over the ids that getIdsWithFlags(1L) returns. doWork runs
 * loadAlbumImage and turns its outcome, or a thrown error, into a WorkManager result. Album rows,
 * flags and artwork links are reached through MediaDatabase, while ArtworkUtils.ArtworkFetcher
 * builds keys, searches, picks matches and downloads. Only the sweep clears bit 1 of an album's
 * flags, and only for albums it settles without storing an image, so a later sweep skips them.
 */
package com.valreVel.cloudPlayer;

import android.content.Context;

import androidx.work.Data;

import com.valreVel.db.MediaDatabase;

import java.io.IOException;
import java.util.ArrayList;

import unnamed.AlbumDao;
import unnamed.AlbumWithArtist;
import unnamed.ArtworkUtils;
import androidx.work.Constraints;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;
import unnamed.Logger;
import unnamed.SettingsUtils;
import androidx.work.NetworkType;
import unnamed.NetworkUtils;
import kotlin.NoWhenBranchMatchedException;
import androidx.work.OneTimeWorkRequest;
import kotlin.text.StringsKt;
import androidx.work.WorkManager;

/**
 * Worker whose doWork WorkManager runs off the main thread; it reads the input keys albumId and
 * imageUrl.
 */
public final class AlbumImageWorker extends Worker {
    public static final AlbumImageWorker.Companion companion = new AlbumImageWorker.Companion(null);

    public AlbumImageWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    @Override
    public ListenableWorker.Result doWork() {
        // Starts as failure, so an exception other than OutOfMemoryError, caught below, ends the
        // run as failure rather than retry.
        ListenableWorker.Result loadAlbumImage = ListenableWorker.Result.failure();
        try {
            loadAlbumImage = loadAlbumImage();
        } catch (OutOfMemoryError e) {
            Logger.error("AlbumImageWorker", "album image oom", e);
            // Running out of memory is treated as transient, so the work is asked to run again.
            loadAlbumImage = ListenableWorker.Result.retry();
        } catch (Exception e2) {
            Logger.error("AlbumImageWorker", "album image error", e2);
        }
        // Retries are capped: getRunAttemptCount is 0 on the first run, so from the sixth run on
        // (count 5 or more) a retry result becomes failure and WorkManager stops rescheduling.
        if (ListenableWorker.Result.retry().equals(loadAlbumImage) && getRunAttemptCount() >= 5) {
            return ListenableWorker.Result.failure();
        }
        return loadAlbumImage;
    }

    private final ListenableWorker.Result loadAlbumImage() throws IOException {
        MediaDatabase.Companion databaseCompanion = MediaDatabase.Companion;
        Context applicationContext = getApplicationContext();
        AlbumDao albumDao = databaseCompanion.getDatabase(applicationContext).albumDao();
        // A missing albumId reads as 0, which selects the sweep below; only a positive id selects
        // the single-album path.
        long albumId = getInputData().getLong("albumId", 0L);
        if (albumId > 0L) {
            // A single album with a known image url
            String imageUrl = getInputData().getString("imageUrl");
            if (imageUrl == null) {
                return ListenableWorker.Result.failure();
            }
            // The returned album is used without a null check, so the id is expected to name an
            // existing row.
            AlbumWithArtist album = albumDao.getAlbumById(albumId);
            ArtworkUtils.ArtworkFetcher fetcher = ArtworkUtils.ArtworkFetcher.INSTANCE;
            String artist = album.getArtist();
            // The key joins the artist (empty when null) and the album name; a null key fails the
            // run without touching the row.
            String fileName = fetcher.buildAlbumKey(artist == null ? "" : artist, album.getName());
            if (fileName == null) {
                return ListenableWorker.Result.failure();
            }
            ArtworkUtils.ArtworkFetcher downloader = ArtworkUtils.ArtworkFetcher.INSTANCE;
            Context downloadContext = getApplicationContext();
            // Downloads the url under that key and yields an artwork record id; a null id leaves
            // the album as it is, and the run still succeeds.
            Long artworkId = downloader.fetchArtworkRecordId(downloadContext, imageUrl, fileName);
            if (artworkId != null) {
                albumDao.updateAlbumArtwork(albumId, artworkId.longValue());
            }
        } else {
            // Look up artwork for every album still waiting for it (Flags bit 1)
            for (Long pendingId : albumDao.getIdsWithFlags(1L)) {
                AlbumWithArtist album = albumDao.getAlbumById(pendingId);
                if (!NetworkUtils.isNetworkConnected(getApplicationContext())) {
                    return ListenableWorker.Result.retry();
                }
                String artist = album.getArtist();
                if (artist == null) {
                    artist = "";
                }
                // Example: an album named "<unknown>" by a real artist is not searched and falls
                // through to the clearFlags call after the if block.
                boolean unknown = Intrinsics.areEqual("<unknown>", album.getName())
                        || Intrinsics.areEqual("<unknown>", artist);
                // Titles or artists over 100 characters are not searched, and they are
                // marked done (pending bit cleared) just like "<unknown>" entries.
                boolean tooLong = album.getName().length() > 100 || artist.length() > 100;
                if (!unknown && !tooLong) {
                    // The search uses the normalized name, while the match is picked against the
                    // raw name, the normalized name and the artist.
                    String normalized = ArtworkUtils.ArtworkFetcher.normalizeAlbumName(album.getName());
                    ArrayList<MetadataService.AlbumSearchResult> results = ArtworkUtils.ArtworkFetcher.searchAlbums(getApplicationContext(), normalized);
                    // A null result list means the search failed; the album is skipped with its
                    // pending bit set, so the next sweep tries it again.
                    if (results != null) {
                        MetadataService.AlbumSearchResult match = ArtworkUtils.ArtworkFetcher.pickBestAlbumMatch(results, album.getName(), normalized, artist);
                        if (match == null) {
                            // When the first results hold no match, a second search by name is
                            // tried; a null list there also leaves the album pending.
                            ArrayList<MetadataService.AlbumSearchResult> fallbackResults = ArtworkUtils.ArtworkFetcher.searchAlbumByName(getApplicationContext(), normalized);
                            if (fallbackResults == null) {
                                continue;
                            }
                            match = ArtworkUtils.ArtworkFetcher.pickBestAlbumMatch(fallbackResults, album.getName(), normalized, artist);
                            if (match == null) {
                                // No match in either search marks the album done, while a
                                // failed first search (null list) leaves it unchanged.
                                albumDao.clearFlags(album.getId(), 1L);
                                continue;
                            }
                        }
                        // This branch never calls clearFlags; the row changes only through
                        // updateAlbumArtwork, and a null key or null artwork id leaves it
                        // untouched.
                        String fileName = ArtworkUtils.ArtworkFetcher.buildAlbumKey(artist, album.getName());
                        if (fileName != null) {
                            ArtworkUtils.ArtworkFetcher downloader = ArtworkUtils.ArtworkFetcher.INSTANCE;
                            Context downloadContext = getApplicationContext();
                            Long artworkId = downloader.fetchArtworkRecordId(downloadContext, match.artworkUrl, fileName);
                            if (artworkId != null) {
                                long artworkIdValue = artworkId.longValue();
                                albumDao.updateAlbumArtwork(album.getId(), artworkIdValue);
                            }
                        }
                    }
                    // Reached for searched albums, so only unknown or too-long entries fall
                    // through to the mark below.
                    continue;
                }
                albumDao.clearFlags(album.getId(), 1L);
            }
        }
        // Success is returned even when some albums were skipped or left pending.
        return ListenableWorker.Result.success();
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker constructorMarker) {
            this();
        }

        /**
         * Schedules the single-album path. Only a url starting with "http" adds the
         * connected-network constraint, so other urls can run with no network.
         */
        public final void enqueueAlbum(long id, String imageUrl) {
            OneTimeWorkRequest.Builder request = new OneTimeWorkRequest.Builder(AlbumImageWorker.class).setInputData(new Data.Builder().putLong("albumId", id).putString("imageUrl", imageUrl).build());
            if (imageUrl.startsWith("http")) {
                request.setConstraints(new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build());
            }
            WorkManager.getInstance().enqueue(request.build());
        }

        public final void enqueueAll(Context context) {
            // Nothing is scheduled unless App.DEBUG is set or the artwork-download setting allows
            // it.
            if (App.DEBUG || SettingsUtils.shouldDownloadArtwork(context)) {
                OneTimeWorkRequest.Builder builder = new OneTimeWorkRequest.Builder(AlbumImageWorker.class);
                Constraints.Builder constraintsBuilder = new Constraints.Builder();
                // The constraint follows the current state: if a network is connected now, any
                // connected network will do; if none is connected, the sweep waits for an
                // unmetered one.
                boolean isNetworkConnected = NetworkUtils.isNetworkConnected(context);
                NetworkType networkType = NetworkType.CONNECTED;
                if (!isNetworkConnected) {
                    if (isNetworkConnected) {
                        throw new NoWhenBranchMatchedException();
                    }
                    networkType = NetworkType.UNMETERED;
                }
                // No input data is set, so albumId reads as 0 and the worker runs the sweep.
                OneTimeWorkRequest request = builder.setConstraints(constraintsBuilder.setRequiredNetworkType(networkType).build()).build();
                WorkManager.getInstance().enqueue(request);
            }
        }
    }
}
