/*
 * Publishes players found by a DiscoveryController as remote-playback media routes and drives
 * playback on them through RemoteMediaPlayer. Discovery is started when the router sends a
 * non-null discovery request and stopped when it sends null. Found and lost players are applied to
 * the players map on the provider's handler, and each change republishes the whole route
 * descriptor. A selected route gets one cached FireRouteController per id, which loads items,
 * listens for player status changes and maps them to the numeric playback state that the base
 * controller reports. A player lost while its controller exists is parked in lostPlayers and
 * dropped only when that route is unselected.
 */
package unnamed;

import android.content.Context;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.mediarouter.media.MediaRouteDescriptor;
import androidx.mediarouter.media.MediaRouteDiscoveryRequest;
import androidx.mediarouter.media.MediaRouteProviderDescriptor;

import com.amazon.whisperplay.fling.media.controller.DiscoveryController;
import com.amazon.whisperplay.fling.media.controller.RemoteMediaPlayer;
import com.amazon.whisperplay.fling.media.service.CustomMediaPlayer;
import com.amazon.whisperplay.fling.media.service.MediaPlayerStatus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.Future;

import org.json.JSONObject;

public class FireRouteProvider extends BaseRouteProvider {

    /**
     * One shared filter list advertised by every route: the remote-playback category, six playback
     * actions, http and https URIs and any audio MIME type.
     */
    private static final ArrayList<IntentFilter> intentFilters;

    /**
     * Wraps the checked exception so the static initializer can call this; a malformed type would
     * make class initialization fail.
     */
    private static void addMimeType(IntentFilter filter, String mimeType) {
        try {
            filter.addDataType(mimeType);
        }
        catch (IntentFilter.MalformedMimeTypeException e) {
            throw new RuntimeException(e);
        }
    }

    static {
        IntentFilter filter;

        filter = new IntentFilter();
        filter.addCategory("android.media.intent.category.REMOTE_PLAYBACK");
        filter.addAction("android.media.intent.action.PLAY");
        filter.addAction("android.media.intent.action.SEEK");
        filter.addAction("android.media.intent.action.GET_STATUS");
        filter.addAction("android.media.intent.action.PAUSE");
        filter.addAction("android.media.intent.action.RESUME");
        filter.addAction("android.media.intent.action.STOP");
        filter.addDataScheme("http");
        filter.addDataScheme("https");
        addMimeType(filter, "audio/*");

        intentFilters = new ArrayList<>();
        intentFilters.add(filter);
    }

    private DiscoveryController discoveryController;
    /**
     * Tracks whether discoveryController is running, so start and stop are each issued once per
     * change of request.
     */
    private boolean discovering;

    /**
     * Route id, which is the player's unique identifier, mapped to its player; publishDescriptor
     * builds the routes from this map.
     */
    private HashMap<String, RemoteMediaPlayer> players = new HashMap<String, RemoteMediaPlayer>();
    private HashMap<String, FireRouteController> routeControllers = new HashMap<String, FireRouteController>();
    /**
     * Ids reported lost while a controller for them still exists; their removal from players waits
     * for onUnselect.
     */
    private HashSet<String> lostPlayers = new HashSet<String>();

    private DiscoveryController.IDiscoveryListener discoveryListener = new DiscoveryController.IDiscoveryListener() {
        @Override
        public void discoveryFailure() {
            AppLog.info("FireProvider", "discoveryFailure");
        }

        @Override
        public void playerDiscovered(final RemoteMediaPlayer player) {
            final String id = player.getUniqueIdentifier();
            AppLog.info("FireProvider", "playerDiscovered: id=" + id + ", name=" + player.getName());
            // The change is posted to the provider's handler, so the map updates and
            // publishDescriptor run there rather than on the listener's calling thread.
            getHandler().post(new Runnable() {
                @Override
                public void run() {
                    // Rediscovery cancels a pending loss. An id already present is not replaced,
                    // so the first player object seen for an id stays in use.
                    lostPlayers.remove(id);
                    if (!players.containsKey(id)) {
                        players.put(id, player);
                        publishDescriptor();
                    }
                }
            });
        }

        @Override
        public void playerLost(final RemoteMediaPlayer player) {
            final String id = player.getUniqueIdentifier();
            AppLog.info("FireProvider", "playerLost: id=" + id + ", name=" + player.getName());
            getHandler().post(new Runnable() {
                @Override
                public void run() {
                    // Dropping the player now would remove a route that still has a controller,
                    // because publishDescriptor only lists ids in players.
                    if (routeControllers.containsKey(id)) {
                        lostPlayers.add(id);
                        return;
                    }

                    if (players.remove(id) != null) {
                        publishDescriptor();
                    }
                }
            });
        }
    };

    public FireRouteProvider(Context context) {
        super(context);
        discoveryController = new DiscoveryController(context);
    }

    static public void register(Context context) {
        if (PackageUtils.isExcluded(context)) {
            return;
        }
        registerProvider(context, FireRouteProvider.class);
    }

    @Override
    public void onDiscoveryRequestChanged(MediaRouteDiscoveryRequest discoveryRequest) {
        if (discoveryRequest == null) {
            if (discovering) {
                discoveryController.stop();
                discovering = false;
            }
        }
        else {
            if (!discovering) {
                discoveryController.start(discoveryListener);
                discovering = true;
            }
        }
    }

    @Override
    public RouteController onCreateRouteController(String routeId) {
        // Controllers are cached by route id, so selecting the same route again reuses the
        // controller and its listener state until onUnselect removes it.
        FireRouteController rc = routeControllers.get(routeId);
        if (rc == null) {
            RemoteMediaPlayer rmp = players.get(routeId);
            if (rmp == null) {
                AppLog.error("FireProvider", "could not get rmp for routeId: " + routeId);
                return null;
            }
            rc = new FireRouteController(getContext(), rmp);
            routeControllers.put(routeId, rc);
        }

        return rc;
    }

    /**
     * Rebuilds the descriptor from scratch on each call, so a removed id simply disappears. Every
     * route gets the same description, settings and control filters.
     */
    private void publishDescriptor() {
        MediaRouteProviderDescriptor.Builder db = new MediaRouteProviderDescriptor.Builder();
        for (String id: players.keySet()) {
            RemoteMediaPlayer rmp = players.get(id);
            MediaRouteDescriptor d = new MediaRouteDescriptor.Builder(id, rmp.getName())
                    .setDescription("Fire TV")
                    .setDeviceType(1)
                    .setConnectionState(2)
                    .addControlFilters(intentFilters)
                    .setPlaybackStream(3)
                    .setPlaybackType(1)
                    .setVolumeHandling(0)
                    .build();
            db.addRoute(d);
        }
        setDescriptor(db.build());
    }

    /**
     * Adapts the player's future callbacks. futureIsNow reads the result with get() and then runs
     * onSuccess or onError on the provider's handler, with the label used in the log line.
     * Subclasses override only the outcomes they need.
     */
    class ResultCallback<T> implements RemoteMediaPlayer.FutureListener<T> {
        private String label;

        ResultCallback(String label) {
            this.label = label;
        }

        @Override
        public void futureIsNow(Future<T> future) {
            try {
                // get() throws when the operation failed, which sends control to the error branch
                // instead.
                final T final_v = future.get();

                getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        AppLog.info("FireProvider", label + " SUCCESS");
                        onSuccess(final_v);
                    }
                });
            }
            catch (final Exception e) {
                getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        AppLog.error("FireProvider", label + " ERROR", e);
                        onError(e);
                    }
                });
            }
        }

        protected void onError(Exception e) {
        }

        protected void onSuccess(T v) {
        }
    }

    final class FireRouteController extends MediaRouteController {
        private RemoteMediaPlayer player;
        /**
         * Numeric state handed to the item in updateStatus. It is 0 until the first mapped status
         * change.
         */
        private int playbackStatus = 0;
        /**
         * Time of the last accepted state change; the Finished branch uses it to measure how long
         * the player sat in its previous state.
         */
        private long lastStatusTime = System.currentTimeMillis();
        private MediaPlayerStatus.MediaState mediaState = MediaPlayerStatus.MediaState.NoSource;

        /**
         * Set by stop(). A Finished state arriving within 5000 ms of it is reported as a stop
         * rather than as the end of playback.
         */
        private long lastStopTime;
        /**
         * Zero means unknown. load resets it, and the first Playing state fetches it
         * asynchronously.
         */
        private long durationMs;
        private long positionMs;

        /**
         * The flag check makes a second run, from onUnselect and from the delayed post, do
         * nothing.
         */
        private Runnable removeListenerTask = new Runnable() {
            @Override
            public void run() {
                if (!statusListenerAdded)
                    return;
                statusListenerAdded = false;
                player.removeStatusListener(statusListener).getAsync(new ResultCallback<Void>("removeStatusListener"));
            }
        };

        private boolean statusListenerAdded;

        private CustomMediaPlayer.StatusListener statusListener = new CustomMediaPlayer.StatusListener() {
            @Override
            public void onStatusChange(final MediaPlayerStatus status, final long positionMs) {
                getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        MediaPlayerStatus.MediaState state = status.getState();
                        // Repeated reports of the same state are ignored, so position and
                        // lastStatusTime change only on a transition.
                        if (mediaState == state)
                            return;
                        // This report is skipped without updating mediaState, so the next report
                        // is still compared against PreparingMedia.
                        if (mediaState == MediaPlayerStatus.MediaState.PreparingMedia && state == MediaPlayerStatus.MediaState.Paused)
                            return;

                        AppLog.info("FireProvider", "onStatusChange state=" + state + ", position=" + positionMs + ", condition=" + status.getCondition());

                        FireRouteController.this.positionMs = positionMs;

                        // map the player state to the reported playback state code
                        switch (state) {
                        case Seeking:
                        case PreparingMedia:
                            playbackStatus = 3;
                            break;

                        case Playing:
                            if (durationMs == 0) {
                                player.getDuration().getAsync(new ResultCallback<Long>("getDuration") {
                                    @Override
                                    public void onSuccess(Long v) {
                                        durationMs = v;
                                    }
                                });
                            }
                            // fall through
                        case ReadyToPlay:
                            playbackStatus = 1;
                            break;

                        case Paused:
                            // A pause within 1000 ms of the end leaves playbackStatus as it was.
                            // For example, duration 180000 and position 179500 differ by 500, so
                            // the old state is kept, while position 60000 differs by 120000 and
                            // sets 2.
                            if (Math.abs(durationMs - FireRouteController.this.positionMs) > 1000) {
                                playbackStatus = 2;
                            }
                            break;

                        case Finished:
                            FireRouteController.this.positionMs = 0;
                            // For example, if the previous state was Paused and the last change
                            // was 90 s ago, the result is 6. Otherwise a stop() 2 s earlier gives
                            // 5, and anything else gives 4.
                            if (mediaState == MediaPlayerStatus.MediaState.Paused && System.currentTimeMillis() - lastStatusTime > 60000) {
                                playbackStatus = 6;
                            }
                            else if (System.currentTimeMillis() - lastStopTime < 5000) {
                                // stop request
                                playbackStatus = 5;
                            }
                            else {
                                // finished playback
                                playbackStatus = 4;
                            }
                            scheduleListenerRemoval();
                            break;

                        case Error:
                            playbackStatus = 7;
                            break;

                        default:
                            break;
                        }
                        // Runs for every accepted transition, including those whose branch left
                        // playbackStatus unchanged. notifyStatusChanged then decides whether the
                        // client hears about it.
                        lastStatusTime = System.currentTimeMillis();
                        mediaState = state;
                        notifyStatusChanged();
                    }
                });
            }
        };

        public FireRouteController(Context context, RemoteMediaPlayer player) {
            super(context, player.getUniqueIdentifier());
            this.player = player;
        }

        @Override
        public void onUnselect(int reason) {
            // Releases the cached controller. If the player was reported lost meanwhile, it is
            // removed now and the routes are republished.
            routeControllers.remove(routeId);
            if (lostPlayers.remove(routeId) && players.remove(routeId) != null) {
                publishDescriptor();
            }
            // Detaches the listener at once instead of waiting for a delayed removal.
            removeListenerTask.run();
            // For any reason other than 1, playback is stopped as well.
            if (reason != 1) {
                stop();
            }
        }

        @Override
        public void load(RemotePlaybackItem item) {
            // Reset per item, so the new duration is fetched on the first Playing state and the
            // item starts out reported at position 0 with state 3.
            durationMs = 0;
            positionMs = 0;
            item.setPosition(0L);
            item.setPlaybackState(3);

            String contentType = item.getType();

            Bundle metadata = item.getMetadata();
            String title = metadata.getString("android.media.metadata.TITLE");
            String artist = metadata.getString("android.media.metadata.ARTIST");
            String album = metadata.getString("android.media.metadata.ALBUM_TITLE");
            String artworkUri = metadata.getString("android.media.metadata.ARTWORK_URI");
            // The description is "artist - album" when both are set, otherwise whichever one is
            // non-null. For example, artist "A" with no album gives "A".
            String desc = artist != null ? artist : album;
            if (artist != null && album != null) {
                desc = String.format("%s - %s", artist, album);
            }

            // Stays empty if building the JSON throws, and setMediaSource is still called.
            String extraData = "";
            try {
                JSONObject j = new JSONObject();
                j.put("noreplay", true);
                if (contentType != null) {
                    j.put("type", contentType);
                }
                if (title != null) {
                    j.put("title", title);
                }
                if (desc != null) {
                    j.put("description", desc);
                }
                if (artworkUri != null) {
                    j.put("poster", artworkUri);
                }
                extraData = j.toString();

            }
            catch (Exception e) {
                AppLog.error("FireProvider", "json error", e);
            }

            // Cancels a removal queued by an earlier stop or finish, so the listener is not
            // detached while the new item plays.
            FireRouteProvider.this.getHandler().removeCallbacks(removeListenerTask);

            if (!statusListenerAdded) {
                // The flag is set before the asynchronous add, so overlapping loads add the
                // listener once. onError clears it so that a later load retries.
                statusListenerAdded = true;

                player.addStatusListener(statusListener).getAsync(new ResultCallback<Void>("addStatusListener") {
                    @Override
                    public void onError(Exception e) {
                        statusListenerAdded = false;
                    }
                });
            }

            player.setMediaSource(item.getUri().toString(), extraData, true, false).getAsync(new ResultCallback<Void>("setMediaSource") {
                @Override
                public void onError(Exception e) {
                    // A failed setMediaSource is reported as state 7 straight away through the
                    // normal status path.
                    playbackStatus = 7;
                    notifyStatusChanged();
                }

                @Override
                protected void onSuccess(Void v) {
                }
            });
        }

        @Override
        public void updateStatus(RemotePlaybackItem item) {
            item.setPosition(positionMs);
            item.setPlaybackState(playbackStatus);
        }

        @Override
        public boolean seek(RemotePlaybackItem item, long pos) {
            // The position is written to the item before the player responds. The method returns
            // true whatever the outcome of the seek.
            item.setPosition(pos);
            player.seek(CustomMediaPlayer.PlayerSeekMode.Absolute, pos).getAsync(new ResultCallback<Void>("seek") {
                @Override
                public void onError(Exception e) {
                }

                @Override
                protected void onSuccess(Void v) {
                }
            });
            return true;
        }

        @Override
        public void pause() {
            player.pause().getAsync(new ResultCallback<Void>("pause") {
                @Override
                public void onError(Exception e) {
                }

                @Override
                protected void onSuccess(Void v) {
                }
            });
        }

        @Override
        public void play() {
            player.play().getAsync(new ResultCallback<Void>("play") {
                @Override
                public void onError(Exception e) {
                }

                @Override
                protected void onSuccess(Void v) {
                }
            });
        }

        @Override
        public void stop() {
            // Recorded before the request, so the Finished state that the stop produces falls
            // inside the 5000 ms window.
            lastStopTime = System.currentTimeMillis();
            player.stop().getAsync(new ResultCallback<Void>("stop") {
                @Override
                public void onError(Exception e) {
                }

                @Override
                protected void onSuccess(Void v) {
                }
            });
            scheduleListenerRemoval();
        }

        /**
         * Replaces any queued removal, so only one is pending. The listener therefore still
         * receives status changes for 5000 ms.
         */
        private void scheduleListenerRemoval() {
            // Remove the status listener after a delay.
            FireRouteProvider.this.getHandler().removeCallbacks(removeListenerTask);
            FireRouteProvider.this.getHandler().postDelayed(removeListenerTask, 5000);
        }
    }
}
