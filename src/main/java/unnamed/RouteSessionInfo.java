/*
 * Wraps one child media source made by DefaultMediaSourceFactory from the item's URI and MIME
 * type. Preparing this source prepares the child, and each timeline the child reports is passed on
 * unchanged. Media item lookups and period creation and release are handed straight to the child.
 */
package unnamed;

import android.content.Context;
import android.net.Uri;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.CompositeMediaSource;
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory;
import com.google.android.exoplayer2.source.MediaPeriod;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.upstream.Allocator;
import com.google.android.exoplayer2.upstream.TransferListener;

/**
 * The media source a remote route plays: the item's URI with its MIME type, loaded the way the
 * player loads any URI, so the route's renderer receives the decoded stream.
 */
final class RouteSessionInfo extends CompositeMediaSource<Void> {
    private final MediaSource source;

    RouteSessionInfo(Context context, Uri uri, String mimeType) {
        // The factory picks the kind of source from this item, which carries the MIME type as well
        // as the URI.
        MediaItem item = new MediaItem.Builder().setUri(uri).setMimeType(mimeType).build();
        this.source = new DefaultMediaSourceFactory(context).createMediaSource(item);
    }

    @Override
    public MediaItem getMediaItem() {
        return source.getMediaItem();
    }

    @Override
    protected void prepareSourceInternal(TransferListener mediaTransferListener) {
        // The superclass keeps the transfer listener that prepareChildSource later hands to the
        // child, so it has to run first.
        super.prepareSourceInternal(mediaTransferListener);
        // There is only one child, so its id is null.
        prepareChildSource(null, source);
    }

    @Override
    protected void onChildSourceInfoRefreshed(Void id, MediaSource mediaSource, Timeline timeline) {
        refreshSourceInfo(timeline);
    }

    @Override
    public MediaPeriod createPeriod(MediaPeriodId id, Allocator allocator, long startPositionUs) {
        // Periods belong to the child, and each one must go back to the child through
        // releasePeriod.
        return source.createPeriod(id, allocator, startPositionUs);
    }

    @Override
    public void releasePeriod(MediaPeriod mediaPeriod) {
        source.releasePeriod(mediaPeriod);
    }
}
