/*
 * Acts as the controller-side handle for one remote media player device and turns each playback
 * call into an asynchronous request on that device's SimplePlayer service. Every remote method
 * wraps its call in a ClientConnected callback and hands it to callService. callService queues the
 * callback on a private single-thread executor, where a connection is opened, the callback runs
 * against the client, and the connection is closed. Results come back as AsyncFutureTask objects,
 * which can also notify a listener when they complete. Status pushes arrive through
 * WhisperplayControllerAdaptor and are passed by statusChange to the listeners registered with
 * addStatusListener.
 */
package com.amazon.whisperplay.fling.media.controller.impl;

import android.os.Build;
import android.util.Log;

import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.service.DeviceCallback;
import com.amazon.whisperlink.service.fling.media.SimplePlayer;
import com.amazon.whisperlink.service.fling.media.SimplePlayerCondition;
import com.amazon.whisperlink.service.fling.media.SimplePlayerError;
import com.amazon.whisperlink.service.fling.media.SimplePlayerException;
import com.amazon.whisperlink.service.fling.media.SimplePlayerMediaInfo;
import com.amazon.whisperlink.service.fling.media.SimplePlayerSeekMode;
import com.amazon.whisperlink.service.fling.media.SimplePlayerState;
import com.amazon.whisperlink.service.fling.media.SimplePlayerStatus;
import com.amazon.whisperlink.util.Connection;
import com.amazon.whisperlink.util.WhisperLinkUtil;
import com.amazon.whisperplay.fling.media.controller.RemoteMediaPlayer;
import com.amazon.whisperplay.fling.media.service.CustomMediaPlayer.PlayerSeekMode;
import com.amazon.whisperplay.fling.media.service.CustomMediaPlayer.StatusListener;
import com.amazon.whisperplay.fling.media.service.MediaPlayerInfo;
import com.amazon.whisperplay.fling.media.service.MediaPlayerStatus;
import com.amazon.whisperplay.fling.media.service.MediaPlayerStatus.MediaCondition;
import com.amazon.whisperplay.fling.media.service.MediaPlayerStatus.MediaState;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RunnableFuture;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

class PlayerDeviceImpl implements RemoteMediaPlayer {

    /**
     * A FutureTask that can notify a single FutureListener when it completes. done() and getAsync
     * both lock this instance, so a listener is either stored before completion and fired by
     * done(), or fired at once by getAsync when the task has already finished; it cannot fall
     * between the two. Only one listener is kept, so a second getAsync before completion replaces
     * the first.
     */
    class AsyncFutureTask<T> extends FutureTask<T> implements AsyncFuture<T> {

        /**
         * Set only while the task is still unfinished, and read by done() on the thread that
         * completes the task.
         */
        private FutureListener<T> mListener;

        public AsyncFutureTask(Callable<T> c) {
            super(c);
        }

        public AsyncFutureTask(Runnable r, T t) {
            super(r, t);
        }

        @Override
        protected synchronized void done() {
            if (mListener != null)
                mListener.futureIsNow(this);
        }

        @Override
        public void getAsync(FutureListener<T> listener) {
            synchronized (this) {
                if (!isDone()) {
                    mListener = listener;
                } else {
                    listener.futureIsNow(this);
                }
            }
        }
    }

    /**
     * Exactly one worker thread with an unbounded FIFO queue, so remote calls for this device run
     * one at a time in submission order and submit never rejects a task for lack of room.
     */
    class PlayerExecutor extends ThreadPoolExecutor {

        public PlayerExecutor() {
            super(1, 1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
        }

        @Override
        public void finalize() {
            shutdown();
        }

        /**
         * AbstractExecutorService.submit builds its task through newTaskFor. Overriding both forms
         * makes every submitted task an AsyncFutureTask, which is what lets callService cast the
         * result of submit to AsyncFuture.
         */
        @Override
        protected <T> RunnableFuture<T> newTaskFor(Callable<T> callable) {
            return new AsyncFutureTask<T>(callable);
        }

        @Override
        protected <T> RunnableFuture<T> newTaskFor(Runnable runnable, T value) {
            return new AsyncFutureTask<T>(runnable, value);
        }
    }

    /**
     * Body of one remote call, run by callService on the executor thread with an already connected
     * client.
     */
    interface ClientConnected<T> {
        T connected(SimplePlayer.Iface client) throws SimplePlayerException;
    }
    
    private ExecutorService mExecServ;

    /**
     * Local listeners for this device. They are added on the executor thread after the remote
     * callback registration succeeds, removed on the caller's thread in removeStatusListener, and
     * iterated by statusChange.
     */
    private List<StatusListener> mListeners = new CopyOnWriteArrayList<StatusListener>();
	private Device mWPDevice;

    private static final String TAG = "PlayerDeviceImpl";

    /**
     * JSON keys for the client description that setMediaSource sends.
     */
    static final private String METRICS_CLIENT_PACKAGE_NAME = "PackageName";
    
    static final private String METRICS_CLIENT_MANUFACTURER_NAME = "Manufacturer";
    
    static final private String METRICS_CLIENT_USER_ID = "Uuid";
    
    static final private String METRICS_CLIENT_MODEL_NAME = "DeviceModel";
    
    static final private String METRICS_CLIENT_OPERATION_SYSTEM_VERSION = "OSVersion";
    
    /**
     * Smallest position update interval, in milliseconds, that is sent to the device; smaller
     * requests are raised to it.
     */
    static final private long sDefaultUpdateInterval = 1000;

    /**
     * Each instance creates its own executor, so calls to different devices queue independently of
     * each other.
     */
    PlayerDeviceImpl(Device wpdevice) {
        this.mWPDevice = wpdevice;
        mExecServ = new PlayerExecutor();
    }

    /**
     * Queues the callback and returns its future at once. On the worker thread a fresh connection
     * to mWPDevice is obtained and connected for this call alone, the callback runs, and the
     * connection is closed in finally even when connect or the callback fails. Failures reach the
     * caller only through the future, where get throws an ExecutionException wrapping them.
     */
    private <T> AsyncFuture<T> callService(final ClientConnected<T> callback, final String errMsg) {
        return (AsyncFuture<T>) mExecServ.submit(new Callable<T>() {
                @Override
                public T call() throws IOException {
                    Connection connection = WhisperplayControllerAdaptor.getConnection(mWPDevice);
                    Log.d(TAG, "callService.run() - connection=" + connection);
                    try {
                        SimplePlayer.Iface client = (SimplePlayer.Iface) connection.connect();
                        Log.d(TAG, "callService.run() - client=" + client);
                        return callback.connected(client);

                    } catch (SimplePlayerException e) {
                        Log.e(TAG, "SimplePlayerException: ", e);
                        // Service errors are mapped by kind: ILLEGAL_ARGUMENT and ILLEGAL_STATE
                        // become the matching unchecked exceptions, and any other error becomes an
                        // IOException carrying errMsg. An exception thrown from this catch block
                        // is not caught by the following catch clause, so the mapped exception
                        // reaches the future unchanged.
                        if (e.getError() == SimplePlayerError.ILLEGAL_ARGUMENT) {
                            throw new IllegalArgumentException(e.getMessage());
                        } else if (e.getError() == SimplePlayerError.ILLEGAL_STATE) {
                            throw new IllegalStateException(e.getMessage());
                        } else {
                            throw new IOException(errMsg, e);
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "Exception: ", e);
                        throw new IOException(errMsg, e);
                    } finally {
                        connection.close();
                    }
                }
            });
    }

    /**
     * Maps the wire status to the public MediaPlayerStatus. State starts as Error and condition as
     * Good, so an unrecognised or null state reads as Error and an unrecognised condition reads as
     * Good. For example, PAUSED with WARN_BANDWIDTH gives Paused and WarningBandwidth.
     */
    private MediaPlayerStatus convertStatus(SimplePlayerStatus st) {
        MediaState state = MediaState.Error;
        MediaCondition condition = MediaCondition.Good;

        SimplePlayerState wstate = st.getState();
        if (wstate == SimplePlayerState.NO_MEDIA) {
            state = MediaState.NoSource;
        } else if (wstate == SimplePlayerState.PREPARING_MEDIA) {
            state = MediaState.PreparingMedia;
        } else if (wstate == SimplePlayerState.READY_TO_PLAY) {
            state = MediaState.ReadyToPlay;
        } else if (wstate == SimplePlayerState.PLAYING) {
            state = MediaState.Playing;
        } else if (wstate == SimplePlayerState.PAUSED) {
            state = MediaState.Paused;
        } else if (wstate == SimplePlayerState.SEEKING) {
            state = MediaState.Seeking;
        } else if (wstate == SimplePlayerState.DONE) {
            state = MediaState.Finished;
        } else if (wstate == SimplePlayerState.ERROR) {
            state = MediaState.Error;
        }

        SimplePlayerCondition wcond = st.getCondition();
        if (wcond == SimplePlayerCondition.ERROR_CHANNEL) {
            condition = MediaCondition.ErrorChannel;
        } else if (wcond == SimplePlayerCondition.ERROR_CONTENT) {
            condition = MediaCondition.ErrorContent;
        } else if (wcond == SimplePlayerCondition.WARN_CONTENT) {
            condition = MediaCondition.WarningContent;
        } else if (wcond == SimplePlayerCondition.WARN_BANDWIDTH) {
            condition = MediaCondition.WarningBandwidth;
        } else if (wcond == SimplePlayerCondition.GOOD) {
            condition = MediaCondition.Good;
        } else if (wcond == SimplePlayerCondition.ERROR_UNKNOWN) {
            condition = MediaCondition.ErrorUnknown;
        }


        MediaPlayerStatus status = new MediaPlayerStatus(state, condition);

        // Mute and volume are optional on the wire. They are copied only when the sender set them;
        // otherwise the MediaPlayerStatus keeps its own values.
        if (st.isSetMute()) {
            status.setMute(st.isMute());
        }
        if (st.isSetVolume()) {
            status.setVolume(st.getVolume());
        }
        return status;
    }

    @Override
    public AsyncFuture<Void> addStatusListener(final StatusListener statusListener) {
        final DeviceCallback devCallback = WhisperplayControllerAdaptor.registerHandlerForDevice(mWPDevice);
        
        Log.d(TAG, "addStatusListener - cb:" + devCallback);
        
        if ( devCallback != null ) {
            
            return callService(new PlayerDeviceImpl.ClientConnected<Void>() {
                    @Override
                    public Void connected(SimplePlayer.Iface client)
                        throws SimplePlayerException
                    {
                        Log.d(TAG, "addStatusListener - connected, calling client" + client);
                        
                        client.addStatusCallback(devCallback);
                        
                        WhisperplayControllerAdaptor.getListenerMap().put(mWPDevice.getUuid(), PlayerDeviceImpl.this);
                        
                        mListeners.add(statusListener);
                        
                        Log.d(TAG, "addStatusListener - returning");
                        
                        return null;
                    }
                }, "Cannot add StatusListener");
            
        } else {
            
            Log.d(TAG, "addStatusListener - skipping call");
            
            // With no handler, the listener is not stored. Running this no-op task here marks the
            // future done before it is returned, so get yields null at once and getAsync fires
            // immediately.
            AsyncFutureTask<Void> f = new AsyncFutureTask<Void>( new Runnable() { @Override public void run() {
                        
                    } }, null);
            f.run();
            return f;
        }
    }


    @Override
    public boolean equals(Object o) {

        // Two players are equal when their unique identifiers, the device UUIDs, match, whatever
        // RemoteMediaPlayer implementation the other object is. hashCode uses the same value.
        if (o instanceof RemoteMediaPlayer) {
            RemoteMediaPlayer other = (RemoteMediaPlayer) o;
            return getUniqueIdentifier().equals(other.getUniqueIdentifier());
        }
        return false;
    }

    @Override
    public AsyncFuture<Long> getDuration() {
        return callService(new ClientConnected<Long>() {
                @Override
                public Long connected(SimplePlayer.Iface client) throws SimplePlayerException {
                    return client.getDuration();
                }
            }, "Cannot get Duration from media device");
    }
	
	@Override
    public AsyncFuture<MediaPlayerInfo> getMediaInfo() {
        return callService(new ClientConnected<MediaPlayerInfo>() {
                @Override
                public MediaPlayerInfo connected(SimplePlayer.Iface client) throws SimplePlayerException {
                    SimplePlayerMediaInfo wmi = client.getMediaInfo();
                    
                    return new MediaPlayerInfo(wmi.getSource(), wmi.getMetadata(), wmi.getExtra());
                }
            }, "Cannot get Media info from media device");
    }
	

    @Override
    public String getName() {
		return mWPDevice.getFriendlyName();
    }

    @Override
    public AsyncFuture<Long> getPosition() {
        return callService(new ClientConnected<Long>() {
                @Override
                public Long connected(SimplePlayer.Iface client) throws SimplePlayerException {
                    return client.getPosition();
                }
            }, "Cannot get Position from media device");
    }

    @Override
    public AsyncFuture<MediaPlayerStatus> getStatus() {
        return callService(new ClientConnected<MediaPlayerStatus>() {
                @Override
                public MediaPlayerStatus connected(SimplePlayer.Iface client) throws SimplePlayerException {
                    SimplePlayerStatus status = client.getStatus();
                    return convertStatus(status);
                }
            }, "Cannot get Status from media device");
    }

    @Override
    public String getUniqueIdentifier() {
		return mWPDevice.getUuid();
    }

    @Override
    public AsyncFuture<Double> getVolume() {
        return callService(new ClientConnected<Double>() {
                @Override
                public Double connected(SimplePlayer.Iface client) throws SimplePlayerException {
                    return client.getVolume();
                }
            }, "Cannot get Volume from media device");
    }

    @Override
    public int hashCode() {
        return getUniqueIdentifier().hashCode();
    }

	@Override
	public AsyncFuture<Boolean> isMimeTypeSupported(final String mimeType) {

		// A null mimeType is rejected on the caller's thread before anything is queued, so this
		// method throws directly instead of failing the future.
		if (mimeType == null) {
            throw new NullPointerException("mimeType is null");
        }
        return callService(new ClientConnected<Boolean>() {
                @Override
                public Boolean connected(SimplePlayer.Iface client) throws SimplePlayerException {
                    return client.isMimeTypeSupported(mimeType);
                }
            }, "Cannot determine if MimeType is supported on media device");
	}
	
    @Override
    public AsyncFuture<Boolean> isMute() {
        return callService(new ClientConnected<Boolean>() {
                @Override
                public Boolean connected(SimplePlayer.Iface client) throws SimplePlayerException {
                    return client.isMute();
                }
            }, "Cannot get Mute from media device");
    }

    @Override
    public AsyncFuture<Void> pause() {
        return callService(new ClientConnected<Void>() {
                @Override
                public Void connected(SimplePlayer.Iface client) throws SimplePlayerException {
                    client.pause();
                    return null;
                }
            }, "Cannot pause media device");
    }

    @Override
    public AsyncFuture<Void> play() {
        return callService(new ClientConnected<Void>() {
                @Override
                public Void connected(SimplePlayer.Iface client) throws SimplePlayerException {
                    client.play();
                    return null;
                }
            }, "Cannot play media device");
    }

    @Override
    public AsyncFuture<Void> removeStatusListener(StatusListener statusListener) {
    	mListeners.remove(statusListener);

        // Takes the adaptor's current handler rather than looking one up for this device. It is
        // captured before unregistering, so the same callback object is later passed to
        // removeStatusCallback.
        final DeviceCallback deviceCallback = WhisperplayControllerAdaptor.getHandler();
        
        if ( mListeners.isEmpty() ) {

        	if ( deviceCallback != null ) {

        		WhisperplayControllerAdaptor.unregisterHandlerForDevice(mWPDevice);

        		return callService(new PlayerDeviceImpl.ClientConnected<Void>() {
        				@Override
        				public Void connected(SimplePlayer.Iface client)
        					throws SimplePlayerException
        				{
        					Log.d(TAG, "removeStatusListener - connected, calling client" + client);
					
        					client.removeStatusCallback(deviceCallback);
					
        					Log.d(TAG, "removeStatusListener - returning");
					
        					return null;
        				}
        			}, "Cannot remove StatusListener");
        	} else {
		
        		Log.d(TAG, "removeStatusListener - skipping call");
		
        		AsyncFutureTask<Void> f = new AsyncFutureTask<Void>( new Runnable() { @Override public void run() {
							
				} }, null);
        		f.run();
        		return f;
        	}
        } else  {
		
        	AsyncFutureTask<Void> f = new AsyncFutureTask<Void>( new Runnable() { @Override public void run() {
						
			} }, null);
        	f.run();
        	return f;
        }
    }

    @Override
    public AsyncFuture<Void> seek(final PlayerSeekMode from, final long time_ms) {
        return callService(new ClientConnected<Void>() {
                @Override
                public Void connected(SimplePlayer.Iface client) throws SimplePlayerException {
                    // Absolute maps to ABSOLUTE; any other mode, including null, is sent as
                    // RELATIVE.
                    client.seek(from == PlayerSeekMode.Absolute ? SimplePlayerSeekMode.ABSOLUTE : SimplePlayerSeekMode.RELATIVE,
                                time_ms);
                    return null;
                }
            }, "Cannot seek on media device");
    }

    @Override
    public AsyncFuture<Void> sendCommand(final String command) {
        return callService(new ClientConnected<Void>() {
                @Override
                public Void connected(SimplePlayer.Iface client) throws SimplePlayerException {
                    client.sendCommand(command);
                    return null;
                }
            }, "Error sending command");
    }

	@Override
    public AsyncFuture<Void> setMediaSource(final String mediaLoc, final String mediaTitle, final boolean autoPlay, final boolean playInBg) {
        if (mediaLoc == null) {
            throw new NullPointerException("mediaLoc is null");
        }
        return callService(new ClientConnected<Void>() {
                @Override
                public Void connected(SimplePlayer.Iface client) throws SimplePlayerException {
                    // Describes the sending client as JSON: manufacturer, model, an OS version and
                    // package name prefixed with Android-, an SDK version tag, and the local
                    // device UUID.
                    JSONObject flingInfoObject = new JSONObject(); 
                    
                    try {
                        flingInfoObject.put(METRICS_CLIENT_MANUFACTURER_NAME, Build.MANUFACTURER);
                        flingInfoObject.put(METRICS_CLIENT_MODEL_NAME, Build.MODEL);
                        flingInfoObject.put(METRICS_CLIENT_OPERATION_SYSTEM_VERSION, "Android-" + Build.VERSION.RELEASE);
                        flingInfoObject.put(METRICS_CLIENT_PACKAGE_NAME, "Android-" + WhisperplayControllerAdaptor.getClientPackageName());
                        flingInfoObject.put("FlingSDKVersion", "Android-1.3.1");
                        flingInfoObject.put(METRICS_CLIENT_USER_ID, WhisperLinkUtil.getLocalDeviceUUID());
                    } catch ( JSONException e ) {
                        Log.e(TAG, "setMediaSource info error");
                    }
                    
                    client.setMediaSource(mediaLoc, mediaTitle, autoPlay, playInBg, flingInfoObject.toString());
                    return null;
                }
            }, "Cannot set Url on media device");
    }

    @Override
    public AsyncFuture<Void> setMute(final boolean mute) {
        return callService(new ClientConnected<Void>() {
                @Override
                public Void connected(SimplePlayer.Iface client) throws SimplePlayerException {
                    client.setMute(mute);
                    return null;
                }
            }, "Cannot set Mute on media device");
    }

    @Override
    public AsyncFuture<Void> setPlayerStyle(final String styleJson) {
        if (styleJson == null) {
            throw new NullPointerException("styleJson is null");
        }
        return callService(new ClientConnected<Void>() {
                @Override
                public Void connected(SimplePlayer.Iface client) throws SimplePlayerException {
                    client.setPlayerStyle(styleJson);
                    return null;
                }
            }, "Cannot set style data on media device");    
    }

    @Override
    public AsyncFuture<Void> setPositionUpdateInterval(final long freqMs) {
        return callService(new ClientConnected<Void>() {
                @Override
                public Void connected(SimplePlayer.Iface client) throws SimplePlayerException {
                	
                	// Intervals below the minimum are raised to it, so 250, 0 or -5 are all sent
                	// as 1000, while 2500 is sent unchanged. The check runs on the worker thread,
                	// so a small value is never rejected.
                	if ( freqMs < sDefaultUpdateInterval ) {
                		//doing a min update interval of 1 seconds
                		client.setPositionUpdateInterval(sDefaultUpdateInterval);
                	} else {
                		client.setPositionUpdateInterval(freqMs);
                	}
                    return null;
                }
            }, "Error setting update interval");    
  
    }

    @Override
    public AsyncFuture<Void> setVolume(final double volume) {
        return callService(new ClientConnected<Void>() {
                @Override
                public Void connected(SimplePlayer.Iface client) throws SimplePlayerException {
                    client.setVolume(volume);
                    return null;
                }
            }, "Cannot set Volume on media device");
    }

    /**
     * Called with status pushed for this device, and each listener gets its own converted status
     * with the given timestamp. An exception from one listener is logged and the loop continues,
     * so later listeners are still notified. This runs on whatever thread delivers the callback,
     * not on the executor.
     */
    final void statusChange(SimplePlayerStatus status, long timestamp) {
        for (StatusListener listener : mListeners) {
          try {
            listener.onStatusChange(convertStatus(status), timestamp);
          } catch (Exception e) {
            Log.e(TAG, "Error calling status listener", e);
          }
        }
    }

    @Override
    public AsyncFuture<Void> stop() {
        return callService(new ClientConnected<Void>() {
                @Override
                public Void connected(SimplePlayer.Iface client) throws SimplePlayerException {
                    client.stop();
                    return null;
                }
            }, "Cannot stop media device");
    }

    @Override
    public String toString() {
        // Formats the player as its friendly name followed by its UUID in parentheses.
        return mWPDevice.getFriendlyName() + " ("
                + mWPDevice.getUuid() + ")";
    }
}
