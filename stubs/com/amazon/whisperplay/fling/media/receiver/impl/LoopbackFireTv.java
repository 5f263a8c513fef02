/*
 * Stand-in for a Fire TV (an Amazon Fling receiver device) on this machine, for job H5. The TV's
 * player is a small state machine (Player); the tree's own receiver side plays the rest:
 * ProxyPlayerService serves it as the Fling player service in a WPServer, and a
 * TThreadPoolServiceRouter takes the TV's connections on the loopback "inet" channel and forwards
 * them to it. The TV is a separate device ("firetv-loopback") with an inet route to 127.0.0.1; as
 * it shares this process's platform, its status pushes are sent under its own uuid (TvService);
 * start() announces it to the registrar as the "mdns" explorer (the inet explorer WhisperLink
 * takes routes from) does when it finds a real Fire TV. The WhisperLink platform must be started
 * (WhisperLinkPlatform.bind) first.
 */
package com.amazon.whisperplay.fling.media.receiver.impl;

import com.amazon.whisperlink.core.platform.PlatformCoreManager;
import com.amazon.whisperlink.internal.Explorer;
import com.amazon.whisperlink.internal.RegistrarService;
import com.amazon.whisperlink.internal.TThreadPoolServiceRouter;
import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.service.Route;
import com.amazon.whisperlink.service.fling.media.SimplePlayerStatus;
import com.amazon.whisperlink.service.fling.media.SimplePlayerStatusCb;
import com.amazon.whisperlink.services.WPProcessor;
import com.amazon.whisperlink.services.WPServer;
import com.amazon.whisperlink.services.android.WhisperLinkPlatform;
import com.amazon.whisperlink.transport.TTransportManager;
import com.amazon.whisperlink.transport.tcp.TTcpChannelFactory;
import com.amazon.whisperlink.util.Connection.ConnectCompleteHandler;
import com.amazon.whisperlink.util.Log;
import com.amazon.whisperlink.util.TaskExecutor;
import com.amazon.whisperplay.fling.media.service.CustomMediaPlayer;
import com.amazon.whisperplay.fling.media.service.MediaPlayerInfo;
import com.amazon.whisperplay.fling.media.service.MediaPlayerStatus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.thrift.TException;
import org.apache.thrift.TServiceClient;
import org.apache.thrift.TServiceClientFactory;
import org.apache.thrift.transport.TServerTransport;

public class LoopbackFireTv {

    private static final String TAG = "LoopbackFireTv";
    public static final String UUID = "firetv-loopback";
    public static final String NAME = "Fire TV (loopback)";
    /** The sid of the Fling player service (WhisperplayControllerAdaptor.PLAYER_SERVICE_ID). */
    public static final String PLAYER_SID = "amzn.thin.pl";
    static final String LOOPBACK = "127.0.0.1";

    /** The TV's player: source, state, position (moving while playing), volume and mute. */
    public static class Player implements CustomMediaPlayer {
        private final List<StatusListener> listeners = new CopyOnWriteArrayList<StatusListener>();
        private MediaPlayerStatus.MediaState state = MediaPlayerStatus.MediaState.NoSource;
        private String source;
        private String metadata;
        private long positionMs;
        private long playingSince;
        private double volume = 1.0;
        private boolean mute;

        private void change(MediaPlayerStatus.MediaState newState) {
            MediaPlayerStatus status;
            long position;
            synchronized (this) {
                this.positionMs = getPosition();
                this.playingSince = System.currentTimeMillis();
                this.state = newState;
                status = getStatus();
                position = this.positionMs;
            }
            for (StatusListener l : this.listeners) {
                l.onStatusChange(status, position);
            }
        }

        private synchronized void requireSource() {
            if (this.source == null) {
                throw new IllegalStateException("No media source");
            }
        }

        @Override
        public void addStatusListener(StatusListener listener) {
            this.listeners.add(listener);
        }

        @Override
        public void removeStatusListener(StatusListener listener) {
            this.listeners.remove(listener);
        }

        @Override
        public synchronized long getDuration() {
            requireSource();
            return 180000;
        }

        @Override
        public synchronized long getPosition() {
            if (this.state == MediaPlayerStatus.MediaState.Playing) {
                return this.positionMs + System.currentTimeMillis() - this.playingSince;
            }
            return this.positionMs;
        }

        @Override
        public synchronized MediaPlayerInfo getMediaInfo() {
            return new MediaPlayerInfo(this.source, this.metadata, null);
        }

        @Override
        public synchronized MediaPlayerStatus getStatus() {
            MediaPlayerStatus status = new MediaPlayerStatus(this.state, MediaPlayerStatus.MediaCondition.Good);
            status.setVolume(this.volume);
            status.setMute(this.mute);
            return status;
        }

        @Override
        public synchronized double getVolume() {
            return this.volume;
        }

        @Override
        public synchronized void setVolume(double volume) {
            this.volume = volume;
        }

        @Override
        public synchronized boolean isMute() {
            return this.mute;
        }

        @Override
        public synchronized void setMute(boolean mute) {
            this.mute = mute;
        }

        @Override
        public boolean isMimeTypeSupported(String mimeType) {
            return mimeType.startsWith("audio/") || mimeType.startsWith("video/");
        }

        @Override
        public void setMediaSource(String source, String metadata, boolean autoPlay, boolean playInBg) {
            synchronized (this) {
                this.source = source;
                this.metadata = metadata;
                this.positionMs = 0;
            }
            change(MediaPlayerStatus.MediaState.ReadyToPlay);
            if (autoPlay) {
                change(MediaPlayerStatus.MediaState.Playing);
            }
        }

        @Override
        public void play() {
            requireSource();
            change(MediaPlayerStatus.MediaState.Playing);
        }

        @Override
        public void pause() {
            requireSource();
            change(MediaPlayerStatus.MediaState.Paused);
        }

        @Override
        public void stop() {
            requireSource();
            change(MediaPlayerStatus.MediaState.Finished);
        }

        @Override
        public void seek(PlayerSeekMode mode, long positionMs) {
            requireSource();
            MediaPlayerStatus.MediaState resume;
            synchronized (this) {
                long target = mode == PlayerSeekMode.Absolute ? positionMs : getPosition() + positionMs;
                this.positionMs = Math.max(0, target);
                this.playingSince = System.currentTimeMillis();
                resume = this.state;
            }
            change(resume);
        }

        @Override
        public void sendCommand(String command) {
        }

        @Override
        public void setPlayerStyle(String styleJson) {
        }

        @Override
        public void setPositionUpdateInterval(long intervalMs) {
        }

        public synchronized String getSource() {
            return this.source;
        }

        public synchronized MediaPlayerStatus.MediaState getState() {
            return this.state;
        }
    }

    /** ProxyPlayerService whose status pushes name the TV rather than this process's device. */
    static class TvService extends ProxyPlayerService {
        TvService(CustomMediaPlayer player) {
            super(null, PLAYER_SID, player);
        }

        @Override
        protected synchronized <N, T extends TServiceClient> void invokeCallback(Class<?> callbackInterface,
                TServiceClientFactory<T> factory, final ConnectCompleteHandler<N> cch) {
            super.invokeCallback(callbackInterface, factory, new ConnectCompleteHandler<N>() {
                @Override
                public void connectFail(int reason) {
                    cch.connectFail(reason);
                }

                @Override
                @SuppressWarnings("unchecked")
                public void connectSuccess(N client) throws TException {
                    final SimplePlayerStatusCb.Iface cb = (SimplePlayerStatusCb.Iface) client;
                    cch.connectSuccess((N) new SimplePlayerStatusCb.Iface() {
                        @Override
                        public void onStatusChanged(String serviceId, SimplePlayerStatus status, long timestamp) {
                            cb.onStatusChanged(UUID, status, timestamp);
                        }
                    });
                }
            });
        }
    }

    private static final Explorer LOOPBACK_EXPLORER = new Explorer() {
        @Override
        public String getExplorerIdentifier() {
            return "mdns";
        }

        @Override
        public String[] getAssociatedTransportIdentifiers() {
            return new String[] {TTcpChannelFactory.CHANNEL_ID};
        }
    };

    private final Player player = new Player();
    private WPServer server;
    private TThreadPoolServiceRouter router;
    private TaskExecutor bridges;
    private Device device;
    private Description playerDescription;

    public Player getPlayer() {
        return this.player;
    }

    public Device getDevice() {
        return this.device;
    }

    /** Starts the TV and announces it; the platform must be started. */
    public synchronized void start() throws TException {
        PlatformCoreManager platform = PlatformCoreManager.getPlatformManager();
        RegistrarService registrar = WhisperLinkPlatform.getRegistrar();
        if (platform == null || registrar == null) {
            throw new IllegalStateException("WhisperLink platform not started");
        }
        TTcpChannelFactory inet = (TTcpChannelFactory) platform.getExternalChannel(TTcpChannelFactory.CHANNEL_ID);
        if (inet == null) {
            inet = new TTcpChannelFactory(LOOPBACK, 0);
            inet.start();
            platform.addExternalChannel(inet);
        }
        platform.addExplorer(LOOPBACK_EXPLORER);

        ProxyPlayerService service = new TvService(this.player);
        List<WPProcessor> processors = new ArrayList<WPProcessor>();
        processors.add(service);
        this.server = new WPServer(new WPServer.Args(processors).name("LoopbackFireTv"));
        this.server.start();
        this.playerDescription = service.getDescription();

        TServerTransport external = TTransportManager.getTransportManager().getExternalServerTransport(TTcpChannelFactory.CHANNEL_ID, false);
        this.bridges = new TaskExecutor("LoopbackFireTvBridge");
        this.bridges.initialize(32, null, true);
        this.router = new TThreadPoolServiceRouter(external, registrar, false, this.bridges, TTcpChannelFactory.CHANNEL_ID);
        final TThreadPoolServiceRouter r = this.router;
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    r.serve();
                } catch (Exception e) {
                    Log.warning(TAG, "Router ended", e);
                }
            }
        }, "LoopbackFireTvRouter");
        t.setDaemon(true);
        t.start();

        Route route = inet.getLocalConnInfo();
        for (int i = 0; route == null && i < 50; i++) {
            try {
                wait(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
            route = inet.getLocalConnInfo();
        }
        this.device = new Device();
        this.device.setUuid(UUID);
        this.device.setFriendlyName(NAME);
        this.device.putToRoutes(TTcpChannelFactory.CHANNEL_ID, route);
        registrar.servicesFound(LOOPBACK_EXPLORER, this.device, Collections.singletonList(this.playerDescription));
    }

    public synchronized void stop() {
        RegistrarService registrar = WhisperLinkPlatform.getRegistrar();
        if (registrar != null && this.device != null) {
            registrar.deviceLost(LOOPBACK_EXPLORER, this.device);
        }
        if (this.router != null) {
            this.router.stop();
            this.router = null;
        }
        if (this.bridges != null) {
            this.bridges.shutDown(1000, 1000);
            this.bridges = null;
        }
        if (this.server != null) {
            this.server.stop();
            this.server = null;
        }
    }
}
