/*
 * Finds and stores an artist's image in the background through WorkManager. The companion
 * schedules either a lookup by artist name (enqueueArtist) or a run with a known image url
 * (enqueueImageUrl). doWork runs loadArtistImage and maps thrown errors and repeated retries to a
 * result. Without a url, the artist's info is looked up by name, any biography is saved, and the
 * info's image url is used. The downloaded bytes are hashed and matched against existing artwork
 * by signature, or else saved to a file and registered as a new artwork record. Bit 1 of the
 * artist's flags is cleared on the paths that end without an image.
 */
package com.valreVel.cloudPlayer;

import android.content.Context;

import androidx.work.Data;

import com.valreVel.db.MediaDatabase;

import java.io.File;
import java.io.IOException;

import unnamed.ArtistDao;
import unnamed.ArtworkUtils;
import androidx.work.Constraints;
import kotlin.jvm.internal.DefaultConstructorMarker;
import unnamed.CryptoUtils;
import kotlin.jvm.internal.Intrinsics;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;
import unnamed.Logger;
import androidx.work.NetworkType;
import unnamed.NetworkUtils;
import kotlin.NoWhenBranchMatchedException;
import androidx.work.OneTimeWorkRequest;
import kotlin.text.StringsKt;
import androidx.work.WorkManager;

public final class ArtistImageWorker extends Worker {
    public static final ArtistImageWorker.Companion companion = new ArtistImageWorker.Companion(null);

    public ArtistImageWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    @Override
    public ListenableWorker.Result doWork() {
        // Same outcome mapping as the album worker: exceptions other than out-of-memory end as
        // failure, out-of-memory asks for a retry, and the check below caps the attempts.
        ListenableWorker.Result loadArtistImage = ListenableWorker.Result.failure();
        try {
            loadArtistImage = loadArtistImage();
        } catch (OutOfMemoryError e) {
            Logger.error("ArtistImageWorker", "artist image oom", e);
            loadArtistImage = ListenableWorker.Result.retry();
        } catch (Exception e2) {
            Logger.error("ArtistImageWorker", "artist image error", e2);
        }
        // From the sixth run on (attempt count 5 or more), a retry becomes failure.
        if (ListenableWorker.Result.retry().equals(loadArtistImage) && getRunAttemptCount() >= 5) {
            return ListenableWorker.Result.failure();
        }
        return loadArtistImage;
    }

    private final ListenableWorker.Result loadArtistImage() throws IOException {
        Long foundArtworkId;
        long id = getInputData().getLong("artistId", 0L);
        // An id of 0, which includes a missing artistId key, fails at once.
        if (id == 0L) {
            return ListenableWorker.Result.failure();
        }
        MediaDatabase.Companion databaseCompanion = MediaDatabase.Companion;
        Context applicationContext = getApplicationContext();
        ArtistDao artistDao = databaseCompanion.getDatabase(applicationContext).artistDao();
        String artistName = getInputData().getString("artistName");
        if (artistName == null) {
            // A name given in the input wins; otherwise the name is read from the artist row.
            artistName = artistDao.getArtistName(id);
        }
        String imageUrl = getInputData().getString("imageUrl");
        // A supplied imageUrl skips the name checks and the info lookup and goes straight to the
        // download.
        if (imageUrl == null) {
            // Unknown or unusable artist names are only marked as checked
            if (Intrinsics.areEqual(artistName, getApplicationContext().getString(2131755829)) || Intrinsics.areEqual(artistName, "<unknown>") || artistName.length() > 100) {
                artistDao.clearFlags(id, 1L);
                return ListenableWorker.Result.success();
            }
            ArtworkUtils.ArtworkFetcher searchFetcher = ArtworkUtils.ArtworkFetcher.INSTANCE;
            // A null lookup result fails the run and leaves the pending bit set, so the artist can
            // be tried again.
            MetadataService.ArtistInfo artistMatch = searchFetcher.parseArtistInfo(getApplicationContext(), artistName);
            if (artistMatch == null) {
                return ListenableWorker.Result.failure();
            }
            // The match's biography, when it has one, is stored even when the match has no image.
            if (artistMatch.biography != null) artistDao.updateBiography(id, artistMatch.biography);
            imageUrl = artistMatch.imageUrl;
            if (imageUrl == null) {
                // A match without an image marks the artist done and still succeeds.
                artistDao.clearFlags(id, 1L);
                return ListenableWorker.Result.success();
            }
        }
        ArtworkUtils.ArtworkFetcher downloadFetcher = ArtworkUtils.ArtworkFetcher.INSTANCE;
        Context downloadContext = getApplicationContext();
        // A failed download fails the run; on this path the flags are not touched.
        byte[] bytes = downloadFetcher.downloadImageBytes(downloadContext, imageUrl);
        if (bytes == null) {
            return ListenableWorker.Result.failure();
        }
        // A placeholder image is treated like having no image: the artist is marked done instead of saving
        // the bytes.
        if (ArtworkUtils.ArtworkFetcher.isKnownPlaceholder(bytes)) {
            artistDao.clearFlags(id, 1L);
            return ListenableWorker.Result.success();
        }
        // The hash of the bytes acts as the artwork signature, so identical images share one
        // artwork record instead of being saved twice; a null hash skips the lookup and leads to a
        // fresh save.
        String hash = CryptoUtils.hashToHex(bytes);
        Long existingId;
        if (hash != null) {
            MediaDatabase.Companion artworkDatabaseCompanion = MediaDatabase.Companion;
            Context artworkContext = getApplicationContext();
            foundArtworkId = artworkDatabaseCompanion.getDatabase(artworkContext).artworkDao().findIdBySignature(hash);
        } else {
            foundArtworkId = null;
        }
        if (foundArtworkId == null) {
            ArtworkUtils.ArtworkFetcher nameFetcher = ArtworkUtils.ArtworkFetcher.INSTANCE;
            // The file name comes from the artist name alone; a null key fails the run before
            // anything is written.
            String sanitize = nameFetcher.buildArtistKey(artistName);
            if (sanitize == null) {
                return ListenableWorker.Result.failure();
            }
            ArtworkUtils.ArtworkFetcher fileFetcher = ArtworkUtils.ArtworkFetcher.INSTANCE;
            Context fileContext = getApplicationContext();
            File file = fileFetcher.getArtworkFile(fileContext, sanitize);
            ArtworkUtils.ArtworkFetcher writeFetcher = ArtworkUtils.ArtworkFetcher.INSTANCE;
            Context writeContext = getApplicationContext();
            // The bytes are saved at medium size; if nothing was saved, the run fails and no
            // record is created.
            ArtworkUtils.ArtworkFetcher.ArtworkSaveResult saveResult = writeFetcher.saveArtworkMediumSize(writeContext, bytes, file);
            if (saveResult.isSaved()) {
                ArtworkUtils.ArtworkFetcher registerFetcher = ArtworkUtils.ArtworkFetcher.INSTANCE;
                Context registerContext = getApplicationContext();
                String path = file.getPath();
                // The record stores the file path, the size reported by the save, and the hash,
                // which may be null.
                existingId = registerFetcher.insertArtworkRecord(registerContext, path, saveResult.getSize(), hash);
            } else {
                return ListenableWorker.Result.failure();
            }
        } else {
            existingId = foundArtworkId;
        }
        // A null record id leaves the artist's artwork unchanged, yet the run still succeeds.
        if (existingId != null) artistDao.updateArtworkId(id, existingId);
        return ListenableWorker.Result.success();
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker constructorMarker) {
            this();
        }

        /**
         * Schedules a lookup by name: if a network is connected now, any connected network will
         * do; otherwise the work waits for an unmetered one.
         */
        public final void enqueueArtist(Context context, long id, String artistName) {
            OneTimeWorkRequest.Builder request = new OneTimeWorkRequest.Builder(ArtistImageWorker.class).setInputData(new Data.Builder().putLong("artistId", id).putString("artistName", artistName).build());
            Constraints.Builder constraintsBuilder = new Constraints.Builder();
            boolean isNetworkConnected = NetworkUtils.isNetworkConnected(context);
            NetworkType networkType = NetworkType.CONNECTED;
            if (!isNetworkConnected) {
                if (isNetworkConnected) {
                    throw new NoWhenBranchMatchedException();
                }
                networkType = NetworkType.UNMETERED;
            }
            OneTimeWorkRequest build = request.setConstraints(constraintsBuilder.setRequiredNetworkType(networkType).build()).build();
            WorkManager.getInstance().enqueue(build);
        }

        public final void enqueueImageUrl(long id, String imageUrl) {
            // Only a url starting with "http" gets the connected-network constraint.
            OneTimeWorkRequest.Builder request = new OneTimeWorkRequest.Builder(ArtistImageWorker.class).setInputData(new Data.Builder().putLong("artistId", id).putString("imageUrl", imageUrl).build());
            if (imageUrl.startsWith("http")) {
                request.setConstraints(new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build());
            }
            WorkManager.getInstance().enqueue(request.build());
        }
    }
}
