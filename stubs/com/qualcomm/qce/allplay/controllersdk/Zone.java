// Stand-in for the AllPlay controller SDK (Qualcomm, jar + AllJoyn natives, not served): only the members the app calls.
// Like a speaker, a zone fetches the item it is to play (read by the demuxer stand-in, WAV or MP3):
// TRANSITIONING while it loads, then PLAYING or PAUSED, or STOPPED with a playback error when it cannot be
// fetched or read; at an item's end it goes on to the playlist's next item, after the last it stops.
package com.qualcomm.qce.allplay.controllersdk;

import android.os.SystemClock;

import com.valreVel.media.StandInDemuxer;

import java.util.ArrayList;
import java.util.List;

public class Zone {
    private final String id;
    private final List<Player> players = new ArrayList<Player>();
    private final Playlist playlist;
    private PlayerState playerState = PlayerState.STOPPED;
    private long position = 0;
    private long positionTime = 0;
    private long duration = 0;
    private int started = 0; // counts the items started, so a late fetch or clock of an earlier one does nothing

    Zone(String id, List<Player> players) {
        this.id = id;
        setPlayers(players);
        playlist = new Playlist(this);
    }

    synchronized void setPlayers(List<Player> list) {
        players.clear();
        players.addAll(list);
        for (Player p : players) {
            p.zone = this;
        }
    }

    public String getID() { return id; }

    public String getDisplayName() {
        StringBuilder name = new StringBuilder();
        for (Player p : getPlayers()) {
            if (name.length() > 0) {
                name.append(" + ");
            }
            name.append(p.getDisplayName());
        }
        return name.toString();
    }

    public synchronized List<Player> getPlayers() { return new ArrayList<Player>(players); }

    public synchronized Player getLeadPlayer() { return players.isEmpty() ? null : players.get(0); }

    public Playlist getPlaylist() { return playlist; }

    public synchronized PlayerState getPlayerState() { return playerState; }

    /** The zone volume is the lead player volume. */
    public int getVolume() {
        Player lead = getLeadPlayer();
        return lead != null ? lead.getVolume() : 0;
    }

    public Error setVolume(int volume) {
        Error result = Error.NONE;
        for (Player p : getPlayers()) {
            Error e = p.setVolume(volume);
            if (e != Error.NONE) {
                result = e;
            }
        }
        return result;
    }

    public int getMaxVolume() { return 100; }

    public boolean isVolumeEnabled() {
        for (Player p : getPlayers()) {
            if (!p.isVolumeEnabled()) {
                return false;
            }
        }
        return true;
    }

    public boolean isInterruptible() {
        for (Player p : getPlayers()) {
            if (!p.isInterruptible()) {
                return false;
            }
        }
        return true;
    }

    public boolean isVideoSupported() { return false; }

    public synchronized int getPlayerPosition() {
        if (playerState == PlayerState.PLAYING) {
            return (int) Math.min(duration, position + (SystemClock.elapsedRealtime() - positionTime));
        }
        return (int) position;
    }

    public Error setPlayerPosition(int position) {
        synchronized (this) {
            if (playlist.getCurrentItem() == null) {
                return Error.REQUEST;
            }
            this.position = Math.max(0, position);
            positionTime = SystemClock.elapsedRealtime();
        }
        return Error.NONE;
    }

    public Error play() {
        if (playlist.getCurrentItem() == null) {
            return Error.REQUEST;
        }
        if (getPlayerState() == PlayerState.STOPPED) {
            startItem(getPlayerPosition(), true); // fetched again
            return Error.NONE;
        }
        setState(PlayerState.PLAYING);
        return Error.NONE;
    }

    public Error pause() {
        if (getPlayerState() != PlayerState.PLAYING) {
            return Error.REQUEST;
        }
        synchronized (this) {
            position = getPlayerPosition();
        }
        setState(PlayerState.PAUSED);
        return Error.NONE;
    }

    public Error stop() {
        synchronized (this) {
            position = 0;
        }
        setState(PlayerState.STOPPED);
        return Error.NONE;
    }

    void startItem(long position, final boolean autoplay) {
        final MediaItem item = playlist.getCurrentItem();
        final int index = playlist.getIndexPlaying();
        final int serial;
        synchronized (this) {
            this.position = Math.max(0, position);
            positionTime = SystemClock.elapsedRealtime();
            serial = ++started;
        }
        setState(PlayerState.TRANSITIONING);
        Thread fetch = new Thread("zone fetch") {
            @Override
            public void run() {
                long ms = -1;
                try {
                    ms = StandInDemuxer.open(item.getUrl(), null).getDurationUs() / 1000;
                } catch (RuntimeException e) {
                    // not fetched or not media
                }
                synchronized (Zone.this) {
                    if (serial != started) {
                        return;
                    }
                    duration = Math.max(0, ms);
                }
                if (ms < 0) {
                    setState(PlayerState.STOPPED);
                    PlayerManager.getInstance().fireZoneError(Zone.this, index, Error.STREAM, "cannot play " + item.getUrl());
                    return;
                }
                setState(autoplay ? PlayerState.PLAYING : PlayerState.PAUSED);
                runClock(serial);
            }
        };
        fetch.setDaemon(true);
        fetch.start();
    }

    /** Until another item starts or the zone stops: at the end of this one, the playlist's next item, or a stop after the last. */
    private void runClock(int serial) {
        while (true) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                return;
            }
            synchronized (this) {
                if (serial != started || playerState == PlayerState.STOPPED) {
                    return;
                }
                if (playerState != PlayerState.PLAYING || getPlayerPosition() < duration) {
                    continue;
                }
            }
            if (!playlist.next()) {
                synchronized (this) {
                    position = 0;
                }
                setState(PlayerState.STOPPED);
                return;
            }
            startItem(0, true);
            return;
        }
    }

    private void setState(PlayerState state) {
        synchronized (this) {
            if (state == playerState) {
                return;
            }
            if (state == PlayerState.PLAYING) {
                positionTime = SystemClock.elapsedRealtime();
            }
            playerState = state;
        }
        PlayerManager.getInstance().fireZoneState(this, state);
    }

    @Override
    public String toString() { return getDisplayName() + " (" + id + ")"; }
}
