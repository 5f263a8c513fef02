/*
 * Decodes the audio track of a URI into PCM bytes, two bytes per sample per channel, and buffers
 * them in a ring buffer that a consumer reads through getRingBuffer. A state machine guarded by
 * lock orders the calls: setDataSource, then prepareAsync (which opens the extractor and codec on
 * a background thread), then start, pause, seekTo and stop, with reset and release returning to
 * IDLE or END. While started, a decode thread feeds extractor samples to the codec, copies decoded
 * output into the ring buffer, blocking when it is full, and advances positionUs. Events from
 * background threads are posted as messages to a handler on the constructing thread's looper, or
 * the main looper, so listeners run there.
 */
package com.valreVel.media;

import android.content.Context;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.valreVel.util.UrlArtworkLoader;
import com.valreVel.util.UriArtworkLoader;

import java.nio.ByteBuffer;
import java.util.Map;

/**
 * No method here is abstract; subclasses may override getBufferMultiplier to size the ring buffer
 * and onSeek to react to seeks on the decode thread.
 */
public abstract class AudioDecoder {
    /**
     * Every write to state in this class happens while holding lock, including those made by the
     * prepare and decode threads.
     */
    public enum State
    {
        // supported states
        IDLE,
        INITIALIZED,
        PREPARING,
        PREPARED,
        STARTED,
        PAUSED,
        STOPPED,
        COMPLETED,
        /**
         * Set only by release, which also drops the ring buffer and the chunk array.
         */
        END,

        // error
        ERROR,
    }

    /**
     * Tag values plus an optional artwork location; artworkResolved records that loading was
     * already tried, so fetchMetadata does not try again.
     */
    public static class TrackMetadata {
        public String title;
        public String artist;
        public String album;
        /**
         * Raw image bytes, taken from artworkUri or from the file's embedded picture; stays null
         * until resolved or when no image exists.
         */
        public byte[] picture;

        protected String artworkUri;
        protected boolean artworkResolved;

        public TrackMetadata() {
        }

        /**
         * Leaves picture null and artworkResolved false, so a later fetchMetadata(true) loads the
         * image from artworkUri.
         */
        public TrackMetadata(String title, String artist, String album, String artworkUri) {
            this.title = title;
            this.artist = artist;
            this.album = album;
            this.artworkUri = artworkUri;
        }
    }

    /**
     * Guards state, the source parameters, the codec and extractor lifecycle and the format
     * fields; the prepare thread holds it for the whole open.
     */
    private final Object lock = new Object();

    private volatile State state = State.IDLE;

    /**
     * Null only when neither the current nor the main looper exists; postMessage then drops every
     * event.
     */
    private PlaybackHandler handler;

    private volatile OnInfoListener infoListener = null;
    private volatile OnErrorListener errorListener = null;
    private volatile OnPreparedListener preparedListener = null;
    private volatile OnCompletionListener completionListener = null;
    private volatile OnSeekCompleteListener seekCompleteListener = null;
    private volatile OnFormatChangedListener formatChangedListener = null;

    // source params
    private volatile Context context = null;
    private volatile android.net.Uri uri = null;
    private volatile Map<String,String> headers = null;

    private volatile android.os.PowerManager.WakeLock wakeLock = null;

    private volatile android.media.MediaFormat format = null;
    private volatile unnamed.CodecBase codec = null;
    private volatile Thread playbackThread = null;
    /**
     * Set by the decode thread when the codec emits its end-of-stream flag; the next start sees it
     * and rewinds to the beginning.
     */
    private volatile boolean endOfStream = false;

    private volatile DTMediaExtractor extractor = null;
    /**
     * -1 means no audio track has been found.
     */
    private volatile int audioTrackIndex = -1;

    /**
     * -1 means no seek is pending; seekTo stores a target that the decode thread applies at the
     * top of its loop.
     */
    private volatile long pendingSeekUs = -1L;

    // read-only properties
    private volatile long durationUs = -1L;
    /**
     * End time of the last chunk written to the ring buffer, not of what the consumer has read.
     */
    private volatile long positionUs = -1L;

    /**
     * Becomes true after the first output format change has sized the ring buffer.
     */
    private volatile boolean formatReady = false;

    private volatile RingBuffer ringBuffer = null;
    private volatile int frameSize = 0;
    private volatile int byteRate = 0;
    private volatile int sampleRate = 0;
    private volatile int channelCount = 0;

    /**
     * Bytes of chunk decoded but not yet written to the ring buffer because the write was
     * interrupted; a seek discards them.
     */
    private volatile int pendingSize = 0;
    /**
     * Scratch array reused for each output buffer and grown to the largest size seen.
     */
    private volatile byte[] chunk = null;
    private volatile long chunkTimeUs = 0L;

    private volatile TrackMetadata metadata = null;

    /**
     * Fixed-capacity circular byte queue between the decode thread (writer) and a consumer
     * (reader). Indices and count are guarded by this; dataLock and spaceLock only carry
     * wait/notify signals.
     */
    public class RingBuffer
    {
        private byte[] buffer;

        private Object dataLock = null;
        private Object spaceLock = null;
        private Object monitor = null;

        /**
         * count tells an empty buffer from a full one, since readIndex equals writeIndex in both
         * cases.
         */
        private int capacity = 0;
        private int count = 0;

        private int readIndex = 0;
        private int writeIndex = 0;

        private int resetMarker = 0;

        public RingBuffer(int length)
        {
            buffer = new byte[length];

            capacity = length;

            dataLock = new Object();
            spaceLock = new Object();
            monitor = new Object();
        }

        public int getCapacity()
        {
            synchronized (this) {
                return capacity;
            }
        }

        /**
         * Returns the number of bytes copied, which can be less than length when free space runs
         * short; returns 0 for a null or empty array, a range past its end, or a full buffer.
         */
        public int write(byte[] b, int offset, int length)
        {
            synchronized (this) {
                if(b == null || b.length == 0 || (offset + length) > b.length)
                    return 0;

                int dataLength = Math.min(length, capacity - count);

                if(dataLength == 0)
                    return 0;

                if(dataLength <= (capacity - writeIndex))
                {
                    // write only
                    System.arraycopy(b, offset, buffer, writeIndex, dataLength);

                    writeIndex += dataLength;

                    // Keeps writeIndex in 0..capacity-1 when a write ends exactly at the array
                    // end.
                    if(writeIndex == capacity)
                        writeIndex = 0;
                }
                else
                {
                    // write then wrap and write
                    int dataAtEnd = capacity - writeIndex;

                    System.arraycopy(b, offset, buffer, writeIndex, dataAtEnd);

                    int dataAtStart = dataLength - dataAtEnd;

                    System.arraycopy(b, offset + dataAtEnd, buffer, 0, dataAtStart);

                    writeIndex = dataAtStart;
                }

                count += dataLength;

                // Wakes one thread blocked in waitForData.
                synchronized (dataLock) {
                    // notify reads
                    dataLock.notify();
                }

                return dataLength;
            }
        }

        public int getCount()
        {
            synchronized (this) {
                return count;
            }
        }

        /**
         * Returns the number of bytes copied, at most count; with an empty buffer dataLength is 0
         * and nothing moves.
         */
        public int read(byte[] b, int offset, int length)
        {
            synchronized (this) {
                if(b == null || b.length == 0 || (offset + length) > b.length)
                    return 0;

                int dataLength = Math.min(length, count);

                if(dataLength <= (capacity - readIndex))
                {
                    // read only
                    System.arraycopy(buffer, readIndex, b, offset, dataLength);

                    readIndex += dataLength;

                    if(readIndex == capacity)
                        readIndex = 0;
                }
                else
                {
                    // read then wrap and read
                    int dataAtEnd = capacity - readIndex;

                    System.arraycopy(buffer, readIndex, b, offset, dataAtEnd);

                    int dataAtStart = dataLength - dataAtEnd;

                    System.arraycopy(buffer, 0, b, offset + dataAtEnd, dataAtStart);

                    readIndex = dataAtStart;
                }

                count -= dataLength;

                synchronized(spaceLock)
                {
                    // notify writes
                    spaceLock.notify();
                }

                return dataLength;
            }
        }

        public int getFreeSpace()
        {
            synchronized (this) {
                return capacity - count;
            }
        }

        /**
         * Discards all buffered bytes and wakes a writer blocked in waitForSpace so it re-checks
         * free space.
         */
        public void clear()
        {
            synchronized(this)
            {
                count = 0;
                readIndex = 0;
                writeIndex = 0;
                resetMarker = 0;

                synchronized(spaceLock)
                {
                    // notify writes
                    spaceLock.notify();
                }
            }
        }

        /**
         * Wakes a reader even though no data arrived, so a consumer blocked at end of playback can
         * notice completion.
         */
        public void signalReaders()
        {
            synchronized(dataLock)
            {
                dataLock.notify();
            }
        }

        /**
         * Returns true on any wake-up and false when interrupted, restoring the interrupt flag;
         * callers must re-check getCount, since signalReaders also wakes them.
         */
        public boolean waitForData()
        {
            // wait until data is written or readers are signalled
            synchronized(dataLock)
            {
                try
                {
                    dataLock.wait();
                    return true;
                }
                catch (InterruptedException e)
                {
                    Thread.currentThread().interrupt();
                }
            }

            return false;
        }

        /**
         * Returns false when interrupted; queueSamples relies on this to abandon a blocked write
         * when pause or stop interrupts the decode thread.
         */
        public boolean waitForSpace()
        {
            // wait until space is freed
            synchronized(spaceLock)
            {
                try
                {
                    spaceLock.wait();
                    return true;
                }
                catch (InterruptedException e)
                {
                    Thread.currentThread().interrupt();
                }
            }

            return false;
        }
    }


    /**
     * Message codes posted through postMessage and dispatched by PlaybackHandler.
     */
    protected static final int PLAYER_SOURCE_PREPARED = 1;

    protected static final int PLAYER_COMPLETION = 2;
    protected static final int PLAYER_SEEK = 4;

    protected static final int PLAYER_FORMAT_CHANGED = 6;

    protected static final int PLAYER_ERROR = 100;
    protected static final int PLAYER_INFO = 200;

    // protected methods

    protected void postMessage(int type, int arg1, int arg2, Object o) {
        // Messages are delivered on the handler's looper thread, not on the posting thread.
        if(handler != null) {
            android.os.Message m = handler.obtainMessage(type, arg1, arg2, o);

            handler.sendMessage(m);
        }
    }

    /**
     * Runs on the decode thread when the codec reports a new output format.
     */
    private void handleFormat(android.media.MediaFormat newFormat) {
        // this is only called when in a playback thread

        int rate = newFormat.getInteger(android.media.MediaFormat.KEY_SAMPLE_RATE);
        int channels = newFormat.getInteger(android.media.MediaFormat.KEY_CHANNEL_COUNT);
        int frameSize = 2 * channels;
        int rateBytes = rate * frameSize;

        synchronized (lock) {
            // Holds getBufferMultiplier() seconds of audio; for example 48000 Hz stereo gives
            // frameSize 4, rateBytes 192000 and a 192000-byte buffer at multiplier 1.
            int bufferSize = getBufferMultiplier() * rateBytes;

            // A buffer of the same size is reused; otherwise a new one replaces it, so a consumer
            // holding the old reference must call getRingBuffer again.
            if(ringBuffer == null || ringBuffer.getCapacity() != bufferSize)
                ringBuffer = new RingBuffer(bufferSize);

            byteRate = rateBytes;
            this.frameSize = frameSize;
            sampleRate = rate;
            channelCount = channels;
        }

        formatReady = true;

        postMessage(PLAYER_FORMAT_CHANGED, 0, 0, newFormat);
    }

    protected void onSeek(long positionUs) {
        // for subclasses
    }

    /**
     * Blocks until the whole chunk fits, so a chunk is never split; returns false when interrupted
     * while waiting, leaving the caller to keep the bytes in pendingSize.
     */
    private boolean queueSamples(byte[] bytes, int length, long presentationTimeUs) {

        while (ringBuffer.getFreeSpace() < length) {
            if (!ringBuffer.waitForSpace())
                return false;
        }

        ringBuffer.write(bytes, 0, length);

        // Example: presentationTimeUs 1000000, length 19200, byteRate 192000 gives 0.1 s, so
        // positionUs becomes 1100000.
        positionUs = presentationTimeUs + (long) (1000000 * ((float) length / byteRate));

        return true;
    }

    private void checkCanPrepare() {
        if (state != State.INITIALIZED && state != State.STOPPED)
            throw new IllegalStateException("prepare only allowed when initialized or stopped: " + state);
    }

    /**
     * Runs on the prepare thread while holding lock. It picks the first track whose MIME type
     * starts with "audio/". A prepare after stop releases the earlier extractor and codec first.
     */
    private void openSource() throws java.io.IOException {
        if(extractor != null)
            extractor.release();

        extractor = new DTMediaExtractor();
        extractor.setDataSource(context, uri, headers);

        int trackCount = extractor.getTrackCount();
        android.media.MediaFormat format = null;

        // The loop stops at the first match, leaving format as that track's format.
        for(int i = 0; i < trackCount; ++i) {
            format = extractor.getTrackFormat(i);

            String mime = format.getString(android.media.MediaFormat.KEY_MIME);

            // find first audio track
            if (mime.startsWith("audio/")) {
                audioTrackIndex = i;
                break;
            }
        }

        if(audioTrackIndex == -1) {
            throw new IllegalArgumentException("no audio track in data source");
        }

        // The track format's duration wins; otherwise a file URI with no duration from setMetadata
        // is measured with MediaMetadataRetriever, which reports milliseconds.
        if(format.containsKey("durationUs"))
            durationUs = format.getLong("durationUs");
        else if(durationUs == -1 && "file".equals(uri.getScheme())) {
            android.media.MediaMetadataRetriever r = new android.media.MediaMetadataRetriever();
            String durationString = null;

            if(headers != null)
                r.setDataSource(uri.toString(), headers);
            else if(context != null)
                r.setDataSource(context, uri);

            // Tags are read here only when no title was supplied through setMetadata.
            if(metadata == null)
                metadata = new TrackMetadata();

            if(TextUtils.isEmpty(metadata.title)) {
                metadata.title = r.extractMetadata(android.media.MediaMetadataRetriever.METADATA_KEY_TITLE);
                metadata.album = r.extractMetadata(android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM);
                metadata.artist = r.extractMetadata(android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST);
            }

            durationString = r.extractMetadata(android.media.MediaMetadataRetriever.METADATA_KEY_DURATION);

            r.release();

            durationUs = -1L;

            if(!TextUtils.isEmpty(durationString)) {
                try {
                    // Milliseconds to microseconds, for example "215000" becomes 215000000.
                    durationUs = Long.parseLong(durationString) * 1000L;
                }
                catch(Exception e) {
                    Log.e("AudioDecoder", "duration parse error", e);
                }
            }
        }

        this.format = format;

        if(codec != null)
            codec.release();

        codec = new com.google.android.exoplayer2.mediacodec.ManyMediaCodec(44100);

        codec.configure(this.format, null, null, 0);
        codec.start();

        // PREPARED is set while lock is still held and before PLAYER_SOURCE_PREPARED is posted, so
        // the prepared listener sees this state.
        state = State.PREPARED;
    }

    /**
     * Starting from COMPLETED is allowed; decodeTask then rewinds to the beginning.
     */
    private void checkCanStart() {
        if (state != State.PREPARED && state != State.STARTED && state != State.PAUSED && state != State.COMPLETED)
            throw new IllegalStateException("start not allowed in current state: " + state);
    }

    /**
     * Interrupts the decode thread and waits for it to exit. The wait releases lock, so a decode
     * thread that needs it for a format change or the end of stream can finish. Throws if no
     * thread is running.
     */
    private void stopPlaybackThread() {
        synchronized (lock) {
            if(playbackThread == null)
                throw new IllegalStateException("already stopped");

            Thread t = playbackThread;

            // The interrupt ends the decode loop at its next check or breaks a blocked
            // waitForSpace.
            t.interrupt();

            try {
                // Polls every 10 ms until the thread has exited.
                while (t.isAlive())
                    lock.wait(10L);
            }
            catch(Exception e) {
                Log.e("AudioDecoder", "join error", e);
            }

            playbackThread = null;
        }
    }

    private void checkCanPause() {
        if (state != State.STARTED && state != State.PAUSED)
            throw new IllegalStateException("pause not allowed in current state");
    }

    private void checkCanStop() {
        if (state != State.PREPARED && state != State.STARTED && state != State.PAUSED && state != State.STOPPED && state != State.COMPLETED)
            throw new IllegalStateException("stop not allowed in current state: " + state);
    }

    // public methods

    public State getState() {
        synchronized (lock) {
            return state;
        }
    }

    /**
     * Only valid between setDataSource and prepareAsync. A duration other than -1 keeps openSource
     * from querying the file, though a duration in the track format still replaces it.
     */
    public void setMetadata(long durationUs, TrackMetadata metadata) {
        synchronized (lock) {
            if (state != State.INITIALIZED)
                throw new IllegalStateException("setMetadata only allowed when initialized");

            this.durationUs = durationUs;
            this.metadata = metadata;
        }
    }

    public void setOnErrorListener(OnErrorListener listener) {
        synchronized (lock) {
            errorListener = listener;
        }
    }

    public void setOnPreparedListener(OnPreparedListener listener) {
        synchronized (lock) {
            preparedListener = listener;
        }
    }

    public void setOnSeekCompleteListener(OnSeekCompleteListener listener) {
        synchronized (lock) {
            seekCompleteListener = listener;
        }
    }

    public void setOnFormatChangedListener(OnFormatChangedListener listener) {
        synchronized (lock) {
            formatChangedListener = listener;
        }
    }

    /**
     * Replaces the wake lock and re-acquires the new one if the old one was held. It is not
     * reference counted, so one release undoes any number of acquires.
     */
    public void setWakeMode(Context context, int mode) {
        boolean held = false;

        synchronized (lock) {
            if (wakeLock != null) {
                if(wakeLock.isHeld()) {
                    held = true;
                    wakeLock.release();
                }

                wakeLock = null;
            }

            wakeLock = ((android.os.PowerManager)(context.getSystemService(Context.POWER_SERVICE))).newWakeLock(mode|android.os.PowerManager.ON_AFTER_RELEASE, AudioDecoder.class.getName());

            wakeLock.setReferenceCounted(false);

            if(held)
                wakeLock.acquire();
        }
    }

    /**
     * Requires IDLE; the reset inside clears anything left from an earlier source, and Java
     * monitors are reentrant, so taking lock again there does not block.
     */
    public void setDataSource(Context context, android.net.Uri uri, Map<String, String> headers) {
        if (context == null || uri == null)
            throw new IllegalArgumentException("context or uri is null");

        synchronized (lock) {
            if (state != State.IDLE)
                throw new IllegalStateException("setDataSource only allowed when idle");

            reset();

            this.context = context;
            this.uri = uri;
            this.headers = headers;

            state = State.INITIALIZED;
        }
    }

    /**
     * Shared teardown for reset and release: stops playback, frees codec and extractor, and clears
     * position, duration, seek and metadata.
     */
    protected void transitionTo(State next) {
        synchronized (lock) {
            if (handler != null) {
                // Drops messages not yet delivered, so callbacks from the old source do not fire
                // after the transition.
                handler.removeCallbacksAndMessages(null);
            }

            // Stopping first joins the decode thread before the codec and extractor it uses are
            // released.
            if (state == State.STARTED)
                stop();

            if(extractor != null) {
                extractor.release();
                extractor = null;
            }

            if (codec != null) {
                codec.stop();
                codec.release();

                codec = null;
            }

            // Outside END the buffer is kept and only cleared, so a consumer's reference stays the
            // same across reset.
            if(ringBuffer != null) {
                if(next == State.END)
                    ringBuffer = null;
                else
                    ringBuffer.clear();
            }

            if(chunk != null && next == State.END)
                chunk = null;

            formatReady = false;
            endOfStream = false;

            pendingSize = 0;

            positionUs = -1L;

            durationUs = -1L;

            pendingSeekUs = -1L;

            metadata = null;

            state = next;

            setWakeLockHeld(false);
        }
    }

    public void setWakeLockHeld(boolean held) {
        synchronized (lock) {
            if(wakeLock != null) {
                if (held && !wakeLock.isHeld())
                    wakeLock.acquire();
                else if (!held && wakeLock.isHeld())
                    wakeLock.release();
            }
        }
    }

    /**
     * Copies what it needs under lock, does slow I/O without the lock, then writes results back
     * only if the source has not changed. Returns null on retriever failure or when the source
     * changed meanwhile.
     */
    public TrackMetadata fetchMetadata(boolean artwork) {
        // fetch metadata
        TrackMetadata m = new TrackMetadata();
        boolean read = false;
        Context c = null;
        android.net.Uri u = null;
        Map<String,String> h = null;

        synchronized (lock) {
            if(metadata != null) {
                m.title = metadata.title;
                m.album = metadata.album;
                m.artist = metadata.artist;
                m.picture = metadata.picture;
                m.artworkUri = metadata.artworkUri;
                m.artworkResolved = metadata.artworkResolved;
            }
            else
                read = true;

            c = context;
            h = headers;
            u = uri;
        }

        // content and file URIs load through UriArtworkLoader, http and https through
        // UrlArtworkLoader; a failure is logged and still marks artwork as resolved, so it is not
        // retried.
        if(artwork && !m.artworkResolved && m.artworkUri != null) {
            // try to load artwork
            try {
                android.net.Uri artworkUri = android.net.Uri.parse(m.artworkUri);
                String scheme = artworkUri.getScheme();

                if ("content".equals(scheme) || "file".equals(scheme)) {
                    m.picture = UriArtworkLoader.readBytes(c, artworkUri);
                } else if (scheme.startsWith("http")) {
                    m.picture = UrlArtworkLoader.readBytes(new java.net.URL(m.artworkUri));
                }
            } catch (Exception e) {
                Log.e("AudioDecoder", "error reading artwork", e);
            }

            m.artworkResolved = true;
        }

        // The retriever is used only for file URIs and only when no metadata was cached.
        if(read && "file".equals(u.getScheme())) {
            try {
                android.media.MediaMetadataRetriever r = new android.media.MediaMetadataRetriever();

                if(h != null)
                    r.setDataSource(u.toString(), h);
                else
                    r.setDataSource(c, u);

                if(read) {
                    m.title = r.extractMetadata(android.media.MediaMetadataRetriever.METADATA_KEY_TITLE);
                    m.album = r.extractMetadata(android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM);
                    m.artist = r.extractMetadata(android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST);
                }

                // The embedded picture is used only when no artwork URI already resolved it.
                if(artwork && !m.artworkResolved) {
                    m.picture = r.getEmbeddedPicture();
                    m.artworkResolved = true;
                }

                r.release();
            } catch (Exception e) {
                Log.e("AudioDecoder", "metadata error", e);

                // A retriever failure returns null without caching anything.
                return null;
            }
        }

        synchronized (lock) {
            // Context is compared by identity and uri by equality to detect a setDataSource made
            // during the unlocked work; results for a stale source are then discarded.
            if(c != context || u == null || !u.equals(uri))
                return null;

            if(metadata == null) {
                metadata = new TrackMetadata();
            }

            // Only the fields actually fetched overwrite the cache.
            if(read) {
                metadata.title = m.title;
                metadata.album = m.album;
                metadata.artist = m.artist;
            }

            if(artwork) {
                metadata.artworkResolved = m.artworkResolved;
                metadata.picture = m.picture;
            }
        }

        return m;
    }

    public boolean isPlaying() {
        synchronized (lock) {
            return state == State.STARTED;
        }
    }

    public void release() {
        synchronized (lock) {
            transitionTo(State.END);
        }
    }

    public void reset() {
        synchronized (lock) {
            if (state == State.PREPARING)
                throw new IllegalStateException("reset while preparing not allowed");

            transitionTo(State.IDLE);
        }
    }

    /**
     * Returns at once; success leads to PREPARED and PLAYER_SOURCE_PREPARED, failure to ERROR and
     * PLAYER_ERROR with arg1 1.
     */
    public void prepareAsync() {
        synchronized (lock) {
            checkCanPrepare();

            state = State.PREPARING;

            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    // Holding lock for the whole open makes other calls on this decoder that take
                    // lock wait until prepare finishes.
                    synchronized (lock) {
                        try {
                            openSource();
                            postMessage(PLAYER_SOURCE_PREPARED, 0, 0, null);
                        } catch (Exception e) {
                            Log.d("AudioDecoder", "prepare error", e);

                            state = State.ERROR;

                            postMessage(PLAYER_ERROR, 1, 0, null);
                        }
                    }
                }});

            t.start();
        }
    }

    /**
     * Returns -1 when no duration could be found.
     */
    public long getDuration() {
        synchronized (lock) {
            if (state != State.PREPARED && state != State.STARTED && state != State.PAUSED && state != State.STOPPED && state != State.COMPLETED)
                throw new IllegalStateException("duration not available in current state: " + state );

            return durationUs;
        }
    }

    /**
     * Example: 215000000 us becomes 215000 ms.
     */
    public int getDurationMs() {
        return (int)(getDuration() / 1000L);
    }

    public void start() {
        synchronized (lock) {
            checkCanStart();

            // Calling start while already started does nothing.
            if (state == State.STARTED)
                return;

            // pause and stop clear playbackThread via stopPlaybackThread, and the decode thread
            // clears it on completion, so only a live thread reaches this throw.
            if(playbackThread != null)
                throw new IllegalStateException("already started");

            setWakeLockHeld(true);

            playbackThread = new Thread(decodeTask);

            playbackThread.start();

            state = State.STARTED;
        }
    }

    /**
     * Only records the target, with no range check. In PREPARED, PAUSED or COMPLETED the seek
     * takes effect after the next start; from COMPLETED the rewind to 0 happens first and then the
     * pending seek moves to the target.
     */
    public void seekTo(long positionUs) {
        synchronized (lock) {
            if(state != State.PREPARED && state != State.STARTED && state != State.PAUSED && state != State.COMPLETED)
                throw new IllegalStateException("seek not allowed in current state");

            pendingSeekUs = positionUs;
        }
    }

    public void pause() {
        synchronized (lock) {
            checkCanPause();

            if(state == State.STARTED)
                stopPlaybackThread();

            state = State.PAUSED;

            setWakeLockHeld(false);
        }
    }

    public void stop() {
        synchronized (lock) {
            checkCanStop();

            // Outside STARTED there is no decode thread to stop, only the state changes.
            if(state == State.STARTED)
                stopPlaybackThread();

            state = State.STOPPED;

            setWakeLockHeld(false);
        }
    }

    /**
     * Body of the playback thread. It ends on interrupt (pause or stop), or when the codec reports
     * end of stream after the end of input.
     */
    Runnable decodeTask = new Runnable() {

        public void run() {
            // Restart after completion: flush the codec, rewind the extractor and drop buffered
            // audio before decoding again.
            if(endOfStream) {
                codec.flush();
                extractor.seekTo(0L);

                positionUs = 0L;

                endOfStream = false;

                if(ringBuffer != null)
                    ringBuffer.clear();
            }

            Thread t = Thread.currentThread();
            android.media.MediaCodec.BufferInfo info = new android.media.MediaCodec.BufferInfo();
            // Buffer arrays are fetched once; the output array is refreshed on
            // INFO_OUTPUT_BUFFERS_CHANGED.
            ByteBuffer[] inputBuffers = codec.getInputBuffers();
            ByteBuffer[] outputBuffers = codec.getOutputBuffers();
            // Tracks whether end of input has been queued to the codec; endOfStream tracks end of
            // output.
            boolean localEndOfStream = false;
            ByteBuffer content = null;
            DTMediaExtractor.SampleInfo sampleInfo = new DTMediaExtractor.SampleInfo();
            int bufferIndex = -1;
            int size = 0;
            long sampleTime = 0L;

            // loop until playback thread is interrupted
            while (!t.isInterrupted() && !endOfStream) {
                // Flushing drops buffers still inside the codec; resetting pendingSize and
                // localEndOfStream discards a stale chunk and lets input resume after a seek past
                // the end.
                if(pendingSeekUs != -1L) {
                    codec.flush();
                    extractor.seekTo(pendingSeekUs);

                    positionUs = pendingSeekUs;

                    if(ringBuffer != null)
                        ringBuffer.clear();

                    onSeek(pendingSeekUs);

                    postMessage(PLAYER_SEEK, 0, 0, null);

                    pendingSeekUs = -1L;
                    pendingSize = 0;
                    localEndOfStream = false;
                }
                else if (pendingSize > 0) {
                    queueSamples(chunk, pendingSize, chunkTimeUs);
                    pendingSize = 0;
                }

                // find next input buffer, until the end of input is queued
                if (!localEndOfStream && (bufferIndex = codec.dequeueInputBuffer(10000L)) >= 0) {
                    content = inputBuffers[bufferIndex];
                    content.clear();

                    size = -1;

                    try
                    {
                        // Samples from other tracks are skipped until one from the audio track is
                        // read; no sample or an exception leaves size at -1.
                        while(extractor.readSample(content, sampleInfo)) {
                            if (sampleInfo.index == audioTrackIndex) {
                                size = content.limit() - content.position();
                                break;
                            }
                        }
                    }
                    catch(Exception e)
                    {
                        Log.e("AudioDecoder", "readSample error", e);

                        size = -1;
                    }

                    // End of input is signalled by queueing an empty buffer with the end-of-stream
                    // flag.
                    if (size < 0) {
                        size = 0;

                        localEndOfStream = true;
                        sampleTime = 0L;
                    } else {
                        sampleTime = sampleInfo.getTime();
                    }

                    codec.queueInputBuffer(bufferIndex, 0, size, sampleTime, localEndOfStream ? android.media.MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
                }

                // find next output buffer
                info.set(0, 0, 0L, 0);

                // Output waits at most 10000 us; a negative index is either a status code handled
                // below or a timeout.
                if((bufferIndex = codec.dequeueOutputBuffer(info, 10000L)) >= 0) {
                    // retrieve the decoded buffer
                    content = outputBuffers[bufferIndex];

                    // The array only grows, so small buffers reuse a larger earlier one.
                    if (chunk == null || chunk.length < info.size) {
                        chunk = new byte[info.size];
                    }

                    content.get(chunk, 0, info.size);

                    content.clear();

                    pendingSize = info.size;
                    chunkTimeUs = info.presentationTimeUs;

                    // write to the ring buffer
                    if (pendingSize > 0 && queueSamples(chunk, pendingSize, chunkTimeUs)) {
                        pendingSize = 0;
                    }

                    // The output buffer can be returned even when the write failed, because chunk
                    // already holds its bytes.
                    codec.releaseOutputBuffer(bufferIndex, false);

                    if ((info.flags & android.media.MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        endOfStream = true;
                    }
                } else if (bufferIndex == android.media.MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    outputBuffers = codec.getOutputBuffers();
                } else if (bufferIndex == android.media.MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    // create the ring buffer for playback
                    handleFormat(codec.getOutputFormat());
                }
            }

            // Only the codec's end of stream marks completion. Interrupts from pause or stop leave
            // state and playbackThread to those callers.
            if(endOfStream) {
                // Clearing playbackThread lets a later start create a new thread without going
                // through stopPlaybackThread.
                synchronized(lock) {
                    state = State.COMPLETED;
                    playbackThread = null;

                    // wake readers waiting for data
                    ringBuffer.signalReaders();

                    postMessage(PLAYER_COMPLETION, 0, 0, null);
                }
            }
        }
    };

    /**
     * Seconds of audio the ring buffer holds; subclasses override it for a larger buffer.
     */
    protected int getBufferMultiplier() {
        return 1;
    }

    // accessors

    public boolean isFormatKnown() {
        synchronized (lock) {
            return formatReady;
        }
    }

    public int getSampleRate() {
        synchronized (lock) {
            return sampleRate;
        }
    }

    public int getFrameSize() {
        synchronized (lock) {
            return frameSize;
        }
    }

    public int getChannelCount() {
        synchronized (lock) {
            return channelCount;
        }
    }

    /**
     * Null before the first format change and after release, and replaced when a new format needs
     * a different size.
     */
    public RingBuffer getRingBuffer() {
        synchronized (lock) {
            return ringBuffer;
        }
    }

    // listeners

    public interface OnInfoListener {
        public abstract boolean onInfo(Object decoder, int what, int extra);
    }
    
    public interface OnErrorListener {
        public abstract boolean onError(Object decoder, int what, int extra);
    }

    public interface OnPreparedListener {
        public abstract void onPrepared(Object decoder);
    }

    public interface OnCompletionListener {
        public abstract void onCompletion(Object decoder);
    }

    public interface OnSeekCompleteListener {
        public abstract void onSeekComplete(Object decoder);
    }

    public interface OnFormatChangedListener {
        public abstract void onFormatChanged(Object decoder, MediaFormat format);
    }

    /**
     * Runs listener callbacks on the looper chosen in the constructor.
     */
    private class PlaybackHandler extends Handler {

        public PlaybackHandler(Looper l) {
            super(l);
        }

        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case PLAYER_SOURCE_PREPARED:
                    if (preparedListener != null)
                        preparedListener.onPrepared(AudioDecoder.this);
                    break;
                case PLAYER_COMPLETION:
                    if (completionListener != null)
                        completionListener.onCompletion(AudioDecoder.this);

                    // Completion also gives up the wake lock.
                    setWakeLockHeld(false);

                    break;
                case PLAYER_SEEK:
                    if (seekCompleteListener != null)
                        seekCompleteListener.onSeekComplete(AudioDecoder.this);
                    break;
                case PLAYER_FORMAT_CHANGED:
                    if (formatChangedListener != null)
                        formatChangedListener.onFormatChanged(AudioDecoder.this, (MediaFormat)msg.obj);
                    break;
                case PLAYER_ERROR: {
                    Log.e("AudioDecoder", "Error (" + msg.arg1 + "," + msg.arg2 + ")");

                    boolean errorWasHandled = false;
                    if (errorListener != null) {
                        // A listener returning true suppresses the completion callback below.
                        errorWasHandled = errorListener.onError(AudioDecoder.this, msg.arg1, msg.arg2);
                    }

                    if (completionListener != null && !errorWasHandled) {
                        completionListener.onCompletion(AudioDecoder.this);
                    }

                    setWakeLockHeld(false);

                    break;
                }
                case PLAYER_INFO:
                    Log.i("AudioDecoder", "Info (" + msg.arg1 + "," + msg.arg2 + ")");

                    if(infoListener != null)
                        infoListener.onInfo(AudioDecoder.this, msg.arg1, msg.arg2);

                    break;
                default:
                    Log.e("AudioDecoder", "Unknown message type " + msg.what);
            }
        }
    }

    /**
     * Prefers the constructing thread's looper, so callbacks return to that thread; otherwise they
     * go to the main thread.
     */
    public AudioDecoder() {
        Looper looper;
        if ((looper = Looper.myLooper()) != null) {
            handler = new PlaybackHandler(looper);
        } else if ((looper = Looper.getMainLooper()) != null) {
            handler = new PlaybackHandler(looper);
        } else {
            handler = null;
        }
    }
}
