/*
 * Finds, builds and stores artwork and artist biographies for a media library kept in the
 * NGMediaStore content provider, running each intent action as one pass on a background worker.
 * Passes cover album art (embedded pictures or folder images, then online search), stored embedded
 * pictures for videos, artist biographies and images, 2x2 mosaics for collections, and setting or
 * removing one item's artwork. Each saved image becomes a full-size JPEG plus square scaled
 * copies, is registered as an Artwork row by updateThumbnailEntry, and is linked to its item by
 * applyArtworkId, which broadcasts the change. Album pass progress lives in a static ArtworkStatus
 * guarded by statusLock. Passes stopped by download settings set a postponed flag that
 * resumePostponedDownloads clears and re-requests, and search-date columns keep rows from being
 * searched twice.
 */
package com.valreVel.cloudPlayer;

import android.app.IntentService;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.PowerManager;
import android.text.Html;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Pair;
import android.view.Display;
import android.view.WindowManager;

import com.valreVel.media.DTMediaMetadataRetriever;
import com.valreVel.providers.NGMediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.PlayableItem;
import unnamed.SettingsUtils;
import unnamed.HttpRequest;
import unnamed.HttpRequest.HttpResponse;
import unnamed.MusicInfoLookup;
import unnamed.MusicInfoLookup.AlbumInfo;
import unnamed.ContentQueryHelper;
import unnamed.ByteCodec;
import unnamed.FileUtils;
import unnamed.Logger;
import unnamed.IoUtils;
import unnamed.PathUtil;
import unnamed.AppPrefs;
import unnamed.UriReader;
import unnamed.VersionUtils;
import unnamed.MultiValueMap;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.palette.graphics.Palette;
import unnamed.ArtworkCache;

/**
 * As an IntentService, each request is handled by onHandleIntent on one worker thread, one intent
 * at a time in arrival order, so the passes never overlap with each other.
 */
public class MetadataService extends IntentService {

	/**
	 * Read by position: 0 is the album id, 1 the artist and 2 the album name, which is why both
	 * album passes read index 2 as the title and index 1 as the artist.
	 */
	private static final String[] albumProjection = { "_id", "ArtistName", "AlbumName" };

	/**
	 * findAlbumArtworkId reads these columns by index 0 to 6 in exactly this order, so inserting
	 * or reordering a column shifts every read there.
	 */
	private static final String[] mediaProjection = { "_id", "Signature", "LocalPath", "Title", "ArtistName", "AlbumName", "SourceType" };

	/**
	 * Built in onCreate and dropped in onDestroy; every decode made by this instance shares it,
	 * including its temp buffer, while the static saveArtwork decodes with null options instead.
	 */
	private BitmapFactory.Options decodeOptions = null;

	/**
	 * Assigned in onCreate and used for the status and artwork-changed broadcasts, which stay
	 * inside the app process.
	 */
	private LocalBroadcastManager broadcastManager = null;

	/**
	 * Static so readers outside the service can poll it through getCurrentStatus; null means no
	 * album pass is currently reporting progress.
	 */
	private static ArtworkStatus currentStatus = null;
	private static final Object statusLock = new Object();

	/**
	 * Hands out a copy taken under the lock, so a caller never sees the fields change while
	 * setStatus updates them from the worker thread.
	 */
	public static ArtworkStatus getCurrentStatus() {
		synchronized(statusLock) {
			return (currentStatus == null) ? null : new ArtworkStatus(currentStatus);
		}
	}

	/**
	 * Sends no "force" extra, so onHandleIntent reads false and the online pass only looks at
	 * albums that were never searched online.
	 */
	public static void requestAlbumArtworkDownload(Context context) {
		Intent intent = new Intent(context, MetadataService.class);
		intent.setAction("com.valreVel.albumArtwork.download");
		context.startService(intent);
	}

	/**
	 * Starts the artist pass; processArtistArtBio itself checks the download setting and may
	 * postpone.
	 */
	public static void requestArtistArtBioDownload(Context context) {
		Intent intent = new Intent(context, MetadataService.class);
		intent.setAction("com.valreVel.artistArtBio.download");
		context.startService(intent);
	}

	/**
	 * Starts the full media pass: missing-file cleanup, embedded album art, online album art, then
	 * video artwork.
	 */
	public static void requestMediaArtwork(Context context) {
		Intent intent = new Intent(context, MetadataService.class);
		intent.setAction("com.valreVel.generateMediaArtwork");
		context.startService(intent);
	}

	/**
	 * Starts a rebuild of mosaic artwork for collections that have none or changed since their
	 * artwork was made.
	 */
	public static void requestCollectionArtwork(Context context) {
		Intent intent = new Intent(context, MetadataService.class);
		intent.setAction("com.valreVel.generateCollectionArtwork");
		context.startService(intent);
	}

	/**
	 * Builds artwork-dir/first-char/signature; for example signature "ab12" maps to
	 * artwork/a/ab12, and scaled copies add "-size" to that path. The signature must be non-null
	 * and non-empty because its first character is read.
	 */
	public static File getArtworkFile(Context context, String signature) {
		StringBuilder sb = new StringBuilder()
		.append(getArtworkDirectory(context))
		.append(File.separator);

		sb.append(signature.charAt(0))
		.append(File.separator)
		.append(signature);

		return new File(sb.toString());
	}

	/**
	 * The raw picture is stored under signature plus "_ep" and replaces any earlier file;
	 * loadStoredArtwork later reads it exactly once.
	 */
	public static void saveEmbeddedPicture(Context context, String signature, byte[] data) {
		File file = getArtworkFile(context, signature + "_ep");
		file.getParentFile().mkdirs();

		FileUtils.deleteFileSafely(file);

		if (!FileUtils.copyBytesToFile(data, file)) {
			Logger.error("MetadataService", "error saving embeddedPicture for signature=" + signature);
		}
	}

	/**
	 * Reading consumes the file: it is deleted right after being read, so a second call for the
	 * same signature returns null, as does a call when no file was ever saved.
	 */
	public static byte[] loadStoredArtwork(Context context, String signature) {
		File file = getArtworkFile(context, signature + "_ep");

		if (!file.exists()) {
			return null;
		}

		byte[] data = FileUtils.readFileBytes(file);
		FileUtils.deleteFileSafely(file);

		return data;
	}

	/**
	 * cleanupMissingArtwork runs first and returns true only when it removed artwork whose file
	 * was gone; that flag makes the embedded pass re-extract pictures from the media sources.
	 * Status is cleared after the two album passes because the video step reports no progress.
	 */
	private void processMediaArtwork() {
		processAlbumsEmbedded(cleanupMissingArtwork());

		runOnlineAlbumPass();
		clearStatus();

		processVideoArtwork();
	}

	/**
	 * Only videos without an ArtworkId and with a picture saved earlier through
	 * saveEmbeddedPicture get artwork here; the rest are skipped and stay selected for a later
	 * run. Only the medium size is written for them.
	 */
	private void processVideoArtwork() {
		Context context = getApplicationContext();
		ContentResolver resolver = getContentResolver();

		Cursor cursor = null;

		try {
			cursor = resolver.query(
					NGMediaStore.Media.CONTENT_URI,
					new String[] { "_id", "Signature" },
					"Type=? AND ArtworkId IS NULL",
					new String[] { String.valueOf(NGMediaStore.MediaType.Video.getValue()) },
					null
			);

			// An empty result returns at once; the finally block still closes the cursor.
			if (cursor == null || cursor.getCount() == 0) {
				return;
			}

			while (cursor.moveToNext()) {
				long mediaId = cursor.getLong(0);
				String signature = cursor.getString(1);

				// loadStoredArtwork deletes the stored file, so each picture is consumed once even
				// if the save below fails.
				byte[] artwork = loadStoredArtwork(context, signature);
				if (artwork == null) {
					continue;
				}

				File outputFile = MetadataService.getArtworkFile(context, signature);
				// The output file is keyed by the video's own signature, so each video gets its
				// own artwork file.
				ArtworkSaveResult result = saveArtistArtwork(artwork, outputFile);

				if (result.saved) {
					String artworkId = updateThumbnailEntry(outputFile, result.dominantColor);

					if (artworkId != null) {
						Logger.debug("MetadataService", String.format("assigned artworkId %s to artwork %s", artworkId, signature));

						if (applyArtworkId(new ArtworkKey(ArtworkKey.ArtworkKind.Audio, mediaId), artworkId)) {
							Logger.debug("MetadataService", "applied artworkId " + artworkId + " to mediaId " + mediaId);
						} else {
							Logger.error("MetadataService", "failed to apply artworkId to mediaId " + mediaId);
						}
					}
				}
			}
		} finally {
			IoUtils.closeQuietly(cursor);
		}
	}

	/**
	 * Hashes artist, album and title together; any null part makes the key null.
	 */
	private static String buildAudioKey(String artistName, String albumTitle, String trackTitle) {
		return hashKey("AUDIO", artistName, albumTitle, trackTitle);
	}

	/**
	 * Walks the album's audio tracks in track-number order and gets a picture for each: first a
	 * stored embedded picture, then extraction from the source when hasEmbeddedArtwork is set or
	 * the source is OneDrive, then cover image files beside the local file. Each track gets an
	 * ArtworkId and the first id assigned is returned as the album's, or null when no track had
	 * artwork.
	 */
	private String findAlbumArtworkId(long albumId, boolean hasEmbeddedArtwork) throws MissingDataException {
		Context context = getApplicationContext();
		ContentResolver resolver = getContentResolver();

		Cursor cursor = null;
		String artworkId = null;

		try {
			cursor = resolver.query(
					NGMediaStore.Media.CONTENT_URI,
					mediaProjection,
					"Type=? AND AlbumId=?",
					new String[] { String.valueOf(NGMediaStore.MediaType.Audio.getValue()), String.valueOf(albumId) },
					"TrackNumber ASC"
			);

			if (cursor != null) {
				// Starts at -1 so the first track that has data never compares equal and always
				// saves a new image.
				int lastArtworkLength = -1;

				Logger.debug("MetadataService", "processing " + cursor.getCount() + " media items for album " + albumId);

				String currentArtworkId = null;

				while(cursor.moveToNext()) {
					long mediaId = cursor.getLong(0);
					String signature = cursor.getString(1);
					String localPath = cursor.getString(2);
					String title = cursor.getString(3);
					String albumTitle = cursor.getString(5);
					String artistName = cursor.getString(4);
					String audioKey = MetadataService.buildAudioKey(artistName, albumTitle, title);
					int sourceType = cursor.getInt(6);

					byte[] artworkData = loadStoredArtwork(context, signature);

					if (artworkData == null) {
						// The stored SourceType integer is used as an ordinal into the enum's
						// values, so it must be a valid index.
						if (hasEmbeddedArtwork || NGMediaStore.SourceType.OneDrive == NGMediaStore.SourceType.values()[sourceType]) {
							boolean noLocalPath = TextUtils.isEmpty(localPath);

							// No local path means the item is remote; when settings forbid
							// downloading, the exception postpones the whole album instead of
							// marking it searched.
							if (noLocalPath && !SettingsUtils.shouldDownloadArtwork(context)) {
								throw new MissingDataException();
							}

							NGMediaStore.Domain mediaStoreDomain = new NGMediaStore.Domain(context);
							PlayableItem mediaSource = mediaStoreDomain.getItem(mediaId);

							if (mediaSource != null) {
								Pair pair = mediaSource.getUri();
								// Without a URI the picture cannot be read now, so the album is
								// postponed.
								if (pair == null) {
									throw new MissingDataException();
								}

								try {
									artworkData = extractEmbeddedPicture(context, (Uri) pair.first, (Map<String, String>) pair.second);
								} catch (Exception e) {
									Logger.error("MetadataService", "error getting embedded artwork", e);

									// A FileNotFoundException, or any error on a track that has a
									// local path, is only logged and the search moves on to cover
									// files; other errors on remote tracks postpone the album.
									if (noLocalPath && !(e instanceof FileNotFoundException)) {
										throw new MissingDataException();
									}
								}
							}
						}
					}

					if (artworkData == null) {
						if (!TextUtils.isEmpty(localPath)) {
							String fileName;
							String extension;

							// Names are the outer loop and extensions the inner one, so the order
							// tried is albumart.jpg, albumart.jpeg, albumart.png, folder.jpg and
							// so on; both loops stop at the first file found.
							for (int i = 0; i < coverFileNames.length && artworkData == null; i++) {
								fileName = coverFileNames[i];

								for (int j = 0; j < imageExtensions.length && artworkData == null; j++) {
									extension = imageExtensions[j];

									// Cover files are looked for in the directory that holds the
									// track's own file.
									File file = new File(new File(localPath).getParentFile(), fileName + "." + extension);
									if (file.exists()) {
										artworkData = FileUtils.readFileBytes(file);
									}
								}
							}
						}
					}

					// A track with no picture from any source keeps no ArtworkId and does not
					// change lastArtworkLength.
					if (artworkData == null) {
						continue;
					}

					// tracks with artwork of the same size as the previous one reuse its artwork id
					if (currentArtworkId == null || artworkData.length != lastArtworkLength) {
						// The file is keyed by this track's audio key, so a new image in the same
						// album gets its own file.
						File outputFile = MetadataService.getArtworkFile(context, audioKey);

						ArtworkSaveResult saveResult = saveArtworkForScreen(artworkData, outputFile);
						// When saving fails the track is skipped and lastArtworkLength is left as
						// it was, so the next track is compared with the last length that was
						// actually used.
						if (!saveResult.saved) {
							continue;
						}

						// A null id skips the track, and because currentArtworkId is then null,
						// the next track with data is forced to save a new image.
						currentArtworkId = updateThumbnailEntry(outputFile, saveResult.dominantColor);
						if (currentArtworkId == null) {
							continue;
						}

						Logger.debug("MetadataService", String.format(
								"assigned artworkId %s to %s artwork %s (title=%s | album=%s | artist=%s)",
								currentArtworkId,
								"saved",
								audioKey,
								title,
								albumTitle,
								artistName
						));
					}

					// For example, tracks with pictures of 52000, 52000 and 60000 bytes: the first
					// two share one artwork id and the third saves a new one.
					lastArtworkLength = artworkData.length;

					if (applyArtworkId(new ArtworkKey(ArtworkKey.ArtworkKind.Audio, mediaId), currentArtworkId)) {
						Logger.debug("MetadataService", "applied artworkId " + currentArtworkId + " to mediaId " + mediaId);
					}

					// Only the first id obtained is kept, and that becomes the album's artwork.
					if (artworkId == null) {
						artworkId = currentArtworkId;
					}
				}
			}
		} catch (Exception e) {
			// A MissingDataException is rethrown only when no track got an id yet; otherwise, and
			// for any other exception after logging, the partial result is returned.
			if (e instanceof MissingDataException) {
				if (artworkId == null) {
					throw (MissingDataException)e;
				}
			} else {
				Logger.error("MetadataService", "error processing media items", e);
			}
		} finally {
			IoUtils.closeQuietly(cursor);
		}

		return artworkId;
	}

	/**
	 * Cuts at the first " (", then at the first " - ", then at the first ": ", in that order, and
	 * trims. For example "Night Songs (Live) - Remaster" becomes "Night Songs" and "Title: Sub -
	 * X" becomes "Title". The title must be non-null.
	 */
	public static String stripAlbumSuffix(String title) {
		String[] suffixes = new String[] { " (", " - ", ": " };

		String cleaned = title;
		int pos;

		for (int i = 0; i < suffixes.length; i++) {
			pos = cleaned.indexOf(suffixes[i]);

			if (pos != -1) {
				cleaned = cleaned.substring(0, pos);
			}
		}
		return cleaned.trim();
	}

	/**
	 * The artist comes first in the key, so callers must pass artist then title for the same album
	 * to map to one file.
	 */
	public static String buildAlbumKey(String albumArtist, String albumTitle) {
		return hashKey("ALBUM", albumArtist, albumTitle);
	}

	public static String buildArtistKey(String artistName) {
		return hashKey("ARTIST", artistName);
	}

	/**
	 * The id is part of the key, so two collections with the same name still get separate artwork
	 * files.
	 */
	public static String buildCollectionKey(long id, String name) {
		return hashKey("COLLECTION", String.valueOf(id), name);
	}

	/**
	 * Joins the lowercased parts with "|" and hashes their UTF-8 bytes, so ("ALBUM", "Band",
	 * "Tour") hashes "album|band|tour" and case differences give the same key. It returns null for
	 * no parts, any null part, or an encoding error.
	 */
	private static String hashKey(String... parts) {
		if (parts == null || parts.length == 0) {
			return null;
		}

		String partValue;
		StringBuilder sb = new StringBuilder();

		for (int i = 0; i < parts.length; i++) {
			partValue = parts[i];
			if (partValue == null) {
				return null;
			}

			if (i > 0) {
				sb.append("|");
			}

			sb.append(partValue.toLowerCase());
		}

		try {
			byte[] bytes = sb.toString().getBytes("UTF-8");
			return ByteCodec.hash(bytes);
		} catch (Exception e) {
			Logger.error("MetadataService", "encoding error", e);
			return null;
		}
	}

	/**
	 * Looks at albums with no artwork that were never searched locally. Each album handled gets a
	 * local search date unless it was postponed, so postponed albums come back on the next run.
	 * Progress is only reported when there are more than 10 albums.
	 */
	private void processAlbumsEmbedded(boolean hasEmbeddedArtwork) {
		Context context = getApplicationContext();
		ContentResolver resolver = getContentResolver();

		Cursor cursor = null;

		try {
			cursor = resolver.query(
					NGMediaStore.Album.CONTENT_URI,
					MetadataService.albumProjection,
					"ArtworkId IS NULL AND ArtworkLocalSearchDate IS NULL",
					null,
					NGMediaStore.Album.DEFAULT_SORT_ORDER
			);

			if (cursor == null) {
				return;
			}

			int totalCount = cursor.getCount();
			boolean showProgress = totalCount > 10;

			Logger.debug("MetadataService", "processing " + cursor.getCount() + " albums (embedded)");

			for (int count = 1; cursor.moveToNext(); count++) {
				if (showProgress) {
					setStatus(count, totalCount, false);
				}

				long albumId = cursor.getLong(0);
				String albumTitle = cursor.getString(2);
				String albumArtist = cursor.getString(1);

				Logger.debug("MetadataService", "processing album " + albumId + " title=[" + albumTitle + "] artist=[" + albumArtist + "]");

				// Only an album whose title and artist are both "<unknown>" counts as unknown; its
				// tracks still get artwork, but the album row does not.
				boolean unknownAlbum = "<unknown>".equals(albumTitle) && "<unknown>".equals(albumArtist);

				String artworkId = null;

				try {
					artworkId = findAlbumArtworkId(albumId, hasEmbeddedArtwork);
				} catch (MissingDataException ex) {
					// No search date is written for a postponed album, so this selection picks it
					// up again once resumePostponedDownloads re-runs the pass.
					AppPrefs.putBoolean(context, "AlbumArtworkPostponed", true);
					continue;
				}

				if (artworkId != null && !unknownAlbum) {
					applyArtworkId(new ArtworkKey(ArtworkKey.ArtworkKind.Album, albumId), artworkId);
					Logger.debug("MetadataService", "applied artworkId " + artworkId + " to albumId " + albumId);
				}

				// Marked even when no artwork was found, so the album is not searched locally
				// again unless cleanupMissingArtwork clears this date after its artwork file
				// vanished.
				markLocalSearchDate(albumId);
			}
		} catch (Exception e) {
			Logger.error("MetadataService", "error processing albums (embedded)", e);
		} finally {
			if (cursor != null) {
				try {
					cursor.close();
				} catch (Exception ex) {
					Logger.error("MetadataService", "error closing album cursor", ex);
				}
			}
		}
	}

	/**
	 * A total of -1 clears the status. When the status is already clear it returns without
	 * broadcasting; otherwise it broadcasts after leaving the lock, and listeners read the values
	 * through getCurrentStatus.
	 */
	private void setStatus(int progress, int total, boolean isOnline) {
		synchronized(statusLock) {
			if (total == -1) {
				if (currentStatus == null) {
					return;
				}
				currentStatus = null;
			} else {
				if (currentStatus == null) {
					currentStatus = new ArtworkStatus();
				}

				currentStatus.progress = progress;
				currentStatus.total = total;
				currentStatus.online = isOnline;
			}
		}

		Intent intent = new Intent("com.valreVel.albumArtwork.status");
		broadcastManager.sendBroadcast(intent);
	}

	private void clearStatus() {
		setStatus(-1, -1, false);
	}

	/**
	 * Runs without forceRefresh, so only albums never searched online are tried.
	 */
	private void runOnlineAlbumPass() {
		processAlbumsOnline(false);
	}

	/**
	 * Briefly changes the shared Resources configuration so that screenWidthDp equals
	 * smallestScreenWidthDp, reads R.integer.artwork_size as resolved for that width, then
	 * restores a copy of the original configuration. The restore must follow the read, or later
	 * resource lookups would see the altered width.
	 */
	private static int getSmallestWidthArtworkSize(Context context) {
		Resources resources = context.getResources();

		Configuration config = resources.getConfiguration();

		Configuration c1 = new Configuration(config);
		Configuration c2 = new Configuration(config);

		c1.screenWidthDp = c1.smallestScreenWidthDp;
		resources.updateConfiguration(c1, resources.getDisplayMetrics());
		int size = resources.getInteger(R.integer.artwork_size);

		resources.updateConfiguration(c2, resources.getDisplayMetrics());

		return size;
	}

	/**
	 * Computed once and cached in AppPrefs: the shorter display side divided by the resource
	 * value, rounded up to a multiple of 20. For example 1080 / 3 = 360 stays 360, while 1080 / 7
	 * = 154 becomes 160. The resource value must not be zero.
	 */
	public static int getMediumArtworkSize(Context context) {
		int size = AppPrefs.getInt(context, "ArtworkSizeMedium", -1);

		if (size == -1) {
			WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();
			Point p = new Point();
			display.getSize(p);

			size = Math.min(p.x, p.y) / getSmallestWidthArtworkSize(context);
			if (size % 20 != 0) {
				size += 20 - (size % 20);
			}

			AppPrefs.putInt(context, "ArtworkSizeMedium", size);
		}

		return size;
	}

	/**
	 * The shorter display side in pixels, cached in AppPrefs after the first call so later display
	 * changes do not alter file names.
	 */
	public static int getLargeArtworkSize(Context context) {
		int size = AppPrefs.getInt(context, "ArtworkSizeLarge", -1);

		if (size == -1) {
			WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();
			Point p = new Point();
			display.getSize(p);

			size = Math.min(p.x, p.y);

			AppPrefs.putInt(context, "ArtworkSizeLarge", size);
		}

		return size;
	}

	/**
	 * Medium comes first, then large; saveScaledBitmaps writes one "-size" file per entry in this
	 * order.
	 */
	public static int[] getArtworkSizes(Context context) {
		return new int[] { getMediumArtworkSize(context), getLargeArtworkSize(context) };
	}

	public static byte[] extractEmbeddedPicture(Context context, Uri uri, Map<String, String> headers) throws FileNotFoundException {
		return extractEmbeddedPictureOrFrame(context, uri, headers, null);
	}

	/**
	 * Prefers the embedded picture and grabs a frame at seekTo only when there is none and seekTo
	 * is given, so with the null passed by extractEmbeddedPicture no frame is ever taken. Errors
	 * from setDataSource reach the caller, and the retriever is released in every case.
	 */
	private static byte[] extractEmbeddedPictureOrFrame(Context context, Uri uri, Map<String, String> headers, Long seekTo) throws FileNotFoundException {
		DTMediaMetadataRetriever retriever = new DTMediaMetadataRetriever();

		try {
			retriever.setDataSource(context, uri, headers);
			byte[] data = retriever.getEmbeddedPicture();
			if (data == null && seekTo != null) {
				data = retriever.getFrameAtTime(seekTo.longValue());
			}
			return data;
		} finally {
			retriever.release();
		}
	}

	private String updateThumbnailEntry(File artworkFile, int dominantColor) {
		return updateThumbnailEntryAt(artworkFile, dominantColor, System.currentTimeMillis());
	}

	/**
	 * Looks up an Artwork row by file path. If one exists it updates DateModified and reuses the
	 * id; otherwise it inserts a row and returns the new id. Color.BLACK is the palette default
	 * for no vibrant color, so it leaves VibrantColor unset. It returns null only when there was
	 * no row and the insert failed; a failed update still returns the existing id.
	 */
	private String updateThumbnailEntryAt(File artworkFile, int dominantColor, long dateModified) {
		Context context = getApplicationContext();
		ContentResolver resolver = getContentResolver();
		String artworkId = ContentQueryHelper.queryString(context, NGMediaStore.Artwork.CONTENT_URI, "_id", "LocalPath=?", new String[] { artworkFile.getPath() }, null, null);

		if (artworkId != null) {
			ContentValues values = new ContentValues(1);

			values.put("DateModified", dateModified);

			if (dominantColor != Color.BLACK) {
				values.put("VibrantColor", dominantColor);
			}

			if (resolver.update(NGMediaStore.Artwork.CONTENT_URI, values, "_id=?", new String[] { artworkId }) == 0) {
				Logger.error("MetadataService", "updateOrCreateThumbnailEntry - update failed");
			}
		} else {
			ContentValues values = new ContentValues(2);
			values.put("LocalPath", artworkFile.getPath());
			values.put("DateModified", dateModified);

			if (dominantColor != Color.BLACK) {
				values.put("VibrantColor", dominantColor);
			}

			Uri uri = resolver.insert(NGMediaStore.Artwork.CONTENT_URI, values);

			if (uri == null) {
				Logger.error("MetadataService", "updateOrCreateThumbnailEntry - insert failed");
			} else {
				// The new row's id is taken from the second path segment of the returned URI.
				artworkId = uri.getPathSegments().get(1);
			}
		}

		return artworkId;
	}

	public static boolean isAlbumArtworkPostponed(Context context) {
		return AppPrefs.getBoolean(context, "AlbumArtworkPostponed", false);
	}

	public static boolean isArtistArtBioPostponed(Context context) {
		return AppPrefs.getBoolean(context, "ArtistArtBioPostponed", false);
	}

	/**
	 * Each flag is cleared before its pass is requested, so a pass that has to stop again sets it
	 * anew.
	 */
	public static void resumePostponedDownloads(Context context) {
		if (isAlbumArtworkPostponed(context)) {
			AppPrefs.putBoolean(context, "AlbumArtworkPostponed", false);
			requestAlbumArtworkDownload(context);
		}

		if (isArtistArtBioPostponed(context)) {
			AppPrefs.putBoolean(context, "ArtistArtBioPostponed", false);
			requestArtistArtBioDownload(context);
		}
	}

	/**
	 * For artists missing artwork or a biography that were never searched, it fetches artist info,
	 * stores the biography, then reuses an existing artist image file or downloads the listed
	 * image, skipping placeholder images. It stops and marks itself postponed whenever download
	 * settings forbid it.
	 */
	private void processArtistArtBio() {
		Context context = getApplicationContext();
		ContentResolver resolver = getContentResolver();
		Cursor cursor = null;

		// Checked before any query, so a pass that cannot download leaves every artist unmarked
		// for a later run.
		if (!SettingsUtils.shouldDownloadArtwork(context)) {
			AppPrefs.putBoolean(context, "ArtistArtBioPostponed", true);
			return;
		}

		int largeArtworkSize = getLargeArtworkSize(context);
		String unknownArtist = context.getString(R.string.unknown_artist);

		try {
			cursor = resolver.query(
					NGMediaStore.Artist.CONTENT_URI,
					new String[] { "_id", "ArtistName", "ArtworkSearchDate", "BiographySearchDate" },
					"(ArtworkLocalPath IS NULL AND ArtworkSearchDate IS NULL) OR (Biography IS NULL AND BiographySearchDate IS NULL)",
					null,
					NGMediaStore.Artist.DEFAULT_SORT_ORDER
			);
			if (cursor == null) {
				return;
			}

			while (cursor.moveToNext()) {
				long artistId = cursor.getLong(0);
				String artistName = cursor.getString(1);
				// A null search date is read here as 0, and the code treats 0 as never searched.
				long artworkSearchDate = cursor.getLong(2);
				long biographySearchDate = cursor.getLong(3);

				boolean unknownArtistName = unknownArtist.equals(artistName);
				boolean invalidArtistName = "<unknown>".equals(artistName);
				// Placeholder names and names over 100 characters are never looked up; both dates
				// are marked so they are not selected again.
				boolean tooLongLastFm = (artistName.length() > 100);

				if (unknownArtistName || invalidArtistName || tooLongLastFm) {
					markBiographySearchDate(artistId);
					markArtistArtworkSearchDate(artistId);
					continue;
				}

				try {
					HttpResponse artistInfoResponse = LastFmClient.fetchArtistInfo(context, artistName, null);
					if (artistInfoResponse == null || !artistInfoResponse.isSuccessful()) {
						Logger.error("MetadataService", "artist search error" + ((artistInfoResponse != null) ? " " + artistInfoResponse.statusCode : "") + " on artistName=" + artistName);
					} else {
						// Dates are marked once a response arrives and before parsing, so a parse
						// failure still counts as searched, while an HTTP failure leaves the
						// artist to be retried.
						if (biographySearchDate == 0) {
							markBiographySearchDate(artistId);
						}
						if (artworkSearchDate == 0) {
							markArtistArtworkSearchDate(artistId);
						}

						ArtistInfo artistInfo = LastFmClient.parseArtistInfo(artistInfoResponse.getText());
						if (artistInfo != null) {
							if (artistInfo.biography != null && biographySearchDate == 0) {
								ContentValues values = new ContentValues(1);
								values.put("Biography", artistInfo.biography);

								if (resolver.update(NGMediaStore.Artist.getArtistUri(artistId), values, null, null) == 0) {
									Logger.error("MetadataService", "failed to update artist entry with biography");
								}
							}

							if (artworkSearchDate == 0) {
								// An image already at the artist's key path is re-saved first to
								// rebuild its scaled copy and row; a download is only tried when
								// that gives no id.
								File outputFile = MetadataService.getArtworkFile(context, buildArtistKey(artistName));

								String artworkId = null;

								if (outputFile.exists()) {
									byte[] artworkData = FileUtils.readFileBytes(outputFile);
									ArtworkSaveResult saveResult = saveArtistArtwork(artworkData, outputFile);

									if (saveResult.saved) {
										artworkId = updateThumbnailEntry(outputFile, saveResult.dominantColor);
									}
								}

								if (artworkId == null && artistInfo.imageUrl != null) {
									HttpResponse artworkResponse = new HttpRequest(context, artistInfo.imageUrl).execute();

									if (artworkResponse == null || !artworkResponse.isSuccessful()) {
										Logger.error("MetadataService", "artist image get error" + ((artworkResponse != null) ? " " + artworkResponse.statusCode : "") + " for " + artistInfo.imageUrl);
									} else {
										// Images matching a known placeholder by size and hash are
										// dropped, so the artist keeps no artwork from them.
										if (!LastFmClient.isPlaceholderImage(artworkResponse.data)) {
											ArtworkSaveResult saveResult = saveArtistArtwork(artworkResponse.data, outputFile);

											if (saveResult.saved) {
												artworkId = updateThumbnailEntry(outputFile, saveResult.dominantColor);
											} else {
												Logger.error("MetadataService", "failed to save artist artwork");
											}
										}
									}
								}

								if (artworkId != null) {
									ContentValues values = new ContentValues(1);
									values.put("ArtworkId", artworkId);

									if (resolver.update(NGMediaStore.Artist.getArtistUri(artistId), values, null, null) == 0) {
										Logger.error("MetadataService", "failed to update artist entry with basename");
									}
								}
							}
						}
					}
				} catch (Exception e) {
					Logger.error("MetadataService", "artist error", e);
				}

				// Checked after every artist, so a change in settings during the pass stops it and
				// flags it for resumption.
				if (!SettingsUtils.shouldDownloadArtwork(context)) {
					AppPrefs.putBoolean(context, "ArtistArtBioPostponed", true);
					break;
				}
			}
		} catch (Exception e) {
			Logger.error("MetadataService", "error processing artists (artwork)", e);
		} finally {
			if (cursor != null) {
				try {
					cursor.close();
				} catch (Exception e) {
					Logger.error("MetadataService", "error closing artist cursor", e);
				}
			}
		}
	}

	/**
	 * Loads every Artwork row's path. For each file that no longer exists it queues three
	 * operations: clear the ArtworkId and both search dates on albums using it (so both album
	 * passes retry them), clear the ArtworkId and search date on artists using it, and delete the
	 * row. Returns true only when something was queued and the batch applied.
	 */
	private boolean cleanupMissingArtwork() {
		Context context = getApplicationContext();

		HashMap<Long, String> paths = ContentQueryHelper.queryMap(context, NGMediaStore.Artwork.CONTENT_URI, "LocalPath", null, null, null);
		if (paths == null) {
			return false;
		}

		String localPath;
		ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();

		for (Long key : paths.keySet()) {
			localPath = paths.get(key);
			if (PathUtil.fileExists(localPath)) {
				continue;
			}

			ContentValues albumClearValues = new ContentValues(3);
			albumClearValues.putNull("ArtworkId");
			albumClearValues.putNull("ArtworkLocalSearchDate");
			albumClearValues.putNull("ArtworkOnlineSearchDate");

			ContentProviderOperation albumClearOper = ContentProviderOperation.newUpdate(NGMediaStore.Album.CONTENT_URI)
					.withSelection("ArtworkId=?", new String[] { String.valueOf(key) })
					.withValues(albumClearValues)
					.build();
			batch.add(albumClearOper);

			ContentValues artistClearValues = new ContentValues(2);
			artistClearValues.putNull("ArtworkId");
			artistClearValues.putNull("ArtworkSearchDate");

			ContentProviderOperation artistClearOper = ContentProviderOperation.newUpdate(NGMediaStore.Artist.CONTENT_URI)
					.withSelection("ArtworkId=?", new String[] { String.valueOf(key) })
					.withValues(artistClearValues)
					.build();
			batch.add(artistClearOper);

			ContentProviderOperation thumbnailDeleteOper = ContentProviderOperation.newDelete(NGMediaStore.Artwork.getArtworkUri(key.longValue()))
					.build();
			batch.add(thumbnailDeleteOper);
		}

		if (batch.size() > 0) {
			try {
				// One batch means one provider call for all rows; if it throws, the whole batch is
				// reported as failed.
				context.getContentResolver().applyBatch(NGMediaStore.AUTHORITY, batch);
			} catch (Exception e) {
				Logger.error("MetadataService", "error cleaning up missing artwork", e);
				return false;
			}

			return true;
		}

		return false;
	}

	/**
	 * Static version for outside callers: it decodes without the service's shared options and
	 * writes both sizes.
	 */
	public static ArtworkSaveResult saveArtwork(Context context, byte[] artworkData, File outputFile) {
		return decodeAndSaveArtwork(artworkData, outputFile, getArtworkSizes(context), null);
	}

	/**
	 * Album and track artwork gets both the medium and the large copy.
	 */
	private ArtworkSaveResult saveArtworkForScreen(byte[] artworkData, File outputFile) {
		int[] sizes = getArtworkSizes(getApplicationContext());
		return decodeAndSaveArtwork(artworkData, outputFile, sizes, decodeOptions);
	}

	/**
	 * Artist and video artwork gets only the medium copy.
	 */
	private ArtworkSaveResult saveArtistArtwork(byte[] artworkData, File outputFile) {
		int[] sizes = new int[] { getMediumArtworkSize(getApplicationContext()) };
		return decodeAndSaveArtwork(artworkData, outputFile, sizes, decodeOptions);
	}

	/**
	 * Decodes the bytes and hands the bitmap to saveScaledBitmaps, which takes over recycling it.
	 * A decode error, an OutOfMemoryError or a null bitmap returns a result with saved false.
	 */
	private static ArtworkSaveResult decodeAndSaveArtwork(byte[] artworkData, File outputFile, int[] sizes, BitmapFactory.Options serviceDecodeOptions) {
		ArtworkSaveResult result = new ArtworkSaveResult();
		result.saved = false;

		Bitmap bitmap = null;

		try {
			bitmap = BitmapFactory.decodeByteArray(artworkData, 0, artworkData.length, serviceDecodeOptions);
		} catch (OutOfMemoryError e) {
			Logger.error("MetadataService", "out of memory decoding artwork");
			return result;
		} catch (Exception e) {
			Logger.error("MetadataService", "error decoding artwork", e);
			return result;
		}

		if (bitmap == null) {
			Logger.error("MetadataService", "failed to decode artwork");
			return result;
		}

		return saveScaledBitmaps(bitmap, outputFile, sizes);
	}

	/**
	 * Writes the uncropped original to outputFile, takes a palette color from it, crops to a
	 * square, then writes one scaled copy per size to outputFile plus "-size". For example an
	 * 800x600 image is cropped from x=100 to 600x600, and sizes 160 and 1080 give path-160 and
	 * path-1080. saved reflects the last write attempted, stops at the first failure, and stays
	 * false for an empty sizes array. The input bitmap is recycled on every path.
	 */
	public static ArtworkSaveResult saveScaledBitmaps(Bitmap originalBitmap, File outputFile, int[] sizes) {
		ArtworkSaveResult result = new ArtworkSaveResult();
		result.saved = false;

		if (!writeBitmap(originalBitmap, outputFile)) {
			Logger.error("MetadataService", "error saving bitmap " + outputFile.getPath());

			originalBitmap.recycle();
			return result;
		}

		try {
			// dominantColor keeps its default 0 when no palette is produced or generation throws;
			// Color.BLACK means the palette had no vibrant color.
			Palette palette = Palette.generate(originalBitmap);
			if (palette != null) {
				result.dominantColor = palette.getVibrantColor(Color.BLACK);
			}
		} catch (Exception e) {
			Logger.error("MetadataService", "palette error", e);
		}

		Bitmap workingBitmap = originalBitmap;
		int originalWidth = workingBitmap.getWidth();
		int originalHeight = workingBitmap.getHeight();

		try {
			// Wide images keep the centered square of full height; for example 800x600 starts at
			// 400 - 300 = 100.
			if (originalWidth > originalHeight) {
				workingBitmap = Bitmap.createBitmap(originalBitmap,
						originalWidth / 2 - originalHeight / 2,
						0,
						originalHeight,
						originalHeight
						);

				originalBitmap.recycle();
			} else if (originalWidth < originalHeight) {
				workingBitmap = Bitmap.createBitmap(originalBitmap,
						0,
						0,
						originalWidth,
						originalWidth
						);

				originalBitmap.recycle();
			}
		} catch (OutOfMemoryError e) {
			Logger.error("MetadataService", "error cropping bitmap", e);

			originalBitmap.recycle();
			return result;
		}

		Bitmap scaledBitmap;

		for (int i = 0; i < sizes.length; i++) {
			int size = sizes[i];

			File scaledOutputFile = new File(outputFile.getPath() + "-" + String.valueOf(size));

			scaledBitmap = Bitmap.createScaledBitmap(workingBitmap, size, size, true);
			if (scaledBitmap == null) {
				Logger.error("MetadataService", "error scaling bitmap " + outputFile.getPath());
				break;
			}

			result.saved = writeBitmap(scaledBitmap, scaledOutputFile);

			// createScaledBitmap can return the source itself when no scaling is needed; it is not
			// recycled here so later sizes can still be scaled from it.
			if (scaledBitmap != workingBitmap) {
				scaledBitmap.recycle();
			}

			if (!result.saved) {
				Logger.error("MetadataService", "error saving bitmap " + outputFile.getPath());
				break;
			}
		}

		workingBitmap.recycle();

		return result;
	}


	/**
	 * Selects collections with no artwork or changed since their artwork. For each, it collects
	 * the distinct artwork paths of members, draws up to four into a 2x2 canvas at the large size,
	 * and saves it with only a medium scaled copy. A collection whose members have no artwork
	 * loses any artwork it had.
	 */
	private void processCollectionArtwork() {
		Context context = getApplicationContext();
		ContentResolver resolver = getContentResolver();
		int artworkSize = MetadataService.getLargeArtworkSize(context);
		int thumbnailSize = MetadataService.getMediumArtworkSize(context);
		Cursor collectionCursor = null;

		try {
			collectionCursor = resolver.query(
					NGMediaStore.Collection2.CONTENT_URI,
					new String[] { "_id", "Name", "ArtworkId" },
					"(ArtworkId IS NULL) OR (DateModified > ArtworkDateModified)",
					null,
					null
			);
			if (collectionCursor == null || collectionCursor.getCount() == 0) {
				return;
			}

			Cursor artworkCursor;
			Bitmap resizedArtworkBitmap;
			Bitmap tempArtworkBitmap;

			while (collectionCursor.moveToNext()) {
				long collectionId = collectionCursor.getLong(0);
				String collectionName = collectionCursor.getString(1);
				// Null when the collection has no artwork, which decides whether removeArtwork is
				// needed for empty collections.
				Long collectionArtworkId = collectionCursor.isNull(2) ? null : collectionCursor.getLong(2);
				ArtworkKey collectionArtworkKey = new ArtworkKey(ArtworkKey.ArtworkKind.Collection, collectionId);

				artworkCursor = null;

				try {
					artworkCursor = resolver.query(
							NGMediaStore.Collection2.CollectionMembers.getMembersUri(collectionId),
							new String[] { "ArtworkLocalPath" },
							"ArtworkLocalPath IS NOT NULL",
							null,
							null
					);

					if (artworkCursor == null) {
						continue;
					}

					if (artworkCursor.getCount() == 0) {
						if (collectionArtworkId != null) {
							removeArtwork(collectionArtworkKey);
						}
						continue;
					}

					ArrayList<String> paths = new ArrayList<String>();

					while (artworkCursor.moveToNext()) {
						String localPath = artworkCursor.getString(0);
						// Removes duplicates while keeping first-seen order, so several members
						// sharing an image fill only one cell.
						if (!paths.contains(localPath)) {
							paths.add(localPath);
						}
					}

					// The canvas uses the large size, while the saved copy uses only the medium
					// size.
					resizedArtworkBitmap = Bitmap.createBitmap(artworkSize, artworkSize, Bitmap.Config.ARGB_8888);
					Canvas canvas = new Canvas(resizedArtworkBitmap);
					tempArtworkBitmap = null;
					int artworkCount = 0;

					// draws a 2x2 grid; the last decoded image also fills any remaining cells
					for (int artworkIndex = 0; artworkIndex < 4; artworkIndex++) {
						// A path that fails to decode leaves the previous image in place, so that
						// image is drawn again in this cell.
						if (artworkIndex < paths.size()) {
							Bitmap decodedBitmap;

							try {
								decodedBitmap = BitmapFactory.decodeFile(paths.get(artworkIndex), decodeOptions);
							} catch (OutOfMemoryError e) {
								Logger.error("MetadataService", "out of memory decoding artwork");
								decodedBitmap = null;
							} catch (Exception e) {
								Logger.error("MetadataService", "error decoding artwork", e);
								decodedBitmap = null;
							}

							if (decodedBitmap != null) {
								if (tempArtworkBitmap != null) {
									tempArtworkBitmap.recycle();
								}

								tempArtworkBitmap = decodedBitmap;
							}
						}

						if (tempArtworkBitmap == null) {
							continue;
						}

						// With artworkSize 1080, halfSize is 540 and cell 3 covers 540,540 to
						// 1080,1080; with an odd size like 1081 the right and bottom cells are one
						// pixel larger.
						int halfSize = artworkSize / 2;

						boolean firstRow = artworkIndex < 2;
						boolean firstColumn = (artworkIndex % 2) == 0;

						int x = firstColumn ? 0 : halfSize;
						int y = firstRow ? 0 : halfSize;
						int right = firstColumn ? halfSize : artworkSize;
						int bottom = firstRow ? halfSize : artworkSize;

						canvas.drawBitmap(tempArtworkBitmap, null, new Rect(x, y, right, bottom), null);
						// Counts cells drawn, not distinct images, so zero means no member image
						// decoded at all.
						artworkCount++;
					}

					if (tempArtworkBitmap != null) {
						tempArtworkBitmap.recycle();
					}

					File outputFile = MetadataService.getArtworkFile(context, MetadataService.buildCollectionKey(collectionId, collectionName));
					int[] artworkSizes = new int[] { thumbnailSize };

					if (artworkCount == 0) {
						if (collectionArtworkId != null) {
							removeArtwork(collectionArtworkKey);
						}

						resizedArtworkBitmap.recycle();
						continue;
					}

					ArtworkSaveResult saveResult;

					saveResult = MetadataService.saveScaledBitmaps(resizedArtworkBitmap, outputFile, artworkSizes);
					resizedArtworkBitmap.recycle();

					if (saveResult.saved) {
						// The cache entry for this path is dropped before the row update, because
						// a changed image is written to the same file path and the cache would
						// otherwise keep the old one.
						ArtworkCache.getInstance(context).remove(Uri.fromFile(outputFile).toString());

						String artworkId = updateThumbnailEntryAt(outputFile, saveResult.dominantColor, System.currentTimeMillis());

						if (artworkId != null) {
							if (applyArtworkId(collectionArtworkKey, artworkId)) {
								Logger.debug("MetadataService", "applied artworkId " + artworkId + " to collection " + collectionId);
							} else {
								Logger.error("MetadataService", "failed to apply artworkId to collection " + collectionId);
							}
						}
					}
				} catch (Exception e) {
					Logger.error("MetadataService", "error generating artwork for collection " + collectionId, e);
				} finally {
					if (artworkCursor != null) {
						artworkCursor.close();
					}
				}
			}
		} finally {
			if (collectionCursor != null) {
				collectionCursor.close();
			}
		}
	}

	/**
	 * Does nothing before onCreate has set the manager; the extra carries the ArtworkKey so
	 * listeners know which item changed.
	 */
	private void notifyArtworkChanged(ArtworkKey key) {
		if (broadcastManager == null) {
			return;
		}

		Intent broadcast = new Intent("com.valreVel.artwork.changed");
		broadcast.putExtra("artwork_key", key);

		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * Writes the id, or null, to the ArtworkId column of the row matching the key's kind. It
	 * broadcasts even when no row changed, and returns true only when at least one row was
	 * updated; an unknown kind returns false without broadcasting.
	 */
	private boolean applyArtworkId(ArtworkKey key, String artworkId) {
		ContentResolver resolver = getContentResolver();

		int updateCount = 0;

		if (key.getKind() == ArtworkKey.ArtworkKind.Audio) {
			ContentValues values = new ContentValues(1);

			if (artworkId == null) {
				values.putNull("ArtworkId");
			} else {
				values.put("ArtworkId", artworkId);
			}
			updateCount = resolver.update(NGMediaStore.Media.getMediaUri(key.getId()), values, null, null);

			if (updateCount == 0) {
				Logger.error("MetadataService", "failed to update media entry " + key.getId() + " with artwork id");
			}
		} else if (key.getKind() == ArtworkKey.ArtworkKind.Album) {
			ContentValues values = new ContentValues(1);

			if (artworkId == null) {
				values.putNull("ArtworkId");
			} else {
				values.put("ArtworkId", artworkId);
			}

			updateCount = resolver.update(NGMediaStore.Album.getAlbumUri(key.getId()), values, null, null);

			if (updateCount == 0) {
				Logger.error("MetadataService", "failed to update album entry " + key.getId() + " with artwork id");
			}
		} else if (key.getKind() == ArtworkKey.ArtworkKind.Artist) {
			ContentValues values = new ContentValues(1);

			if (artworkId == null) {
				values.putNull("ArtworkId");
			} else {
				values.put("ArtworkId", artworkId);
			}

			updateCount = resolver.update(NGMediaStore.Artist.getArtistUri(key.getId()), values, null, null);

			if (updateCount == 0) {
				Logger.error("MetadataService", "failed to update artist entry " + key.getId() + " with artwork id");
			}
		} else if (key.getKind() == ArtworkKey.ArtworkKind.Collection) {
			ContentValues values = new ContentValues(2);

			if (artworkId == null) {
				values.putNull("ArtworkId");
			} else {
				values.put("ArtworkId", artworkId);
			}

			updateCount = resolver.update(NGMediaStore.Collection2.getCollectionUri(key.getId()), values, null, null);

			if (updateCount == 0) {
				Logger.error("MetadataService", "failed to update collection entry " + key.getId() + " with artwork id");
			}
		} else {
			Logger.debug("MetadataService", "unknown artwork kind: " + key.getKind());
			return false;
		}

		notifyArtworkChanged(key);

		return updateCount > 0;
	}

	/**
	 * Sets one id on every track of the album, replacing any per-track artwork; tracks are
	 * notified only when the update touched at least one row.
	 */
	private boolean updateAlbumTracksArtwork(long albumId, String artworkId) {
		ContentResolver resolver = getContentResolver();
		Context context = getApplicationContext();

		ContentValues values = new ContentValues(1);
		values.put("ArtworkId", artworkId);

		if (resolver.update(NGMediaStore.Media.CONTENT_URI, values, "AlbumId=?", new String[] { String.valueOf(albumId) }) == 0) {
			Logger.error("MetadataService", "failed to update media entries for album " + albumId + " with artwork id");
			return false;
		}

		notifyAlbumTracksChanged(context, albumId);
		return true;
	}

	/**
	 * Sends one artwork-changed broadcast per track id in the album.
	 */
	private void notifyAlbumTracksChanged(Context context, long albumId) {
		ContentQueryHelper.forEachId(context, NGMediaStore.Media.CONTENT_URI, "_id", "AlbumId=?", new String[] { String.valueOf(albumId) }, null, new ContentQueryHelper.IdCallback() {
			@Override
			public void onId(long mediaId) {
				ArtworkKey key = new ArtworkKey(ArtworkKey.ArtworkKind.Audio, mediaId);
				MetadataService.this.notifyArtworkChanged(key);
			}
		});
	}

	/**
	 * Finds the Artwork row through the key's kind-specific artwork URI, deletes that row, deletes
	 * the full-size and scaled files, evicts the cache, and notifies observers. Artist keys throw
	 * UnsupportedOperationException, which the catch below logs, so they return false. It also
	 * returns false when the lookup finds nothing or the delete does not remove exactly one row.
	 */
	private boolean removeArtwork(ArtworkKey key) {
		ContentResolver resolver = getContentResolver();
		Context context = getApplicationContext();
		int[] artworkSizes = MetadataService.getArtworkSizes(context);

		Cursor cursor = null;

		long artworkId = -1;
		String localPath = null;

		try {
			Uri uri;

			if (key.getKind() == ArtworkKey.ArtworkKind.Audio) {
				uri = NGMediaStore.Media.getArtworkUri(key.getId());
			} else if (key.getKind() == ArtworkKey.ArtworkKind.Album) {
				uri = NGMediaStore.Album.getArtworkUri(key.getId());
			} else if (key.getKind() == ArtworkKey.ArtworkKind.Collection) {
				uri = NGMediaStore.Collection2.getArtworkUri(key.getId());
			} else {
				throw new UnsupportedOperationException("unsupported kind: " + key.getKind());
			}

			if (uri != null) {
				cursor = resolver.query(
						uri,
						new String[] { "Artwork._id", "Artwork.LocalPath" },
						null,
						null,
						null
				);

				if (cursor != null && cursor.moveToNext()) {
					artworkId = cursor.getLong(0);
					localPath = cursor.getString(1);
				}
			}
		} catch (Exception e) {
			Logger.error("MetadataService", "artwork query error for " + key, e);
		} finally {
			IoUtils.closeQuietly(cursor);
		}

		// -1 is the sentinel for no row found; files are only touched after a row is known.
		if (artworkId == -1 || localPath == null) {
			Logger.debug("MetadataService", "failed to lookup artworkId and localPath for " + key);
			return false;
		}

		int rowCount = 0;

		try {
			rowCount = resolver.delete(
					NGMediaStore.Artwork.CONTENT_URI,
					"_id=?",
					new String[] { String.valueOf(artworkId) }
			);

			if (rowCount != 1) {
				Logger.debug("MetadataService", "failed to delete artwork record " + artworkId + " for " + key);
				return false;
			}
		} catch (Exception e) {
			Logger.debug("MetadataService", "error deleting artwork record " + artworkId + " for " + key, e);
			return false;
		}

		Logger.debug("MetadataService", "deleted artwork record " + artworkId + " for " + key);

		File file = new File(localPath);

		try {
			if (file.exists()) {
				file.delete();
			}

			// Scaled copies are found by the current medium and large sizes, matching the names
			// saveScaledBitmaps gave them.
			for (int i = 0; i < artworkSizes.length; i++) {
				File sizedFile = new File(file.getPath() + "-" + String.valueOf(artworkSizes[i]));
				if (sizedFile.exists()) {
					sizedFile.delete();
				}
			}
		} catch (Exception e) {
			Logger.error("MetadataService", "error deleting artwork files for " + key, e);
		}


		ArtworkCache.getInstance(context).remove(Uri.fromFile(file).toString());

		if (key.getKind() == ArtworkKey.ArtworkKind.Audio) {
			resolver.notifyChange(NGMediaStore.Media.getMediaUri(key.getId()), null);
		} else if (key.getKind() == ArtworkKey.ArtworkKind.Album) {
			resolver.notifyChange(NGMediaStore.Album.getAlbumUri(key.getId()), null);
		} else if (key.getKind() == ArtworkKey.ArtworkKind.Collection) {
			resolver.notifyChange(NGMediaStore.Collection2.getCollectionUri(key.getId()), null);
		}

		// Album removal also notifies each track, as tracks may share the album's artwork id.
		notifyArtworkChanged(key);

		if (key.getKind() == ArtworkKey.ArtworkKind.Album) {
			notifyAlbumTracksChanged(context, key.getId());
		}

		return true;
	}

	/**
	 * Builds the key's file signature from the database (track, album or artist names), then reads
	 * the image named by the "artwork_url" extra: file URLs from disk, http and https by download
	 * with "source_url" as referer, other schemes through UriReader. It then saves, evicts the
	 * cache, updates the Artwork row and applies the id, also to every track for an album. Returns
	 * true only when the id was applied.
	 */
	private boolean applyArtworkFromIntent(ArtworkKey key, Intent intent) {
		ContentResolver resolver = getContentResolver();
		Context context = getApplicationContext();

		byte[] artworkData = null;
		String artworkUrl = null;
		String mediaUrl = null;
		String signature = null;

		Cursor cursor;

		switch (key.getKind()) {
		case Audio:
			String title = null;
			String artistName = null;
			String albumTitle = null;
			long albumId = -1;
			cursor = null;

			try {
				cursor = resolver.query(
						NGMediaStore.Media.getMediaUri(key.getId()),
						new String[] { "Title", "ArtistName", "AlbumId", "AlbumName" },
						null,
						null,
						null
				);

				if (cursor == null || !cursor.moveToNext()) {
					Logger.error("MetadataService", "media query failed for mediaId=" + key.getId());
					return false;
				}

				title = cursor.getString(0);
				artistName = cursor.getString(1);
				albumId = cursor.getLong(2);
				albumTitle = cursor.getString(3);

				signature = buildAudioKey(artistName, albumTitle, title);
			} catch (Exception e) {
				Logger.error("MetadataService", "media query error", e);
			} finally {
				IoUtils.closeQuietly(cursor);
			}

			break;
		case Album:
			AlbumInfo albumInfo = MusicInfoLookup.getAlbumInfo(context, key.getId());
			if (albumInfo == null) {
				Logger.error("MetadataService", "error getting album info for albumId=" + key.getId());
				return false;
			}

			signature = buildAlbumKey(albumInfo.artist, albumInfo.title);
			break;
		case Artist:
			String artistName2 = MusicInfoLookup.getArtistName(context, key.getId());
			if (artistName2 == null) {
				Logger.error("MetadataService", "error getting artist name for artistId=" + key.getId());
				return false;
			}

			signature = buildArtistKey(artistName2);
			break;
		default:
			Logger.debug("MetadataService", "unknown artwork kind: " + key.getKind());
			return false;
		}

		if (signature == null) {
			return false;
		}

		artworkUrl = intent.getStringExtra("artwork_url");
		mediaUrl = intent.getStringExtra("source_url");

		if (artworkUrl == null) {
			Logger.error("MetadataService", "missing artworkUrl extra");
			return false;
		}

		try {
			Uri artworkUri = Uri.parse(artworkUrl);
			String artworkUriScheme = artworkUri.getScheme();

			// A URL without a scheme makes getScheme return null; the exception that follows is
			// caught below, and the empty data makes the call return false.
			if (artworkUriScheme.equals("file")) {
				artworkData = FileUtils.readFileBytes(new File(artworkUri.getPath()));
			} else if (artworkUriScheme.equals("http") || artworkUriScheme.equals("https")) {
				HttpRequest request = new HttpRequest(context, artworkUrl);
				if (mediaUrl != null) {
					request.setReferer(mediaUrl);
				}

				HttpResponse response = request.execute();

				if (response == null) {
					Logger.error("MetadataService", "artwork get returned null result");
				} else if (response.isSuccessful()) {
					artworkData = response.data;
				} else {
					Logger.error("MetadataService", "artwork get http error " + response.statusCode);
				}
			} else {
				artworkData = UriReader.readBytes(context, artworkUri);
			}
		} catch (Exception e) {
			Logger.error("MetadataService", "error getting artwork data", e);
		}

		if (artworkData == null || artworkData.length == 0) {
			Logger.error("MetadataService", "missing artworkData");
			return false;
		}

		File outputFile = MetadataService.getArtworkFile(context, signature);
		ArtworkSaveResult saveResult;

		// Artists get only the medium copy, like the artist pass; other kinds get both sizes.
		if (key.getKind() == ArtworkKey.ArtworkKind.Artist) {
			saveResult = saveArtistArtwork(artworkData, outputFile);
		} else {
			saveResult = saveArtworkForScreen(artworkData, outputFile);
		}

		if (saveResult.saved) {
			ArtworkCache.getInstance(context).remove(Uri.fromFile(outputFile).toString());

			String artworkId = updateThumbnailEntry(outputFile, saveResult.dominantColor);
			if (artworkId != null) {
				if (applyArtworkId(key, artworkId)) {
					Logger.debug("MetadataService", "artworkId=" + artworkId + " applied to key " + key);

					if (key.getKind() == ArtworkKey.ArtworkKind.Album) {
						updateAlbumTracksArtwork(key.getId(), artworkId);
					}

					return true;
				} else {
					Logger.debug("MetadataService", "applyThumbnail failed artworkId=" + artworkId + " key=" + key);
				}
			} else {
				Logger.debug("MetadataService", "updateOrCreateThumbnailEntry failed for " + outputFile.getPath());
			}
		} else {
			Logger.debug("MetadataService", "saveArtwork failed for " + outputFile.getPath());
		}

		return false;
	}

	private void markLocalSearchDate(long albumId) {
		updateAlbumSearchDate(albumId, "ArtworkLocalSearchDate");
	}

	private void markOnlineSearchDate(long albumId) {
		updateAlbumSearchDate(albumId, "ArtworkOnlineSearchDate");
	}

	private void markArtistArtworkSearchDate(long artistId) {
		updateArtistSearchDate(artistId, "ArtworkSearchDate");
	}

	private void markBiographySearchDate(long artistId) {
		updateArtistSearchDate(artistId, "BiographySearchDate");
	}

	/**
	 * Stores the current time in milliseconds; any non-null value keeps the album out of the
	 * matching pass's selection.
	 */
	private void updateAlbumSearchDate(long albumId, String column) {
		ContentValues values = new ContentValues(1);
		values.put(column, System.currentTimeMillis());

		try {
			if (getContentResolver().update(NGMediaStore.Album.getAlbumUri(albumId), values, null, null) == 0) {
				Logger.error("MetadataService", "failed to update album entry " + albumId + " with artwork search date");
			}
		} catch (Exception e) {
			Logger.error("MetadataService", "updateAlbumArtworkSearchDate error", e);
		}
	}

	/**
	 * Works like updateAlbumSearchDate but on the artist row; failures are only logged.
	 */
	private void updateArtistSearchDate(long artistId, String column) {
		ContentValues values = new ContentValues(1);
		values.put(column, System.currentTimeMillis());

		try {
			if (getContentResolver().update(NGMediaStore.Artist.getArtistUri(artistId), values, null, null) == 0) {
				Logger.error("MetadataService", "failed to update artist entry " + artistId + " with search date");
			}
		} catch (Exception e) {
			Logger.error("MetadataService", "updateArtistSearchDate error", e);
		}
	}

	/**
	 * Returns null for no results or no acceptable match. Otherwise it returns the download
	 * response even when it failed, so the caller must check isSuccessful.
	 */
	private HttpResponse downloadBestArtwork(Context context, ArrayList<AlbumSearchResult> searchResults, String albumTitle, String strippedAlbumTitle, String albumArtist) {
		if (searchResults == null || searchResults.size() == 0) {
			return null;
		}

		AlbumSearchResult bestResult = selectBestAlbumMatch(searchResults, albumTitle, strippedAlbumTitle, albumArtist);
		if (bestResult == null) {
			return null;
		}

		HttpResponse response = new HttpRequest(context, bestResult.artworkUrl).execute();
		if (response == null) {
			Logger.error("MetadataService", "artwork get returned null result for " + bestResult.artworkUrl);
		} else if (!response.isSuccessful()) {
			Logger.error("MetadataService", "artwork get http error " + response.statusCode + " for " + bestResult.artworkUrl);
		}

		return response;
	}

	/**
	 * Creates parent directories, writes a JPEG at quality 75, and returns true only when compress
	 * reports success; the stream is closed on every path.
	 */
	private static boolean writeBitmap(Bitmap bitmap, File outputFile) {
		boolean saved = false;
		FileOutputStream os = null;

		try {
			outputFile.getParentFile().mkdirs();
			os = new FileOutputStream(outputFile);
			saved = bitmap.compress(Bitmap.CompressFormat.JPEG, 75, os);
		} catch (Exception e) {
			Logger.error("MetadataService", "failed to write bitmap file", e);
		} finally {
			if (os != null) {
				try {
					os.close();
				} catch (Exception e) {
					Logger.error("MetadataService", "error closing stream", e);
				}
			}
		}

		return saved;
	}

	/**
	 * A title matches when equal ignoring case, equal after stripAlbumSuffix, or within edit
	 * distance 3; an artist matches when equal or within distance 2, and "Various Artists" results
	 * pass regardless of artist. Exact title matches go to the front. If nothing passes, results
	 * whose name and artist contain the stripped title and artist are used instead.
	 */
	public static ArrayList<AlbumSearchResult> filterAlbumMatches(ArrayList<AlbumSearchResult> searchResults, String strippedAlbumTitle, String albumArtist) {
		ArrayList<AlbumSearchResult> matches = new ArrayList<AlbumSearchResult>();
		String altAlbumTitle = stripAlbumSuffix(strippedAlbumTitle);

		for (AlbumSearchResult searchResult : searchResults) {
			boolean albumTitleMatch = true;
			boolean artistMatch = true;

			if (!strippedAlbumTitle.equalsIgnoreCase(searchResult.albumName) 
					&& !altAlbumTitle.equalsIgnoreCase(MetadataService.stripAlbumSuffix(searchResult.albumName)) 
					&& VersionUtils.levenshteinDistance(strippedAlbumTitle, searchResult.albumName) > 3) {
				albumTitleMatch = false;
			}

			if (albumTitleMatch) {
				if (!albumArtist.equalsIgnoreCase(searchResult.artistName) && VersionUtils.levenshteinDistance(albumArtist, searchResult.artistName) > 2) {
					artistMatch = false;
				}
			}

			if (!albumTitleMatch || (!artistMatch && !"Various Artists".equalsIgnoreCase(searchResult.artistName))) {
				continue;
			}

			if (strippedAlbumTitle.equalsIgnoreCase(searchResult.albumName)) {
				matches.add(0, searchResult);
			} else {
				matches.add(searchResult);
			}

		}

		if (matches.size() == 0) {
			for (AlbumSearchResult searchResult : searchResults) {
				if (searchResult.albumName.toLowerCase().indexOf(strippedAlbumTitle.toLowerCase()) != -1 && searchResult.artistName.toLowerCase().indexOf(albumArtist.toLowerCase()) != -1) {
					matches.add(searchResult);
				}
			}
		}

		return matches;
	}

	/**
	 * Returns the first result passing the title and artist checks, unless a later passing result
	 * has exactly the full title, which replaces it and ends the search. For example, with title
	 * "Night Songs" and results "Night Songs (Live)" then "Night Songs", the first passes through
	 * its stripped form and the second replaces it.
	 */
	public static AlbumSearchResult selectBestAlbumMatch(ArrayList<AlbumSearchResult> searchResults, String albumTitle, String strippedAlbumTitle, String albumArtist) {
		AlbumSearchResult bestMatch = null;
		boolean exactMatch = false;

		for (AlbumSearchResult match : searchResults) {
			exactMatch = albumTitle.equalsIgnoreCase(match.albumName);

			if (!exactMatch
					&& !strippedAlbumTitle.equalsIgnoreCase(MetadataService.stripAlbumSuffix(match.albumName))
					&& VersionUtils.levenshteinDistance(albumTitle, match.albumName) > 3) {
				continue;
			}

			if (albumArtist.equalsIgnoreCase(match.artistName) || VersionUtils.levenshteinDistance(albumArtist, match.artistName) <= 2) {
				if (bestMatch == null || exactMatch) {
					bestMatch = match;

					if (exactMatch) {
						break;
					}
				}
			}
		}

		return bestMatch;
	}

	/**
	 * Searches albums without artwork, skipping ones already searched online unless forceRefresh
	 * is set. ITunesClient results are tried first and LastFmClient results only if that download
	 * failed. A saved image goes to the album and to every track of the album.
	 */
	private void processAlbumsOnline(boolean forceRefresh) {
		Context context = getApplicationContext();

		// In LIMITED_MODE with downloading turned off, it returns without setting the postponed
		// flag, unlike the check below.
		if (App.LIMITED_MODE && !SettingsUtils.getDownloadArtwork(context)) {
			return;
		}

		if (!SettingsUtils.shouldDownloadArtwork(context)) {
			AppPrefs.putBoolean(context, "AlbumArtworkPostponed", true);
			return;
		}

		Cursor cursor = null;

		try {
			ContentResolver resolver = getContentResolver();

			String selection;

			if (forceRefresh) {
				selection = "ArtworkId IS NULL";
			} else {
				selection = "ArtworkId IS NULL" 
						+ " AND ArtworkOnlineSearchDate IS NULL";
			}

			cursor = resolver.query(
					NGMediaStore.Album.CONTENT_URI,
					albumProjection,
					selection,
					null,
					NGMediaStore.Album.DEFAULT_SORT_ORDER
			);

			if (cursor != null) {
				int totalCount = cursor.getCount();
				boolean showProgress = totalCount > 10;

				Logger.debug("MetadataService", "processing " + cursor.getCount() + " albums (online)");

				for (int count = 1; cursor.moveToNext(); count++) {
					if (showProgress) {
						setStatus(count, totalCount, true);
					}

					long albumId = cursor.getLong(0);
					String albumTitle = cursor.getString(2);
					String albumArtist = cursor.getString(1);

					boolean invalidAlbum = "<unknown>".equals(albumTitle) || "<unknown>".equals(albumArtist);
					boolean invalidSize = albumTitle.length() > 100 || albumArtist.length() > 100;

					// Placeholder names and names over 100 characters are marked searched without
					// any request.
					if (invalidAlbum || invalidSize) {
						markOnlineSearchDate(albumId);
						continue;
					}

					String strippedAlbumTitle = MetadataService.stripAlbumSuffix(albumTitle);

					Logger.debug("MetadataService", "processing album " + albumId + " title=[" + albumTitle + "] artist=[" + albumArtist + "] strippedAlbumTitle=[" + strippedAlbumTitle + "]");

					HttpResponse artworkDownloadResponse = null;

					// The search uses the title only; the artist is only used when picking the
					// best match.
					ArrayList<AlbumSearchResult> iTunesSearchResults = ITunesClient.searchItunesAlbums(context, albumTitle);
					artworkDownloadResponse = downloadBestArtwork(context, iTunesSearchResults, albumTitle, strippedAlbumTitle, albumArtist);

					if (artworkDownloadResponse == null || !artworkDownloadResponse.isSuccessful()) {
						ArrayList<AlbumSearchResult> lastFmSearchResults = LastFmClient.searchAlbums(context, albumTitle);
						artworkDownloadResponse = downloadBestArtwork(context, lastFmSearchResults, albumTitle, strippedAlbumTitle, albumArtist);
					}

					if (artworkDownloadResponse != null && artworkDownloadResponse.isSuccessful()) {
						// The key uses artist then title, the same order as buildAlbumKey's
						// parameters.
						String signature = buildAlbumKey(albumArtist, albumTitle);
						File outputFile = MetadataService.getArtworkFile(context, signature);

						ArtworkSaveResult saveResult = saveArtworkForScreen(artworkDownloadResponse.data, outputFile);
						if (saveResult.saved) {
							String artworkId = updateThumbnailEntry(outputFile, saveResult.dominantColor);

							if (artworkId != null) {
								Logger.debug("MetadataService", String.format("assigned artworkId %s to saved artwork %s (albumArtist=%s | albumTitle=%s)",
										artworkId,
										signature,
										albumArtist,
										albumTitle));

								if (applyArtworkId(new ArtworkKey(ArtworkKey.ArtworkKind.Album, albumId), artworkId)) {
									Logger.debug("MetadataService", "applied artworkId " + artworkId + " to albumId " + albumId);
								}

								updateAlbumTracksArtwork(albumId, artworkId);
							}
						}
					}

					// The break comes before markOnlineSearchDate, so this album stays unmarked
					// and is searched again next time if it still has no artwork.
					if (!SettingsUtils.shouldDownloadArtwork(context)) {
						AppPrefs.putBoolean(context, "AlbumArtworkPostponed", true);
						break;
					}

					markOnlineSearchDate(albumId);
				}
			}
		} catch (Exception e) {
			Logger.error("MetadataService", "error processing albums (online)", e);
		} finally {
			if (cursor != null) {
				try {
					cursor.close();
				} catch (Exception ex) {
					Logger.error("MetadataService", "error closing album cursor", ex);
				}
			}
		}
	}

	/**
	 * Tried in this order by findAlbumArtworkId, combined with each extension in imageExtensions.
	 */
	private static String[] coverFileNames = new String[] { "albumart", "folder", "cover", "front" };
	private static String[] imageExtensions = new String[] { "jpg", "jpeg", "png" };

	public MetadataService() {
		// Names the worker thread IntentService creates for onHandleIntent.
		super("MetadataWorker");
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// A 128 KiB temp buffer is shared by every decode; if it cannot be allocated the field
		// stays null and decodes fall back to their own buffers. inScaled false decodes at the
		// image's real pixel size.
		if (decodeOptions == null) {
			decodeOptions = new BitmapFactory.Options();

			try {
				decodeOptions.inTempStorage = new byte[128 * 1024]; 
			} catch (OutOfMemoryError e) {
				Logger.error("MetadataService", "BitmapOptions OOM");
			}

			decodeOptions.inInputShareable = true;
			decodeOptions.inPurgeable = true;
			decodeOptions.inScaled = false;
		}

		broadcastManager = LocalBroadcastManager.getInstance(getApplicationContext());
	}

	@Override
	public void onDestroy() {
		// Dropped so the temp buffer can be freed once the service stops.
		decodeOptions = null;
		super.onDestroy();
	}

	public static String getArtworkDirectory(Context context) {
		return new File(FileUtils.getStorageDir(context), "artwork").getPath();
	}

	/**
	 * Holds a partial wake lock for the whole action so work continues with the screen off, and
	 * creates the artwork directory before any pass writes into it. The album download action
	 * skips cleanup and the embedded pass in LIMITED_MODE and takes forceRefresh from the "force"
	 * extra. The update and remove actions need an ArtworkKey in "artwork_key". Unknown actions do
	 * nothing.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			Logger.error("MetadataService", "null intent");
			return;
		}

		String action = intent.getAction();

		Context context = getApplicationContext();

		PowerManager powerManager = (PowerManager)getSystemService(Context.POWER_SERVICE);
		PowerManager.WakeLock lock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MetadataService");
		lock.acquire();

		try {
			File artworkDir = new File(getArtworkDirectory(context));
			if (!artworkDir.exists()) {
				artworkDir.mkdirs();
			}
		} catch (Exception e) {
			Logger.error("MetadataService", "error creating artwork folder", e);
		}

		try {
			if ("com.valreVel.generateMediaArtwork".equals(action)) {
				processMediaArtwork();
			} else if ("com.valreVel.generateCollectionArtwork".equals(action)) {
				processCollectionArtwork();
			} else if ("com.valreVel.artistArtBio.download".equals(action)) {
				processArtistArtBio();
			} else if ("com.valreVel.albumArtwork.download".equals(action)) {
				boolean forceRefresh = intent.getBooleanExtra("force", false);

				if (!App.LIMITED_MODE) {
					processAlbumsEmbedded(cleanupMissingArtwork());
				}

				processAlbumsOnline(forceRefresh);

				clearStatus();
			} else if ("com.valreVel.artwork.update".equals(action)) {
				ArtworkKey key = intent.getParcelableExtra("artwork_key");
				if (key == null) {
					Logger.error("MetadataService", "missing artwork key");
				} else {
					applyArtworkFromIntent(key, intent);
				}
			} else if ("com.valreVel.artwork.remove".equals(action)) {
				ArtworkKey key = intent.getParcelableExtra("artwork_key");
				if (key == null) {
					Logger.error("MetadataService", "missing artwork key");
				} else {
					removeArtwork(key);
				}
			}
		} catch (OutOfMemoryError e) {
			Logger.error("MetadataService", "OOM processing action " + action, e);
		} catch (Exception e) {
			Logger.error("MetadataService", "error processing action " + action, e);
		}

		lock.release();
	}

	/**
	 * Filled by parseArtistInfo; imageUrl and biography stay null when the response has no usable
	 * value.
	 */
	public static class ArtistInfo {
		public String name;
		public String imageUrl;
		public String biography;

		public ArtistInfo(String name) {
			this.name = name;
		}
	}

	/**
	 * saved is the result of the last file write; dominantColor is the vibrant color, Color.BLACK
	 * when the palette has none, or 0 if no palette was made.
	 */
	public static class ArtworkSaveResult {
		public boolean saved;
		public int dominantColor;
	}

	/**
	 * progress is the 1-based index of the album being processed, total the album count, and
	 * online tells which album pass is running.
	 */
	public static class ArtworkStatus {
		public int progress;
		public int total;
		public boolean online;

		public ArtworkStatus() {}

		public ArtworkStatus(ArtworkStatus other) {
			progress = other.progress;
			total = other.total;
			online = other.online;
		}
	}

	/**
	 * artworkUrl is the large image to download; thumbnailUrl is a smaller form of the same image.
	 */
	public static class AlbumSearchResult {
		public String albumName;
		protected String artistName;
		public String artworkUrl;
		public String thumbnailUrl;
	}

	/**
	 * Searches albums by title; the base URL comes from the "itunes.url" system property or the
	 * bytes below.
	 */
	public static class ITunesClient {
		/**
		 * UTF-8 bytes of the default base URL, used when the property is not set.
		 */
		private static final byte[] baseUrlBytes = { 104, 116, 116, 112, 115, 58, 47, 47, 105, 116, 117, 110, 101, 115, 46, 97, 112,
				112, 108, 101, 46, 99, 111, 109, 47 };

		/**
		 * Returns the parsed list, which may be empty, on success, and null on an error response
		 * or any exception.
		 */
		public static ArrayList<AlbumSearchResult> searchItunesAlbums(Context context, String albumTitle) {
			try {
				MultiValueMap<String, String> args = MultiValueMap.create();
				args.put("media", "music");
				args.put("entity", "album");
				args.put("attribute", "albumTerm");
				args.put("term", albumTitle);

				// "itunes.url" points the lookup at a local stand-in
				HttpResponse response = new HttpRequest(context, System.getProperty("itunes.url", new String(baseUrlBytes, "UTF-8"))).execute("search", args);
				if (response == null) {
					Logger.error("MetadataService", "search returned null result");
				} else if (response.isSuccessful()) {
					return parseItunesAlbums(response.getText());
				} else {
					Logger.error("MetadataService", "search http error " + response.statusCode);
					if (response.data != null) {
						Logger.error("MetadataService", "response: " + response.data);
					}
				}
			} catch (Exception e) {
				Logger.error("MetadataService", "search error", e);
			}
			return null;
		}

		/**
		 * Keeps only entries whose artworkUrl100 contains "100x100", rewriting it to 1200x1200 for
		 * the artwork and 500x500 for the thumbnail, so "a/100x100/b" becomes "a/1200x1200/b". A
		 * missing key in any entry throws and fails the whole parse.
		 */
		private static ArrayList<AlbumSearchResult> parseItunesAlbums(String responseJson) throws JSONException {
			JSONArray entries = new JSONObject(responseJson).optJSONArray("results");
			if (entries == null) {
				return null;
			}

			JSONObject entry;

			String albumName;
			String artistName;
			String baseUrl;

			ArrayList<AlbumSearchResult> results = new ArrayList<AlbumSearchResult>();

			for (int i = 0; i < entries.length(); i++) {
				entry = entries.getJSONObject(i);

				albumName = entry.getString("collectionName");
				artistName = entry.getString("artistName");
				baseUrl = entry.getString("artworkUrl100");

				if (baseUrl.indexOf("100x100") != -1) {
					AlbumSearchResult searchResult = new AlbumSearchResult();
					searchResult.albumName = albumName;
					searchResult.artistName = artistName;
					searchResult.artworkUrl = baseUrl.replace("100x100", "1200x1200");
					searchResult.thumbnailUrl = baseUrl.replace("100x100", "500x500");
					results.add(searchResult);
				}
			}

			return results;
		}
	}

	/**
	 * Looks up an artist's id with an authorized search, then lists that artist's image URLs.
	 */
	public static class DiscogsClient {

		/**
		 * Returns the id of the first result that matches by any of three rules: edit distance 3
		 * or less; a name starting with "the " equal to the title without it, e.g. "The Band" and
		 * "Band"; or a name with " & " split into two parts that both appear in the title. Returns
		 * null on failure.
		 */
		private static String searchArtistId(Context context, String artistName) {
			try {
				// "discogs.url" points the lookup at a local stand-in; the hidden address stays hidden
				String discogsApiBaseUrl = System.getProperty("discogs.url", new String(ByteCodec.decode("java.util.Arrays".getBytes("UTF-8"), Base64.decode("E7ndRV+/NgXUeMrdhAacH9dUVCeo+Vr7xGTsZ4oAuK8=", Base64.DEFAULT)), "UTF-8"));
				String discoService = new String(ByteCodec.decode("java.util.Arrays".getBytes("UTF-8"), Base64.decode("cJfUhVbkj7v2drpp84+EKVUYsR6iU2ZqY1L0Ypt3+ho=", Base64.DEFAULT)), "UTF-8");
				String discoServiceKey = new String(ByteCodec.decode("java.util.Arrays".getBytes("UTF-8"), Base64.decode("xiPJ3doTRyYfnrVBR50N0YgzcD+sNaEb06TbrwXQdbfYj7Tanb2F1mXShhoQ3M81", Base64.DEFAULT)), "UTF-8");

				MultiValueMap<String, String> args = MultiValueMap.create();
				args.put("q", artistName);
				args.put("type", "artist");

				HttpRequest httpGet = new HttpRequest(context, discogsApiBaseUrl);
				httpGet.setAuthorization(String.format("Discogs key=%s, secret=%s", discoService, discoServiceKey));
				HttpResponse response = httpGet.execute("database/search", args);

				if (response == null || !response.isSuccessful()) {
					Logger.error("MetadataService", "artist search error" + ((response != null) ? " " + response.statusCode : "") + " on artistName=" + artistName);
					return null;
				}

				JSONObject json = new JSONObject(response.getText());
				JSONArray results = json.getJSONArray("results");

				for (int i = 0; i < results.length(); i++) {
					JSONObject result = results.getJSONObject(i);
					String title = result.getString("title");

					if (VersionUtils.levenshteinDistance(artistName, title) <= 3) {
						return result.getString("id");
					}

					if (artistName.toLowerCase().startsWith("the ") && title.equalsIgnoreCase(artistName.substring(4))) {
						return result.getString("id");
					}

					if (artistName.indexOf(" & ") != -1) {
						// Splitting on "&" leaves the spaces, which the trims below remove before
						// the contains checks.
						String[] names = artistName.split("&");
						if (names.length == 2 && title.indexOf(names[0].trim()) != -1 && title.indexOf(names[1].trim()) != -1) {
							return result.getString("id");
						}
					}
				}
			} catch (Exception e) {
				Logger.error("MetadataService", "artist search error", e);
			}

			return null;
		}

		/**
		 * Returns the "uri" of every image in the artist record, in order, or null when no id was
		 * found, the request fails, or there are no images.
		 */
		public static ArrayList<String> getArtistImageUrls(Context context, String artistName) {
			String artistId = searchArtistId(context, artistName);

			if (artistId == null) {
				return null;
			}

			try {
				// "discogs.url" points the lookup at a local stand-in; the hidden address stays hidden
				String discogsApiBaseUrl = System.getProperty("discogs.url", new String(ByteCodec.decode("java.util.Arrays".getBytes("UTF-8"), Base64.decode("E7ndRV+/NgXUeMrdhAacH9dUVCeo+Vr7xGTsZ4oAuK8=", Base64.DEFAULT)), "UTF-8"));
				String discoService = new String(ByteCodec.decode("java.util.Arrays".getBytes("UTF-8"), Base64.decode("cJfUhVbkj7v2drpp84+EKVUYsR6iU2ZqY1L0Ypt3+ho=", Base64.DEFAULT)), "UTF-8");
				String discoServiceKey = new String(ByteCodec.decode("java.util.Arrays".getBytes("UTF-8"), Base64.decode("xiPJ3doTRyYfnrVBR50N0YgzcD+sNaEb06TbrwXQdbfYj7Tanb2F1mXShhoQ3M81", Base64.DEFAULT)), "UTF-8");

				HttpRequest request = new HttpRequest(context, discogsApiBaseUrl);
				request.setAuthorization(String.format("Discogs key=%s, secret=%s", discoService, discoServiceKey));

				HttpResponse response = request.execute("artists/" + artistId);
				if (response == null || !response.isSuccessful()) {
					Logger.error("MetadataService", "artist info error" + ((response != null) ? " " + response.statusCode : "") + " on artistName=" + artistName);
					return null;
				}

				JSONArray images = new JSONObject(response.getText()).optJSONArray("images");
				if (images == null || images.length() <= 0) {
					return null;
				}

				ArrayList<String> imageUrls = new ArrayList<String>();

				for (int i = 0; i < images.length(); i++) {
					imageUrls.add(images.getJSONObject(i).getString("uri"));
				}

				return imageUrls;
			} catch (Exception e) {
				Logger.error("MetadataService", "artist info error", e);
			}

			return null;
		}
	}

	/**
	 * Album search, artist info and placeholder detection; the base URL comes from the
	 * "lastfm.url" system property or an encoded default.
	 */
	public static class LastFmClient {

		/**
		 * Returns the parsed album matches for the title, or null on an error response or any
		 * exception.
		 */
		public static ArrayList<AlbumSearchResult> searchAlbums(Context context, String albumTitle) {
			try {
				// "lastfm.url" points the lookup at a local stand-in; the hidden address stays hidden
				String lastFmApiBaseUrl = System.getProperty("lastfm.url", new String(ByteCodec.decode("android.net.http".getBytes("UTF-8"), Base64.decode("XA/tE2aAf4URXU0AObJdh+3jgffFaVzlKZUpY16w7vyXgXKHnd+wu60+5HLPRlao", Base64.DEFAULT)), "UTF-8"));
				String lastFmApiKey = new String(ByteCodec.decode("android.net.http".getBytes("UTF-8"), Base64.decode("raVUjYtL2xC+GMwihJMvhLFKoiM+sjNiwTYCbLWxKWWcZciyTIU5/KA5b5WS+Ol0", Base64.DEFAULT)), "UTF-8");

				MultiValueMap<String, String> args = MultiValueMap.create();
				args.put(new String(Base64.decode("YXBpX2tleQ", Base64.DEFAULT), "UTF-8"), lastFmApiKey);
				args.put(new String(Base64.decode("Zm9ybWF0", Base64.DEFAULT), "UTF-8"), "json");
				args.put(new String(Base64.decode("bWV0aG9k", Base64.DEFAULT), "UTF-8"), "album.search");
				args.put(new String(Base64.decode("YWxidW0", Base64.DEFAULT), "UTF-8"), albumTitle);

				HttpResponse response = new HttpRequest(context, lastFmApiBaseUrl).execute("", args);
				if (response == null) {
					Logger.error("MetadataService", "search returned null result");
				} else if (response.isSuccessful()) {
					return parseAlbumMatches(response.getText());
				} else {
					Logger.error("MetadataService", "search http error " + response.statusCode);
					if (response.data != null) {
						Logger.error("MetadataService", "response: " + response.data);
					}
				}
			} catch (Exception e) {
				Logger.error("MetadataService", "search error", e);
			}
			return null;
		}

		/**
		 * A non-empty mBid is sent instead of the artist name. The raw response is returned even
		 * when unsuccessful, and null only when building or sending the request throws.
		 */
		public static HttpResponse fetchArtistInfo(Context context, String artistName, String mBid) {
			try {
				// "lastfm.url" points the lookup at a local stand-in; the hidden address stays hidden
				String lastFmApiBaseUrl = System.getProperty("lastfm.url", new String(ByteCodec.decode("android.net.http".getBytes("UTF-8"), Base64.decode("XA/tE2aAf4URXU0AObJdh+3jgffFaVzlKZUpY16w7vyXgXKHnd+wu60+5HLPRlao", Base64.DEFAULT)), "UTF-8"));
				String lastFmApiKey = new String(ByteCodec.decode("android.net.http".getBytes("UTF-8"), Base64.decode("raVUjYtL2xC+GMwihJMvhLFKoiM+sjNiwTYCbLWxKWWcZciyTIU5/KA5b5WS+Ol0", Base64.DEFAULT)), "UTF-8");
				String lastFmApiMethod = new String(ByteCodec.decode("android.net.http".getBytes("UTF-8"), Base64.decode("5CIC8DSEomPlVzNgCkSd2A", Base64.DEFAULT)), "UTF-8");

				MultiValueMap<String, String> args = MultiValueMap.create();
				args.put(new String(Base64.decode("YXBpX2tleQ", Base64.DEFAULT), "UTF-8"), lastFmApiKey);
				args.put(new String(Base64.decode("Zm9ybWF0", Base64.DEFAULT), "UTF-8"), "json");
				args.put(new String(Base64.decode("bWV0aG9k", Base64.DEFAULT), "UTF-8"), lastFmApiMethod);

				if (!TextUtils.isEmpty(mBid)) {
					args.put(new String(Base64.decode("bWJpZA", Base64.DEFAULT), "UTF-8"), mBid);
				} else {
					args.put(new String(Base64.decode("YXJ0aXN0", Base64.DEFAULT), "UTF-8"), artistName);
				}

				return new HttpRequest(context, lastFmApiBaseUrl).execute("", args);
			} catch (Exception e) {
				Logger.error("MetadataService", "search error", e);
			}
			return null;
		}

		/**
		 * Combines fetchArtistInfo and parseArtistInfo, returning null on any failure.
		 */
		public static ArtistInfo getArtistInfo(Context context, String artistName) {
			try {
				HttpResponse response = fetchArtistInfo(context, artistName, null);

				if (response != null && response.isSuccessful()) {
					return parseArtistInfo(response.getText());
				} else {
					Logger.error("MetadataService", "artist search error" + ((response != null) ? " " + response.statusCode : "") + " on artistName=" + artistName);
				}
			} catch (Exception e) {
				Logger.error("MetadataService", "get artist info error", e);
			}

			return null;
		}

		/**
		 * Takes the first image entry sized "mega" and keeps its URL only when non-empty and not a
		 * placeholder; the loop stops at that entry either way. The bio summary is turned from
		 * HTML into plain text, then cut at the first place of each encoded marker and trimmed. A
		 * missing "name", "image" or "bio" key throws to the caller.
		 */
		public static ArtistInfo parseArtistInfo(String responseJson) throws UnsupportedEncodingException, JSONException {
			JSONObject json = new JSONObject(responseJson);

			JSONObject artistObj = json.optJSONObject("artist");
			if (artistObj == null) {
				return null;
			}

			String name = artistObj.getString("name");

			ArtistInfo artistInfo = new ArtistInfo(name);
			JSONArray images = artistObj.getJSONArray("image");

			if (images != null) {
				JSONObject image;
				String imageSize;
				String imageUrl;

				for (int i = 0; i < images.length(); i++) {
					image = images.getJSONObject(i);

					imageSize = image.getString("size");

					if (imageSize != null && "mega".equalsIgnoreCase(imageSize)) {
						imageUrl = image.getString("#text");
						if (!TextUtils.isEmpty(imageUrl) && !isPlaceholderUrl(imageUrl)) {
							artistInfo.imageUrl = imageUrl;
						}

						break;
					}
				}
			}

			JSONObject bio = artistObj.getJSONObject("bio");
			if (bio != null) {
				String summary = bio.getString("summary");

				if (!TextUtils.isEmpty(summary)) {
					summary = Html.fromHtml(summary).toString().trim();

					if (!TextUtils.isEmpty(summary)) {
						String extraContent[] = new String[] { "UmVhZCBtb3JlIGFib3V0", "IG9uIExhc3QuZm0", "aHR0cDovL3d3dy5teXNwYWNlLg", "d3d3Lm15c3BhY2Uu" };
						for (int i = 0; i < extraContent.length; i++) {
							int extraContentIndex = summary.indexOf(new String(Base64.decode(extraContent[i], Base64.DEFAULT), "UTF-8"));
							if (extraContentIndex != -1) {
								summary = summary.substring(0, extraContentIndex).trim();
							}
						}

						// When this marker is found, the word just before it is also dropped by
						// cutting at the last space.
						int markerIndex = summary.indexOf(new String(Base64.decode("IG9uIExhc3QuZm0", Base64.DEFAULT), "UTF-8"));
						if (markerIndex != -1) {
							summary = summary.substring(0, markerIndex).trim();

							markerIndex = summary.lastIndexOf(" ");
							if (markerIndex != -1) {
								summary = summary.substring(0, markerIndex).trim();
							}
						}

						artistInfo.biography = summary;
					}
				}
			}

			return artistInfo;
		}

		/**
		 * "albummatches" that is not an object gives an empty list, and an "album" value holding a
		 * single object is wrapped into an array. For each album it takes the URL of the "large"
		 * image, or of the last image when none is large, and skips albums with no URL.
		 */
		private static ArrayList<AlbumSearchResult> parseAlbumMatches(String responseJson) throws JSONException {
			JSONObject json = new JSONObject(responseJson);

			JSONObject results = json.getJSONObject("results");
			if (results == null) {
				return null;
			}

			Object albumMatchesObject = (results != null) ? results.get("albummatches") : null;
			if (albumMatchesObject == null) {
				return null;
			}

			ArrayList<AlbumSearchResult> results2 = new ArrayList<AlbumSearchResult>();

			if (!(albumMatchesObject instanceof JSONObject)) {
				return results2;
			}

			JSONObject albumMatches = (JSONObject)albumMatchesObject;
			JSONArray albums = albumMatches.optJSONArray("album");

			if (albums == null) {
				JSONObject albumObject2 = albumMatches.optJSONObject("album");

				if (albumObject2 != null) {
					albums = new JSONArray().put(albumObject2);
				}
			}

			if (albums == null) {
				return results2;
			}

			JSONArray images;

			String albumName;
			String artistName;
			String imageUrl;
			String baseUrl;
			JSONObject imageObject;
			JSONObject albumObject;
			for (int i = 0; i < albums.length(); i++) {
				albumObject = albums.getJSONObject(i);

				albumName = albumObject.getString("name");
				artistName = albumObject.getString("artist");

				images = albumObject.getJSONArray("image");

				imageUrl = null;
				for (int j = 0; j < images.length(); j++) {
					imageObject = images.getJSONObject(j);
					imageUrl = imageObject.getString("#text");
					if ("large".equals(imageObject.getString("size"))) {
						break;
					}
				}

				if (TextUtils.isEmpty(imageUrl)) {
					continue;
				}

				baseUrl = imageUrl;

				// The segment after "/serve/" is replaced by "_" to form the artwork URL, e.g.
				// "x/serve/174s/a.png" becomes "x/serve/_/a.png"; the unchanged URL becomes the
				// thumbnail.
				int serveMarkerPos = baseUrl.indexOf("/serve/");
				if (serveMarkerPos != -1) {
					int startOfSize = serveMarkerPos + 7;
					int pos = baseUrl.indexOf("/", startOfSize);
					baseUrl = baseUrl.substring(0, startOfSize) + "_" + baseUrl.substring(pos);
				}

				AlbumSearchResult searchResult = new AlbumSearchResult();
				searchResult.albumName = albumName;
				searchResult.artistName = artistName;
				searchResult.artworkUrl = baseUrl;
				searchResult.thumbnailUrl = imageUrl;
				results2.add(searchResult);
			}

			return results2;
		}

		/**
		 * Paired by index with knownSizes; an image is a placeholder only when both values at the
		 * same index match.
		 */
		private static String[] knownHashes = new String[] { "8e26ecec71228ee1ceb40a5c430a0b1e", "73083c9b3b4868dc3902926c7fe002ef", "f9d0268de2505d4b5e3becb5225853f9", "1c117ac7c5303f4a273546e0965c5573", "688720ac7373d5940c2600fa74021237", "573e957e111f4ff846fbd6cf241c2bbd", "25117295004fc0f61704da1e43c711da", "5eaf791093bdb8eb07d5d8ec006841d9", "ad954f81de9e9ece5a3934c5a19673f2", "1b0824367ccdc61b135ae5e8eadb5cee" };
		private static int[] knownSizes = new int[] { 29630, 26593, 13502, 13068, 53058, 88145, 89495, 34292, 28578, 29271 };

		/**
		 * Hashes the data, then looks for an index where both the byte length and the hash match.
		 */
		public static boolean isPlaceholderImage(byte[] data) {
			String hash = ByteCodec.hash(data);

			for (int i = 0; i < knownSizes.length; i++) {
				if (knownSizes[i] == data.length && knownHashes[i].equals(hash)) {
					return true;
				}
			}

			return false;
		}

		/**
		 * Looks for the markers only after the last slash, ignoring case, so "a/b/IMG+clean.png"
		 * matches "+clean"; a URL with no slash is never a placeholder.
		 */
		private static boolean isPlaceholderUrl(String imageUrl) {
			int slashPos = imageUrl.lastIndexOf("/");
			if (slashPos == -1) {
				return false;
			}

			String markers[] = new String[] { "+clean", "statsclean", "_bad_tag" };
			String imageUrlLowercase = imageUrl.toLowerCase();

			for (int i = 0; i < markers.length; i++) {
				if (imageUrlLowercase.indexOf(markers[i], slashPos) != -1) {
					return true;
				}
			}

			return false;
		}
	}

	/**
	 * Thrown by findAlbumArtworkId when an album's artwork needs data that cannot be fetched now;
	 * processAlbumsEmbedded catches it and postpones the album.
	 */
	static class MissingDataException extends Exception {
		public MissingDataException() {
			super("no data");
		}
	}
}
