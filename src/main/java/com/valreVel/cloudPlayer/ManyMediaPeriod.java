/*
 * On the loader thread, ExtractingLoadable opens or seeks the extractor under extractorLock, reads
 * each sample into a shared direct buffer and copies it into the SampleQueue for its track index,
 * pausing on loadCondition after about each megabyte until the player asks to continue. The
 * callbacks seekMap, endTracks and onUpstreamFormatChanged post maybeFinishPrepare to the handler
 * made on the constructing thread, which builds the track groups, reports a timeline to
 * ManyMediaSource and tells the player. Seeks are served from the buffered queues when possible;
 * otherwise pendingSeekUs is set and the next load starts from that time. Load errors are posted
 * to the optional ErrorListener and retried, restarting from time 0 while the duration is still
 * unknown.
 */
package com.valreVel.cloudPlayer;

import android.content.Context;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Handler;
import android.util.SparseArray;

import com.valreVel.media.DTMediaExtractor;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.FormatHolder;
import com.google.android.exoplayer2.decoder.DecoderInputBuffer;
import com.google.android.exoplayer2.extractor.ExtractorOutput;
import com.google.android.exoplayer2.extractor.SeekMap;
import com.google.android.exoplayer2.extractor.SeekPoint;
import com.google.android.exoplayer2.extractor.TrackOutput;
import com.google.android.exoplayer2.source.MediaPeriod;
import com.google.android.exoplayer2.SeekParameters;
import com.google.android.exoplayer2.source.SampleQueue;
import com.google.android.exoplayer2.source.SampleStream;
import com.google.android.exoplayer2.source.SinglePeriodTimeline;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.ExoTrackSelection;
import com.google.android.exoplayer2.upstream.Allocator;
import com.google.android.exoplayer2.upstream.Loader;
import com.google.android.exoplayer2.util.Assertions;
import com.google.android.exoplayer2.util.ConditionVariable;
import com.google.android.exoplayer2.util.ParsableByteArray;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Feeds ExoPlayer a single period by pulling samples from DTMediaExtractor on the loader thread
 * into one SampleQueue per track. Preparation completes once endTracks has run, a
 * seek map is set and every queue has a format.
 */
final class ManyMediaPeriod implements SampleQueue.UpstreamFormatChangedListener,
        ExtractorOutput, MediaPeriod,
        Loader.Callback<ManyMediaPeriod.ExtractingLoadable> {

    /**
     * Seek map that uses the time in microseconds as the extractor position itself, so a seek
     * point's position is later passed straight to DTMediaExtractor.seekTo by the load.
     */
    final class DurationSeekMap implements SeekMap {
        private final long durationUs;

        public DurationSeekMap(long durationUs) {
            this.durationUs = durationUs;
        }

        public long getPosition(long timeUs) {
            return timeUs;
        }

        @Override
        public SeekPoints getSeekPoints(long timeUs) {
            return new SeekPoints(new SeekPoint(timeUs, getPosition(timeUs)));
        }

        @Override
        public boolean isSeekable() {
            // Any duration other than this one sentinel makes the stream seekable; when it is not
            // seekable, seekToUs always jumps to 0.
            return durationUs != -9223372036854775807L;
        }

        @Override
        public long getDurationUs() {
            return durationUs;
        }
    }

    /**
     * Stream handed to the player for one enabled track; track is the index used with
     * sampleQueues.valueAt, trackEnabled and trackGroups.
     */
    private final class TrackSampleStream implements SampleStream {
        private final int track;

        public TrackSampleStream(int track) {
            this.track = track;
        }

        @Override
        public int readData(FormatHolder formatHolder, DecoderInputBuffer buffer, int readFlags) {
            return readTrackSample(track, formatHolder, buffer, readFlags);
        }

        @Override
        public int skipData(long positionUs) {
            SampleQueue sampleQueue = sampleQueues.valueAt(track);
            // Once loading has finished, a position past the last queued sample lets the queue
            // skip all its remaining samples.
            int skipCount = sampleQueue.getSkipCount(positionUs, loadingFinished);
            sampleQueue.skip(skipCount);
            return skipCount;
        }

        @Override
        public boolean isReady() {
            return isTrackReady(track);
        }

        @Override
        public void maybeThrowError() throws IOException {
            maybeThrowPendingError();
        }
    }

    /**
     * One load attempt; position is the extractor start time in microseconds and is advanced to
     * each sample's time, so when the Loader retries this same loadable it resumes near where it
     * stopped.
     */
    final class ExtractingLoadable implements Loader.Loadable {
        private long position;
        private boolean pendingSeek;
        private long startPositionUs = -1;
        private volatile boolean cancelled;

        @Override
        public void cancelLoad() {
            // Only sets a flag; the read loop checks it before each sample, and the finally block
            // in load decides whether the extractor is closed.
            cancelled = true;
        }

        public void setPosition(long position) {
            // Setting a position from outside also clears any drop-until-position left by a
            // premature-end retry.
            this.pendingSeek = false;
            this.position = position;
        }

        public boolean isLoadCanceled() {
            return cancelled;
        }

        @Override
        public void load() throws IOException {
            try {
                // Opens the extractor if it is closed (before preparation also declaring the
                // tracks and the seek map) and seeks it to position.
                seekExtractor(position);
                DTMediaExtractor.SampleInfo info = new DTMediaExtractor.SampleInfo();

                long totalBytesRead = 0;
                while (!cancelled) {
                    try {
                        // Blocks while loadCondition is closed, that is after each megabyte or
                        // after maybeFinishPrepare, until continueLoading or prepare reopens it.
                        loadCondition.block();
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        throw new InterruptedIOException();
                    }
                    // The one shared buffer is cleared before every read; each sample's bytes are
                    // copied out below before the next read overwrites them.
                    sampleBuffer.clear();

                    // False means end of input or a closed extractor; an end well short of the
                    // known duration throws PrematureEndException instead.
                    if (!readSample(sampleBuffer, info)) {
                        break;
                    }

                    long time = info.getTime();
                    // After a premature-end retry, samples earlier than position were already
                    // queued and are dropped so none is queued twice.
                    if (pendingSeek) {
                        if (time < position) {
                            continue;
                        }
                        pendingSeek = false;
                    }
                    position = time;
                    // Sample size is the bytes the extractor left between the buffer's position
                    // and limit.
                    int bytesRead = sampleBuffer.limit() - sampleBuffer.position();
                    // track() creates a queue for an id not seen during preparation; its type
                    // argument is not used there.
                    SampleQueue sampleQueue = (SampleQueue) track(info.getIndex(), C.TRACK_TYPE_AUDIO);
                    byte[] sampleData = new byte[bytesRead];
                    sampleBuffer.get(sampleData);
                    // The copy into a fresh array frees the direct buffer for the next read; data
                    // is written before its metadata, which commits it as one sample of bytesRead
                    // bytes.
                    sampleQueue.sampleData(new ParsableByteArray(sampleData), bytesRead);
                    sampleQueue.sampleMetadata(time, info.getFlags(), bytesRead, 0 /* offset */, null /* encryptionKey */);
                    totalBytesRead += bytesRead;

                    // After more than 1,048,576 bytes the loop closes its own gate and asks the
                    // player, on the handler thread, whether to continue; continueLoading then
                    // reopens it.
                    if (totalBytesRead > 1024 * 1024) {
                        totalBytesRead = 0;
                        loadCondition.close();
                        handler.post(continueLoadingRunnable);
                    }
                }
            } catch (PrematureEndException e) {
                // just retry
                if (position != 0) {
                    // The retry skips past the last queued sample: a last time of 5,000,000 µs
                    // gives position 5,000,001, so the retried read drops that sample and any
                    // earlier one.
                    pendingSeek = true;
                    ++position;
                }
                throw e;
            } finally {
                // A cancel while tracks are still enabled leaves the extractor open so the next
                // load can seek it instead of reopening the source; any other exit closes it.
                if (!cancelled || enabledTrackCount == 0) {
                    closeExtractor();
                }
            }
        }
    }

    /**
     * Thrown when the stream ends well before the known duration; as an IOException it goes
     * through onLoadError and is retried.
     */
    private static final class PrematureEndException extends IOException {
        public PrematureEndException(String detailMessage) {
            super(detailMessage);
        }
    }

    private final Context context;
    private final Uri sourceUri;
    private final Map<String,String> headers;
    private final Handler eventHandler;
    private final ManyMediaSource.ErrorListener eventListener;
    private final ManyMediaSource sourceListener;
    private final Allocator allocator;
    /**
     * -1 lets startLoading pick the retry count; 0 also turns an early end of stream into a logged
     * warning instead of an error.
     */
    private final int minRetryCount;

    private final Loader loader;
    /**
     * 64 KiB direct buffer that the extractor fills on the loader thread.
     */
    private final ByteBuffer sampleBuffer;
    /**
     * Gate for the load loop: opened by prepare and continueLoading, closed after each megabyte
     * and when preparation finishes.
     */
    private final ConditionVariable loadCondition;
    private final Runnable continueLoadingRunnable;
    private final Runnable finishPrepareRunnable;
    /**
     * Created in the constructor, so posted work runs on the constructing thread, which must have
     * a Looper.
     */
    private final Handler handler;
    /**
     * Keyed by extractor track id; ids are added from 0 upward in seekExtractor, and SparseArray
     * keeps keys sorted, so valueAt(i) is track i.
     */
    private final SparseArray<SampleQueue> sampleQueues;

    private DTMediaExtractor mediaExtractor;
    /**
     * Guards mediaExtractor, which the loader thread and the release callback both use.
     */
    private ReentrantLock extractorLock;
    /**
     * Target of a seek the buffers could not serve; C.TIME_UNSET when none is pending, and
     * startLoading consumes it.
     */
    private long pendingSeekUs;

    private MediaPeriod.Callback listener;
    private SeekMap seekMap;
    private boolean[] trackEnabled;
    private long durationUs;
    private int enabledTrackCount;
    private TrackGroupArray trackGroups;
    private boolean released;

    private boolean tracksPrepared;
    private boolean prepared;
    private boolean discontinuityPending;
    private boolean loadingFinished;
    private boolean streamsSelected;
    private long positionUs;
    /**
     * Total of written samples when the current load started or was last retried; onLoadError
     * compares against it to see whether progress was made.
     */
    private int bufferedSampleCount;
    /**
     * Taken from the first finished load's startPositionUs; startLoading and restartWithoutSeek
     * treat -1 as not yet set.
     */
    private long earliestStartUs;

    public ManyMediaPeriod(Context context, Uri sourceUri, Map<String,String> headers, int minRetryCount,
                           Handler eventHandler, ManyMediaSource.ErrorListener eventListener,
                           ManyMediaSource sourceListener, Allocator allocator) {
        this.context = context;
        this.sourceUri = sourceUri;
        this.headers = headers;
        this.minRetryCount = minRetryCount;
        this.eventHandler = eventHandler;
        this.eventListener = eventListener;
        this.sourceListener = sourceListener;
        this.allocator = allocator;

        mediaExtractor = null;
        extractorLock = new ReentrantLock();
        sampleBuffer = ByteBuffer.allocateDirect(64 * 1024);
        loader = new Loader("Loader:ManyMediaPeriod");
        loadCondition = new ConditionVariable();

        finishPrepareRunnable = new Runnable() {
            @Override
            public void run() {
                maybeFinishPrepare();
            }
        };

        continueLoadingRunnable = new Runnable() {
            @Override
            public void run() {
                if (!released) {
                    ManyMediaPeriod.this.listener.onContinueLoadingRequested(ManyMediaPeriod.this);
                }
            }
        };

        handler = new Handler();
        pendingSeekUs = C.TIME_UNSET;
        sampleQueues = new SparseArray<>();
        earliestStartUs = -1;
    }

    @Override
    public long selectTracks(ExoTrackSelection[] selections, boolean[] mayRetainStreamFlags, SampleStream[] streams, boolean[] streamResetFlags, long positionUs) {
        // Only valid once maybeFinishPrepare has built trackGroups and trackEnabled.
        Assertions.checkState(tracksPrepared);
        // Unselect old tracks.
        for (int i = 0; i < selections.length; i++) {
            // A stream is dropped when its selection is gone or the player won't keep it, and its
            // queue is emptied.
            if (streams[i] != null && (selections[i] == null || !mayRetainStreamFlags[i])) {
                int track = ((TrackSampleStream) streams[i]).track;
                Assertions.checkState(trackEnabled[track]);
                --enabledTrackCount;
                trackEnabled[track] = false;
                sampleQueues.valueAt(track).discardToEnd();
                streams[i] = null;
            }
        }
        // Select new tracks.
        boolean selectedNewTrack = false;
        for (int i = 0; i < selections.length; i++) {
            if (streams[i] == null && selections[i] != null) {
                ExoTrackSelection selection = selections[i];
                // Each track group holds one format, so only single-track selections of index 0
                // are accepted.
                Assertions.checkState(selection.length() == 1);
                Assertions.checkState(selection.getIndexInTrackGroup(0) == 0);
                // The group index equals the queue index because maybeFinishPrepare builds the
                // groups in sampleQueues order.
                int track = trackGroups.indexOf(selection.getTrackGroup());
                Assertions.checkState(!trackEnabled[track]);
                ++enabledTrackCount;
                trackEnabled[track] = true;
                streams[i] = new TrackSampleStream(track);
                streamResetFlags[i] = true;
                selectedNewTrack = true;
            }
        }

        if (!streamsSelected) {
            // On the first selection, disable the queues of tracks that were not selected.
            int trackCount = sampleQueues.size();
            for (int i = 0; i < trackCount; i++) {
                if (!trackEnabled[i]) {
                    sampleQueues.valueAt(i).discardToEnd();
                }
            }
        }

        // With nothing enabled the running load is cancelled; onLoadCanceled then does not restart
        // it, and load's finally block closes the extractor.
        if (enabledTrackCount == 0) {
            discontinuityPending = false;
            if (loader.isLoading()) {
                loader.cancelLoading();
            }
        } else if (streamsSelected ? selectedNewTrack : positionUs != 0) {
            positionUs = seekToUs(positionUs);
            for (int i = 0; i < streams.length; i++) {
                if (streams[i] != null) {
                    streamResetFlags[i] = true;
                }
            }
        }
        streamsSelected = true;
        return positionUs;
    }

    public void release() {
        // The Loader cancels any running load and runs this callback once loading has stopped, so
        // the extractor and queues are freed without a read in progress.
        loader.release(new Loader.ReleaseCallback() {
            @Override
            public void onLoaderReleased() {
                closeExtractor();
                int size = sampleQueues.size();
                for (int i = 0; i < size; i++) {
                    sampleQueues.valueAt(i).discardToEnd();
                }
            }
        });

        // Dropping pending posts and setting released keeps continueLoadingRunnable and
        // maybeFinishPrepare from acting after release.
        handler.removeCallbacksAndMessages(null);
        released = true;
    }

    @Override
    public void onLoadCompleted(ExtractingLoadable loadable, long elapsedRealtimeMs, long loadDurationMs) {
        recordLoadStart(loadable);

        loadingFinished = true;
        // When no track reported a duration it is estimated from the largest queued timestamp plus
        // 10,000 µs: a last sample at 180,000,000 µs gives 180,010,000 µs, and an empty queue
        // gives 0.
        if (durationUs == C.TIME_UNSET) {
            long largestQueuedTimestampUs = getMaxBufferedTimestampUs();
            durationUs = largestQueuedTimestampUs == Long.MIN_VALUE ? 0 : largestQueuedTimestampUs + DEFAULT_LAST_SAMPLE_DURATION_US;
            sourceListener.onSourceInfoRefreshed(new SinglePeriodTimeline(durationUs, seekMap.isSeekable(), false, false, null, sourceListener.getMediaItem()), null);
        }
    }

    @Override
    public void onLoadCanceled(ExtractingLoadable loadable, long elapsedRealtimeMs, long loadDurationMs, boolean released) {
        recordLoadStart(loadable);

        // A cancel from seekToUs: the queues are cleared and a new load is requested, which
        // startLoading begins at pendingSeekUs; skipped on release or when no track is enabled.
        if (!released && enabledTrackCount > 0) {
            int size = sampleQueues.size();
            for (int i = 0; i < size; i++) {
                sampleQueues.valueAt(i).reset(false);
            }
            listener.onContinueLoadingRequested(this);
        }
    }

    @Override
    public Loader.LoadErrorAction onLoadError(ExtractingLoadable loadable, long elapsedRealtimeMs, long loadDurationMs, IOException error, int errorCount) {
        recordLoadStart(loadable);
        notifyLoadError(error);

        boolean madeProgress;
        boolean isUnrecoverable = isUnrecoverableError(error);

        Loader.LoadErrorAction retryAction;
        // Unrecoverable errors stop retrying. Otherwise the load is retried, with the error count
        // reset when samples were added since the load began.
        if (isUnrecoverable) {
            retryAction = Loader.DONT_RETRY_FATAL;
        } else {
            // Progress means more samples are written now than when the load began; e.g. 400 then
            // 520 resets the Loader's error count.
            madeProgress = getBufferedSampleCount() > bufferedSampleCount;
            // While the duration is still unknown this rewinds the same loadable to time 0 and
            // clears every queue.
            restartWithoutSeek(loadable);
            bufferedSampleCount = getBufferedSampleCount();
            retryAction = madeProgress ? Loader.RETRY_RESET_ERROR_COUNT : Loader.RETRY;
        }

        return retryAction;
    }

    private void recordLoadStart(ExtractingLoadable loadable) {
        if (this.earliestStartUs == -1) {
            this.earliestStartUs = loadable.startPositionUs;
        }
    }

    /**
     * Extractor format errors, or an error whose message is exactly "buffer too small", get
     * DONT_RETRY_FATAL.
     */
    private boolean isUnrecoverableError(IOException e) {
        return (e instanceof ManyMediaSource.UnrecognizedInputFormatException) ||
                ("buffer too small".equals(e.getMessage()));
    }

    @Override
    public void seekMap(SeekMap seekMap) {
        // Called from seekExtractor on the loader thread; finishing preparation is posted so it
        // runs on the handler thread.
        this.seekMap = seekMap;
        handler.post(finishPrepareRunnable);
    }

    @Override
    public void onUpstreamFormatChanged(Format mediaFormat) {
        // A new queue format may complete preparation, since maybeFinishPrepare waits until every
        // queue has one.
        handler.post(finishPrepareRunnable);
    }

    @Override
    public void prepare(MediaPeriod.Callback callback, long positionUs) {
        // The start position is not used here; the first loadable starts at extractor position 0.
        this.listener = callback;
        loadCondition.open();
        startLoading();
    }

    int readTrackSample(int track, FormatHolder formatHolder, DecoderInputBuffer buffer, int readFlags) {
        // While a discontinuity or an unserved seek is pending nothing is read, so old samples are
        // not played at the new position.
        if (discontinuityPending || hasPendingSeek()) {
            return -3;
        }
        return sampleQueues.valueAt(track).read(formatHolder, buffer, readFlags, loadingFinished);
    }

    boolean isTrackReady(int track) {
        // After loading finishes every track reports ready so the player can drain the queues and
        // reach the end.
        return loadingFinished || (!hasPendingSeek() && sampleQueues.valueAt(track).isReady(false));
    }

    @Override
    public boolean continueLoading(long positionUs) {
        if (loadingFinished) {
            return false;
        }

        // open() returns true only if the gate was closed, so the result tells whether a paused
        // load was resumed; if no load is running, a new one is started.
        boolean continuedLoading = loadCondition.open();
        if (!loader.isLoading()) {
            startLoading();
            continuedLoading = true;
        }
        return continuedLoading;
    }

    @Override
    public long seekToUs(long positionUs) {
        // Streams that are not seekable always restart from 0.
        if (!seekMap.isSeekable()) {
            positionUs = 0;
        }

        this.positionUs = positionUs;
        int trackCount = sampleQueues.size();
        // A seek already pending can't be served from the buffer; otherwise each enabled queue
        // must contain the position, and the first that doesn't ends the loop.
        boolean seekInsideBuffer = !hasPendingSeek();
        for (int i = 0; seekInsideBuffer && i < trackCount; i++) {
            if (trackEnabled[i]) {
                seekInsideBuffer = sampleQueues.valueAt(i).seekTo(positionUs, false);
            }
        }

        // The seek is deferred: a running load is cancelled and onLoadCanceled resets the queues
        // and asks for loading, or with no load running the queues are reset here and the next
        // continueLoading starts one at pendingSeekUs.
        if (!seekInsideBuffer) {
            pendingSeekUs = positionUs;
            loadingFinished = false;
            if (loader.isLoading()) {
                loader.cancelLoading();
            } else {
                for (int i = 0; i < trackCount; i++) {
                    sampleQueues.valueAt(i).reset(false);
                }
            }
        }
        discontinuityPending = false;
        return positionUs;
    }

    @Override
    public TrackOutput track(int id, int type) {
        // Also called with extractor ids from load(); a queue is created on first use and reports
        // its format through onUpstreamFormatChanged.
        SampleQueue sampleQueue = sampleQueues.get(id);
        if (sampleQueue == null) {
            sampleQueue = SampleQueue.createWithoutDrm(allocator);
            sampleQueue.setUpstreamFormatChangeListener(this);
            sampleQueues.put(id, sampleQueue);
        }
        return sampleQueue;
    }

    @Override
    public void maybeThrowPrepareError() throws IOException {
        maybeThrowPendingError();
    }

    @Override
    public TrackGroupArray getTrackGroups() {
        return trackGroups;
    }

    @Override
    public void discardBuffer(long positionUs, boolean toKeyframe) {
        // Played samples are dropped; the queues of tracks that are not enabled are emptied up to
        // the position.
        int trackCount = sampleQueues.size();
        for (int i = 0; i < trackCount; i++) {
            // trackEnabled is null until preparation finishes, which treats every track as
            // disabled.
            sampleQueues.valueAt(i).discardTo(positionUs, toKeyframe, trackEnabled != null && trackEnabled[i]);
        }
    }

    @Override
    public long getAdjustedSeekPositionUs(long positionUs, SeekParameters seekParameters) {
        return positionUs;
    }

    @Override
    public boolean isLoading() {
        return loader.isLoading();
    }

    @Override
    public void reevaluateBuffer(long positionUs) {
    }

    @Override
    public long getNextLoadPositionUs() {
        return getBufferedPositionUs();
    }

    @Override
    public long readDiscontinuity() {
        if (discontinuityPending) {
            discontinuityPending = false;
            return positionUs;
        }
        return C.TIME_UNSET;
    }

    @Override
    public long getBufferedPositionUs() {
        // Long.MIN_VALUE signals that the source is buffered to its end; a pending seek reports
        // its target; otherwise the largest queued timestamp, or the playback position while the
        // queues are empty.
        if (loadingFinished) {
            return Long.MIN_VALUE;
        } else if (hasPendingSeek()) {
            return pendingSeekUs;
        } else {
            long largestQueuedTimestampUs = getMaxBufferedTimestampUs();
            return (largestQueuedTimestampUs == Long.MIN_VALUE) ? positionUs : largestQueuedTimestampUs;
        }
    }

    void maybeThrowPendingError() throws IOException {
        loader.maybeThrowError();
    }

    @Override
    public void endTracks() {
        // Called by seekExtractor once every extractor track has a queue; prepared also keeps
        // later extractor opens from declaring the tracks again.
        prepared = true;
        handler.post(finishPrepareRunnable);
    }

    private void notifyLoadError(final IOException e) {
        if (eventHandler != null && eventListener != null) {
            eventHandler.post(new Runnable() {
                @Override
                public void run() {
                    eventListener.onError(e);
                }
            });
        }
    }

    private int getBufferedSampleCount() {
        int count = 0;
        int size = sampleQueues.size();
        for (int i = 0; i < size; i++) {
            // getWriteIndex counts the samples written to the queue since its last reset, so the
            // sum grows as loading proceeds.
            count += sampleQueues.valueAt(i).getWriteIndex();
        }
        return count;
    }

    private long getMaxBufferedTimestampUs() {
        long maxTimestampUs = Long.MIN_VALUE;
        int size = sampleQueues.size();
        for (int i = 0; i < size; i++) {
            maxTimestampUs = Math.max(maxTimestampUs, sampleQueues.valueAt(i).getLargestQueuedTimestampUs());
        }
        return maxTimestampUs;
    }

    private void startLoading() {
        ExtractingLoadable loadable = new ExtractingLoadable();
        // After preparation a load only starts for a pending seek; a target at or past the known
        // duration ends loading without opening anything.
        if (tracksPrepared) {
            Assertions.checkState(hasPendingSeek());
            if (durationUs != C.TIME_UNSET && pendingSeekUs >= durationUs) {
                loadingFinished = true;
                pendingSeekUs = C.TIME_UNSET;
                return;
            }

            // DurationSeekMap returns the time itself as the extractor position.
            long position = seekMap.getSeekPoints(pendingSeekUs).first.position;
            loadable.setPosition(position);
            pendingSeekUs = C.TIME_UNSET;
        }

        bufferedSampleCount = getBufferedSampleCount();
        // without an explicit retry count, allow more retries while the duration is still unknown
        int loadRetryCount = (minRetryCount == -1) ?
                (tracksPrepared && earliestStartUs == -1 && (seekMap == null || seekMap.getDurationUs() == C.TIME_UNSET)) ? 6 : 3 : minRetryCount;

        // With minRetryCount -1 this gives 6 when prepared with no load finished and the duration
        // unknown, otherwise 3; any other value is passed on unchanged.
        loader.startLoading(loadable, this, loadRetryCount);
    }

    private boolean hasPendingSeek() {
        return pendingSeekUs != C.TIME_UNSET;
    }

    private void closeExtractor() {
        // The lock keeps release on one thread from freeing the extractor during a read or seek on
        // another.
        extractorLock.lock();
        try {
            if (mediaExtractor != null) {
                mediaExtractor.release();
                mediaExtractor = null;
            }
        } finally {
            extractorLock.unlock();
        }
    }

    private void restartWithoutSeek(ManyMediaPeriod.ExtractingLoadable loadable) {
        // Only while no load has finished and the duration is unknown (no seek map, or one without
        // a duration): playback then restarts from time 0 with empty queues, and a discontinuity
        // is reported if streams are already selected.
        if(!(this.earliestStartUs == -1 && (this.seekMap == null || this.seekMap.getDurationUs() == C.TIME_UNSET))) {
            return;
        }

        positionUs = 0;
        discontinuityPending = streamsSelected;

        int size = sampleQueues.size();
        for (int i = 0; i < size; i++) {
            sampleQueues.valueAt(i).reset(false);
        }
        loadable.setPosition(0);
    }

    private boolean readSample(ByteBuffer buffer, DTMediaExtractor.SampleInfo sampleInfo) throws PrematureEndException {
        extractorLock.lock();
        try {
            // A closed extractor is treated as end of input so the load loop stops.
            if (mediaExtractor == null) {
                return false;
            }
            if (mediaExtractor.readSample(buffer, sampleInfo)) {
                return true;
            }
            // With a known duration, an end more than 2,000,000 µs short is premature: 170 s
            // buffered of a 180 s track throws, while with minRetryCount 0 it is only logged and
            // the load ends normally.
            if (durationUs != C.TIME_UNSET) {
                final long bufferedPositionUs = getBufferedPositionUs();
                if (bufferedPositionUs + 2000000 < durationUs) { // ended more than 2 seconds before the known duration
                    if (minRetryCount != 0) {
                        throw new PrematureEndException("early EOS bufferedPositionUs=" + bufferedPositionUs +
                                ", durationUs=" + durationUs + ", uri=" + sourceUri);
                    } else {
                        android.util.Log.w("ManyMediaPeriod", "early EOS bufferedPositionUs=" + bufferedPositionUs +
                                ", durationUs=" + durationUs + ", uri=" + sourceUri);
                    }
                }
            }
            return false;
        } finally {
            extractorLock.unlock();
        }
    }

    private void seekExtractor(long position) throws ManyMediaSource.UnrecognizedInputFormatException, FileNotFoundException {
        extractorLock.lock();
        try {
            boolean wasClosed = false;
            try {
                // An extractor left open by a cancelled load is reused and just seeked; otherwise
                // a new one is opened on the source with the request headers.
                if (mediaExtractor == null) {
                    wasClosed = true;
                }
                if (wasClosed) {
                    mediaExtractor = new DTMediaExtractor();
                    mediaExtractor.setDataSource(context, sourceUri, headers);

                    // Before preparation each extractor track gets a queue and a format, and the
                    // duration is the largest any track reports, or unset if none does.
                    if (!prepared) {
                        long duration = C.TIME_UNSET;
                        int trackCount = mediaExtractor.getTrackCount();
                        for (int i = 0; i < trackCount; i++) {
                            TrackOutput output = track(i, C.TRACK_TYPE_AUDIO);

                            MediaFormat format = mediaExtractor.getTrackFormat(i);
                            output.format(toFormat(format));

                            if (format.containsKey(MediaFormat.KEY_DURATION)) {
                                long trackDurationUs = format.getLong(MediaFormat.KEY_DURATION);
                                if (duration != C.TIME_UNSET) {
                                    trackDurationUs = Math.max(duration, trackDurationUs);
                                }
                                duration = trackDurationUs;
                            }
                        }

                        endTracks();
                        seekMap(new DurationSeekMap(duration));
                    }
                }
            } catch (Exception e) {
                // A failure releases the extractor so the next attempt reopens it; an
                // IllegalStateException with this exact message becomes
                // UnrecognizedInputFormatException, which onLoadError does not retry.
                mediaExtractor.release();
                mediaExtractor = null;
                if (e instanceof IllegalStateException && "Invalid data found when processing input".equals(e.getMessage())) {
                    throw new ManyMediaSource.UnrecognizedInputFormatException(e.getMessage());
                }
                throw e;
            }
            // a freshly opened extractor already starts at the beginning
            if (position > 0 || !wasClosed) {
                mediaExtractor.seekTo(position);
            }
        } finally {
            extractorLock.unlock();
        }
    }

    private void maybeFinishPrepare() {
        // Runs on the handler thread and at most once: it waits for endTracks, a seek map and,
        // below, a format on every queue.
        if (released || tracksPrepared || seekMap == null || !prepared) {
            return;
        }
        int trackCount = sampleQueues.size();
        for (int i = 0; i < trackCount; i++) {
            if (sampleQueues.valueAt(i).getUpstreamFormat() == null) {
                return;
            }
        }

        // Closing the gate pauses the load until the player selects tracks and calls
        // continueLoading.
        loadCondition.close();
        TrackGroup[] trackArray = new TrackGroup[trackCount];
        trackEnabled = new boolean[trackCount];
        durationUs = seekMap.getDurationUs();
        for (int i = 0; i < trackCount; i++) {
            trackArray[i] = new TrackGroup(sampleQueues.valueAt(i).getUpstreamFormat());
        }
        trackGroups = new TrackGroupArray(trackArray);
        tracksPrepared = true;
        // Duration and seekability go to ManyMediaSource before the player is told the period is
        // prepared.
        sourceListener.onSourceInfoRefreshed(new SinglePeriodTimeline(durationUs, seekMap.isSeekable(), false, false, null, sourceListener.getMediaItem()), null);
        listener.onPrepared(ManyMediaPeriod.this);
    }

    private static Format toFormat(MediaFormat mediaFormat) {
        String mimeType = mediaFormat.getString(MediaFormat.KEY_MIME);
        String language = getOptionalString(mediaFormat, MediaFormat.KEY_LANGUAGE);
        int maxInputSize = getOptionalInt(mediaFormat, MediaFormat.KEY_MAX_INPUT_SIZE);
        int channelCount = getOptionalInt(mediaFormat, MediaFormat.KEY_CHANNEL_COUNT);
        int sampleRate = getOptionalInt(mediaFormat, MediaFormat.KEY_SAMPLE_RATE);
        ArrayList<byte[]> initializationData = new ArrayList<>();
        // Codec data buffers csd-0, csd-1 and so on are copied in order until a key is missing.
        for (int i = 0; mediaFormat.containsKey("csd-" + i); i++) {
            ByteBuffer buffer = mediaFormat.getByteBuffer("csd-" + i);
            byte[] data = new byte[buffer.limit()];
            buffer.get(data);
            initializationData.add(data);
            // Flipping after the read makes the MediaFormat's buffer readable again from its
            // start.
            buffer.flip();
        }
        Format format = new Format.Builder()
                .setSampleMimeType(mimeType)
                .setMaxInputSize(maxInputSize)
                .setChannelCount(channelCount)
                .setSampleRate(sampleRate)
                .setPcmEncoding(getOptionalInt(mediaFormat, MediaFormat.KEY_PCM_ENCODING))
                .setInitializationData(initializationData)
                .setLanguage(language)
                .build();
        return format;
    }

    private static final String getOptionalString(MediaFormat mediaFormat, String key) {
        return mediaFormat.containsKey(key) ? mediaFormat.getString(key) : null;
    }

    private static final int getOptionalInt(MediaFormat mediaFormat, String key) {
        // Missing keys give Format.NO_VALUE, which Format.Builder takes as unset.
        return mediaFormat.containsKey(key) ? mediaFormat.getInteger(key) : Format.NO_VALUE;
    }

    /**
     * Added to the last queued timestamp when onLoadCompleted estimates a missing duration.
     */
    private static final long DEFAULT_LAST_SAMPLE_DURATION_US = 10000L;
}
