/*
 * Defines the content URIs of the podcast provider and a media domain that turns one episode row
 * into playable metadata and writes playback state back to that row. One authority, picked from
 * two build flags, is the base of every URI helper here. Domain.getItem queries six columns for an
 * episode id and builds metadata whose media id is "authority:id". It wraps that metadata in a
 * PodcastItem bound to the id, and the item looks up its stream location only when getUri is
 * called. The setters each change single columns, and success means exactly one row was updated.
 * Episode ids are cast to Long, so callers must pass Long values.
 */
package com.valreVel.providers;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.RatingCompat;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.valreVel.cloudPlayer.App;

import java.io.File;
import java.util.Map;

import unnamed.CryptoUtils;
import unnamed.DatabaseUtil;
import unnamed.SettingsUtils;
import unnamed.IoUtils;
import unnamed.PlayableItem;
import unnamed.MediaDomain;

public final class NGPodcastStore {
	/**
	 * One of four authorities is chosen from the two build flags, and every URI built below
	 * derives from it.
	 */
	public static final String AUTHORITY = App.isClassicBuild ? (App.isFreeBuild ? "dtppodcast" : "dtpodcast") : (App.isFreeBuild ? "ngppodcast" : "ngpodcast");

	private static final String AUTHORITY_URI = "content://" + AUTHORITY;
	private static final String BASE_URI = AUTHORITY_URI + "/";

	static String getBaseUri() {
		return BASE_URI;
	}

	public static final class Domain extends MediaDomain {
		/**
		 * getItem reads these columns by index, so this order matters: 0 title, 1 duration, 2
		 * podcast title, 3 rating, 4 artwork path, 5 type.
		 */
		private static final String[] PROJECTION = {
				"FullTitle",
				"Duration",
				"PodcastTitle",
				"Rating",
				"PodcastArtworkPath",
				"Type",
		};

		public Domain(Context ctx) {
			super(ctx);
		}

		@Override
		public PlayableItem getItem(Object id) {
			Cursor c = null;
			try {
				ContentResolver resolver = context.getContentResolver();
				// A non-Long id throws ClassCastException here, which the catch below logs before
				// getItem returns null.
				c = resolver.query(Episodes.getEpisodeUri((Long) id), PROJECTION, null, null, null);
				// Only exactly one matching row yields an item; zero or several rows fall through
				// to return null.
				if (c != null && c.getCount() == 1 && c.moveToNext()) {
					String title = c.getString(0);
					long duration = c.getLong(1);
					String artistName = c.getString(2);
					int rating = c.getInt(3);
					String artPath = c.getString(4);
					String mediaType = c.getString(5);

					MediaMetadataCompat.Builder metaDataBuilder = new MediaMetadataCompat.Builder();
					// The media id joins authority and id, so authority "ngpodcast" and id 42 give
					// "ngpodcast:42", which PodcastItem then hashes.
					metaDataBuilder.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, String.format("%s:%s", AUTHORITY, id));
					metaDataBuilder.putString(MediaMetadataCompat.METADATA_KEY_TITLE, title);
					if (artistName != null) {
						metaDataBuilder.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, artistName);
					}
					// A stored duration of 0 is treated as unknown, and the key is left out rather
					// than set to zero.
					if (duration != 0) {
						metaDataBuilder.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, duration);
					}
					// Values outside 1..5, including the 0 that setRating stores for unrated,
					// become an unrated 5-star rating; a stored 3 becomes three stars.
					metaDataBuilder.putRating(MediaMetadataCompat.METADATA_KEY_USER_RATING, rating < 1 || rating > 5 ? RatingCompat.newUnratedRating(RatingCompat.RATING_5_STARS) : RatingCompat.newStarRating(RatingCompat.RATING_5_STARS, rating));
					if (artPath != null) {
						metaDataBuilder.putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, NGMediaStore.FILE_URI + artPath);
					}
					PlayableItem mediaItem = new PodcastItem(context, metaDataBuilder.build(), mediaType);
					// Binding attaches the id and this domain, and PodcastItem.getUri later uses
					// that id to query the episode.
					mediaItem.bind(id, this);
					return mediaItem;

				}
			} catch (Exception e) {
				Log.e("NGPodcastStore", "getItem error", e);
			} finally {
				if (c != null) {
					c.close();
				}
			}
			return null;
		}

		/**
		 * Returns true only when exactly one episode row received the new duration.
		 */
		@Override
		public boolean setDuration(Object id, long duration) {
			Uri uri = Episodes.getEpisodeUri((Long) id);
			return DatabaseUtil.setLong(context, uri, "Duration", null, null, duration) == 1;
		}

		@Override
		public float getPlaybackSpeed(Object id) {
			// Speed is one global setting, so the id is ignored and every episode shares the same
			// value.
			return SettingsUtils.getPlaybackSpeed(context);
		}

		@Override
		public boolean setPlaybackSpeed(Object id, float speed) {
			SettingsUtils.setPlaybackSpeed(context, speed);
			return true;
		}

		@Override
		public long getPlayPosition(Object id) {
			Uri uri = Episodes.getEpisodeUri((Long) id);
			// Here -1 is passed as the fallback, while setPlayPosition passes 0 for the same
			// column.
			return DatabaseUtil.getLong(context, uri, "LastPlayPosition", null, null, null, -1L);
		}

		@Override
		public boolean setPlayPosition(Object id, long position) {
			Uri uri = Episodes.getEpisodeUri((Long) id);
			// Both positions are read first so that an unchanged position can skip the write
			// entirely.
			long lastPosition = DatabaseUtil.getLong(context, uri, "LastPlayPosition", null, null, null, 0L);
			long furthestPosition = DatabaseUtil.getLong(context, uri, "FurthestPlayPosition", null, null, null, 0L);

			// no need to update these columns if the position hasn't changed
			if (position == lastPosition && position <= furthestPosition) {
				return true;
			}
			ContentValues values = new ContentValues();
			values.put("LastPlayPosition", position);
			// The furthest position only grows: with furthest at 60000, a seek back to 30000
			// updates only LastPlayPosition, and a later 90000 updates both.
			if (position > furthestPosition) {
				values.put("FurthestPlayPosition", position);
			}
			try {
				int updated = context.getContentResolver().update(uri, values, null, null);
				return updated == 1;
			} catch (Exception e) {
				// A failing update is reported as false instead of being thrown to the player.
				return false;
			}
		}

		@Override
		public boolean setRating(Object id, RatingCompat rating) {
			// Only 5-star ratings are accepted; any other style returns false without writing.
			if (rating.getRatingStyle() != RatingCompat.RATING_5_STARS) {
				return false;
			}
			// Unrated is stored as 0, which getItem maps back to unrated; fractional stars are
			// truncated, so 3.5 becomes 3.
			int value = rating.isRated() ? (int) rating.getStarRating() : 0;
			Uri uri = Episodes.getEpisodeUri((Long) id);
			return DatabaseUtil.setInt(context, uri, "Rating", null, null, value) == 1;
		}

		@Override
		public boolean incrementPlayCount(Object id) {
			Uri uri = Episodes.getEpisodeUri((Long) id);
			long count = DatabaseUtil.getLong(context, uri, "PlayCount", null, null, null, 0L);
			// Stores the read count plus one and succeeds only if exactly one row changed.
			return DatabaseUtil.setLong(context, uri, "PlayCount", null, null, count + 1) == 1;
		}
	}

	public static final class PodcastItem extends PlayableItem {
		public PodcastItem(Context ctx, MediaMetadataCompat metadata, String mediaType) {
			// The item starts as a web source with no location, because the real location is
			// resolved on demand in getUri.
			super(ctx, null, NGMediaStore.SourceType.Web, null, 0L, null, null, metadata);
			// Hashing the "authority:id" media id gives the item an identifier derived only from
			// that id.
			mediaIdHash = CryptoUtils.hashString(metadata.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID));
			type = mediaType;
		}

		@Override
		public Pair<Uri, Map<String, String>> getUri() {
			Pair<Uri, Map<String, String>> uri = null;
			Cursor c = null;
			try {
				ContentResolver resolver = context.getContentResolver();
				c = resolver.query(Episodes.getEpisodeUri((Long) id), new String[]{"Location", "SourceUri"}, null, null, null);
				if (c != null && c.getCount() == 1 && c.moveToNext()) {
					String location = c.getString(0);
					String sourceUri = c.getString(1);
					// A non-empty Location, such as a downloaded file, wins over SourceUri;
					// "/sdcard/a.mp3" becomes a file URI, otherwise the SourceUri string is
					// parsed.
					Uri episodeUri = !TextUtils.isEmpty(location) ? Uri.fromFile(new File(location)) : Uri.parse(sourceUri);
					// No request headers are attached to episode URIs.
					uri = new Pair<>(episodeUri, null);
				}
			} catch (Exception e) {
				Log.e("NGPodcastStore", "getUri error", e);
			} finally {
				IoUtils.close(c);
			}
			// Stays null when there is not exactly one row or when the query fails.
			return uri;
		}
	}

	public static final class Episodes implements BaseColumns {
		public static final Uri CONTENT_URI = getContentUri();

		public static final Uri getContentUri() {
			return Uri.parse(NGPodcastStore.getBaseUri() + "episodes");
		}

		public static final Uri getEpisodeUri(long id) {
			return Uri.parse(NGPodcastStore.getBaseUri() + "episodes/" + id);
		}

		/**
		 * Episodes of one podcast are addressed under that podcast's id segment.
		 */
		public static final Uri getPodcastEpisodesUri(long podcastId) {
			return Uri.parse(NGPodcastStore.getBaseUri() + "podcasts/" + podcastId + "/episodes");
		}
	}

	public static final class Podcasts implements BaseColumns {
		public static final Uri getPodcastsUri() {
			return Uri.parse(NGPodcastStore.getBaseUri() + "podcasts");
		}

		public static final Uri getSubscribedPodcastsUri() {
			// "subscribed" sits in the same path position as the numeric id used by getPodcastUri.
			return Uri.parse(NGPodcastStore.getBaseUri() + "podcasts/subscribed");
		}

		public static final Uri getPodcastUri(long id) {
			return Uri.parse(NGPodcastStore.getBaseUri() + "podcasts/" + id);
		}
	}

	public static final class SearchHistory implements BaseColumns {
		public static final Uri getSearchHistoryUri() {
			return Uri.parse(NGPodcastStore.getBaseUri() + "searchhistory");
		}

		public static final Uri getSearchHistoryItemUri(long id) {
			return Uri.parse(NGPodcastStore.getBaseUri() + "searchhistory/" + id);
		}
	}

	public static final class Directory implements BaseColumns {
		public static final Uri getDirectoryUri() {
			return Uri.parse(NGPodcastStore.getBaseUri() + "directory");
		}
	}

	public static final class RelatedPodcasts implements BaseColumns {

		public static final Uri getRelatedPodcastsUri() {
			return Uri.parse(NGPodcastStore.getBaseUri() + "relatedpodcasts");
		}

		public static final Uri getRelatedPodcastUri(long id) {
			return Uri.parse(NGPodcastStore.getBaseUri() + "relatedpodcasts/" + id);
		}
	}

	public static final class Subscriptions implements BaseColumns {

		public static final Uri getSubscriptionsUri() {
			return Uri.parse(NGPodcastStore.getBaseUri() + "subscriptions");
		}

		public static final Uri getPodcastSubscriptionsUri(long podcastId) {
			// Subscriptions of one podcast are nested under that podcast's id, like its episodes.
			return Uri.parse(NGPodcastStore.getBaseUri() + "podcasts/" + podcastId + "/subscriptions");
		}
	}
}
