package unnamed;

import android.content.Context;
import android.net.Uri;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.RatingCompat;
import android.util.Pair;

import com.valreVel.providers.NGMediaStore;

import java.io.File;
import java.util.Map;

/**
 * One playable item: its metadata as the media session shows it, where to read it from, and the
 * domain it came from. The local URI (a file or content URI) is tried first; items without one
 * (cloud files, radio, podcasts not downloaded) resolve a remote URI, which may need a network
 * call and so is only asked for on a worker thread. Whatever playback learns about the item
 * (duration, position, speed, rating, play count) is passed on to its domain, keyed by its id.
 */
public class PlayableItem {
    protected Context context;
    protected Object id;
    protected MediaDomain domain;
    protected String mediaIdHash;
    protected String type;

    protected String mId;
    protected Uri mUri;
    protected String mMimeType;
    protected MediaMetadataCompat mMetadata;
    protected long mSize = -1L;
    protected NGMediaStore.SourceType mSourceType = NGMediaStore.SourceType.Local;
    protected String mRemoteId;
    protected String mSignature;

    protected PlayableItem() {
    }

    /** An item of a plain file or URI, without a domain behind it. */
    public PlayableItem(Uri uri, long size, String id, String mimeType, MediaMetadataCompat metadata) {
        this.mUri = uri;
        this.mSize = size;
        this.mId = id;
        this.mMimeType = mimeType;
        this.mMetadata = metadata;
    }

    /** An item of the library or a podcast; uri is null when there is no local copy. */
    public PlayableItem(Context context, Uri uri, NGMediaStore.SourceType sourceType, String remoteId,
                      long size, String signature, String mimeType, MediaMetadataCompat metadata) {
        this.context = context;
        this.mUri = uri;
        this.mSourceType = sourceType;
        this.mRemoteId = remoteId;
        this.mSize = size;
        this.mSignature = signature;
        this.mMimeType = mimeType;
        this.mMetadata = metadata;
        if (metadata != null) {
            this.mId = metadata.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID);
        }
    }

    /** Ties the item to its id in the domain that made it. */
    public void bind(Object id, MediaDomain domain) {
        this.id = id;
        this.domain = domain;
        if (domain != null && context == null) {
            context = domain.getContext();
        }
        if (mId == null && id != null) {
            mId = String.valueOf(id);
        }
    }

    public void setSource(Object id, MediaDomain domain) {
        bind(id, domain);
    }

    public void setDomain(Object id, MediaDomain domain) {
        bind(id, domain);
    }

    public Object getItemId() {
        return id;
    }

    public MediaDomain getDomain() {
        return domain;
    }

    public String getId() {
        return mId;
    }

    public String getMediaIdHash() {
        return mediaIdHash;
    }

    public String getType() {
        return type;
    }

    public MediaMetadataCompat getMetadata() {
        return mMetadata;
    }

    public String getMimeType() {
        return mMimeType;
    }

    public long getSize() {
        return mSize;
    }

    public NGMediaStore.SourceType getSourceType() {
        return mSourceType;
    }

    public String getRemoteId() {
        return mRemoteId;
    }

    public String getSignature() {
        return mSignature;
    }

    public String getTitle() {
        return mMetadata != null ? mMetadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE) : null;
    }

    /** Duration in milliseconds from the metadata, 0 when unknown. */
    public long getDuration() {
        return mMetadata != null ? mMetadata.getLong(MediaMetadataCompat.METADATA_KEY_DURATION) : 0L;
    }

    /** The path of the local file, or null when the item is not a local file. */
    public String getFilePath() {
        if (mUri != null && "file".equals(mUri.getScheme())) {
            return mUri.getPath();
        }
        return null;
    }

    public Pair<Uri, Map<String, String>> getLocalUri() {
        if (mUri == null) {
            return null;
        }
        // a local file that is gone counts as no local copy
        if ("file".equals(mUri.getScheme()) && !new File(mUri.getPath()).exists()) {
            return null;
        }
        return new Pair<Uri, Map<String, String>>(mUri, null);
    }

    /**
     * Asks the item's source for a URI to stream from, with the headers to send; may do network
     * work. Null when the source cannot give one.
     */
    public Pair<Uri, Map<String, String>> getRemoteUri() {
        if (mRemoteId == null || context == null) {
            return null;
        }
        try {
            switch (mSourceType) {
                case Web:
                    return new Pair<Uri, Map<String, String>>(Uri.parse(mRemoteId), null);
                case GoogleDrive: {
                    GoogleDriveClient client = SettingsUtils.getGoogleDriveClient(context);
                    return client != null ? client.getDownloadUri(mRemoteId) : null;
                }
                case OneDrive: {
                    OneDriveClient client = SettingsUtils.getOneDriveClient(context);
                    Uri uri = client != null ? client.getItemContentUri(mRemoteId) : null;
                    return uri != null ? new Pair<Uri, Map<String, String>>(uri, null) : null;
                }
                case Dropbox: {
                    com.dropbox.core.v2.DbxClientV2 client = SettingsUtils.getDropboxClient(context);
                    if (client == null) {
                        return null;
                    }
                    String link = client.files().getTemporaryLink(mRemoteId).getLink();
                    return new Pair<Uri, Map<String, String>>(Uri.parse(link), null);
                }
                default:
                    return null;
            }
        } catch (Exception e) {
            Logger.error("MediaItem2", "getRemoteUri error", e);
            return null;
        }
    }

    /** The local URI when there is one, else null (see getRemoteUri). */
    public Pair<Uri, Map<String, String>> getUri() {
        return getLocalUri();
    }

    /** The local URI, else the remote one. */
    public Pair<Uri, Map<String, String>> getAnyUri() {
        Pair<Uri, Map<String, String>> uri = getUri();
        return uri != null ? uri : getRemoteUri();
    }

    public Pair<Uri, Map<String, String>> getUriAndHeaders() {
        return getAnyUri();
    }

    public long getPlayPosition() {
        return domain != null ? domain.getPlayPosition(id) : -1L;
    }

    public boolean setPlayPosition(long position) {
        return domain != null && domain.setPlayPosition(id, position);
    }

    public float getSpeed() {
        return domain != null ? domain.getPlaybackSpeed(id) : 1.0f;
    }

    public boolean setSpeed(float speed) {
        return domain != null && domain.setPlaybackSpeed(id, speed);
    }

    /** Stores a duration in milliseconds; true when it changed and the metadata now shows it. */
    public boolean setDuration(long duration) {
        if (getDuration() == duration) {
            return false;
        }
        if (domain != null && !domain.setDuration(id, duration)) {
            return false;
        }
        mMetadata = (mMetadata != null ? new MediaMetadataCompat.Builder(mMetadata) : new MediaMetadataCompat.Builder())
                .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, duration).build();
        return true;
    }

    /** Stores a rating; true when the domain took it and the metadata now shows it. */
    public boolean setRating(RatingCompat rating) {
        if (domain == null || !domain.setRating(id, rating)) {
            return false;
        }
        mMetadata = (mMetadata != null ? new MediaMetadataCompat.Builder(mMetadata) : new MediaMetadataCompat.Builder())
                .putRating(MediaMetadataCompat.METADATA_KEY_USER_RATING, rating).build();
        return true;
    }

    public boolean incrementPlayCount() {
        return domain != null && domain.incrementPlayCount(id);
    }
}
