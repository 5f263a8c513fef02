/*
 * Tracks the app's view of one AllPlay zone: the zone, whether this client owns its playlist, a
 * cached copy of the playlist items, and a playing flag, and forwards SDK events to one
 * PlayerListener. setZone swaps the zone and recomputes ownership through update. isActive needs
 * both, and the index, queue and selection getters return -1 or null without it. When
 * loadPlaylistCache starts a loader, it runs refreshQueue on a background thread and blocks until
 * that thread finishes, while applyPlaybackState sends a whole queue to the player on its own
 * thread. lock guards idle, the queue object guards the cached items, and loadLock pairs the
 * loading flag with wait/notify.
 */
package unnamed;

import android.util.Log;

import com.qualcomm.qce.allplay.controllersdk.Error;
import com.qualcomm.qce.allplay.controllersdk.MediaItem;
import com.qualcomm.qce.allplay.controllersdk.PlayerState;
import com.qualcomm.qce.allplay.controllersdk.Playlist;
import com.qualcomm.qce.allplay.controllersdk.PlaylistData;
import com.qualcomm.qce.allplay.controllersdk.Zone;

/*
 * Holds the state of the currently selected AllPlay zone and its playlist.
 */
public class ControllerState {
	/**
	 * Single shared instance, filled in by create under the class lock.
	 */
	private static ControllerState instance = null;
	private final Object lock = new Object();
	
	private Zone zone;
	
	private Boolean loaded = false;
	private int currentIndex = -1;
	/**
	 * True while the player is not playing; isPlayingState returns its negation.
	 */
	private Boolean idle = true;
	private PlayerState lastState = PlayerState.STOPPED;
	/**
	 * While set, refresh drops events that repeat the last seen player state.
	 */
	private boolean busy = false;
	/**
	 * Recomputed by update; isActive needs both a zone and this flag.
	 */
	private boolean ownsPlaylist = false;
	
	private PlayerListener listener;
	/**
	 * Cached copy of the zone playlist's items. refreshQueue rebuilds it, clearSelection empties
	 * it, and every access synchronizes on this object.
	 */
	private QueueState queue = new QueueState();
	
	// starting playlist cache related
	private Thread loaderThread = null;
	private final Object loadLock = new Object();
	/**
	 * True from the moment setActive starts a loader until that loader finishes. loadPlaylistCache
	 * waits on loadLock while it stays true.
	 */
	private Boolean loading = false;
	
	public void setVolume(int volume) {
		Log.d("AllPlayPlayer", "setVolume(" + volume + ")");
		// Reading zone once into a local means setZone cannot turn it null between the check and
		// the call.
		Zone z = zone;
		if(z == null) return;
		z.setVolume(volume);
	}

	public void applyPlaybackState(final PlaybackState info) {
		Log.d("AllPlayPlayer", "play(final AllPlayStreamInfo streamInfo)");
		// A null argument plays an empty queue at index -1, with the other PlaybackState defaults.
		final PlaybackState copy = info != null ? info : new PlaybackState();
		synchronized(lock) {
			Zone z = zone;
			if(z == null) return;
			final Zone zone = z;
			Playlist p = z.getPlaylist();
			final Playlist currentPlaylist = p;
			// Marks a change in flight, so refresh ignores events that repeat lastState until a
			// different state arrives.
			setRestoring(true);
			synchronized(lock) {
				// idle follows the requested auto-advance value here, not the actual player state.
				idle = !copy.isAutoAdvance(); 
			}
			// playMediaItemList runs off the caller's thread. Its Error result goes through
			// reportError, so only failures reach the listener's onRequestError.
			new Thread(new Runnable() {
				public void run() {
					if(zone != null && currentPlaylist != null) {
						ContentSourceFormatter.reportError(currentPlaylist.playMediaItemList(
								ContentSourceFormatter.toMediaItems(copy.getQueue().getItems()), 
								copy.getIndex(), copy.getPosition(),
								copy.isAutoAdvance(),
								ContentSourceFormatter.toLoopMode(copy.getLoop()),
								ContentSourceFormatter.toShuffleMode(copy.getShuffle()),
								copy.getQueue().getUserData()));
					}
				}
			}).start();	
		}
	}

	/**
	 * Returns the SDK's playing index only while isActive is true. Otherwise it returns -1, as it
	 * also does when the zone or playlist is gone.
	 */
	public int getIndex() {
		if(!isActive()) return -1;
		
		synchronized(lock) {
			Zone z = zone;
			
			if(z != null) {
				Playlist playlist = z.getPlaylist();
				if(playlist != null) {
					return playlist.getIndexPlaying();
				}
			}
			
			return -1;
		}
	}
	
	/**
	 * Returns a new QueueState holding a copy of the items taken under the queue lock, so callers
	 * can change it without touching the cache; returns null when not active.
	 */
	public QueueState getQueueState() {
		if(!isActive()) return null;		
		QueueState info = new QueueState();
		synchronized(queue) {
			info.setItems(queue.getItems());
			info.setUserData(queue.getUserData());
		}
		return info;
	}
	
	/**
	 * Both volume getters return 0 when no zone is set.
	 */
	public int getMaxVolume() {
		synchronized(lock) {
			Zone z = zone;
			if(z == null) return 0;
			return z.getMaxVolume();
		}
	}
	
	public int getVolume() {
		synchronized(lock) {
			Zone z = zone;
			if(z == null) return 0;
			return z.getVolume();
		}
	}
	
	public MediaItemHolder getSelection() {
		if(!isActive()) {
			Log.d("AllPlayPlayer", "changed playlist not valid, returning current item null");
			return null; 
		}
		synchronized(lock) {
			// isActive has just confirmed zone is non-null, but setZone may clear it before this
			// line runs.
			Zone z = zone;
			if(z == null) return null;
			Playlist p = z.getPlaylist();
			if(p == null) return null;
			MediaItem item = p.getCurrentItem();
			if(item == null) return null;
			return new MediaItemHolder(item);
		}
	}
		
	// Lazily created shared instance
	static ControllerState create() {
		// The class lock ensures that concurrent first calls create only one instance.
		synchronized(ControllerState.class) {
			if(instance == null) {
				instance = new ControllerState();
			}
			return instance;
		}
	}
	
	void update() {
		Zone z = zone;
		if(z == null) {
			ownsPlaylist = false;
		} else {
			Playlist p = z.getPlaylist();
			// Example: a playlist that is ours with three items and playing index -1 is not owned,
			// and neither is an empty one that still reports a current item.
			ownsPlaylist = p != null // no playlist to claim
					&& p.isMine() // not my playlist
					&& ((p.size() == 0 && p.getCurrentItem() == null) // empty list of mine, or
						|| (p.size() > 0 && p.getIndexPlaying() >= 0));
		}
	}

	/**
	 * Order matters here. loaded and restoring are reset first. lastState is seeded from the new
	 * zone so refresh has a baseline. update runs last because it reads the new zone.
	 */
	synchronized void setZone(Zone zone) {
		loaded = false;
		this.zone = zone;
		setRestoring(false);
		lastState = zone != null ? zone.getPlayerState() : PlayerState.STOPPED;
		update();
	}
	
	/**
	 * Starts at most one loader; a call made while loaderThread is set returns false at once. The
	 * loader clears loaderThread and loading, wakes any waiters, and calls reset if notifyAfter is
	 * set.
	 */
	boolean setActive(final boolean notifyAfter) {
		synchronized(ControllerState.class) {
			if(loaderThread != null) {
				Log.d("AllPlayPlayer", "[loadPlaylistCacheAsync] already loading");
				return false;
			}
			synchronized(loadLock) {
				loading = true;
			}
			loaderThread = new Thread(new Runnable() {
				public void run() {
					refreshQueue();
					synchronized(ControllerState.class) {
						loaderThread = null;
					}
					synchronized(loadLock) {
						loading = false;
						loadLock.notifyAll();
					}
					if(notifyAfter) {
						reset();
					}
				}
			});
			loaderThread.start();
			return true;
		}
	}
	
	/**
	 * Blocks only when it started the loader itself. If a load is already running it returns at
	 * once without waiting. An interrupt ends the wait early and is only logged.
	 */
	void loadPlaylistCache(boolean notifyAfter) {
		if(setActive(notifyAfter)) {
			synchronized(loadLock) {
				// Checking loading under loadLock means a loader that has already finished is not
				// waited for, since its notifyAll has already run.
				if(loading) {
					try {
						loadLock.wait();
					} catch (InterruptedException e) {						
						Log.e("AllPlayPlayer", "[loadPlaylistCache] " + e);
					}
				}
			}
		}
	}

	void refreshQueue() {
		// Clearing first means any early return below leaves an empty cache, not items from an
		// earlier zone or playlist.
		clearSelection();

		Zone z = zone;
		if(z == null) return;
		
		Playlist playlist = z.getPlaylist();
		if(playlist == null || !playlist.isMine()) return;

		// Fetches the whole range in one call. The checks that follow drop the result if the fetch
		// failed, if the playlist is no longer ours, or if setZone switched zones in the meantime.
		PlaylistData data = playlist.getRange(0, playlist.size());
		if(!data.error.equals(Error.NONE)) return;
		if(!playlist.isMine()) return;
		if(!z.equals(zone)) return;
		
		synchronized(queue) {
			// buildSnapshot cannot return null here, because playlist was checked above.
			QueueState snapshot = ContentSourceFormatter.buildSnapshot(playlist, data.mediaItemList);
			queue.setUserData(snapshot.getUserData());
			queue.setItems(snapshot.getItems());
		}
	}
	
	void clearSelection() {
		synchronized(queue) {
			queue.clear();
			queue.setUserData((String)null);
		}
	}

	void setRestoring(boolean b) {
		busy = b;
	}
	
	Zone getCurrentZone() {
		return zone;
	}
	
	/**
	 * Maps the zone's state to a PlayerStatus, using STOPPED when there is no zone. While busy is
	 * set, a state equal to lastState is dropped. Otherwise busy is set, lastState is updated and
	 * the listener is told.
	 */
	void refresh() {
		PlayerState playerState = PlayerState.STOPPED;
		Zone z = zone;
		if (z != null) {
			playerState = z.getPlayerState();
		}
		
		PlayerStatus status = ContentSourceFormatter.toPlayerStatus(playerState);
		Log.d("AllPlayPlayer", "onPlayerStateChanged(" + status + ")");
										
		if (busy && lastState == playerState) {
			return;
		}

		setRestoring(true);
		lastState = playerState;
		// BUFFERING leaves idle unchanged, so a short buffer does not flip the playing flag.
		// PLAYING clears idle, and STOPPED or PAUSED set it.
		if (status != PlayerStatus.BUFFERING) {
			synchronized(lock) {
				idle = status != PlayerStatus.PLAYING;
			}
		}
		
		if(listener != null) listener.onStateChanged(this);
	}

	/**
	 * Notifies only while isActive is true.
	 */
	void reset() {
		if(listener != null && isActive()) listener.onPlaylistChanged(this);
	}
	
	/**
	 * This and the callbacks below log, then forward to the listener, and do nothing else when no
	 * listener is set.
	 */
	void refreshVolume() {
		Log.d("AllPlayPlayer", "onPlayerVolumeChanged(" + getVolume() + ")");
		if(listener != null) listener.onVolumeChanged(this);
	}
	
	void deactivate() {
		Log.d("AllPlayPlayer", "onPlayerPlayBackInterrupted()");
		if(listener != null) listener.onPlaybackInterrupted(this);
	}
	
	void notifyItemChanged() {
		Log.d("AllPlayPlayer", "onPlayerCurrentlyPlayingItemChanged()");
		if(listener != null) listener.onCurrentItemChanged(this);
	}
	
	void setPlaybackError(int errorCode, ErrorType type, String data) {
		Log.e("AllPlayPlayer", "onPlayerPlaybackError()");
		if(listener != null) listener.onPlaybackError(this, errorCode, type, data);
	}
	
	void notifyRequestError(ErrorType errorType) {
		Log.e("AllPlayPlayer", "onPlayerRequestError()");
		if(listener != null) listener.onRequestError(this, errorType);
	}
	
	void setVolumeEnabled(boolean isEnabled)
	{
		Log.d("AllPlayPlayer", "onPlayerVolumeEnabledChanged(" + isEnabled + ")");
		if(listener != null) listener.onVolumeEnabledChanged(this);
	}
	
	boolean isPlayingState()
	{
		synchronized(lock) {
			return !idle;
		}
	}
	
	boolean isActive() {
		synchronized(lock) {
			return (zone != null && ownsPlaylist);
		}
	}
}
