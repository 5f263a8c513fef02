/*
 * Attaches artwork to a media item of audio or video type and, for audio, offers it to the item's
 * album. doWork calls loadMediaImage and turns errors and the retry limit into a WorkManager
 * result. The image bytes come from a given url, or else from the picture embedded under the
 * item's signature. Audio with no embedded picture either hands off to EmbeddedImageWorker when
 * its source is OneDrive, or looks for a cover file beside its local file. The bytes are
 * deduplicated by hash against existing artwork, or else written to a file named from the
 * signature and registered. The resulting artwork id goes to the song row and, for audio, through
 * setArtworkIdIfNull to its album.
 */
package com.valreVel.cloudPlayer;

import android.content.ContentValues;
import android.content.Context;

import androidx.work.Data;

import com.valreVel.db.MediaDatabase;
import com.valreVel.providers.NGMediaStore;

import java.io.File;

import unnamed.AlbumDao;
import unnamed.ArtworkUtils;
import androidx.work.Constraints;
import kotlin.jvm.internal.DefaultConstructorMarker;
import unnamed.FileUtils;
import unnamed.CryptoUtils;
import unnamed.ContentUtils;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;
import unnamed.Logger;
import unnamed.SongDao;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import kotlin.text.StringsKt;
import androidx.work.WorkManager;

public final class MediaImageWorker extends Worker {
    public static final MediaImageWorker.Companion companion = new MediaImageWorker.Companion(null);

    public MediaImageWorker(Context context, WorkerParameters params) {
        super(context, params);
    }
    /**
     * Base names are tried in this order, each with every extension below before the next name:
     * albumart.jpg, albumart.jpeg, albumart.png, folder.jpg, and so on.
     */
    private static final String[] coverFileNames = {"albumart", "folder", "cover", "front"};
    private static final String[] imageExtensions = {"jpg", "jpeg", "png"};

    @Override
    public ListenableWorker.Result doWork() {
        ListenableWorker.Result loadMediaImage = ListenableWorker.Result.failure();
        try {
            loadMediaImage = loadMediaImage();
        } catch (OutOfMemoryError e) {
            Logger.error("MediaImageWorker", "media image oom", e);
            loadMediaImage = ListenableWorker.Result.retry();
        } catch (Exception e2) {
            Logger.error("MediaImageWorker", "media image error", e2);
        }
        // From the sixth run on (attempt count 5 or more), a retry becomes failure.
        if (ListenableWorker.Result.retry().equals(loadMediaImage) && getRunAttemptCount() >= 5) {
            return ListenableWorker.Result.failure();
        }
        return loadMediaImage;
    }

    private final ListenableWorker.Result loadMediaImage() throws Exception {
        // A missing mediaId reads as 0 and fails at once.
        long mediaId = getInputData().getLong("mediaId", 0L);
        if (mediaId == 0L) {
            return ListenableWorker.Result.failure();
        }
        MediaDatabase.Companion databaseCompanion = MediaDatabase.Companion;
        Context applicationContext = getApplicationContext();
        SongDao mediaDao = databaseCompanion.getDatabase(applicationContext).songDao();
        String inputSignature = getInputData().getString("signature");
        // Input values win over database reads: the signature, type and album id are looked up
        // only when the caller did not supply them, and enqueueImageUrl supplies none of the
        // three.
        String signature = inputSignature == null ? mediaDao.getSignature(mediaId) : inputSignature;
        int inputType = getInputData().getInt("type", -1);
        // -1 marks a missing type, in which case the media row is read.
        int type = inputType == -1 ? mediaDao.getMediaById(mediaId).getType() : inputType;
        boolean isAudio;
        if (type == NGMediaStore.MediaType.Audio.getValue()) {
            isAudio = true;
        } else {
            isAudio = false;
        }
        String imageUrl = getInputData().getString("imageUrl");
        byte[] bytes;
        // A url whose download fails ends as failure, whereas the embedded and local paths below
        // end as success when no image turns up.
        if (imageUrl != null) {
            ArtworkUtils.ArtworkFetcher fetcher = ArtworkUtils.ArtworkFetcher.INSTANCE;
            Context fetchContext = getApplicationContext();
            bytes = fetcher.downloadImageBytes(fetchContext, imageUrl);
            if (bytes == null) {
                return ListenableWorker.Result.failure();
            }
        } else {
            ArtworkUtils.ArtworkFetcher fetcher = ArtworkUtils.ArtworkFetcher.INSTANCE;
            Context fetchContext = getApplicationContext();
            // The embedded picture is looked up by signature for any media type; the fallbacks
            // apply only to audio.
            bytes = fetcher.loadEmbeddedPicture(fetchContext, signature);
            if (bytes == null && isAudio) {
                String localPath = getInputData().getString("localPath");
                // SourceType is read through the content provider with a default of 0. OneDrive
                // items are handed to EmbeddedImageWorker, after which this run finds no bytes and
                // succeeds.
                if (ContentUtils.getInt(getApplicationContext(), NGMediaStore.Media.getMediaUri(mediaId), "SourceType", null, null, null, 0) == NGMediaStore.SourceType.OneDrive.getValue()) {
                    EmbeddedImageWorker.Companion embeddedWorker = EmbeddedImageWorker.Companion;
                    Context embeddedContext = getApplicationContext();
                    embeddedWorker.enqueue(embeddedContext, mediaId, false);
                } else if (localPath != null) {
                    // Look for a cover image file in the folder of the local media file
                    for (int nameIndex = 0; nameIndex < coverFileNames.length && bytes == null; nameIndex++) {
                        for (int extensionIndex = 0; extensionIndex < imageExtensions.length && bytes == null; extensionIndex++) {
                            // Example: a localPath of /music/a/song.mp3 probes
                            // /music/a/albumart.jpg first; both loops stop once bytes is non-null,
                            // and a file that reads as null lets probing go on.
                            File file = new File(new File(localPath).getParentFile(), coverFileNames[nameIndex] + "." + imageExtensions[extensionIndex]);
                            if (file.exists()) {
                                bytes = FileUtils.readFileBytes(file);
                            }
                        }
                    }
                }
            }
            if (bytes == null) {
                // Finding no image is not an error: the run succeeds without changing any row.
                return ListenableWorker.Result.success();
            }
        }
        // Identical bytes reuse an existing artwork record by signature; a null hash skips the
        // lookup and leads to a fresh save.
        String hash = CryptoUtils.hashToHex(bytes);
        Long artworkId;
        if (hash != null) {
            MediaDatabase.Companion artworkDatabaseCompanion = MediaDatabase.Companion;
            Context artworkContext = getApplicationContext();
            artworkId = artworkDatabaseCompanion.getDatabase(artworkContext).artworkDao().findIdBySignature(hash);
        } else {
            artworkId = null;
        }
        if (artworkId == null) {
            ArtworkUtils.ArtworkFetcher fileFetcher = ArtworkUtils.ArtworkFetcher.INSTANCE;
            Context fileContext = getApplicationContext();
            // The artwork file is named from the media signature, not from the hash.
            File file = fileFetcher.getArtworkFile(fileContext, signature);
            ArtworkUtils.ArtworkFetcher.ArtworkSaveResult saveResult;
            // Audio bytes go through decodeAndSaveArtwork and video bytes are saved at medium
            // size; any other type throws, which doWork logs and turns into failure.
            if (type == NGMediaStore.MediaType.Audio.getValue()) {
                ArtworkUtils.ArtworkFetcher writeFetcher = ArtworkUtils.ArtworkFetcher.INSTANCE;
                Context writeContext = getApplicationContext();
                saveResult = writeFetcher.decodeAndSaveArtwork(writeContext, bytes, file);
            } else {
                if (type != NGMediaStore.MediaType.Video.getValue()) {
                    throw new Exception("unhandled media type=" + type);
                }
                ArtworkUtils.ArtworkFetcher writeFetcher = ArtworkUtils.ArtworkFetcher.INSTANCE;
                Context writeContext = getApplicationContext();
                saveResult = writeFetcher.saveArtworkMediumSize(writeContext, bytes, file);
            }
            if (!saveResult.isSaved()) {
                return ListenableWorker.Result.failure();
            }
            ArtworkUtils.ArtworkFetcher registerFetcher = ArtworkUtils.ArtworkFetcher.INSTANCE;
            Context registerContext = getApplicationContext();
            String path = file.getPath();
            artworkId = registerFetcher.insertArtworkRecord(registerContext, path, saveResult.getSize(), hash);
            // A failed insert fails the run even though the file has already been written.
            if (artworkId == null) {
                return ListenableWorker.Result.failure();
            }
        }
        // The song row gets the artwork id whether it was reused or newly created.
        mediaDao.updateArtwork(mediaId, artworkId);
        if (isAudio) {
            long inputAlbumId = getInputData().getLong("albumId", 0L);
            // An albumId of 0 in the input triggers a read of the media row to find the album.
            long albumId = inputAlbumId == 0L ? mediaDao.getMediaById(mediaId).getAlbumId() : inputAlbumId;
            MediaDatabase.Companion albumDatabaseCompanion = MediaDatabase.Companion;
            Context albumContext = getApplicationContext();
            albumDatabaseCompanion.getDatabase(albumContext).albumDao().setArtworkIdIfNull(albumId, artworkId.longValue());
        }
        return ListenableWorker.Result.success();
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker constructorMarker) {
            this();
        }

        /**
         * Builds input from content values: AlbumId and Type are unboxed, so both must be present.
         * A missing Signature is stored as null, which makes the worker read it from the row.
         * LocalPath is copied only when present.
         */
        public final void enqueueFromValues(long id, ContentValues values) {
            Data.Builder putLong = new Data.Builder().putLong("mediaId", id);
            Long asLong = values.getAsLong("AlbumId");
            Data.Builder putLong2 = putLong.putLong("albumId", asLong.longValue());
            Integer asInteger = values.getAsInteger("Type");
            Data.Builder builder = putLong2.putInt("type", asInteger.intValue()).putString("signature", values.getAsString("Signature"));
            if (values.containsKey("LocalPath")) {
                builder.putString("localPath", values.getAsString("LocalPath"));
            }
            OneTimeWorkRequest.Builder request = new OneTimeWorkRequest.Builder(MediaImageWorker.class).setInputData(builder.build());
            // No network constraint is set, since this request carries no url and reads embedded
            // or local data.
            WorkManager.getInstance().enqueue(request.build());
        }

        public final void enqueueImageUrl(long id, String imageUrl) {
            OneTimeWorkRequest.Builder request = new OneTimeWorkRequest.Builder(MediaImageWorker.class).setInputData(new Data.Builder().putLong("mediaId", id).putString("imageUrl", imageUrl).build());
            // Only a url starting with "http" gets the connected-network constraint.
            if (imageUrl.startsWith("http")) {
                request.setConstraints(new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build());
            }
            WorkManager.getInstance().enqueue(request.build());
        }
    }
}
