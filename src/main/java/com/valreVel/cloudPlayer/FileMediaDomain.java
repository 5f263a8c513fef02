/*
 * Turns a URI string into a PlayableItem. It reads the media's tags with DTMediaMetadataRetriever,
 * trims and normalizes them, and packs them into a MediaMetadataCompat. For file: URIs the size
 * starts as the file length, and it is replaced by the retriever's "size" tag when that tag parses
 * as a number. The lowercased title, artist and album form a key that is hashed. The hash becomes
 * the item's key and also the cache file name for any embedded artwork. If reading the tags or
 * encoding the key fails, the method returns null instead of an item.
 */
package com.valreVel.cloudPlayer;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.support.v4.media.MediaMetadataCompat;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;

import com.valreVel.media.DTMediaMetadataRetriever;
import com.valreVel.providers.NGMediaStore;

import java.io.File;

import unnamed.ArtworkUtils;
import unnamed.CryptoUtils;
import unnamed.MediaDomain;
import unnamed.PlayableItem;
import unnamed.MediaLookup;
import unnamed.MetadataUtils;

public class FileMediaDomain extends MediaDomain {
    public FileMediaDomain(@NonNull Context context) { super(context); }

    @Override
    public PlayableItem createItem(@NonNull Object item) {
        // The item must be a String; any other object type throws ClassCastException here, before
        // the try block.
        final Uri uri = Uri.parse((String) item);
        // -1 marks an unknown size. For non-file schemes it stays -1 unless the retriever reports
        // a size.
        long size = -1;
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            //noinspection ConstantConditions
            final File file = new File(uri.getPath());
            // File.length() returns 0 for a file that does not exist, so a missing file gives size
            // 0 rather than -1.
            size = file.length();
        }
        String title, artist, album, albumArtist, genre, duration, mimeType, sizeTxt;
        NGMediaStore.AudioCodec audioCodec = NGMediaStore.AudioCodec.Unknown;
        byte[] picture;
        final DTMediaMetadataRetriever mmr = new DTMediaMetadataRetriever();
        try {
            // If setDataSource or any extraction throws, the catch returns null. The finally block
            // still releases the retriever on both the success and failure paths.
            mmr.setDataSource(context, uri,null);
            // set the track name
            title = mmr.extractMetadata("title");
            artist = mmr.extractMetadata("artist");
            album = mmr.extractMetadata("album");
            albumArtist = mmr.extractMetadata("album_artist");
            genre = mmr.extractMetadata("genre");
            duration = mmr.extractMetadata("duration");
            mmr.extractMetadata("compilation");
            mimeType = mmr.extractMetadata("mimetype");
            audioCodec = NGMediaStore.AudioCodec.fromCodecName(mmr.extractMetadata("codec_audio"));
            sizeTxt = mmr.extractMetadata("size");
            // set the album art
            picture = mmr.getEmbeddedPicture();
        } catch (Exception e) {
            Log.d("FileMediaDomain", "error getting metadata for uri=" + uri);
            return null;
        } finally {
            mmr.release();
        }
        // A size tag that is not a number is ignored, keeping either the file length or -1.
        if (!TextUtils.isEmpty(sizeTxt)) {
            try {
                size = Long.parseLong(sizeTxt);
            } catch (Exception ignored) {
            }
        }
        if (!TextUtils.isEmpty(title)) title = title.trim();
        if (!TextUtils.isEmpty(artist)) artist = artist.trim();
        if (!TextUtils.isEmpty(album)) album = album.trim();
        if (!TextUtils.isEmpty(albumArtist)) albumArtist = albumArtist.trim();
        if (!TextUtils.isEmpty(genre)) genre = genre.trim();
        if (!TextUtils.isEmpty(duration)) duration = duration.trim();
        // Fallback title from the file name: a path ending in "Song.One.mp3" gives "Song.One",
        // since only the text after the last dot is cut. A name with no dot is used whole.
        if (TextUtils.isEmpty(title)) {
            // extract the file name without extension and use it for the track name
            // noinspection ConstantConditions
            title = new File(uri.getPath()).getName();
            int dotPos = title.lastIndexOf('.');
            if (dotPos != -1) {
                title = title.substring(0, dotPos);
            }
        }
        if (!TextUtils.isEmpty(genre)) genre = MediaLookup.normalizeGenre(genre);
        long durationL = 0;
        if (!TextUtils.isEmpty(duration)) {
            try {
                durationL = Long.parseLong(duration);
            } catch (Exception e) {
                Log.e("FileMediaDomain", "duration parse error: " + uri, e);
            }
        }
        // The key text has the form "A|title|artist|album", lowercased, with "<unknown>" for an
        // empty artist or album, e.g. "A|song|<unknown>|best of". Tracks with the same three
        // values get the same hash and so share one artwork file.
        final StringBuilder sb = new StringBuilder("A|")
                .append(title.toLowerCase()).append('|')
                .append(TextUtils.isEmpty(artist) ? "<unknown>" : artist.toLowerCase()).append('|')
                .append(TextUtils.isEmpty(album) ? "<unknown>" : album.toLowerCase());
        final String hashedKey;
        try {
            hashedKey = CryptoUtils.hashToHex(sb.toString().getBytes("UTF-8"));
        } catch (Exception e2) {
            Log.e("FileMediaDomain", "encoding error: " + uri, e2);
            return null;
        }
        final MediaMetadataCompat.Builder holder = new MediaMetadataCompat.Builder();
        // MEDIA_ID joins this class's full name and the raw item string with a colon.
        holder.putString("android.media.metadata.MEDIA_ID", String.format("%s:%s", getClass().getName(), item));
        holder.putString("android.media.metadata.TITLE", title);
        if (!TextUtils.isEmpty(artist)) holder.putString("android.media.metadata.ARTIST", artist);
        if (!TextUtils.isEmpty(album)) holder.putString("android.media.metadata.ALBUM", album);
        if (!TextUtils.isEmpty(albumArtist)) holder.putString("android.media.metadata.ALBUM_ARTIST", albumArtist);
        if (!TextUtils.isEmpty(genre)) holder.putString("android.media.metadata.GENRE", genre);
        // Duration is always set; it is 0 when the tag is missing or not a number.
        holder.putLong("android.media.metadata.DURATION", durationL);
        if (picture != null) {
            // The artwork goes to a file in the app cache directory, named by the hashed key. The
            // art URIs are set only when saving reports success.
            final File outFile = new File(context.getCacheDir(), hashedKey);
            final ArtworkUtils.ArtworkFetcher.ArtworkSaveResult artResult = ArtworkUtils.ArtworkFetcher.saveArtwork(context, picture, outFile);
            if (artResult != null && artResult.isSaved()) {
                final String artUri = outFile.getPath();
                holder.putString("android.media.metadata.ART_URI", "file://" + artUri);
                holder.putString("android.media.metadata.ALBUM_ART_URI", "file://" + artUri);
            }
        }
        MetadataUtils.putInt(holder, "android.media.metadata.CODEC_AUDIO", audioCodec.getVal());
        return new PlayableItem(uri, size, hashedKey, mimeType, holder.build());
    }
}
