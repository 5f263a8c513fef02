/*
 * Exposes UPnP/DLNA media renderers found on the network as remote-playback media routes.
 * Discovery requests arrive through onDiscoveryRequestChanged and become messages on a private
 * handler thread, which start or stop the controller's search. Controller callbacks then post onto
 * getHandler() to add, update or drop entries in the renderers map and republish the route
 * descriptor. A RendererRoute is created for each selected route and kept in routeControllers. It
 * turns playback commands into controller calls and tracks the renderer's transport state and an
 * estimated position from state-variable updates. buildDidl and getProfile produce the metadata
 * and protocolInfo sent when a track is opened.
 */
package unnamed;

import android.content.Context;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;
import android.util.Xml;

import com.lanbevex.platinum.MediaController;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;

import org.xmlpull.v1.XmlSerializer;
import androidx.mediarouter.media.MediaRouteDescriptor;
import androidx.mediarouter.media.MediaRouteDiscoveryRequest;
import androidx.mediarouter.media.MediaRouteProvider;
import androidx.mediarouter.media.MediaRouteProviderDescriptor;
import androidx.mediarouter.media.MediaRouter;

/**
 * Custom MediaRouteProvider for UPnP/DLNA media renderers
 */
public final class PlatinumRouteProvider extends BaseRouteProvider implements Handler.Callback {
    private static final String TAG = "PlatinumProvider";
    /**
     * Control filters attached to every published route; built once in the static block below and
     * shared by all routes.
     */
    private static final ArrayList<IntentFilter> intentFilters;

    static {
        // Routes accept remote playback of http(s) audio.
        IntentFilter intentFilter = new IntentFilter();
        // A single filter covers all six remote playback actions, for http or https URIs with any
        // audio MIME type.
        intentFilter.addCategory("android.media.intent.category.REMOTE_PLAYBACK");
        intentFilter.addAction("android.media.intent.action.PLAY");
        intentFilter.addAction("android.media.intent.action.SEEK");
        intentFilter.addAction("android.media.intent.action.GET_STATUS");
        intentFilter.addAction("android.media.intent.action.PAUSE");
        intentFilter.addAction("android.media.intent.action.RESUME");
        intentFilter.addAction("android.media.intent.action.STOP");
        intentFilter.addDataScheme("http");
        intentFilter.addDataScheme("https");
        addMimeType(intentFilter, "audio/*");

        intentFilters = new ArrayList<>();
        intentFilters.add(intentFilter);
    }

    /**
     * Receives discovery start and stop messages; it is created in the constructor on a started
     * thread, with this provider as its callback.
     */
    private Handler handler = null;
    private HandlerThread handlerThread = null;
    private MediaController controller = null;
    /**
     * Known renderers keyed by UUID, which is also the route id; read and changed in runnables
     * posted to getHandler().
     */
    private HashMap<String, RendererInfo> renderers = new HashMap<>();
    /**
     * Routes currently controlled, keyed by the same UUID; a renderer with an entry here is kept
     * even when the network reports it removed.
     */
    private HashMap<String, RendererRoute> routeControllers = new HashMap<>();

    /**
     * Callbacks from the controller; each one only logs and posts its work to getHandler(), so the
     * maps are touched from that handler's runnables rather than from the calling thread.
     */
    private MediaController.Callbacks callbacks = new MediaController.Callbacks() {

        @Override
        public boolean mediaRendererAdded(final String uuid, final String name, final String model) {
            Logger.debug(TAG, "mediaRendererAdded uuid=" + uuid + " name=" + name);
            getHandler().post(new Runnable() {
                @Override
                public void run() {
                    // A renderer announced twice keeps its first name and model, and only the
                    // first announcement requests its info and republishes routes.
                    if (!renderers.containsKey(uuid)) {
                        renderers.put(uuid, new RendererInfo(name, model));

                        controller.getInfo(uuid);
                        updateDescriptor();
                    }
                }
            });
            // Reports true whether or not the renderer was new.
            return true;
        }

        @Override
        public void mediaRendererRemoved(final String uuid) {
            Logger.debug(TAG, "mediaRendererRemoved uuid=" + uuid);
            getHandler().post(new Runnable() {
                @Override
                public void run() {
                    // A route in use keeps its renderer entry, so the selected route does not
                    // vanish from the descriptor while playing.
                    if (routeControllers.containsKey(uuid)) return;

                    // The descriptor is republished only if an entry was actually removed.
                    if (renderers.remove(uuid) != null) {
                        updateDescriptor();
                    }
                }
            });
        }

        @Override
        public void mediaRendererStateVariableChanged(final String uuid, final String name, final String value) {
            Logger.debug(TAG, "mediaRendererStateVariableChanged uuid=" + uuid + " name=" + name + " value=" + value);
            // Empty names or values are dropped before posting, so they never overwrite a stored
            // value and later lookups in the route see non-null values.
            if (TextUtils.isEmpty(name) || TextUtils.isEmpty(value)) return;

            getHandler().post(new Runnable() {
                @Override
                public void run() {
                    RendererInfo info = renderers.get(uuid);
                    // A variable for a renderer not yet added, or already removed, is logged and
                    // discarded.
                    if (info == null) {
                        Logger.error(TAG, "could not find media renderer info for uuid=" + uuid);
                        return;
                    }

                    // The value is stored before the route is told, because the route reads it
                    // back from this map by name.
                    info.variables.put(name, value);

                    // Update volume level if the service exposes it.
                    if ("Volume".equals(name) || "Volume:Master".equals(name)) {
                        // Whichever of the two names arrived last becomes the key that getVolume
                        // reads, and the descriptor is rebuilt so the route shows the new volume.
                        info.volumeKey = name;
                        updateDescriptor();
                    }

                    // Check if seeking is supported.
                    if ("CurrentTransportActions".equals(name)) {
                        // The comma-separated action list is lowercased and split, so
                        // "Play,Stop,Seek" yields true and "Play,Stop" yields false.
                        info.seekable = Arrays.asList(value.toLowerCase().split(",")).contains("seek");
                    }

                    // Only renderers with a selected route get the per-route handling.
                    RendererRoute route = routeControllers.get(uuid);
                    if (route == null) return;

                    route.onStateVariableChanged(name);
                }
            });
        }
    };

    /**
     * Per-renderer state shared by the descriptor builder and the route controller; type holds the
     * model string passed at discovery.
     */
    static class RendererInfo {
        // Last known values of the renderer's state variables.
        public HashMap<String, String> variables = new HashMap<>();
        public String name;
        public String type;
        /**
         * Name of the state variable holding the volume, or null until a volume variable arrives.
         */
        public String volumeKey;
        /**
         * Set from the latest CurrentTransportActions; false until one arrives, which makes seek
         * refuse.
         */
        public boolean seekable;

        public RendererInfo(String name, String type) {
            this.name = name;
            this.type = type;
        }

        /**
         * Converts the stored renderer volume to the route's scale by integer halving: "80" gives
         * 40 and "75" gives 37. Returns 0 when no volume variable has been seen, the value is
         * missing, or it does not parse as an integer, in which case the failure is logged.
         */
        public int getVolume() {
            if (this.volumeKey == null) return 0;

            String volume = variables.get(this.volumeKey);
            if (volume != null) {
                try {
                    // Renderer volume is 0-100, route volume is 0-50
                    return Integer.parseInt(volume) / 2;
                } catch (Exception e) {
                    Logger.error(TAG, "error parsing Volume: " + volume);
                }
            }

            return 0;
        }

        /**
         * Reads RelTime as a millisecond count, matching how onStateVariableChanged subtracts it
         * from the clock, and returns -1 when it is absent or not a whole number.
         */
        public long getPosition() {
            String value = variables.get("RelTime");
            if (value != null) {
                try {
                    return Long.parseLong(value);
                } catch (Exception e) {
                    Logger.error(TAG, "error parsing RelTime: " + value);
                }
            }

            return -1;
        }
    }

    /**
     * Route controller for one renderer, sending commands through the shared controller by routeId
     * and rebuilding playback state from the renderer's variables as onStateVariableChanged
     * delivers them. currentUri holds the URI just opened until the renderer reports it as its
     * track, after which trackUri holds it; while both are null the route ignores commands and
     * most updates.
     */
    final class RendererRoute extends MediaRouteController {
        /**
         * Internal transport states; updateStatus maps each to a playback state on the item.
         */
        private static final int PLAYING = 3;
        private static final int PAUSED = 2;
        private static final int STOPPED = 1;
        private static final int TRANSITIONING = 6;
        private static final int ERROR = 7;

        /**
         * Current transport state, starting at STOPPED and changed only by
         * onTransportStateChanged.
         */
        private int transportState = STOPPED;
        private long stateTime = System.currentTimeMillis();
        /**
         * State held before the last real change; updateStatus uses it to tell a track that ended
         * from one never started.
         */
        private int previousState = transportState;
        /**
         * Clock time of the last stop request, read by updateStatus.
         */
        private long lastStopTime;

        /**
         * Position model, both -1 when unknown: positionBase is the clock time at which position 0
         * would have played, and positionStart is the clock time the position froze at while
         * paused, or -1 while it advances.
         */
        private long positionBase;
        private long positionStart;
        private RendererInfo renderer = null;

        private int volume;
        /**
         * When volume was last set, so onUpdateVolume can trust the requested value for one
         * second.
         */
        private long volumeTime;
        private String currentUri;
        private String trackUri;
        /**
         * A PLAYING transport state that arrived before the track was confirmed, replayed once
         * CurrentTrackURI matches.
         */
        private String pendingState;

        /**
         * Asks the renderer for its position; posted after play and seek.
         */
        private Runnable positionPoller = new Runnable() {
            @Override
            public void run() {
                controller.getPositionInfo(routeId);
            }
        };

        /**
         * Starts playback unless the renderer already reports PLAYING; posted one second after
         * opening a URI or after the renderer accepts it.
         */
        private Runnable playPoller = new Runnable() {
            @Override
            public void run() {
                if (!"PLAYING".equals(renderer.variables.get("TransportState"))) {
                    controller.play(routeId);
                }
            }
        };

        public RendererRoute(Context context, String id, RendererInfo renderer) {
            super(context, id);
            this.renderer = renderer;
        }

        @Override
        public void onUnselect(int reason) {
            // Removing itself first lets a later removal callback drop the renderer, and a new
            // controller is built on the next selection.
            routeControllers.remove(routeId);

            // Every unselect reason except 1 also stops playback on the renderer.
            if (reason != 1) {
                stop();
            }
        }

        @Override
        public void onSetVolume(int volume) {
            Logger.debug(TAG, routeId + ": set volume to " + volume);

            // Clamped to the route range 0 to 50 and doubled for the renderer: a request of 60
            // becomes 50 and sends 100, and -3 sends 0.
            if (volume < 0) {
                volume = 0;
            } else if (volume > 50) {
                volume = 50;
            }

            // UPnP is 0-100
            this.volume = volume;
            // Remembered so onUpdateVolume can build on this request before the renderer reports
            // its new volume.
            this.volumeTime = System.currentTimeMillis();
            controller.setVolume(routeId, "Master", volume * 2);
        }

        @Override
        public void onUpdateVolume(int delta) {
            Logger.debug(TAG, routeId + ": update volume by " + delta);

            int current;
            // Try to prevent flicker.
            if (System.currentTimeMillis() - this.volumeTime < 1000) {
                current = this.volume;
            } else {
                current = renderer.getVolume();
            }

            // The sum goes through onSetVolume, so it is clamped there.
            onSetVolume(current + delta);
        }

        @Override
        public void load(RemotePlaybackItem item) {
            // The item is reset to position 0 and state 3 before the renderer answers.
            item.setPosition(0L);
            item.setPlaybackState(3);

            // Clearing trackUri and setting currentUri puts the route in the waiting state that
            // onStateVariableChanged resolves once the renderer reports this URI; the position is
            // unknown until then.
            trackUri = null;
            currentUri = item.getUri().toString();
            positionBase = -1;
            positionStart = -1;

            // Opens the URI together with the DIDL-Lite metadata built from the item.
            controller.open2(routeId, currentUri, buildDidl(item));

            // Pending polls from a previous track are cancelled before the play attempt is
            // scheduled one second out.
            getHandler().removeCallbacks(positionPoller);
            getHandler().removeCallbacks(playPoller);
            getHandler().postDelayed(playPoller, 1000);
        }

        @Override
        public boolean seek(RemotePlaybackItem item, long position) {
            // Ignore calls when not ready.
            if (!sendStatusUpdate()) return false;

            // Seeking is refused when the renderer's transport actions lack seek, or none have
            // arrived.
            if (!renderer.seekable) {
                Logger.debug(TAG, "media renderer does not support seeking");
                return false;
            }

            // The item takes the target position at once; the renderer is sent whole seconds, so
            // 95500 ms becomes "0:01:35".
            item.setPosition(position);

            long now = System.currentTimeMillis();
            // Rebasing makes elapsedMillis report the target immediately: seeking to 30000 at
            // clock 1000000 gives positionBase 970000, and if paused, positionStart 1000000 holds
            // the position at 30000.
            positionBase = now - position;
            positionStart = transportState == PAUSED ? now : -1;

            // Poll the position after seeking.
            controller.seek(routeId, formatTime(position / 1000));
            // Any pending position poll is replaced by one three seconds later, which corrects the
            // estimate with the renderer's own time.
            getHandler().removeCallbacks(positionPoller);
            getHandler().postDelayed(positionPoller, 3000);
            return true;
        }

        @Override
        public void pause() {
            // Ignore calls when not ready.
            if (!sendStatusUpdate()) return;

            // Only the command is sent; transportState changes when the renderer reports its new
            // state.
            controller.pause(routeId);
        }

        @Override
        public void play() {
            // Ignore calls when not ready.
            if (!sendStatusUpdate()) return;

            // Here too the route state waits for the renderer's TransportState update.
            controller.play(routeId);
        }

        @Override
        public void stop() {
            // Ignore calls when not ready.
            if (!sendStatusUpdate()) return;

            // Pollers are cancelled so a queued play attempt cannot restart the track after the
            // stop.
            getHandler().removeCallbacks(positionPoller);
            getHandler().removeCallbacks(playPoller);

            // Recorded before the command so updateStatus can treat a STOPPED report within the
            // next second as the result of this request.
            lastStopTime = System.currentTimeMillis();
            controller.stop(routeId);
        }

        /**
         * Estimated position in milliseconds: frozen at positionStart - positionBase while paused,
         * 0 when unknown, otherwise growing with the clock. With positionBase 970000 and no
         * freeze, at clock 1005000 it returns 35000.
         */
        private long elapsedMillis() {
            if (positionStart != -1) {
                return positionStart - positionBase;
            } else if (positionBase == -1) {
                return 0;
            } else {
                return System.currentTimeMillis() - positionBase;
            }
        }

        @Override
        public void updateStatus(RemotePlaybackItem item) {
            // STOPPED sets state 5 within a second of a stop request, 4 if playing came just
            // before, and otherwise leaves the item's state as it was; the other states map one to
            // one.
            switch (transportState) {
                case STOPPED:
                    if (System.currentTimeMillis() - lastStopTime < 1000) {
                        // Stopped shortly after a stop request.
                        item.setPlaybackState(5);
                    } else if (previousState == PLAYING) {
                        item.setPlaybackState(4);
                    }
                    break;
                case PAUSED:
                    item.setPlaybackState(2);
                    break;
                case PLAYING:
                    item.setPlaybackState(1);
                    break;
                case TRANSITIONING:
                    item.setPlaybackState(3);
                    break;
                case ERROR:
                    item.setPlaybackState(7);
                    break;
            }

            // The position is set in every state, 0 while the model is unknown.
            item.setPosition(elapsedMillis());
        }

        /**
         * Reacts to a variable already stored in renderer.variables. URI variables are handled
         * even before the track is confirmed; all others are dropped while no URI is pending or
         * confirmed.
         */
        public void onStateVariableChanged(String key) {
            String value = renderer.variables.get(key);

            if ("AVTransportURI".equals(key)) {
                if (value.equals(currentUri)) {
                    // The new URI was accepted; start playback shortly unless already playing.
                    getHandler().removeCallbacks(playPoller);
                    getHandler().postDelayed(playPoller, 1000);
                }
            // CurrentTrackURI signals that the track is ready to play.
            } else if ("CurrentTrackURI".equals(key)) {
                // Matching the opened URI confirms the track: the route moves from currentUri to
                // trackUri and replays a PLAYING state that arrived too early.
                if (value.equals(currentUri)) {
                    currentUri = null;

                    trackUri = value;
                    if (pendingState != null) {
                        onTransportStateChanged(pendingState);
                        pendingState = null;
                    }
                } else if (trackUri != null && !trackUri.equals(value)) {
                    // The renderer switched to another track.
                    trackUri = null;
                    // The route is then deselected through MediaRouter with reason 0.
                    MediaRouter.getInstance(getContext()).unselect(0);
                }
            } else if (!sendStatusUpdate()) {
                Logger.debug(TAG, "ignoring state variable change: " + key);
            } else if ("TransportStatus".equals(key)) {
                // Only an error status is forwarded; other statuses are ignored.
                if ("ERROR_OCCURRED".equals(value)) {
                    onTransportStateChanged(value);
                }
            } else if ("TransportState".equals(key)) {
                // PLAYING before confirmation is held until CurrentTrackURI matches; other states
                // apply at once.
                if (trackUri == null && "PLAYING".equals(value)) {
                    Logger.debug(TAG, "postponing StateChanged(PLAYING) until track ready");
                    pendingState = value;
                } else {
                    onTransportStateChanged(value);
                }
            } else if ("RelTime".equals(key)) {
                // RelTime rebases the model: while playing, the position keeps advancing from the
                // reported value, and while paused it is frozen at it; in other states only the
                // removal below happens.
                if (transportState == PLAYING) {
                    positionStart = -1;
                    positionBase = System.currentTimeMillis() - renderer.getPosition();
                } else if (transportState == PAUSED) {
                    positionStart = System.currentTimeMillis();
                    positionBase = positionStart - renderer.getPosition();
                }

                // Not really a state variable.
                renderer.variables.remove("RelTime");
            }
       }

        /**
         * Maps a UPnP transport state string to an internal state, updates polling and the
         * position model, and notifies listeners; unknown strings are logged and change nothing.
         */
        public void onTransportStateChanged(String stateValue) {
            int rendererState;
            switch (stateValue) {
                case "PAUSED_PLAYBACK":
                    rendererState = PAUSED;
                    break;
                case "STOPPED":
                    rendererState = STOPPED;
                    break;
                case "PLAYING":
                    rendererState = PLAYING;
                    break;
                case "TRANSITIONING":
                    rendererState = TRANSITIONING;
                    break;
                case "ERROR_OCCURRED":
                    rendererState = ERROR;
                    break;
                default:
                    rendererState = -1;
                    break;
            }

            int previous = transportState;
            switch (rendererState) {
                case PLAYING:
                    // Resume playing.
                    transportState = PLAYING;
                    // Position is polled one second after playing starts to anchor the estimate.
                    getHandler().postDelayed(positionPoller, 1000);
                    break;

                case PAUSED:
                    // Pause playing.
                    transportState = PAUSED;
                    // Fetching the position on pause lets the RelTime update freeze the estimate
                    // at the renderer's value.
                    controller.getPositionInfo(routeId);
                    break;

                case STOPPED:
                    // Stop playing.
                    transportState = STOPPED;
                    // Stop and error both forget the position, so elapsedMillis reports 0.
                    positionStart = -1;
                    positionBase = -1;
                    break;

                case TRANSITIONING:
                    // Information from UPnP we treat as buffering.
                    transportState = TRANSITIONING;
                    // No position polling while buffering.
                    getHandler().removeCallbacks(positionPoller);
                    break;

                case ERROR:
                    transportState = ERROR;
                    positionStart = -1;
                    positionBase = -1;
                    break;

                default:
                    Logger.debug(TAG, "onTransportStateChanged unhandled: " + stateValue);
                    return;
            }

            // previousState and stateTime move only on a real change, so a repeated PLAYING report
            // keeps the earlier previous state.
            if (transportState != previous) {
                previousState = previous;
                stateTime = System.currentTimeMillis();
            }

            Logger.debug(TAG, "onTransportStateChanged: " + stateValue);
            // Listeners are notified even when the state repeats.
            notifyStatusChanged();
        }

        /**
         * True while a URI is pending or confirmed; commands and most variable updates are ignored
         * otherwise.
         */
        private boolean sendStatusUpdate() {
            return this.trackUri != null || this.currentUri != null;
        }

        /**
         * Formats whole seconds as H:MM:SS with unpadded hours: 3725 gives "1:02:05" and 45 gives
         * "0:00:45".
         */
        private String formatTime(long seconds) {
            long hours = 0;
            if (seconds >= 3600) {
                hours = seconds / 3600;
                seconds -= hours * 3600;
            }

            long minutes = 0;
            if (seconds >= 60) {
                minutes = seconds / 60;
                seconds -= minutes * 60;
            }

            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }

        /**
         * Builds a DIDL-Lite item for the opened URI from the item's MIME type and metadata
         * bundle; absent strings are skipped.
         */
        private String buildDidl(RemotePlaybackItem link) {
            try {
                String protocolInfo = link.getType();
                Bundle bundle = link.getMetadata();
                String title = bundle.getString("android.media.metadata.TITLE");
                String artist = bundle.getString("android.media.metadata.ARTIST");
                String composer = bundle.getString("android.media.metadata.COMPOSER");
                String album = bundle.getString("android.media.metadata.ALBUM_TITLE");
                String albumArtist = bundle.getString("android.media.metadata.ALBUM_ARTIST");
                // Bundle.getLong returns 0 for missing keys, so an absent track number is left
                // out, duration becomes "0:00:00.000" and size "0".
                long trackNumber = bundle.getLong("android.media.metadata.TRACK_NUMBER");
                String albumArt = bundle.getString("android.media.metadata.ARTWORK_URI");
                long duration = bundle.getLong("android.media.metadata.DURATION");
                long fileSize = bundle.getLong("Size");

                XmlSerializer serializer = Xml.newSerializer();
                StringWriter writer = new StringWriter();
                serializer.setOutput(writer);
                serializer.startDocument(null, null);
                serializer.startTag(null, "item");
                // The media URI doubles as the item id.
                serializer.attribute(null, "id", link.getUri().toString());
                serializer.attribute(null, "parentID", "");
                serializer.attribute(null, "restricted", "1");

                if (title != null) {
                    serializer.startTag(null, "dc:title");
                    serializer.text(title);
                    serializer.endTag(null, "dc:title");
                }
                if (artist != null) {
                    // The artist is written both as dc:creator and as a Performer artist.
                    serializer.startTag(null, "dc:creator");
                    serializer.text(artist);
                    serializer.endTag(null, "dc:creator");
                    serializer.startTag(null, "upnp:artist");
                    serializer.attribute(null, "role", "Performer");
                    serializer.text(artist);
                    serializer.endTag(null, "upnp:artist");
                }
                if (composer != null) {
                    serializer.startTag(null, "upnp:artist");
                    serializer.attribute(null, "role", "Composer");
                    serializer.text(composer);
                    serializer.endTag(null, "upnp:artist");
                }
                if (album != null) {
                    serializer.startTag(null, "upnp:album");
                    serializer.text(album);
                    serializer.endTag(null, "upnp:album");
                }
                if (albumArtist != null) {
                    serializer.startTag(null, "upnp:artist");
                    serializer.attribute(null, "role", "AlbumArtist");
                    serializer.text(albumArtist);
                    serializer.endTag(null, "upnp:artist");
                }
                if (trackNumber > 0) {
                    serializer.startTag(null, "upnp:originalTrackNumber");
                    serializer.text(String.valueOf(trackNumber));
                    serializer.endTag(null, "upnp:originalTrackNumber");
                }
                if (albumArt != null) {
                    serializer.startTag(null, "upnp:albumArtURI");
                    serializer.attribute(null, "dlna:profileID", "JPEG_TN");
                    serializer.text(albumArt);
                    serializer.endTag(null, "upnp:albumArtURI");
                }

                serializer.startTag(null, "res");
                // Duration is H:MM:SS plus milliseconds: 185250 gives "0:03:05.250".
                serializer.attribute(null, "duration", String.format("%s.%03d",
                    formatTime(duration / 1000), duration % 1000));
                serializer.attribute(null, "size", String.valueOf(fileSize));
                // protocolInfo uses profile 0 of getProfile, so audio/mpeg gets
                // "http-get:*:audio/mpeg:" followed by the MP3 profile string, and an unlisted
                // type ends in "*".
                serializer.attribute(null, "protocolInfo",
                    String.format("http-get:*:%s:%s",
                        protocolInfo,
                        getProfile(0, protocolInfo)));
                serializer.text(link.getUri().toString());
                serializer.endTag(null, "res");

                serializer.startTag(null, "upnp:class");
                serializer.text("object.item.audioItem.musicTrack");
                serializer.endTag(null, "upnp:class");
                serializer.endTag(null, "item");
                serializer.endDocument();

                String xml = writer.toString();
                // The default declaration is exactly 22 characters, so this strips it and leaves
                // only the item element.
                if (xml.startsWith("<?xml version='1.0' ?>")) {
                    xml = xml.substring(22);
                }
                return xml;
            } catch (IOException e) {
                return "";
            }
        }
    }

    /**
     * Registers this class through the base provider's registration helper.
     */
    public static void registerWith(Context context) {
        registerProvider(context, PlatinumRouteProvider.class);
    }

    /**
     * The handler thread must be started before its looper is taken; its handler routes messages
     * to handleMessage.
     */
    public PlatinumRouteProvider(Context context) {
        super(context);

        this.controller = new MediaController();
        this.handlerThread = new HandlerThread(TAG);
        this.handlerThread.start();
        this.handler = new Handler(this.handlerThread.getLooper(), this);
    }

    /**
     * Forgets routes in use as well as renderers; the descriptor is republished only if there were
     * renderers.
     */
    private void clearRenderers() {
        routeControllers.clear();

        if (renderers.size() > 0) {
            renderers.clear();
            updateDescriptor();
        }
    }

    @Override
    public void onDiscoveryRequestChanged(MediaRouteDiscoveryRequest request) {
        // Any queued start or stop is dropped so only the latest request takes effect.
        this.handler.removeCallbacksAndMessages(null);

        if (request == null) {
            // Stop searching unless a route is in use.
            if (this.routeControllers.size() == 0) {
                this.handler.sendEmptyMessage(1);
            }
        } else {
            // The active-scan flag travels boxed in the message.
            this.handler.sendMessage(this.handler.obtainMessage(2, request.isActiveScan()));
        }
    }

    @Override
    public boolean handleMessage(Message message) {
        Context context = getContext();

        switch (message.what) {
            case 1:
                // Search stops on this thread, while clearing the maps is posted to getHandler(),
                // where the callbacks change them.
                this.controller.stopSearching();

                getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        clearRenderers();
                    }
                });
                return true;

            case 2:
                Boolean search = (Boolean) message.obj;

                if (this.controller.isRunning()) {
                    // When already running, only an active scan forces a new search; a passive
                    // request leaves it as is.
                    if (search) {
                        this.controller.searchNow();
                    }
                } else {
                    // Register our callbacks and start searching.
                    this.controller.startSearching(callbacks);
                }
                return true;

            default:
                // Other message codes are left unhandled.
                return false;
        }
    }

    @Override
    public MediaRouteProvider.RouteController onCreateRouteController(String routeId) {
        // A route selected again reuses its controller and state.
        RendererRoute route = this.routeControllers.get(routeId);
        if (route == null) {
            RendererInfo info = this.renderers.get(routeId);
            if (info == null) {
                Logger.error(TAG, "could not get renderer info for routeId: " + routeId);
                // An unknown id yields no controller.
                return null;
            }

            route = new RendererRoute(getContext(), routeId, info);
            this.routeControllers.put(routeId, route);
        }

        return route;
    }

    /**
     * Rebuilds the whole descriptor from every known renderer each time, so removed renderers drop
     * out; volume max 50 matches the halved scale in getVolume and onSetVolume.
     */
    private void updateDescriptor() {
        Context context = getContext();

        MediaRouteProviderDescriptor.Builder descriptorBuilder = new MediaRouteProviderDescriptor.Builder();
        for (String id : this.renderers.keySet()) {
            RendererInfo info = this.renderers.get(id);

            descriptorBuilder.addRoute(new MediaRouteDescriptor.Builder(id, info.name)
                .setDescription("DLNA")
                .setConnectionState(2)
                .addControlFilters(intentFilters)
                .setPlaybackStream(3)
                .setPlaybackType(1)
                .setVolumeHandling(1)
                .setVolume(info.getVolume())
                .setVolumeMax(50)
                .build());
        }

        this.setDescriptor(descriptorBuilder.build());
    }

    /**
     * Returns the fourth protocolInfo field for a MIME type, building both tables on the first
     * call. Profiles 1 and 2 try the fallback table first, 3 gives "*" for audio/wav, and 4 gives
     * "DLNA.ORG_OP=01" for JPEG and PNG. Anything else, including profile 0, reads the main table,
     * and an unlisted type gives "*". Matching is exact and case-sensitive.
     */
    public static String getProfile(int profileId, String mime) {
        if (profileByMime == null) {
            profileByMime = new HashMap<>();
            profileByMime.put("image/gif", "DLNA.ORG_PN=GIF_LRG");
            profileByMime.put("image/jpeg", "DLNA.ORG_PN=JPEG_LRG");
            profileByMime.put("image/jp2", "DLNA.ORG_PN=JPEG_LRG");
            profileByMime.put("image/png", "DLNA.ORG_PN=PNG_LRG");
            profileByMime.put("image/bmp", "DLNA.ORG_PN=BMP_LRG");
            profileByMime.put("image/tiff", "DLNA.ORG_PN=TIFF_LRG");
            profileByMime.put("audio/L16", "DLNA.ORG_PN=LPCM;DLNA.ORG_OP=01;DLNA.ORG_CI=1;DLNA.ORG_FLAGS=01500000000000000000000000000000");
            profileByMime.put("audio/L16;rate=44100;channels=2", "DLNA.ORG_PN=LPCM;DLNA.ORG_OP=01;DLNA.ORG_CI=1;DLNA.ORG_FLAGS=01500000000000000000000000000000");
            profileByMime.put("audio/L16;rate=44100;channels=1", "DLNA.ORG_PN=LPCM;DLNA.ORG_OP=01;DLNA.ORG_CI=1;DLNA.ORG_FLAGS=01500000000000000000000000000000");
            profileByMime.put("audio/L16;rate=32000;channels=1", "DLNA.ORG_PN=LPCM;DLNA.ORG_OP=01;DLNA.ORG_CI=1;DLNA.ORG_FLAGS=01500000000000000000000000000000");
            profileByMime.put("audio/mpeg", "DLNA.ORG_PN=MP3;DLNA.ORG_OP=01;DLNA.ORG_CI=0;DLNA.ORG_FLAGS=01500000000000000000000000000000");
            profileByMime.put("audio/mp4", "DLNA.ORG_PN=AAC_ISO;DLNA.ORG_OP=01;DLNA.ORG_CI=0;DLNA.ORG_FLAGS=01500000000000000000000000000000");
            profileByMime.put("audio/x-ms-wma", "DLNA.ORG_PN=WMABASE;DLNA.ORG_OP=01;DLNA.ORG_CI=0;DLNA.ORG_FLAGS=01500000000000000000000000000000");
            profileByMime.put("audio/wav", "DLNA.ORG_OP=01;DLNA.ORG_CI=1;DLNA.ORG_FLAGS=01500000000000000000000000000000");
            profileByMime.put("audio/x-wav", "DLNA.ORG_OP=01;DLNA.ORG_CI=1;DLNA.ORG_FLAGS=01500000000000000000000000000000");
            profileByMime.put("video/avi", "DLNA.ORG_PN=AVI;DLNA.ORG_OP=01;DLNA.ORG_CI=0;DLNA.ORG_FLAGS=01500000000000000000000000000000");
            profileByMime.put("video/mp4", "DLNA.ORG_PN=MPEG4_P2_SP_AAC;DLNA.ORG_OP=01;DLNA.ORG_CI=0;DLNA.ORG_FLAGS=01500000000000000000000000000000");
            profileByMime.put("video/mpeg", "DLNA.ORG_PN=MPEG_PS_PAL;DLNA.ORG_OP=01;DLNA.ORG_CI=0;DLNA.ORG_FLAGS=01500000000000000000000000000000");
            profileByMime.put("video/quicktime", "DLNA.ORG_OP=01;DLNA.ORG_CI=0;DLNA.ORG_FLAGS=01500000000000000000000000000000");
            profileByMime.put("video/x-ms-wmv", "DLNA.ORG_PN=WMVHIGH_BASE;DLNA.ORG_OP=01;DLNA.ORG_CI=0;DLNA.ORG_FLAGS=01500000000000000000000000000000");
            profileByMime.put("video/x-msvideo", "DLNA.ORG_PN=AVI;DLNA.ORG_OP=01;DLNA.ORG_CI=0;DLNA.ORG_FLAGS=01500000000000000000000000000000");
            profileByMime.put("video/x-ms-asf", "DLNA.ORG_OP=01;DLNA.ORG_CI=0;DLNA.ORG_FLAGS=01500000000000000000000000000000");
            profileByMime.put("video/x-matroska", "DLNA.ORG_OP=01;DLNA.ORG_CI=0");
            profileByMime.put("video/x-flv", "DLNA.ORG_OP=01;DLNA.ORG_CI=0");

            fallbackProfiles = new HashMap<>();
            fallbackProfiles.put("video/quicktime", "DLNA.ORG_OP=01;DLNA.ORG_CI=0;DLNA.ORG_FLAGS=01500000000000000000000000000000");
            fallbackProfiles.put("video/mp4", "DLNA.ORG_OP=01;DLNA.ORG_CI=0;DLNA.ORG_FLAGS=01500000000000000000000000000000");
            fallbackProfiles.put("audio/wav", "DLNA.ORG_OP=01;DLNA.ORG_CI=1;DLNA.ORG_FLAGS=01500000000000000000000000000000");
            fallbackProfiles.put("audio/mp4", "DLNA.ORG_PN=AAC_ISO;DLNA.ORG_OP=01;DLNA.ORG_FLAGS=01500000000000000000000000000000");
            fallbackProfiles.put("audio/mpeg", "DLNA.ORG_PN=MP3;DLNA.ORG_OP=01");
            fallbackProfiles.put("audio/x-ms-wma", "DLNA.ORG_PN=WMABASE;DLNA.ORG_OP=01;DLNA.ORG_CI=0");
        }

        // Profiles 1 and 2 prefer the fallback table.
        if (profileId == 1 || profileId == 2) {
            String fallback = fallbackProfiles.get(mime);
            if (fallback != null) {
                return fallback;
            }
        } else if (profileId == 3) {
            if ("audio/wav".equals(mime)) {
                return "*";
             }
        } else if (profileId == 4) {
            if ("image/jpeg".equals(mime) || "image/png".equals(mime)) {
                return "DLNA.ORG_OP=01";
            }
        }

        String retval = profileByMime.get(mime);
        if (retval == null) {
            retval = "*";
        }

        return retval;
    }

    /**
     * Filled by getProfile; null until its first call.
     */
    private static HashMap<String, String> profileByMime;
    private static HashMap<String, String> fallbackProfiles;

    /**
     * Wraps the checked exception so the static initializer can call it; a malformed type fails
     * class initialization.
     */
    private static void addMimeType(IntentFilter filter, String mimeType) {
        try {
            filter.addDataType(mimeType);
        } catch (IntentFilter.MalformedMimeTypeException e) {
            throw new RuntimeException(e);
        }
    }
}
