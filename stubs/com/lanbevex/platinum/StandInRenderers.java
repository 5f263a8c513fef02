// Stand-in for the renderer side of the Platinum UPnP native library (libPlatinumJNI, not served):
// the DLNA media renderers it would find on the network, with the AVTransport/RenderingControl
// state they report. MediaController's native methods map one to one onto the static methods here
// (on a device the real library answers them; in tests a shadow of MediaController calls these).
// Like a renderer, Play fetches the media at the transport URI (read by the demuxer stand-in, WAV or MP3):
// TRANSITIONING while it loads, then PLAYING, or TransportStatus ERROR_OCCURRED and STOPPED when it
// cannot be fetched or read; at the media's end the transport goes STOPPED. Open (SetAVTransportURI)
// changes the state only from NO_MEDIA_PRESENT (to STOPPED), and reports TransportState only then (a
// renderer's LastChange event carries only what changed); while PLAYING the new media plays at once.
package com.lanbevex.platinum;

import com.valreVel.media.StandInDemuxer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class StandInRenderers {
    /** One stand-in renderer and the requests it received. */
    public static final class Renderer {
        public final String uuid;
        public final String name;
        public final String model;
        public final List<String> received = new ArrayList<String>();
        String uri;
        String metadata;
        String state = "NO_MEDIA_PRESENT";
        String loaded; // the URI whose media was fetched
        boolean loading;
        long durationMs;
        long positionMs = 0;
        long positionTime = 0;
        int volume = 50;
        boolean muted = false;

        Renderer(String uuid, String name, String model) {
            this.uuid = uuid;
            this.name = name;
            this.model = model;
        }

        public synchronized String getState() {
            return state;
        }

        public synchronized String getUri() {
            return uri;
        }

        public synchronized String getMetadata() {
            return metadata;
        }

        public synchronized int getVolume() {
            return volume;
        }

        public synchronized long getPositionMs() {
            if ("PLAYING".equals(state)) {
                return Math.min(durationMs, positionMs + (System.currentTimeMillis() - positionTime));
            }
            return positionMs;
        }
    }

    private static final Map<String, Renderer> renderers = new LinkedHashMap<String, Renderer>();
    private static MediaController.Callbacks callbacks = null;

    static {
        reset();
    }

    private StandInRenderers() {
    }

    /** Back to two idle renderers and no search running. */
    public static synchronized void reset() {
        renderers.clear();
        callbacks = null;
        add(new Renderer("uuid:standin-renderer-1", "Stand-in TV", "Stand-in DMR"));
        add(new Renderer("uuid:standin-renderer-2", "Stand-in Receiver", "Stand-in DMR"));
    }

    private static void add(Renderer r) {
        renderers.put(r.uuid, r);
    }

    public static synchronized Renderer get(String uuid) {
        return renderers.get(uuid);
    }

    public static synchronized List<Renderer> all() {
        return new ArrayList<Renderer>(renderers.values());
    }

    private static synchronized MediaController.Callbacks callbacks() {
        return callbacks;
    }

    private static void report(String uuid, String name, String value) {
        MediaController.Callbacks cb = callbacks();
        if (cb != null) {
            cb.mediaRendererStateVariableChanged(uuid, name, value);
        }
    }

    private static Renderer request(String uuid, String what) {
        Renderer r = get(uuid);
        if (r != null) {
            synchronized (r) {
                r.received.add(what);
            }
        }
        return r;
    }

    public static void startSearching(MediaController.Callbacks cb) {
        synchronized (StandInRenderers.class) {
            callbacks = cb;
        }
        searchNow();
    }

    public static synchronized void stopSearching() {
        callbacks = null;
    }

    public static void searchNow() {
        MediaController.Callbacks cb = callbacks();
        if (cb == null) {
            return;
        }
        for (Renderer r : all()) {
            cb.mediaRendererAdded(r.uuid, r.name, r.model);
        }
    }

    public static synchronized boolean isRunning() {
        return callbacks != null;
    }

    public static void getInfo(String uuid) {
        Renderer r = request(uuid, "getInfo");
        if (r == null) {
            return;
        }
        report(uuid, "CurrentTransportActions", "Play,Pause,Stop,Seek");
        report(uuid, "Volume:Master", Integer.toString(r.getVolume()));
        report(uuid, "TransportState", r.getState());
    }

    public static String open(String uuid, String url) {
        open2(uuid, url, "");
        return url;
    }

    public static void open2(String uuid, String url, String metadata) {
        Renderer r = request(uuid, "open " + url);
        if (r == null) {
            return;
        }
        String was;
        synchronized (r) {
            was = r.state;
            r.uri = url;
            r.metadata = metadata;
            if ("NO_MEDIA_PRESENT".equals(was)) {
                r.state = "STOPPED";
            }
            r.positionMs = 0;
            r.loaded = null;
        }
        report(uuid, "AVTransportURI", url);
        if ("NO_MEDIA_PRESENT".equals(was)) {
            report(uuid, "TransportState", "STOPPED");
        } else if ("PLAYING".equals(was)) {
            start(r);
        }
    }

    public static void play(final String uuid) {
        final Renderer r = request(uuid, "play");
        // A renderer with no URI set ignores Play here and reports nothing, whereas a UPnP
        // AVTransport renderer answers a Play with no media loaded by an error response.
        if (r == null || r.getUri() == null) {
            return;
        }
        start(r);
    }

    private static void start(final Renderer r) {
        final String uuid = r.uuid;
        final String uri;
        synchronized (r) {
            uri = r.uri;
            if (uri.equals(r.loaded)) {
                r.positionTime = System.currentTimeMillis();
                r.state = "PLAYING";
            } else if (r.loading) {
                return;
            } else {
                r.loading = true;
                r.state = "TRANSITIONING";
            }
        }
        if ("PLAYING".equals(r.getState())) {
            playing(r);
            return;
        }
        report(uuid, "TransportState", "TRANSITIONING");
        Thread fetch = new Thread("renderer fetch") {
            @Override
            public void run() {
                long durationMs = -1;
                try {
                    durationMs = StandInDemuxer.open(uri, null).getDurationUs() / 1000;
                } catch (RuntimeException e) {
                    // not fetched or not media
                }
                synchronized (r) {
                    r.loading = false;
                    if (!uri.equals(r.uri)) {
                        return; // another URI was opened meanwhile
                    }
                    r.positionTime = System.currentTimeMillis();
                    r.state = durationMs < 0 ? "STOPPED" : "PLAYING";
                    if (durationMs >= 0) {
                        r.loaded = uri;
                        r.durationMs = durationMs;
                    }
                }
                if (durationMs < 0) {
                    report(uuid, "TransportStatus", "ERROR_OCCURRED");
                    report(uuid, "TransportState", "STOPPED");
                } else {
                    playing(r);
                }
            }
        };
        fetch.setDaemon(true);
        fetch.start();
    }

    /** Reports the track playing and stops the transport at the media's end. */
    private static void playing(final Renderer r) {
        report(r.uuid, "CurrentTrackURI", r.getUri());
        report(r.uuid, "TransportState", "PLAYING");
        final String uri = r.getUri();
        Thread clock = new Thread("renderer clock") {
            @Override
            public void run() {
                while (true) {
                    synchronized (r) {
                        if (!"PLAYING".equals(r.state) || !uri.equals(r.uri)) {
                            return;
                        }
                        if (r.getPositionMs() >= r.durationMs) {
                            r.positionMs = 0;
                            r.state = "STOPPED";
                            break;
                        }
                    }
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                report(r.uuid, "TransportState", "STOPPED");
            }
        };
        clock.setDaemon(true);
        clock.start();
    }

    public static void pause(String uuid) {
        Renderer r = request(uuid, "pause");
        // Pause in any state but PLAYING is dropped here without a report, whereas a UPnP renderer
        // refuses a transition it cannot make with an error response.
        if (r == null || !"PLAYING".equals(r.getState())) {
            return;
        }
        synchronized (r) {
            r.positionMs = r.getPositionMs();
            r.state = "PAUSED_PLAYBACK";
        }
        report(uuid, "TransportState", "PAUSED_PLAYBACK");
    }

    public static void stop(String uuid) {
        Renderer r = request(uuid, "stop");
        if (r == null) {
            return;
        }
        synchronized (r) {
            r.positionMs = 0;
            r.state = "STOPPED";
        }
        report(uuid, "TransportState", "STOPPED");
    }

    /** time is H:MM:SS. */
    public static void seek(String uuid, String time) {
        Renderer r = request(uuid, "seek " + time);
        if (r == null) {
            return;
        }
        long ms = 0;
        for (String part : time.split(":")) {
            ms = ms * 60 + Long.parseLong(part.trim());
        }
        synchronized (r) {
            r.positionMs = ms * 1000;
            r.positionTime = System.currentTimeMillis();
        }
        report(uuid, "RelTime", Long.toString(r.getPositionMs()));
    }

    /** RelTime is reported in milliseconds. */
    public static void getPositionInfo(String uuid) {
        Renderer r = request(uuid, "getPositionInfo");
        if (r != null) {
            report(uuid, "RelTime", Long.toString(r.getPositionMs()));
        }
    }

    public static void setVolume(String uuid, String channel, int volume) {
        Renderer r = request(uuid, "setVolume " + channel + " " + volume);
        if (r == null) {
            return;
        }
        synchronized (r) {
            r.volume = Math.max(0, Math.min(100, volume));
        }
        report(uuid, "Volume:" + channel, Integer.toString(r.getVolume()));
    }

    public static void mute(String uuid) {
        Renderer r = request(uuid, "mute");
        if (r != null) {
            synchronized (r) {
                r.muted = true;
            }
            report(uuid, "Mute:Master", "1");
        }
    }

    public static void unmute(String uuid) {
        Renderer r = request(uuid, "unmute");
        if (r != null) {
            synchronized (r) {
                r.muted = false;
            }
            report(uuid, "Mute:Master", "0");
        }
    }

    public static String getIconUrl(String uuid) {
        return null;
    }
}
