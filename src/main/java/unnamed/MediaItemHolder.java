/*
 * Wraps a MediaItem, substituting a default-constructed one when given null, so getMediaItem never
 * returns null.
 */
package unnamed;

import com.qualcomm.qce.allplay.controllersdk.MediaItem;

public class MediaItemHolder {

    private MediaItem mediaItem;

    MediaItemHolder(MediaItem item) {
        mediaItem = item;

        if (mediaItem == null) {
            mediaItem = new MediaItem();
        }
    }

    MediaItem getMediaItem() {
        return mediaItem;
    }
}
