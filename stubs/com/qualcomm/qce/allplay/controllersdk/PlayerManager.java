// Stand-in for the AllPlay controller SDK (Qualcomm, jar + AllJoyn natives, not served): only the members the app calls.
package com.qualcomm.qce.allplay.controllersdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in devices: two speakers on this machine, each in a zone of its own at start. Events go
 * to the one listener through the handler (main looper), as the SDK reports them off its own thread.
 */
public class PlayerManager {
    private static PlayerManager instance = null;

    public static synchronized PlayerManager getInstance(Context context) {
        if (instance == null) {
            instance = new PlayerManager();
        }
        return instance;
    }

    public static synchronized PlayerManager getInstance() {
        return getInstance(null);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Player> players = new ArrayList<Player>();
    private final List<Zone> zones = new ArrayList<Zone>();
    private final List<IOnboardee> onboardees = new ArrayList<IOnboardee>();
    private IControllerEventListener listener = null;
    private boolean started = false;
    private boolean startedByCalls = false;
    private boolean standby = false;
    private int nextZone = 1;

    private PlayerManager() {
        players.add(new Player("standin-speaker-1", "Stand-in Speaker 1"));
        players.add(new Player("standin-speaker-2", "Stand-in Speaker 2"));
        for (Player p : players) {
            List<Player> one = new ArrayList<Player>();
            one.add(p);
            zones.add(new Zone("zone-" + (nextZone++), one));
        }
    }

    public Handler getHandler() { return handler; }

    public synchronized void setControllerEventListener(IControllerEventListener listener) {
        this.listener = listener;
    }

    public void start() {
        startedByCalls = true;
        startManager();
    }

    public void stop() {
        startedByCalls = false;
        stopManager();
    }

    public synchronized boolean isStarted() { return started; }

    boolean isStartedNative() { return isStarted(); }

    boolean startedByCalls() { return startedByCalls; }

    void startManager() {
        synchronized (this) {
            if (started) {
                return;
            }
            started = true;
        }
        refreshPlayerList();
    }

    void stopManager() {
        List<Zone> gone;
        synchronized (this) {
            if (!started) {
                return;
            }
            started = false;
            gone = new ArrayList<Zone>(zones);
        }
        for (Zone z : gone) {
            fireZoneRemoved(z);
        }
    }

    public synchronized void setStandby(boolean standby) { this.standby = standby; }

    public synchronized boolean isStandby() { return standby; }

    /** Reports every zone again, as the SDK does after a rescan. */
    public void refreshPlayerList() {
        for (Zone z : getAvailableZones()) {
            fireZoneAdded(z);
        }
    }

    public synchronized List<Zone> getAvailableZones() {
        return started ? new ArrayList<Zone>(zones) : new ArrayList<Zone>();
    }

    public synchronized List<Player> getPartyModeEnabledPlayers() {
        List<Player> list = new ArrayList<Player>();
        if (started) {
            for (Player p : players) {
                if (p.isPartyModeEnabled()) {
                    list.add(p);
                }
            }
        }
        return list;
    }

    public Error createZone(List<Player> list) {
        if (list == null || list.isEmpty()) {
            return Error.REQUEST;
        }
        return createZone(list.get(0), list.subList(1, list.size()));
    }

    public Error createZone(Player lead, List<Player> others) {
        if (lead == null || !isStarted()) {
            return Error.REQUEST;
        }
        List<Player> members = new ArrayList<Player>();
        members.add(lead);
        for (Player p : others) {
            if (!members.contains(p)) {
                members.add(p);
            }
        }
        Zone zone;
        synchronized (this) {
            zone = new Zone("zone-" + (nextZone++), members);
            zones.add(zone);
        }
        dropEmptyZones(zone);
        fireZoneAdded(zone);
        return Error.NONE;
    }

    public Error editZone(Zone zone, List<Player> list) {
        if (zone == null || list == null || list.isEmpty()) {
            return Error.REQUEST;
        }
        synchronized (this) {
            if (!zones.contains(zone)) {
                return Error.INVALID_OBJECT;
            }
        }
        List<Player> members = new ArrayList<Player>(list);
        Player lead = zone.getLeadPlayer();
        if (lead != null && members.remove(lead)) {
            members.add(0, lead);
        }
        List<Player> left = zone.getPlayers();
        left.removeAll(members);
        zone.setPlayers(members);
        dropEmptyZones(zone);
        for (Player p : left) {
            soloZone(p);
        }
        fireZonePlayers(zone);
        return Error.NONE;
    }

    public Error deleteZone(Zone zone) {
        synchronized (this) {
            if (zone == null || !zones.remove(zone)) {
                return Error.INVALID_OBJECT;
            }
        }
        fireZoneRemoved(zone);
        for (Player p : zone.getPlayers()) {
            soloZone(p);
        }
        return Error.NONE;
    }

    private void soloZone(Player p) {
        List<Player> one = new ArrayList<Player>();
        one.add(p);
        Zone z;
        synchronized (this) {
            z = new Zone("zone-" + (nextZone++), one);
            zones.add(z);
        }
        fireZoneAdded(z);
    }

    /** Players that moved to a zone leave their old ones; a zone left with none goes away. */
    private void dropEmptyZones(Zone keep) {
        List<Zone> removed = new ArrayList<Zone>();
        synchronized (this) {
            for (Zone z : new ArrayList<Zone>(zones)) {
                if (z == keep) {
                    continue;
                }
                List<Player> mine = new ArrayList<Player>();
                for (Player p : z.getPlayers()) {
                    if (p.zone == z) {
                        mine.add(p);
                    }
                }
                if (mine.isEmpty()) {
                    zones.remove(z);
                    removed.add(z);
                } else {
                    z.setPlayers(mine);
                }
            }
        }
        for (Zone z : removed) {
            fireZoneRemoved(z);
        }
    }

    synchronized void addOnboardee(IOnboardee onboardee) { onboardees.add(onboardee); }

    synchronized void removeOnboardee(IOnboardee onboardee) { onboardees.remove(onboardee); }

    void onboardingStateChanged(final String key, final OnboardingState state) {
        final IControllerEventListener l = listener;
        if (l != null) {
            l.onOnboardingStateChanged(key, state);
        }
    }

    void connectionStateChanged(IOnboardee onboardee, ConnectionState state) {
        // Onboardees are no devices of their own in the stand-in; nothing to report.
    }

    private interface Event {
        void fire(IControllerEventListener l);
    }

    private void post(final Event e) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                IControllerEventListener l;
                synchronized (PlayerManager.this) {
                    l = listener;
                }
                if (l != null) {
                    e.fire(l);
                }
            }
        });
    }

    private void fireZoneAdded(final Zone z) {
        post(new Event() { public void fire(IControllerEventListener l) { l.onZoneAdded(z); } });
    }

    private void fireZoneRemoved(final Zone z) {
        post(new Event() { public void fire(IControllerEventListener l) { l.onZoneRemoved(z); } });
    }

    private void fireZonePlayers(final Zone z) {
        post(new Event() { public void fire(IControllerEventListener l) { l.onZonePlayersListChanged(z); } });
    }

    void fireZoneState(final Zone z, final PlayerState s) {
        post(new Event() { public void fire(IControllerEventListener l) { l.onZonePlayerStateChanged(z, s); } });
    }

    void fireZoneError(final Zone z, final int item, final Error e, final String description) {
        post(new Event() { public void fire(IControllerEventListener l) { l.onZonePlaybackError(z, item, e, description); } });
    }

    void firePlaylistChanged(final Playlist p) {
        post(new Event() { public void fire(IControllerEventListener l) { l.onPlaylistChanged(p); } });
    }

    void firePlayerVolume(final Player p) {
        final int v = p.getVolume();
        post(new Event() { public void fire(IControllerEventListener l) { l.onPlayerVolumeStateChanged(p, v); } });
    }
}
