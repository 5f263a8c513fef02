// Stand-in for the AllPlay controller SDK (Qualcomm, jar + AllJoyn natives, not served): only the members the app calls.
package com.qualcomm.qce.allplay.controllersdk;

import java.util.ArrayList;
import java.util.List;

public class Playlist {
    private final Zone zone;
    private final List<MediaItem> items = new ArrayList<MediaItem>();
    private int indexPlaying = -1;
    private LoopMode loopMode = LoopMode.NONE;
    private ShuffleMode shuffleMode = ShuffleMode.LINEAR;
    private String userData = null;
    private boolean mine = true;

    Playlist(Zone zone) {
        this.zone = zone;
    }

    public Zone getZone() { return zone; }

    /** True when this controller set the playlist (the stand-in has no other controller). */
    public boolean isMine() { return mine; }

    public synchronized int size() { return items.size(); }

    public synchronized int getIndexPlaying() { return indexPlaying; }

    public synchronized MediaItem getCurrentItem() {
        return indexPlaying >= 0 && indexPlaying < items.size() ? items.get(indexPlaying) : null;
    }

    public LoopMode getLoopMode() { return loopMode; }

    public ShuffleMode getShuffleMode() { return shuffleMode; }

    public String getUserData() { return userData; }

    public synchronized PlaylistData getRange(int start, int count) {
        PlaylistData data = new PlaylistData();
        if (start < 0 || start > items.size()) {
            data.setError(Error.REQUEST);
            return data;
        }
        int end = Math.min(items.size(), start + Math.max(0, count));
        data.setMediaItemList(items.subList(start, end).toArray(new MediaItem[0]));
        data.setStart(start);
        return data;
    }

    public Error playMediaItemList(List<MediaItem> list, int index, long position, boolean autoplay,
            LoopMode loopMode, ShuffleMode shuffleMode, String userData) {
        if (list == null || index < 0 || index >= list.size()) {
            return Error.REQUEST;
        }
        synchronized (this) {
            items.clear();
            items.addAll(list);
            indexPlaying = index;
            this.loopMode = loopMode;
            this.shuffleMode = shuffleMode;
            this.userData = userData;
        }
        PlayerManager.getInstance().firePlaylistChanged(this);
        zone.startItem(position, autoplay);
        return Error.NONE;
    }

    /** Moves to the next item; false after the last (the zone then stops). */
    boolean next() {
        synchronized (this) {
            if (indexPlaying + 1 >= items.size()) {
                return false;
            }
            indexPlaying++;
        }
        PlayerManager.getInstance().firePlaylistChanged(this);
        return true;
    }

    public Error clear() {
        synchronized (this) {
            items.clear();
            indexPlaying = -1;
            userData = null;
        }
        zone.stop();
        PlayerManager.getInstance().firePlaylistChanged(this);
        return Error.NONE;
    }
}
