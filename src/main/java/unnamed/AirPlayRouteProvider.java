/*
 * Finds network audio receivers, publishes them as media-router routes, and streams a player's
 * decoded audio to the route that is chosen. Discovery runs on a private handler thread. A
 * multicast browser, platform NSD or a JmDNS listener each feed onServiceInfoFound, which stores
 * the receiver under a random UUID route id and rebuilds the provider descriptor. Before playback
 * a caller probes the route to open an RTSP client on a single-thread executor, optionally pairs
 * or authenticates, and the connected client is then handed to that route's controller. The
 * controller builds an ExoPlayer whose only audio renderer pushes PCM through a processor chain
 * into the session and also serves as the player's clock. Paired device keys, passwords and the
 * app's own auth token are kept in app preferences.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;

import com.valreVel.media.RTSPClient;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.audio.AudioProcessor;
import com.google.android.exoplayer2.audio.SuperSoundProcessor;
import com.google.android.exoplayer2.mediacodec.ManyMediaCodec;
import com.google.android.exoplayer2.mediacodec.MediaCodecRenderer;
import com.google.android.exoplayer2.mediacodec.MediaCodecUtil;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import androidx.mediarouter.media.MediaRouteDescriptor;
import androidx.mediarouter.media.MediaRouteDiscoveryRequest;
import androidx.mediarouter.media.MediaRouteProvider;
import androidx.mediarouter.media.MediaRouteProviderDescriptor;
import androidx.mediarouter.media.MediaRouter;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import androidx.core.content.ContextCompat;
import com.google.common.util.concurrent.MoreExecutors;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceListener;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Renderer;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.audio.AudioRendererEventListener;
import com.google.android.exoplayer2.audio.AudioSink;
import com.google.android.exoplayer2.mediacodec.MediaCodecAdapter;
import com.google.android.exoplayer2.mediacodec.MediaCodecInfo;
import com.google.android.exoplayer2.mediacodec.MediaCodecSelector;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.util.MediaClock;
import com.google.android.exoplayer2.util.MediaFormatUtil;
import com.google.android.exoplayer2.util.MimeTypes;
import com.google.android.exoplayer2.util.Util;

public final class AirPlayRouteProvider extends BaseRouteProvider implements Handler.Callback {
    /**
     * Built once in the static block and attached to every published route, so each route accepts
     * the same remote playback actions, URI schemes and audio MIME type.
     */
    private static final ArrayList<IntentFilter> CONTROL_FILTERS;
    /**
     * Runs on handlerThread with this class as its callback. Message 1 stops discovery, 2 starts
     * it, and 3 starts or cycles NSD discovery, as handled in handleMessage.
     */
    private Handler handler = null;
    private HandlerThread handlerThread = null;
    private NsdManager nsdManager;
    /**
     * True while jmdnsServiceListener is registered with BonjourManager, which happens only when
     * message 2 runs below Lollipop; it lets the stop message unregister the listener once.
     */
    private boolean started = false;
    /**
     * Null whenever discovery is stopped; onDiscoveryRequestChanged uses that to tell a fresh
     * start from a repeated request.
     */
    private ZeroConfBrowser mdnsClient = null;
    /**
     * Discovered receivers keyed by a random UUID, which is also the route id used in the
     * descriptor and as the key in controllers and rtspClients.
     */
    private HashMap<String, ZeroConfBrowser.ServiceInfo> serviceInfos;
    /**
     * Connected clients waiting between probe and hand-off to a controller; handOffClient removes
     * an entry once its future succeeds. Most accesses lock on the map, because probe's task
     * writes it from the executor thread.
     */
    private HashMap<String, RtspStreamClient> rtspClients;
    /**
     * One controller per route id, reused by onCreateRouteController, removed by the controller's
     * releaseResources and emptied by clearIfSettingsChanged.
     */
    private HashMap<String, AirPlayRouteController> controllers;
    /**
     * A single worker thread, so every network task (connect, keep-alive, pairing, handshake,
     * disconnect, session work) runs in the order it was submitted.
     */
    private ListeningExecutorService executor;
    /**
     * Browser results arrive off the handler thread and are posted to it, so serviceInfos is only
     * added to there.
     */
    private ZeroConfBrowser.ServiceListener mdnsListener = new ZeroConfBrowser.ServiceListener() {
        @Override
        public void onServiceResolved(final ZeroConfBrowser.ServiceInfo serviceInfo) {
            getHandler().post(new Runnable() {
                @Override
                public void run() {
                    onServiceInfoFound("ZEROCONF", serviceInfo);
                }
            });
        }
    };
    /**
     * Discovers the main receiver service type through NSD; its restartOnStop flag drives the
     * stop-then-start refresh done by message 3.
     */
    private DiscoveryCallback discoveryListener;
    /**
     * Discovers the second service type. ResolveCallback sets it to null after the first matching
     * device, after which that discovery is stopped and message 3 never starts it again.
     */
    private DiscoveryCallback amazonDiscoveryListener;
    /**
     * FIFO queue of found services that wait while another resolve is in flight; guarded by its
     * own monitor.
     */
    private ArrayList<NsdServiceInfo> pendingServices;
    /**
     * Non-null exactly while an NSD resolve is outstanding; resolveService and resolveNextPending
     * set and clear it under the pendingServices lock.
     */
    private ResolveCallback resolveListener;
    /**
     * JmDNS listener, used only when message 2 runs below Lollipop; an added service triggers a
     * request for its details, and resolved entries reach onServiceInfoFound on the handler
     * thread.
     */
    private ServiceListener jmdnsServiceListener = new ServiceListener() {
        @Override
        public void serviceAdded(ServiceEvent serviceEvent) {
            BonjourManager.getInstance(getContext()).requestServiceInfo(serviceEvent);
        }

        @Override
        public void serviceResolved(ServiceEvent serviceEvent) {
            // The entry is built before the address check so that it can appear in the log line
            // when it is dropped.
            final ZeroConfBrowser.ServiceInfo fromDnsService = ZeroConfBrowser.ServiceInfo.fromDnsService(serviceEvent);
            Inet4Address[] addresses = serviceEvent.getInfo().getInet4Addresses();
            // Services resolved without any IPv4 address are skipped, so no route is published for
            // them.
            if (addresses == null || addresses.length == 0) {
                Logger.debug("AirTunesProvider", "JmDNS ignoring onServiceResolved: " + fromDnsService);
                return;
            }
            getHandler().post(new Runnable() {
                @Override
                public void run() {
                    onServiceInfoFound("JmDNS", fromDnsService);
                }
            });
        }

        @Override
        public void serviceRemoved(ServiceEvent serviceEvent) {
        }
    };
    /**
     * Cached auth token of this app, loaded or created lazily by getPairInfo and shared by every
     * pairing and handshake.
     */
    private RTSPClient.AuthToken pairInfo = null;

    class DiscoveryCallback implements NsdManager.DiscoveryListener {
        /**
         * Message 3 sets this before stopping discovery, so onDiscoveryStopped queues message 3
         * again, which starts discovery anew and clears the flag; for a plain stop it stays false.
         */
        protected boolean restartOnStop;

        @Override
        public void onStartDiscoveryFailed(String serviceType, int errorCode) {
            Logger.error("AirTunesProvider", "NSD onStartDiscoveryFailed serviceType=" + serviceType + " errorCode=" + errorCode);
        }

        private DiscoveryCallback() {
            this.restartOnStop = false;
        }

        @Override
        public void onServiceLost(NsdServiceInfo nsdServiceInfo) {
        }

        @Override
        public void onServiceFound(NsdServiceInfo nsdServiceInfo) {
            // Runs on the NSD callback thread; resolveService queues the service if another
            // resolve is still pending.
            resolveService(nsdServiceInfo);
        }

        @Override
        public void onStopDiscoveryFailed(String serviceType, int errorCode) {
            Logger.error("AirTunesProvider", "NSD onStopDiscoveryFailed serviceType=" + serviceType + " errorCode=" + errorCode);
        }

        @Override
        public void onDiscoveryStopped(String serviceType) {
            // Only a stop requested by message 3 leads to a restart; stops from message 1 or from
            // ResolveCallback leave the flag false and end discovery.
            if (this.restartOnStop) {
                AirPlayRouteProvider.this.handler.sendEmptyMessage(3);
            }
        }

        @Override
        public void onDiscoveryStarted(String serviceType) {
        }
    }

    /**
     * Controller for one route: owns the session that receives audio, the ExoPlayer created on the
     * first load and an optional SuperSound processor, and maps router volume and transport
     * commands onto them.
     */
    final class AirPlayRouteController extends MediaRouteController {
        /**
         * Posted 2100 ms after playback ends and removed by the next load, so stopStreaming(false)
         * runs only if no new item is loaded within that time.
         */
        private Runnable resumeRunnable = new Runnable() {
            @Override
            public void run() {
                AirPlayRouteController.this.player.stopStreaming(false);
            }
        };
        /**
         * Created on the first load only when SuperSoundProcessor reports its library loaded;
         * while null, no extra processor is added to the renderer chain.
         */
        private SuperSoundProcessor superSoundProcessor = null;
        private AirPlaySession player = null;
        private SimpleExoPlayer exoPlayer = null;
        private String routeId = null;
        /**
         * Reapplies the stored config each time the local broadcast arrives while the processor
         * exists; load registers it and releaseResources unregisters it.
         */
        private BroadcastReceiver superSoundReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent != null) {
                    if ("SuperSoundConfigChanged".equals(intent.getAction()) && AirPlayRouteController.this.superSoundProcessor != null) {
                        AirPlayRouteController.this.superSoundProcessor.setConfig(SettingsUtils.getSuperSoundConfig(context));
                    }
                }
            }
        };
        private Player.EventListener eventListener = new Player.EventListener() {
            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                Logger.debug("AirTunesProvider", "onPlayerStateChanged playWhenReady=" + playWhenReady + ", playbackState=" + AirPlayRouteController.this.playbackStateName(playbackState));
                // READY with playWhenReady starts streaming and READY while paused finishes it;
                // ENDED defers the stop through resumeRunnable instead of stopping at once.
                if (playbackState == 3) {
                    if (playWhenReady) {
                        AirPlayRouteController.this.player.startStreaming();
                    } else {
                        AirPlayRouteController.this.player.finishStreaming();
                    }
                } else if (playbackState == 4) {
                    AirPlayRouteProvider.this.getHandler().postDelayed(AirPlayRouteController.this.resumeRunnable, 2100L);
                }
                // Every state change republishes status to the router, whichever branch ran.
                AirPlayRouteController.this.notifyStatusChanged();
            }

            @Override
            public void onLoadingChanged(boolean isLoading) {
            }

            @Override
            public void onPlayerError(ExoPlaybackException exoPlaybackException) {
                Logger.debug("AirTunesProvider", "onPlayerError", exoPlaybackException);
            }

            @Override
            public void onTimelineChanged(Timeline timeline, int reason) {
            }

            @Override
            public void onTracksChanged(TrackGroupArray trackGroupArray, TrackSelectionArray trackSelectionArray) {
            }

            @Override
            public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
            }

            @Override
            public void onRepeatModeChanged(int repeatMode) {
            }

            @Override
            public void onPositionDiscontinuity(int reason) {
            }

            @Override
            public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
            }
        };

        /**
         * Each controller gets its own session, which shares the provider's executor, so the
         * session's work queues behind probe and pairing tasks.
         */
        public AirPlayRouteController(Context context, String routeId) {
            super(context, routeId);
            this.routeId = routeId;
            this.player = new AirPlaySession(context, AirPlayRouteProvider.this.executor);
        }

        /**
         * Shared by onRelease and onUnselect. The controller and any waiting client are removed
         * from the maps first, so later lookups by this route id fail instead of returning
         * released objects.
         */
        private void releaseResources() {
            AirPlayRouteProvider.this.controllers.remove(this.routeId);
            final RtspStreamClient rtspStreamClient = AirPlayRouteProvider.this.rtspClients.remove(this.routeId);
            // Disconnects only a client that is streaming; it runs on the executor because it does
            // network I/O, and an IOException stays inside the returned future, which is not kept.
            if (rtspStreamClient != null && rtspStreamClient.isStreaming()) {
                AirPlayRouteProvider.this.executor.submit(new Callable<Void>() {
                    @Override
                    public Void call() throws IOException {
                        rtspStreamClient.disconnect();
                        return null;
                    }
                });
            }
            // The player is released before the session because its renderer writes into the
            // session.
            if (this.exoPlayer != null) {
                this.exoPlayer.stop();
                this.exoPlayer.release();
                this.exoPlayer = null;
            }
            if (this.superSoundProcessor != null) {
                // The receiver is registered only together with a processor, so the same null
                // check decides whether to unregister it.
                LocalBroadcastManager.getInstance(AirPlayRouteProvider.this.getContext()).unregisterReceiver(this.superSoundReceiver);
                this.superSoundProcessor.reset();
                this.superSoundProcessor = null;
            }
            if (this.player != null) {
                this.player.release();
                this.player = null;
            }
        }

        @Override
        public void onSetVolume(int volume) {
            // Clamps to the router range 0..20 that updateDescriptor publishes, then multiplies by
            // 5 for the session: 25 becomes 20 and then 100, and -3 becomes 0.
            if (volume < 0) {
                volume = 0;
            } else if (volume > 20) {
                volume = 20;
            }
            this.player.setVolume(volume * 5);
            // Rebuilding the descriptor republishes the new level, which is read back through
            // sendStatusUpdate.
            AirPlayRouteProvider.this.updateDescriptor();
        }

        @Override
        public void load(RemotePlaybackItem mediaItem) {
            Context context = AirPlayRouteProvider.this.getContext();
            // A new item cancels a pending end-of-stream stop left by the previous one.
            AirPlayRouteProvider.this.getHandler().removeCallbacks(this.resumeRunnable);
            RouteSessionInfo routeSessionInfo = new RouteSessionInfo(context, mediaItem.getUri(), mediaItem.getType());
            this.player.setMetadata(mediaItem.getMetadata());
            // A negative position means no start position was given. On the first load prepare is
            // then allowed to reset the position; on a later load playback starts at 0.
            long location = mediaItem.getPosition();
            if (this.exoPlayer == null) {
                // The processor must exist before the renderers factory runs, because
                // buildAudioProcessors reads it while the player is being built.
                if (this.superSoundProcessor == null && SuperSoundProcessor.isLoaded()) {
                    this.superSoundProcessor = new SuperSoundProcessor(SettingsUtils.getSuperSoundConfig(context));
                    IntentFilter intentFilter = new IntentFilter();
                    intentFilter.addAction("SuperSoundConfigChanged");
                    LocalBroadcastManager.getInstance(context).registerReceiver(this.superSoundReceiver, intentFilter);
                }
                DefaultRenderersFactory renderFactory = new DefaultRenderersFactory(context) {
                    protected AudioProcessor[] buildAudioProcessors() {
                        return AirPlayRouteController.this.superSoundProcessor == null ? new AudioProcessor[0] : new AudioProcessor[]{AirPlayRouteController.this.superSoundProcessor};
                    }

                    // Replaces the default audio renderers with one renderer that writes PCM into
                    // this controller's session, with any SuperSound processor added after its
                    // fixed stages.
                    @Override
                    protected void buildAudioRenderers(Context context, int extensionRendererMode, MediaCodecSelector mediaCodecSelector, boolean enableDecoderFallback, AudioSink audioSink, Handler handler, AudioRendererEventListener audioRendererEventListener, ArrayList<Renderer> arrayList) {
                        AirPlayRouteProvider.AirPlayAudioRenderer airPlayAudioRenderer = new AirPlayRouteProvider.AirPlayAudioRenderer(AirPlayRouteController.this.player, 1, MediaCodecSelector.DEFAULT, buildAudioProcessors());
                        arrayList.add(airPlayAudioRenderer);
                    }
                };
                // The player is built once per controller and reused by later loads until
                // releaseResources.
                this.exoPlayer = new SimpleExoPlayer.Builder(context, renderFactory).setTrackSelector(new DefaultTrackSelector(context)).build();
                this.exoPlayer.addListener(this.eventListener);
                this.exoPlayer.setPlayWhenReady(true);
                // Seeking before prepare sets the start position. Prepare's resetPosition flag is
                // true only when no position was given, so a given position is kept.
                if (location >= 0) {
                    this.exoPlayer.seekTo(location);
                }
                this.exoPlayer.prepare(routeSessionInfo, location < 0, true);
            } else {
                // Reuse path: stop the current item, seek, then prepare without resetting the
                // position so that the seek holds.
                this.exoPlayer.stop();
                if (location < 0) {
                    location = 0;
                }
                this.exoPlayer.seekTo(location);
                this.exoPlayer.setPlayWhenReady(true);
                this.exoPlayer.prepare(routeSessionInfo, false, true);
            }
        }

        /**
         * Maps player states to item states: IDLE to 0, BUFFERING to 3, READY to 1 while playing
         * or 2 while paused, and ENDED to 4. Any other value is only logged and leaves the item
         * state as it was. The position is copied in every case. It reads exoPlayer, which exists
         * only after load.
         */
        @Override
        public void updateStatus(RemotePlaybackItem mediaItem) {
            switch (this.exoPlayer.getPlaybackState()) {
                case 1:
                    mediaItem.setPlaybackState(0);
                    break;
                case 2:
                    mediaItem.setPlaybackState(3);
                    break;
                case 3:
                    mediaItem.setPlaybackState(!this.exoPlayer.getPlayWhenReady() ? 2 : 1);
                    break;
                case 4:
                    mediaItem.setPlaybackState(4);
                    break;
                default:
                    Logger.debug("AirTunesProvider", "getStatus unhandled playbackState=" + playbackStateName(this.exoPlayer.getPlaybackState()));
                    break;
            }
            mediaItem.setPosition(this.exoPlayer.getCurrentPosition());
        }

        @Override
        public void onRelease() {
            releaseResources();
        }

        /**
         * Refuses a seek when the current window is not seekable and reports this by returning
         * false, leaving the position unchanged.
         */
        @Override
        public boolean seek(RemotePlaybackItem mediaItem, long positionMs) {
            if (!this.exoPlayer.isCurrentWindowSeekable()) {
                return false;
            }
            this.exoPlayer.seekTo(positionMs);
            return true;
        }

        @Override
        public void onUnselect() {
            releaseResources();
        }

        @Override
        public void play() {
            this.exoPlayer.setPlayWhenReady(true);
        }

        /**
         * Adds the client to the session through a future. Success republishes the descriptor so
         * the route shows the session's volume. Both callbacks run on the main thread.
         */
        public void addClient(RtspStreamClient rtspStreamClient) {
            Futures.addCallback(this.player.addClient(this.routeId, rtspStreamClient), new FutureCallback<Void>() {
                @Override
                public void onSuccess(Void result) {
                    Logger.debug("AirTunesProvider", "add routeId=" + AirPlayRouteController.this.routeId + " success");
                    AirPlayRouteProvider.this.updateDescriptor();
                }

                @Override
                public void onFailure(Throwable th) {
                    Logger.error("AirTunesProvider", "add routeId=" + AirPlayRouteController.this.routeId + " failure", th);
                    // The receiver refused the session (e.g. its password): the route is dropped, so the
                    // player does not go on "playing" to it.
                    if (AirPlayRouteController.this.player != null) {
                        MediaRouter.getInstance(AirPlayRouteProvider.this.getContext()).unselect(0);
                    }
                }
            }, ContextCompat.getMainExecutor(AirPlayRouteProvider.this.getContext()));
        }

        @Override
        public void onUpdateVolume(int delta) {
            // The current level comes from the session after dividing by 5. Example: at session
            // volume 52 a delta of +1 gives 10 + 1 = 11, which is sent on as 55.
            onSetVolume(sendStatusUpdate() + delta);
        }

        @Override
        public void pause() {
            this.exoPlayer.setPlayWhenReady(false);
        }

        /**
         * Names are used only for logging; the numbers match the states handled by the listener
         * and by updateStatus.
         */
        private String playbackStateName(int playbackState) {
            switch (playbackState) {
                case 1:
                    return "IDLE";
                case 2:
                    return "BUFFERING";
                case 3:
                    return "READY";
                case 4:
                    return "ENDED";
                default:
                    return "UNKNOWN";
            }
        }

        @Override
        public void stop() {
        }

        /**
         * Converts the session's volume back to router steps with integer division, so 73 gives
         * 14; used by updateDescriptor and onUpdateVolume.
         */
        public int sendStatusUpdate() {
            int volume = this.player.getVolume(this.routeId);
            return volume / 5;
        }
    }

    /**
     * Audio renderer that decodes with MediaCodec and hands the PCM output, after a processor
     * chain, to the session. It also serves as the media clock, deriving the position from the
     * bytes the session has accepted.
     */
    static class AirPlayAudioRenderer extends MediaCodecRenderer implements MediaClock {
        /**
         * Processors that reported active for the current format, in chain order; processorOutputs
         * holds each one's latest output buffer at the same index.
         */
        private AudioProcessor[] activeProcessors;
        private int bytesPerFrame = 0;
        /**
         * PCM bytes accepted by the session since the last position reset; the clock turns this
         * into time through bytesPerFrame and sampleRate.
         */
        private long bytesWritten = 0;
        private final ChannelMappingAudioProcessor channelMapper;
        private int channelCount = 0;
        private final AudioProcessor[] audioProcessors;
        /**
         * Decoder output buffer still being drained. Non-null means processOutputBuffer returned
         * false and will be called again with the same buffer.
         */
        private ByteBuffer inputBuffer;
        private long lastPositionUs = 0;
        /**
         * When true, the next getPositionUs may report a position below the last one; set after
         * resets and after discontinuity corrections.
         */
        private boolean positionDirty = false;
        private AirPlaySession session = null;
        private PlaybackParameters playbackParameters;
        private int sampleRate = 0;
        /**
         * Whether the renderer had already ended when a new stream began; onPositionReset checks
         * it to skip restarting the session.
         */
        private boolean streamEnded;
        private boolean streamChanged;
        /**
         * Presentation time of the first buffer after a reset, shifted by discontinuity
         * corrections; the position is this value plus the duration written.
         */
        private long startTimeUs;
        /**
         * 0 before the first buffer after a reset, 1 while tracking, and 2 only briefly while
         * processOutputBuffer corrects a discontinuity.
         */
        private int state;
        /**
         * Offset of the current stream, subtracted from the renderer position before the position
         * is passed to the session.
         */
        private long streamOffsetUs;
        private ByteBuffer[] processorOutputs;

        public AirPlayAudioRenderer(AirPlaySession airPlaySession, int trackType, MediaCodecSelector mediaCodecSelector, AudioProcessor[] audioProcessorArr) {
            super(trackType, MediaCodecAdapter.Factory.DEFAULT, mediaCodecSelector, false, 44100.0f);
            this.session = airPlaySession;
            this.channelMapper = new ChannelMappingAudioProcessor();
            // Chain order is resampling first, then channel mapping, then the caller's processors;
            // the first two slots hold the fixed stages.
            this.audioProcessors = new AudioProcessor[(audioProcessorArr.length + 2)];
            this.audioProcessors[0] = new ResamplingAudioProcessor();
            this.audioProcessors[1] = this.channelMapper;
            System.arraycopy(audioProcessorArr, 0, this.audioProcessors, 2, audioProcessorArr.length);
            // Empty until onOutputFormatChanged configures the chain, so until then
            // drainProcessors writes decoder output straight to the session.
            this.activeProcessors = new AudioProcessor[0];
            this.playbackParameters = PlaybackParameters.DEFAULT;
        }

        @Override
        public List<MediaCodecInfo> getDecoderInfos(MediaCodecSelector mediaCodecSelector, Format format, boolean requiresSecureDecoder) throws MediaCodecUtil.DecoderQueryException {
            return mediaCodecSelector.getDecoderInfos(format.sampleMimeType, requiresSecureDecoder, false);
        }

        @Override
        protected void onStreamChanged(Format[] formatArr, long startPositionUs, long offsetUs) {
            Logger.debug("AirTunesProvider", "onStreamChanged buffer isEnded=" + isEnded());
            // In state 0 nothing has been written since the last reset, so the previous ended flag
            // is kept.
            if (this.state != 0) {
                this.streamEnded = isEnded();
            }
            this.streamOffsetUs = offsetUs;
            // Marks the next position reset as a stream boundary, so setPosition then gets false
            // as its second argument.
            this.streamChanged = true;
        }

        @Override
        public void onPositionReset(long positionUs, boolean joining) throws ExoPlaybackException {
            super.onPositionReset(positionUs, joining);
            Logger.debug("AirTunesProvider", "onPositionReset: positionUs=" + positionUs);
            // Read before state is cleared: only a renderer that had written audio since the last
            // reset restarts the session.
            boolean notStarted = this.state == 0;
            this.bytesWritten = 0;
            this.inputBuffer = null;
            int i = 0;
            // Flushes every active processor so that data from before the reset is dropped, and
            // refreshes its output slot.
            while (i < this.activeProcessors.length) {
                AudioProcessor audioProcessor = this.activeProcessors[i];
                audioProcessor.flush();
                this.processorOutputs[i] = audioProcessor.getOutput();
                i++;
            }
            this.state = 0;
            if (!notStarted && !this.streamEnded) {
                Logger.debug("AirTunesProvider", "onPositionReset FLUSH");
                this.session.restartStreaming();
            }
            // Example: positionUs 10,500,000 with streamOffsetUs 500,000 sends 10,000,000 to the
            // session.
            this.session.setPosition(positionUs - this.streamOffsetUs, !this.streamChanged);
            this.streamEnded = false;
            this.streamChanged = false;
            this.lastPositionUs = positionUs;
            // Lets the clock jump backwards to the new position on the next getPositionUs call.
            this.positionDirty = true;
        }

        @Override
        public int supportsFormat(MediaCodecSelector mediaCodecSelector, Format format) throws MediaCodecUtil.DecoderQueryException {
            if (!MimeTypes.isAudio(format.sampleMimeType)) {
                return 0;
            }
            boolean requiresSecureDecryption = false;
            // The result ORs three parts: a bit added only on API 21 and later, one of two
            // adaptation values depending on whether the first decoder adapts seamlessly, and 4 or
            // 3 depending on whether it supports the format. Non-audio returns 0, no decoder
            // returns 1, and a format whose DRM is unsupported returns 2.
            int tunnelingSupport = Util.SDK_INT >= 21 ? 32 : 0;
            boolean drmSupported = supportsFormatDrm(format);
            // Scheme data no longer says whether a secure decoder is needed, so a plain decoder
            // is asked for.
            List<MediaCodecInfo> decoderInfos = mediaCodecSelector.getDecoderInfos(format.sampleMimeType, requiresSecureDecryption, false);
            if (decoderInfos.isEmpty()) {
                return (!requiresSecureDecryption || mediaCodecSelector.getDecoderInfos(format.sampleMimeType, false, false).isEmpty()) ? 1 : 2;
            } else {
                if (!drmSupported) {
                    return 2;
                }
                // Only the first decoder in the list is checked for format and adaptation support.
                MediaCodecInfo mediaCodecInfo = decoderInfos.get(0);
                boolean isFormatSupported = mediaCodecInfo.isFormatSupported(format);
                return tunnelingSupport | ((!isFormatSupported || !mediaCodecInfo.isSeamlessAdaptationSupported(format)) ? 8 : 16) | (isFormatSupported ? 4 : 3);
            }
        }

        @Override
        public MediaCodecAdapter.Configuration getMediaCodecConfiguration(MediaCodecInfo mediaCodecInfo, Format format, MediaCrypto mediaCrypto, float operatingRate) {
            // The codec's MediaFormat is derived from the input Format, with no surface and no
            // configuration flags.
            return new MediaCodecAdapter.Configuration(mediaCodecInfo, MediaFormatUtil.createMediaFormatFromFormat(format), format, null, mediaCrypto, 0);
        }

        @Override
        protected void onCodecInitialized(String name, long initializedTimestampMs, long initializationDurationMs) {
            MediaCodecAdapter mediaCodecAdapter = getCodec();
            // Only codec adapters of that type are given setSampleRate(44100); any other adapter
            // is left as it is.
            if (mediaCodecAdapter instanceof ManyMediaCodec) {
                ((ManyMediaCodec) mediaCodecAdapter).setSampleRate(44100);
            }
        }

        @Override
        public void onOutputFormatChanged(Format codecFormat, MediaFormat mediaFormat) {
            // Reads the decoder's actual output channel count and rate; this first bytesPerFrame
            // is recomputed once the chain is configured.
            this.channelCount = mediaFormat.getInteger("channel-count");
            this.sampleRate = mediaFormat.getInteger("sample-rate");
            this.bytesPerFrame = Util.getPcmFrameSize(2, this.channelCount);
            int channels = this.channelCount;
            int[] channelMap;
            // The mapping gives the session two channels: stereo passes through with a null map,
            // mono copies channel 0 into both outputs, and three or more channels keep only the
            // first two.
            if (channels == 2) {
                channelMap = null;
            } else if (channels == 1) {
                channelMap = new int[]{0, 0};
            } else {
                channelMap = new int[]{0, 1};
            }
            this.channelMapper.setChannelMap(channelMap);
            List<AudioProcessor> arrayList = new ArrayList<>();
            boolean configured = false;
            int encoding = 2;
            // Each processor is configured with the current channel count and encoding, and an
            // active one's output values become the next one's input, while the sample rate passed
            // stays the decoder's. Inactive processors are flushed and left out of the chain.
            for (AudioProcessor audioProcessor : this.audioProcessors) {
                AudioProcessor.AudioFormat outputFormat = AudioProcessor.AudioFormat.NOT_SET;
                try {
                    outputFormat = audioProcessor.configure(new AudioProcessor.AudioFormat(this.sampleRate, this.channelCount, encoding));
                    configured = true;
                } catch (AudioProcessor.UnhandledAudioFormatException e) {
                    // the processor stays inactive for this format
                }
                if (audioProcessor.isActive()) {
                    arrayList.add(audioProcessor);
                    this.channelCount = outputFormat.channelCount;
                    encoding = outputFormat.encoding;
                } else {
                    audioProcessor.flush();
                }
            }
            // Frame size follows the last active stage's output, which is what the session
            // receives; for example, mono output that the mapper turns into two channels doubles
            // it.
            this.bytesPerFrame = Util.getPcmFrameSize(encoding, this.channelCount);
            // The active chain and its output slots are rebuilt when at least one processor's
            // configure() returned without throwing.
            if (configured) {
                int size = arrayList.size();
                this.activeProcessors = arrayList.toArray(new AudioProcessor[size]);
                this.processorOutputs = new ByteBuffer[size];
                // Flushing after configure makes the new format take effect, and each slot starts
                // with that processor's current output.
                for (int i = 0; i < size; i++) {
                    AudioProcessor audioProcessor = this.activeProcessors[i];
                    audioProcessor.flush();
                    this.processorOutputs[i] = audioProcessor.getOutput();
                }
            }
        }

        @Override
        public void setPlaybackParameters(PlaybackParameters playbackParameters) {
        }

        @Override
        public boolean processOutputBuffer(long positionUs, long elapsedRealtimeUs, MediaCodecAdapter mediaCodecAdapter, ByteBuffer byteBuffer, int bufferIndex, int bufferFlags, int sampleCount, long presentationTimeUs, boolean shouldSkip, boolean isLastBuffer, Format format) {
            // Skipped buffers are released without being written and only counted.
            if (shouldSkip) {
                mediaCodecAdapter.releaseOutputBuffer(bufferIndex, false);
                this.decoderCounters.skippedOutputBufferCount++;
                return true;
            } else if (this.inputBuffer == null) {
                // Empty decoder buffers are released at once and leave the clock untouched.
                if (!byteBuffer.hasRemaining()) {
                    mediaCodecAdapter.releaseOutputBuffer(bufferIndex, false);
                    return true;
                } else if (this.state == 0) {
                    this.startTimeUs = Math.max(0, presentationTimeUs);
                    this.state = 1;
                } else {
                    // Expected time is the origin plus the audio already written. At 44100 Hz,
                    // 88,200 frames written from startTimeUs 0 give 2,000,000; a buffer stamped
                    // 2,500,000 differs by 500,000, more than the 200,000 µs limit.
                    long expectedTimeUs = this.startTimeUs + bytesToUs(framesWritten());
                    if (this.state == 1 && Math.abs(expectedTimeUs - presentationTimeUs) > 200000) {
                        Logger.error("AirTunesProvider", "Discontinuity detected [expected " + expectedTimeUs + ", got " + presentationTimeUs + "]");
                        this.state = 2;
                    }
                    // The correction moves the origin by the gap, here +500,000, so the clock
                    // matches the buffer's timestamp. positionDirty lets the clock move backwards
                    // when the gap is negative.
                    if (this.state == 2) {
                        this.startTimeUs += presentationTimeUs - expectedTimeUs;
                        this.state = 1;
                        this.positionDirty = true;
                    }
                }
                this.inputBuffer = byteBuffer;
                drainProcessors();
                // If the session took only part of the buffer, return false so the player calls
                // again with the same buffer; the kept inputBuffer sends that call to the else
                // branch.
                if (this.inputBuffer.hasRemaining()) {
                    return false;
                }
                mediaCodecAdapter.releaseOutputBuffer(bufferIndex, false);
                this.inputBuffer = null;
                return true;
            } else {
                drainProcessors();
                if (this.inputBuffer.hasRemaining()) {
                    return false;
                }
                mediaCodecAdapter.releaseOutputBuffer(bufferIndex, false);
                this.inputBuffer = null;
                return true;
            }
        }

        @Override
        public void renderToEndOfStream() {
        }

        // Pushes pending input through the active processors; the last stage writes to the session.
        private void drainProcessors() {
            // Walks from the last stage back toward the input, with index equal to count meaning
            // the session. Example with one processor: index 1 writes processorOutputs[0]; if that
            // empties, index 0 queues inputBuffer into the processor, and if output appears, index
            // returns to 1 to write it.
            int count = this.activeProcessors.length;
            int index = count;
            while (index >= 0) {
                ByteBuffer byteBuffer;
                if (index > 0) {
                    byteBuffer = this.processorOutputs[index - 1];
                } else {
                    byteBuffer = this.inputBuffer;
                    if (byteBuffer == null) {
                        byteBuffer = AudioProcessor.EMPTY_BUFFER;
                    }
                }
                if (index == count) {
                    writeBuffer(byteBuffer);
                } else {
                    AudioProcessor audioProcessor = this.activeProcessors[index];
                    audioProcessor.queueInput(byteBuffer);
                    ByteBuffer output = audioProcessor.getOutput();
                    this.processorOutputs[index] = output;
                    // New output is carried one stage forward before more input is fed in.
                    if (output.hasRemaining()) {
                        index++;
                        continue;
                    }
                }
                // A buffer that still holds data means that stage or the session is full; stop
                // here and resume on the next call.
                if (byteBuffer.hasRemaining()) {
                    return;
                }
                // The current buffer is empty, so step one stage toward the input; the loop ends
                // once index 0's input has been consumed.
                index--;
            }
        }

        @Override
        public long getPositionUs() {
            // Before the first buffer after a reset, the value stored by onPositionReset is
            // returned unchanged.
            if (this.state != 0) {
                long positionUs = bytesToUs(framesWritten()) + this.startTimeUs;
                if (!this.positionDirty) {
                    // Without a pending jump the clock never moves backwards.
                    positionUs = Math.max(this.lastPositionUs, positionUs);
                }
                this.lastPositionUs = positionUs;
                this.positionDirty = false;
            }
            return this.lastPositionUs;
        }

        @Override
        public PlaybackParameters getPlaybackParameters() {
            return this.playbackParameters;
        }

        @Override
        public MediaClock getMediaClock() {
            return this;
        }

        @Override
        public String getName() {
            return "AirPlayAudioRenderer";
        }

        private boolean writeBuffer(ByteBuffer byteBuffer) {
            // Returns whether the session took the whole buffer. The byte counter grows by what it
            // did take, so partial writes still move the clock forward.
            int remaining = byteBuffer.remaining();
            int written = this.session.writeAudio(byteBuffer);
            this.bytesWritten += (long) written;
            return written == remaining;
        }

        private long framesWritten() {
            // Integer division drops a partial frame.
            return this.bytesWritten / ((long) this.bytesPerFrame);
        }

        private long bytesToUs(long frames) {
            // Frames to microseconds: 44,100 frames at 44100 Hz give 1,000,000.
            return (frames * 1000000) / ((long) this.sampleRate);
        }
    }

    /**
     * Handles one NSD resolve at a time; every outcome, success or failure, starts the next queued
     * resolve.
     */
    class ResolveCallback implements NsdManager.ResolveListener {
        private ResolveCallback() {
        }

        @Override
        public void onServiceResolved(NsdServiceInfo nsdServiceInfo) {
            final ZeroConfBrowser.ServiceInfo serviceInfo = new ZeroConfBrowser.ServiceInfo(nsdServiceInfo);
            // For the second service type, a device whose "t" attribute is missing, "7" or "8"
            // causes FireRouteProvider to be registered on the handler and that discovery to be
            // stopped; other values are ignored.
            if (serviceInfo.matchesType("_amzn-wplay._tcp.")) {
                String attribute = serviceInfo.getAttribute("t");
                if (attribute == null || "7".equals(attribute) || "8".equals(attribute)) {
                    // Setting the field to null first means only the first matching device does
                    // this; later resolves see null and skip it.
                    DiscoveryCallback discoveryCallback = AirPlayRouteProvider.this.amazonDiscoveryListener;
                    AirPlayRouteProvider.this.amazonDiscoveryListener = null;
                    if (discoveryCallback != null) {
                        AirPlayRouteProvider.this.getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                FireRouteProvider.register(AirPlayRouteProvider.this.getContext());
                            }
                        });
                        try {
                            AirPlayRouteProvider.this.nsdManager.stopServiceDiscovery(discoveryCallback);
                        } catch (Exception e) {
                            Logger.error("AirTunesProvider", "NSD stop error", e);
                        }
                    }
                }
            } else if (serviceInfo.matchesType("_raop._tcp.")) {
                // Found receivers go to onServiceInfoFound on the handler thread; other service
                // types are dropped.
                AirPlayRouteProvider.this.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        AirPlayRouteProvider.this.onServiceInfoFound("NSD", serviceInfo);
                    }
                });
            }
            AirPlayRouteProvider.this.resolveNextPending();
        }

        @Override
        public void onResolveFailed(NsdServiceInfo nsdServiceInfo, int errorCode) {
            Logger.error("AirTunesProvider", "NSD onResolveFailed type=" + nsdServiceInfo.getServiceType() + " errorCode=" + errorCode);
            AirPlayRouteProvider.this.resolveNextPending();
        }
    }

    /**
     * Wraps the checked exception so the helper can be used from the static initializer; a
     * malformed type would fail class initialization.
     */
    private static void addMimeType(IntentFilter intentFilter, String mimeType) {
        try {
            intentFilter.addDataType(mimeType);
        } catch (IntentFilter.MalformedMimeTypeException e) {
            throw new RuntimeException(e);
        }
    }

    static {
        // One filter accepts the remote-playback play, seek, status, pause, resume and stop
        // actions for http, https, file and content URIs of any audio type.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addCategory("android.media.intent.category.REMOTE_PLAYBACK");
        intentFilter.addAction("android.media.intent.action.PLAY");
        intentFilter.addAction("android.media.intent.action.SEEK");
        intentFilter.addAction("android.media.intent.action.GET_STATUS");
        intentFilter.addAction("android.media.intent.action.PAUSE");
        intentFilter.addAction("android.media.intent.action.RESUME");
        intentFilter.addAction("android.media.intent.action.STOP");
        intentFilter.addDataScheme("http");
        intentFilter.addDataScheme("https");
        intentFilter.addDataScheme("file");
        intentFilter.addDataScheme("content");
        addMimeType(intentFilter, "audio/*");
        CONTROL_FILTERS = new ArrayList();
        CONTROL_FILTERS.add(intentFilter);
    }

    /**
     * The handler thread starts here, so messages can be posted as soon as the provider exists;
     * the NsdManager is obtained later by message 3.
     */
    public AirPlayRouteProvider(Context context) {
        super(context);
        this.handlerThread = new HandlerThread("AirTunesProvider");
        this.handlerThread.start();
        this.handler = new Handler(this.handlerThread.getLooper(), this);
        this.discoveryListener = new DiscoveryCallback();
        this.amazonDiscoveryListener = new DiscoveryCallback();
        this.pendingServices = new ArrayList();
        this.nsdManager = null;
        this.serviceInfos = new HashMap();
        this.rtspClients = new HashMap();
        this.controllers = new HashMap();
        this.executor = MoreExecutors.listeningDecorator(Executors.newSingleThreadExecutor());
    }

    /**
     * Registers this class with BaseRouteProvider instead of creating an instance here.
     */
    public static void startProvider(Context context) {
        BaseRouteProvider.registerProvider(context, AirPlayRouteProvider.class);
    }

    // Drops cached routes and controllers when the selected route belongs to another provider.
    private void clearIfSettingsChanged() {
        // When the router's selected route belongs to another provider, cached controllers and
        // routes are dropped, and the empty descriptor is republished only if routes were there.
        if (!componentName.equals(MediaRouter.getInstance(getContext()).getSelectedRoute().getProvider().getComponentName())) {
            this.controllers.clear();
            if (this.serviceInfos.size() > 0) {
                this.serviceInfos.clear();
                updateDescriptor();
            }
        }
    }

    @Override
    public void onDiscoveryRequestChanged(MediaRouteDiscoveryRequest discoveryRequest) {
        // Removes any queued start, stop or delayed message 3, so only the newest request takes
        // effect.
        this.handler.removeCallbacksAndMessages(null);
        if (discoveryRequest == null) {
            // A null request means no route is wanted, so discovery is stopped.
            this.handler.sendEmptyMessage(1);
        } else {
            if (this.mdnsClient == null) {
                // Only on a fresh start, while no browser exists, are stale routes cleared.
                clearIfSettingsChanged();
            }
            // A repeated request restarts discovery only for an active scan; a passive repeat
            // leaves running discovery alone.
            if (this.mdnsClient == null || discoveryRequest.isActiveScan()) {
                this.handler.sendEmptyMessage(2);
            }
        }
    }

    /**
     * Runs on the handler thread. A duplicate is found with equals and merged into the stored
     * entry, which keeps its route id; a new receiver gets a random UUID id. The descriptor is
     * rebuilt either way.
     */
    public void onServiceInfoFound(String source, ZeroConfBrowser.ServiceInfo serviceInfo) {
        Logger.debug("AirTunesProvider", source + " onServiceFound: " + serviceInfo);
        ZeroConfBrowser.ServiceInfo existing = null;
        Iterator<ZeroConfBrowser.ServiceInfo> iterator = this.serviceInfos.values().iterator();
        while (iterator.hasNext()) {
            ZeroConfBrowser.ServiceInfo candidate = iterator.next();
            if (candidate.equals(serviceInfo)) {
                existing = candidate;
                break;
            }
        }
        if (existing == null) {
            this.serviceInfos.put(UUID.randomUUID().toString(), serviceInfo);
        } else {
            existing.update(serviceInfo);
        }
        updateDescriptor();
    }

    // NSD resolves one service at a time; further requests wait in pendingServices.
    private void resolveService(NsdServiceInfo nsdServiceInfo) {
        synchronized (this.pendingServices) {
            if (this.resolveListener != null) {
                this.pendingServices.add(nsdServiceInfo);
                return;
            }
            this.resolveListener = new ResolveCallback();
        }
        // The call is made outside the lock. If it throws, the slot is freed and the next queued
        // service is tried, so one failing service does not block the rest.
        try {
            this.nsdManager.resolveService(nsdServiceInfo, this.resolveListener);
        } catch (Exception e) {
            Logger.error("AirTunesProvider", "NSD resolve error for type=" + nsdServiceInfo.getServiceType(), e);
            resolveNextPending();
        }
    }

    /**
     * Clears the busy marker first; with an empty queue it stays clear, so the next found service
     * is resolved at once.
     */
    private void resolveNextPending() {
        NsdServiceInfo nsdServiceInfo;
        synchronized (this.pendingServices) {
            this.resolveListener = null;
            if (this.pendingServices.size() == 0) {
                return;
            }
            nsdServiceInfo = this.pendingServices.remove(0);
        }
        // A throwing resolve calls back into this method, so a run of failures works through the
        // whole queue.
        resolveService(nsdServiceInfo);
    }

    @Override
    public boolean handleMessage(Message message) {
        Context context = getContext();
        InetAddress address;
        // Each message handled here returns true; unknown codes return false.
        switch (message.what) {
            case 1:
                // Stop: unbinds and drops the browser, stops both NSD discoveries with errors only
                // logged, clears queued resolves, drops the NsdManager and unregisters the JmDNS
                // listener.
                if (this.mdnsClient != null) {
                    this.mdnsClient.removeAllListeners();
                    this.mdnsClient.bind(null);
                    this.mdnsClient = null;
                }
                if (this.nsdManager != null) {
                    try {
                        this.nsdManager.stopServiceDiscovery(this.discoveryListener);
                    } catch (Exception e) {
                        Logger.error("AirTunesProvider", "NSD stop error", e);
                    }
                    if (this.amazonDiscoveryListener != null) {
                        try {
                            this.nsdManager.stopServiceDiscovery(this.amazonDiscoveryListener);
                        } catch (Exception e2) {
                            Logger.error("AirTunesProvider", "nsd stop error", e2);
                        }
                    }
                    synchronized (this.pendingServices) {
                        this.pendingServices.clear();
                    }
                    // Dropping the manager makes the next message 3 fetch it again and start fresh
                    // instead of cycling.
                    this.nsdManager = null;
                }
                if (this.started) {
                    BonjourManager.getInstance(context).removeServiceListener("_raop._tcp.local.", this.jmdnsServiceListener);
                    this.started = false;
                }
                // Posted so that the check runs after this message, once discovery has stopped.
                getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        AirPlayRouteProvider.this.clearIfSettingsChanged();
                    }
                });
                break;
            case 2:
                // Start: binds the browser to the current Wi-Fi address; if it is already bound
                // there it only re-queries, and a null address that already matches the binding
                // does nothing.
                address = NetworkUtils.getWifiAddress(context);
                if (this.mdnsClient == null) {
                    this.mdnsClient = new ZeroConfBrowser();
                    this.mdnsClient.addListener(new String[]{"_raop._tcp.local."}, this.mdnsListener);
                }
                if (!this.mdnsClient.isBoundTo(address)) {
                    this.mdnsClient.bind(address);
                } else if (address != null) {
                    this.mdnsClient.queryAll();
                }
                // On API 21 and later, NSD discovery follows one second later through message 3;
                // older devices use the JmDNS listener instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    this.handler.sendEmptyMessageDelayed(3, 1000);
                    break;
                }
                BonjourManager.getInstance(context).addServiceListener("_raop._tcp.local.", this.jmdnsServiceListener);
                this.started = true;
                break;
            case 3:
                try {
                    if (this.nsdManager != null) {
                        // An existing manager means a refresh. The first pass sets the flag and
                        // stops; onDiscoveryStopped posts message 3 again, and that second pass
                        // clears the flag and discovers again.
                        if (this.discoveryListener.restartOnStop) {
                            this.discoveryListener.restartOnStop = false;
                            this.nsdManager.discoverServices("_raop._tcp.", 1, this.discoveryListener);
                        } else {
                            this.discoveryListener.restartOnStop = true;
                            this.nsdManager.stopServiceDiscovery(this.discoveryListener);
                        }
                    } else if (this.nsdManager == null) {
                        this.nsdManager = (NsdManager) getContext().getSystemService(Context.NSD_SERVICE);
                        if (this.nsdManager != null) {
                            this.nsdManager.discoverServices("_raop._tcp.", 1, this.discoveryListener);
                            if (this.amazonDiscoveryListener != null) {
                                this.nsdManager.discoverServices("_amzn-wplay._tcp.", 1, this.amazonDiscoveryListener);
                            }
                        }
                    }
                } catch (Exception e3) {
                    // Any exception is logged and the message still counts as handled.
                    Logger.error("AirTunesProvider", "NSD refresh error", e3);
                }
                break;
            default:
                return false;
        }
        return true;
    }

    /**
     * Reuses the controller for a route id, so probe, pairing and hand-off reach the same instance
     * the router holds.
     */
    @Override
    public MediaRouteProvider.RouteController onCreateRouteController(String routeId) {
        AirPlayRouteController mediaRouteController = this.controllers.get(routeId);
        if (mediaRouteController != null) {
            return mediaRouteController;
        }
        mediaRouteController = new AirPlayRouteController(getContext(), routeId);
        this.controllers.put(routeId, mediaRouteController);
        return mediaRouteController;
    }

    // Router ids carry a provider prefix; the local route id follows the last colon.
    private static String getRouteId(MediaRouter.RouteInfo routeInfo) {
        String id = routeInfo.getId();
        // Example: "pkg/.Svc:ab12" gives "ab12"; an id that ends in ':' or has no colon is
        // returned whole.
        int lastIndexOf = id.lastIndexOf(':');
        return lastIndexOf != -1 && id.length() > ++lastIndexOf ? id.substring(lastIndexOf) : id;
    }

    private ZeroConfBrowser.ServiceInfo getServiceInfo(String routeId) {
        // Throws for ids no longer in serviceInfos, for example after clearIfSettingsChanged has
        // emptied the map.
        ZeroConfBrowser.ServiceInfo serviceInfo = this.serviceInfos.get(routeId);
        if (serviceInfo != null) {
            return serviceInfo;
        }
        throw new IllegalStateException("no serviceInfo for routeId=" + routeId);
    }

    /**
     * True only when the "am" attribute starts with "AppleTV" and the "vs" attribute compares at
     * or above "320.20" under VersionComparator; a missing attribute gives false. An unknown route
     * id throws from getServiceInfo.
     */
    public boolean requiresPassword(MediaRouter.RouteInfo routeInfo) {
        String str = "AppleTV";
        boolean pairable = false;
        ZeroConfBrowser.ServiceInfo serviceInfo = getServiceInfo(getRouteId(routeInfo));
        String attribute = serviceInfo.getAttribute("am");
        if (!TextUtils.isEmpty(attribute) && attribute.startsWith(str)) {
            attribute = serviceInfo.getAttribute("vs");
            if (!TextUtils.isEmpty(attribute) && new VersionUtils.VersionComparator().compare(attribute, "320.20") >= 0) {
                pairable = true;
            }
        }
        return pairable;
    }

    /**
     * Returns 3 if "pw" equals "true" in any case. Otherwise "sf", decoded with Integer.decode so
     * hex with 0x works, decides: bit 128 gives 3, otherwise bit 8 gives 2, and anything else
     * gives 1. Example: "0x88" has both bits and gives 3. A malformed "sf" throws
     * NumberFormatException.
     */
    public int getPairingType(MediaRouter.RouteInfo routeInfo) {
        if (requiresPassword(routeInfo)) {
            ZeroConfBrowser.ServiceInfo serviceInfo = getServiceInfo(getRouteId(routeInfo));
            String attribute = serviceInfo.getAttribute("pw");
            if (attribute != null && attribute.equalsIgnoreCase("true")) {
                return 3;
            }
            String attribute2 = serviceInfo.getAttribute("sf");
            if (!TextUtils.isEmpty(attribute2)) {
                int flags = Integer.decode(attribute2).intValue();
                if ((flags & 128) != 0) {
                    return 3;
                }
                if ((flags & 8) != 0) {
                    return 2;
                }
            }
            return 1;
        }
        throw new IllegalStateException("route not pairable AppleTV");
    }

    private String getPublicKey(String routeId) {
        String publicKey = getServiceInfo(routeId).getAttribute("pk");
        // An empty "pk" is treated as absent.
        return TextUtils.isEmpty(publicKey) ? null : publicKey;
    }

    /**
     * Saved means the route has a public key, that key is in the paired set, and for type 3 a
     * password is also stored under it. Routes that need no password throw.
     */
    public boolean hasSavedPassword(MediaRouter.RouteInfo routeInfo) {
        if (requiresPassword(routeInfo)) {
            String publicKey = getPublicKey(getRouteId(routeInfo));
            if (publicKey == null) {
                return false;
            }
            Set<String> pairedDevices = AppPrefs.getStringSet(getContext(), "PairedAirPlayDevices", (Set<String>) null);
            if (!(pairedDevices == null || !pairedDevices.contains(publicKey) || (getPairingType(routeInfo) == 3 && getSavedPassword(getRouteId(routeInfo)) == null))) {
                return true;
            }
            return false;
        }
        throw new IllegalStateException("route not pairable AppleTV");
    }

    private void addPairedDevice(String publicKey) {
        Context context = getContext();
        // Works on a copy of the stored set and writes it back only when it changes.
        Set<String> pairedDevices = new HashSet<String>(AppPrefs.getStringSet(context, "PairedAirPlayDevices", new HashSet<String>()));
        if (!pairedDevices.contains(publicKey)) {
            pairedDevices.add(publicKey);
            AppPrefs.putStringSet(context, "PairedAirPlayDevices", pairedDevices);
        }
    }

    private void removePairedDevice(String publicKey) {
        Context context = getContext();
        Set<String> pairedDevices = new HashSet<String>(AppPrefs.getStringSet(context, "PairedAirPlayDevices", new HashSet<String>()));
        if (pairedDevices.contains(publicKey)) {
            pairedDevices.remove(publicKey);
            AppPrefs.putStringSet(context, "PairedAirPlayDevices", pairedDevices);
        }
    }

    private String passwordPrefKey(String publicKey) {
        // Gives one key per device, "AirPlay-pw-" followed by the public key string.
        return String.format("AirPlay-pw-%s", new Object[]{publicKey});
    }

    private void savePassword(String publicKey, String password) {
        AppPrefs.putString(getContext(), passwordPrefKey(publicKey), password);
    }

    private String getSavedPassword(String routeId) {
        String publicKey = getPublicKey(routeId);
        if (publicKey == null) {
            return null;
        }
        return AppPrefs.getString(getContext(), passwordPrefKey(publicKey), (String) null);
    }

    /**
     * The first call parses the stored token or, if none is stored, generates one and stores it,
     * so the same token is used across app runs; later calls return the cached field.
     */
    public RTSPClient.AuthToken getPairInfo() {
        if (this.pairInfo == null) {
            Context context = getContext();
            String savedPairInfo = AppPrefs.getString(context, "AirPlayPairInfo", (String) null);
            if (TextUtils.isEmpty(savedPairInfo)) {
                this.pairInfo = RTSPClient.AuthToken.generate();
                AppPrefs.putString(context, "AirPlayPairInfo", this.pairInfo.toString());
            } else {
                this.pairInfo = RTSPClient.AuthToken.parse(savedPairInfo);
            }
        }
        return this.pairInfo;
    }

    private AirPlayRouteController getController(String routeId) {
        AirPlayRouteController airPlayRouteController = this.controllers.get(routeId);
        if (airPlayRouteController != null) {
            return airPlayRouteController;
        }
        throw new IllegalStateException("no controller for routeId=" + routeId);
    }

    /**
     * Once the future succeeds, the connected client moves from rtspClients to the route's
     * controller. The controller is looked up now, so it must already exist. A failed future
     * changes nothing. Callbacks run on whichever thread completes the future, or at once if it is
     * already done.
     */
    private void handOffClient(ListenableFuture<Void> listenableFuture, final String routeId) {
        final AirPlayRouteController controller = getController(routeId);
        Futures.addCallback(listenableFuture, new FutureCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                RtspStreamClient remove;
                synchronized (AirPlayRouteProvider.this.rtspClients) {
                    remove = AirPlayRouteProvider.this.rtspClients.remove(routeId);
                }
                controller.addClient(remove);
            }

            @Override
            public void onFailure(Throwable th) {
            }
        }, MoreExecutors.directExecutor());
    }

    /**
     * Connects on the executor and stores the client under the route id. Routes that need a
     * password are not handed off here; submitCode or authenticate must follow, and each of them
     * hands off on success. The returned future reports connect failures.
     */
    public ListenableFuture<Void> probe(MediaRouter.RouteInfo routeInfo) {
        final String routeId = getRouteId(routeInfo);
        final ZeroConfBrowser.ServiceInfo serviceInfo = getServiceInfo(routeId);
        final InetAddress address = NetworkUtils.getWifiAddress(getContext());
        ListenableFuture<Void> future = this.executor.submit(new Callable<Void>() {
            @Override
            public Void call() throws IOException {
                RtspStreamClient rtspStreamClient = new RtspStreamClient(serviceInfo, address);
                rtspStreamClient.connect(10000);
                synchronized (AirPlayRouteProvider.this.rtspClients) {
                    AirPlayRouteProvider.this.rtspClients.put(routeId, rtspStreamClient);
                }
                return null;
            }
        });
        if (!requiresPassword(routeInfo)) {
            handOffClient(future, routeId);
        }
        return future;
    }

    private RtspStreamClient getClient(String routeId) {
        RtspStreamClient rtspStreamClient;
        synchronized (this.rtspClients) {
            rtspStreamClient = this.rtspClients.get(routeId);
        }
        if (rtspStreamClient != null) {
            return rtspStreamClient;
        }
        throw new IllegalStateException("no client for routeId=" + routeId);
    }

    public ListenableFuture<Void> requestPairing(MediaRouter.RouteInfo routeInfo) {
        // getClient runs on the caller's thread, so probe's future must already have completed, or
        // IllegalStateException is thrown; the keep-alive itself is queued on the executor.
        final RtspStreamClient client = getClient(getRouteId(routeInfo));
        return this.executor.submit(new Callable<Void>() {
            @Override
            public Void call() throws IOException {
                client.sendKeepAlive();
                return null;
            }
        });
    }

    public ListenableFuture<Void> submitCode(MediaRouter.RouteInfo routeInfo, final String password) {
        String routeId = getRouteId(routeInfo);
        // Pairing type and client are fixed before submission. The task authenticates with the
        // password, handshakes with the returned bytes and records them as hex.
        final int pairingType = getPairingType(routeInfo);
        final RtspStreamClient client = getClient(routeId);
        ListenableFuture<Void> future = this.executor.submit(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                RTSPClient.AuthToken pairInfo = AirPlayRouteProvider.this.getPairInfo();
                byte[] authenticate = client.authenticate(pairInfo, password);
                client.handshake(pairInfo, authenticate);
                String bytesToHex = RtspStreamClient.bytesToHex(authenticate);
                // PIN pairing (2) sets the password instead of storing the device; password
                // pairing (3) stores both the device and password, then sets it.
                if (pairingType != 2) {
                    AirPlayRouteProvider.this.addPairedDevice(bytesToHex);
                } else {
                    client.setPassword(password);
                }
                if (pairingType == 3) {
                    AirPlayRouteProvider.this.savePassword(bytesToHex, password);
                    client.setPassword(password);
                }
                return null;
            }
        });
        // Success hands the client to the controller; failure leaves it in rtspClients.
        handOffClient(future, routeId);
        return future;
    }

    public ListenableFuture<Void> authenticate(MediaRouter.RouteInfo routeInfo) {
        String routeId = getRouteId(routeInfo);
        int pairingType = getPairingType(routeInfo);
        final RtspStreamClient client = getClient(routeId);
        // The stored public key is turned into bytes for the handshake, and the saved password is
        // fetched only for type 3.
        final byte[] hexToBytes = RtspStreamClient.hexToBytes(getPublicKey(routeId));
        String savedPassword = pairingType == 3 ? getSavedPassword(routeId) : null;
        final String str = savedPassword;
        ListenableFuture<Void> future = this.executor.submit(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                try {
                    client.handshake(AirPlayRouteProvider.this.getPairInfo(), hexToBytes);
                    if (str != null) {
                        client.setPassword(str);
                    }
                    return null;
                } catch (Exception e) {
                    // This exception removes the device's key from the paired set, so
                    // hasSavedPassword reports false afterwards. The exception is rethrown, the
                    // future fails, and no hand-off happens.
                    if (e instanceof RTSPClient.AuthRequiredException) {
                        AirPlayRouteProvider.this.removePairedDevice(RtspStreamClient.bytesToHex(hexToBytes));
                    }
                    throw e;
                }
            }
        });
        handOffClient(future, routeId);
        return future;
    }

    /**
     * Rebuilds the whole descriptor from serviceInfos on every call. Routes without a controller
     * show volume 10 of 20. The model attribute goes into the extras, and two model prefixes
     * select device type 1, while other models get 2.
     */
    private void updateDescriptor() {
        MediaRouteProviderDescriptor.Builder descriptorBuilder = new MediaRouteProviderDescriptor.Builder();
        for (String str : this.serviceInfos.keySet()) {
            AirPlayRouteController airPlayRouteController = this.controllers.get(str);
            ZeroConfBrowser.ServiceInfo serviceInfo = this.serviceInfos.get(str);
            int volume = airPlayRouteController != null ? airPlayRouteController.sendStatusUpdate() : 10;
            Bundle bundle = null;
            boolean isTv = false;
            String attribute = serviceInfo.getAttribute("am");
            if (!TextUtils.isEmpty(attribute)) {
                if (attribute.startsWith("AppleTV") || attribute.startsWith("Kodi")) {
                    isTv = true;
                }
                bundle = new Bundle();
                bundle.putString("model", attribute);
            }
            // The volume maximum of 20 matches the clamp in onSetVolume.
            descriptorBuilder.addRoute(new MediaRouteDescriptor.Builder(str, serviceInfo.name).setDescription("AirPlay").setDeviceType(isTv ? 1 : 2).setConnectionState(2).addControlFilters(CONTROL_FILTERS).setPlaybackStream(3).setPlaybackType(1).setVolumeHandling(1).setVolumeMax(20).setVolume(volume).setExtras(bundle).build());
        }
        setDescriptor(descriptorBuilder.build());
    }
}
