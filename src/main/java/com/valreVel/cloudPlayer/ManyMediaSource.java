/*
 * Exposes one URI as an ExoPlayer source with a single period, served by ManyMediaPeriod.
 * Preparing publishes a placeholder timeline with unknown duration; the period later pushes real
 * timelines through onSourceInfoRefreshed, which ignores any that would replace a known duration
 * with an unknown one. Headers, the retry count and the optional error listener with its handler
 * are handed to each period as given.
 */
package com.valreVel.cloudPlayer;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.ParserException;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.MediaPeriod;
import com.google.android.exoplayer2.source.BaseMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.SinglePeriodTimeline;
import com.google.android.exoplayer2.upstream.Allocator;
import com.google.android.exoplayer2.upstream.TransferListener;
import com.google.android.exoplayer2.util.Assertions;

import java.io.IOException;
import java.util.Map;

public final class ManyMediaSource extends BaseMediaSource {
    public interface ErrorListener {
        void onError(IOException e);
    }

    /**
     * A ParserException subtype that ManyMediaPeriod treats as fatal and does not retry.
     */
    public static final class UnrecognizedInputFormatException extends ParserException {
        public UnrecognizedInputFormatException(String message) {
            super(message);
        }
    }

    private final Context context;
    private final Map<String,String> headers;
    private final Uri uri;
    private final Handler eventHandler;
    private final ErrorListener eventListener;
    private final int minRetryCount;

    private final Timeline.Period window;

    private boolean hasKnownDuration;
    private Timeline timeline;

    public ManyMediaSource(Context context, Uri uri, Map<String,String> headers) {
        this(context, uri, headers, null, null);
    }

    public ManyMediaSource(Context context, Uri uri, Map<String,String> headers,
                           Handler eventHandler, ErrorListener eventListener) {
        // -1 lets the period choose its own load retry count.
        this(context, uri, headers, -1, eventHandler, eventListener);
    }

    public ManyMediaSource(Context context, Uri uri, Map<String,String> headers, int minRetryCount,
                           Handler eventHandler, ErrorListener eventListener) {
        this.context = context;
        this.uri = uri;
        this.headers = headers;
        this.minRetryCount = minRetryCount;
        this.eventHandler = eventHandler;
        this.eventListener = eventListener;

        window = new Timeline.Period();
    }

    @Override
    public MediaItem getMediaItem() {
        return MediaItem.fromUri(uri);
    }

    @Override
    public MediaPeriod createPeriod(MediaPeriodId id, Allocator allocator, long positionUs) {
        // Only the single period of the current timeline can be created.
        Assertions.checkArgument(id.periodUid.equals(timeline.getUidOfPeriod(0)));
        return new ManyMediaPeriod(context, uri, headers, minRetryCount, eventHandler, eventListener, this, allocator);
    }

    @Override
    public void maybeThrowSourceInfoRefreshError() {
    }

    /** Called by the period when its duration or seekability becomes known. */
    public void onSourceInfoRefreshed(Timeline timeline, Object manifest) {
        // window is a reused Period holder, here only for reading the period's duration.
        boolean newKnownDuration = timeline.getPeriod(0, window).getDurationUs() != com.google.android.exoplayer2.C.TIME_UNSET;
        // Once a known duration has been published, a timeline without one is dropped so the
        // player keeps the known duration.
        if (hasKnownDuration && !newKnownDuration) {
            return;
        }
        this.timeline = timeline;
        this.hasKnownDuration = newKnownDuration;
        refreshSourceInfo(this.timeline);
    }

    @Override
    public void releasePeriod(MediaPeriod mediaPeriod) {
        ((ManyMediaPeriod)mediaPeriod).release();
    }

    @Override
    protected void prepareSourceInternal(TransferListener mediaTransferListener) {
        // Placeholder with unknown duration and no seeking until the period reports the real
        // values.
        timeline = new SinglePeriodTimeline(C.TIME_UNSET, false, false, false, null, getMediaItem());
        refreshSourceInfo(timeline);
    }

    @Override
    protected void releaseSourceInternal() {
    }
}
