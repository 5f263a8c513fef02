/*
 * Drives a remote playback zone for the controller: every call to the zone is queued on a private
 * worker thread, and zone state callbacks are merged onto the thread that built the object. One
 * lock guards the zone, the worker handler, the pending and current states and the pending seek
 * position. Commands set pendingState at once, so status reads show the expected state before the
 * zone confirms it, and the next observed change clears it. setProperty must run first to attach
 * the zone and start the worker, and setPlaying or release detaches it.
 */
package unnamed;

import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.util.Log;

import com.qualcomm.qce.allplay.controllersdk.LoopMode;
import com.qualcomm.qce.allplay.controllersdk.MediaItem;
import com.qualcomm.qce.allplay.controllersdk.PlayerState;
import com.qualcomm.qce.allplay.controllersdk.ShuffleMode;
import com.qualcomm.qce.allplay.controllersdk.Zone;

import java.util.Arrays;

public class AllPlayPlayer extends PlaybackController {

  private static final String TAG = "AllPlayPlayer";

  /**
   * Null while detached; GuardedRunnable and stateChangeRunnable test it, so queued work does
   * nothing after setPlaying clears it.
   */
  private Zone zone = null;

  /**
   * Position of a requested seek the zone has not yet applied, or -1 when there is none; status
   * reads prefer it over the zone position.
   */
  private int seekPosition = -1;

  private Object lock = new Object();
  /**
   * Built without a looper argument, so it posts to the thread that constructed this object.
   */
  private final Handler mainHandler = new Handler();

  private PlayerState pendingState = null;
  private PlayerState currentState = PlayerState.STOPPED;

  private HandlerThread handlerThread = null;
  private Handler handler = null;

  /**
   * One shared instance, so openItem can cancel a stop that stop() scheduled and that has not yet
   * run.
   */
  private GuardedRunnable stopRunnable = new GuardedRunnable(new Runnable() {
    @Override
    public void run() {
      if (zone.getPlayerState() == PlayerState.STOPPED)
        return;

      Log.d(TAG, "stopAsync result: " + zone.stop());
    }
  });

  private Runnable stateChangeRunnable = new Runnable() {
    @Override
    public void run() {
      final boolean stopped;
      // State is read under the lock, but the listener is called after the lock is released.
      synchronized (lock) {
        if (zone == null)
          return;

        PlayerState state = zone.getPlayerState();
        if (state == currentState)
          return;

        pendingState = null;
        Log.d(TAG, "onZonePlayerStateChanged: " + state);
        // A PLAYING to STOPPED change is reported as completion rather than as a plain state
        // change.
        stopped = (currentState == PlayerState.PLAYING && state == PlayerState.STOPPED);
        if (state == PlayerState.PLAYING)
          seekPosition = -1;
        currentState = state;
      }

      if (listener != null) {
        if (stopped)
          listener.onCompletion();
        else
          listener.onStateChanged();
      }
    }
  };

  @Override
  public void setProperty(String name, Object value) {
    Log.d(TAG, "connecting to: " + name);

    // The name is only logged, and value must be a Zone or the cast throws. Any command before
    // this call finds handler null.
    synchronized (lock) {
      this.zone = (Zone) value;
      this.handlerThread = new HandlerThread(TAG);
      this.handlerThread.start();
      this.handler = new Handler(handlerThread.getLooper());
    }
  }

  @Override
  public void release() {
    setPlaying(true);
  }

  @Override
  public void setPlaying(boolean stopPlaying) {
    Log.d(TAG, "release stopPlaying=" + stopPlaying);

    final Zone zone;
    synchronized (lock) {
      // Detaching under the lock makes guarded tasks that are already queued see null and skip. A
      // second call returns early.
      zone = this.zone;
      this.zone = null;

      if (zone == null)
        return;

      if (stopPlaying && zone.getPlayerState() != PlayerState.STOPPED) {
        // A plain Runnable with the captured zone, because a GuardedRunnable would now see the
        // field as null and skip the stop.
        handler.post(new Runnable() {
          @Override
          public void run() {
            Log.d(TAG, "stopAsync result: " + zone.stop());
          }
        });
      }

      // quitSafely still runs messages that are already due, such as the stop just posted.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
        handlerThread.quitSafely();
      else
        handlerThread.quit();
      this.handlerThread = null;
      this.handler = null;
    }
  }

  private MediaItem toMediaItem(final RemotePlaybackItem item) {
    Bundle metadata = item.getMetadata();

    String title = metadata.getString("android.media.metadata.TITLE");

    MediaItem result = new MediaItem(title, item.getUri().toString());
    result.setArtist(metadata.getString("android.media.metadata.ARTIST"));
    result.setAlbum(metadata.getString("android.media.metadata.ALBUM_TITLE"));
    result.setDuration((int) metadata.getLong("android.media.metadata.DURATION", 0));

    return result;
  }

  @Override
  public void openItem(final RemotePlaybackItem item) {
    Log.d(TAG, "play: item=" + item);

    synchronized (lock) {
      handler.removeCallbacks(stopRunnable);

      seekPosition = (int) item.getPosition();

      // Playback state 2, which openItemWithAutoplay reports for PAUSED, opens the item without
      // starting it.
      final boolean autoplay = (item.getPlaybackState() != 2);

      pendingState = PlayerState.TRANSITIONING;
      handler.post(new GuardedRunnable(new Runnable() {
        @Override
        public void run() {
          // seekPosition is read when the task runs, so a seek made before then changes the start
          // offset. The list holds one item, started at index 0.
          Log.d(TAG, "playAsync result: " + zone.getPlaylist().playMediaItemList(Arrays.asList(toMediaItem(item)), 0,
              seekPosition, autoplay, LoopMode.NONE, ShuffleMode.LINEAR, null));
        }
      }));
    }
  }

  @Override
  public void fillItemStatus(final RemotePlaybackItem item) {
    Log.d(TAG, "seek: item=" + item);

    synchronized (lock) {
      if (zone.getPlayerState() == PlayerState.PLAYING) {
        seekPosition = (int) item.getPosition();

        handler.post(new GuardedRunnable(new Runnable() {
          @Override
          public void run() {
            Log.d(TAG, "setPlayerPositionAsync result: " + zone.setPlayerPosition(AllPlayPlayer.this.seekPosition));
            // Clears the pending seek after the zone call returns, so status reads go back to the
            // zone position.
            mainHandler.post(new Runnable() {
              @Override
              public void run() {
                seekPosition = -1;
              }
            });
          }
        }));
      }
    }
  }
  
  @Override
  public void openItemWithAutoplay(final RemotePlaybackItem item, final boolean autoplay) {
    synchronized (lock) {
      // A pending command state wins over the zone's state. TRANSITIONING maps to 0, PLAYING to 1,
      // PAUSED to 2, BUFFERING to 3 and STOPPED to 4; any other state leaves the item unchanged.
      PlayerState state = pendingState != null ? pendingState : zone.getPlayerState();
      switch (state) {
        case PAUSED:
          item.setPlaybackState(2);
          break;
        case PLAYING:
          item.setPlaybackState(1);
          break;
        case BUFFERING:
          item.setPlaybackState(3);
          break;
        case STOPPED:
          item.setPlaybackState(4);
          break;
        case TRANSITIONING:
          item.setPlaybackState(0);
          break;
      }
      item.setDuration(item.getMetadata().getLong("android.media.metadata.DURATION", 0));

      // A seek to 30000 that is not yet applied is reported as 30000. The timestamp marks when
      // that position held.
      item.setPosition((long) (seekPosition != -1 ? seekPosition : zone.getPlayerPosition()));
      item.setTimestamp(SystemClock.elapsedRealtime());
    }

    if (autoplay && listener != null)
      listener.onStatusUpdated();
  }

  @Override
  public void pause() {
    Log.d(TAG, "pause");

    synchronized (lock) {
      // Only a playing zone is paused, and resume only acts on a paused one.
      if (zone.getPlayerState() != PlayerState.PLAYING)
        return;

      pendingState = PlayerState.PAUSED;
      handler.post(new GuardedRunnable(new Runnable() {
        @Override
        public void run() {
          Log.d(TAG, "pauseAsync result: " + zone.pause());
        }
      }));
    }
  }

  @Override
  public void resume() {
    Log.d(TAG, "resume");

    synchronized (lock) {
      if (zone.getPlayerState() != PlayerState.PAUSED)
        return;

      pendingState = PlayerState.PLAYING;
      handler.post(new GuardedRunnable(new Runnable() {
        @Override
        public void run() {
          Log.d(TAG, "playAsync result: " + zone.play());
        }
      }));
    }
  }

  @Override
  public void stop() {
    Log.d(TAG, "stop");

    synchronized (lock) {
      if (zone.getPlayerState() == PlayerState.STOPPED)
        return;

      // The 100 ms delay leaves room for openItem to cancel the stop.
      handler.postDelayed(stopRunnable, 100);
    }
  }

  @Override
  public void setState(int volume) {
    // Clamps the value into 0..max. With a max of 100, a request of 150 sets 100 and -5 sets 0.
    // This runs on the caller's thread, outside the lock.
    int max = zone.getMaxVolume();

    if (volume < 0)
      volume = 0;
    else if (volume > max)
      volume = max;

    zone.setVolume(volume);
  }

  @Override
  public int getDuration() {
    return zone.getVolume();
  }

  @Override
  public void fillItemDetails(RemotePlaybackItem item) {
    throw new UnsupportedOperationException("enqueue not supported");
  }

  @Override
  public RemotePlaybackItem createItem(String updatePosition) {
    throw new UnsupportedOperationException("remove not supported");
  }

  // runs the task only while a zone is connected, holding the lock
  class GuardedRunnable implements Runnable {
    private Runnable task = null;

    public GuardedRunnable(Runnable task) {
      this.task = task;
    }

    @Override
    public void run() {
      // Holding the lock means setPlaying cannot detach the zone during the call.
      synchronized (lock) {
        if (zone == null)
          return;

        task.run();
      }
    }
  }

  public void onPlayerStateChanged(PlayerState state) {
    // The argument is ignored. Removing and re-posting merges a burst of callbacks into one run
    // that reads the zone's latest state.
    mainHandler.removeCallbacks(stateChangeRunnable);
    mainHandler.post(stateChangeRunnable);
  }

  @Override
  public boolean isActive() {
    return false;
  }

  @Override
  public boolean isSeekable() {
    return false;
  }

}
