/*
 * Exposes a CustomMediaPlayer as a remote SimplePlayer service. Each SimplePlayer call is
 * forwarded to the player, and the runtime exceptions it throws are turned into
 * SimplePlayerException codes. addStatusCallback registers remote DeviceCallbacks and installs one
 * shared StatusListener on the player the first time. On each status change, invokeCallback
 * schedules one executor task per registered callback; each task connects, sends onStatusChanged
 * and closes the connection. mCallbackCountMap, guarded by mCallbackCountUpdateLock, counts
 * consecutive failed deliveries per callback and drops a callback once the limit is passed.
 * MetricsClient turns sender and device details into metric counters and FlingProperty values.
 */
package com.amazon.whisperplay.fling.media.receiver.impl;

import android.content.Context;
import android.util.Log;

import com.amazon.client.metrics.AndroidMetricsFactoryImpl;
import com.amazon.client.metrics.MetricEvent;
import com.amazon.client.metrics.MetricsFactory;
import com.amazon.whisperlink.annotation.NotNull;
import com.amazon.whisperlink.exception.WPTException;
import com.amazon.whisperlink.service.DeviceCallback;
import com.amazon.whisperlink.service.fling.media.SimplePlayer;
import com.amazon.whisperlink.service.fling.media.SimplePlayerCondition;
import com.amazon.whisperlink.service.fling.media.SimplePlayerError;
import com.amazon.whisperlink.service.fling.media.SimplePlayerException;
import com.amazon.whisperlink.service.fling.media.SimplePlayerMediaInfo;
import com.amazon.whisperlink.service.fling.media.SimplePlayerSeekMode;
import com.amazon.whisperlink.service.fling.media.SimplePlayerState;
import com.amazon.whisperlink.service.fling.media.SimplePlayerStatus;
import com.amazon.whisperlink.service.fling.media.SimplePlayerStatusCb;
import com.amazon.whisperlink.services.DefaultService;
import com.amazon.whisperlink.util.Connection;
import com.amazon.whisperlink.util.Connection.ConnectCompleteHandler;
import com.amazon.whisperlink.util.WhisperLinkUtil;
import com.amazon.whisperplay.fling.media.service.CustomMediaPlayer;
import com.amazon.whisperplay.fling.media.service.CustomMediaPlayer.PlayerSeekMode;
import com.amazon.whisperplay.fling.media.service.CustomMediaPlayer.StatusListener;
import com.amazon.whisperplay.fling.media.service.MediaPlayerInfo;
import com.amazon.whisperplay.fling.media.service.MediaPlayerStatus;
import com.amazon.whisperplay.fling.media.service.MediaPlayerStatus.MediaCondition;
import com.amazon.whisperplay.fling.media.service.MediaPlayerStatus.MediaState;
import com.amazon.whisperplay.fling.media.utils.FlingProperty;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.RejectedExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

import org.apache.thrift.TServiceClientFactory;
import org.apache.thrift.TProcessor;
import org.apache.thrift.TServiceClient;
import org.apache.thrift.transport.TTransportException;

/**
 * Generic proxy class that converts to/from SimplePlayer objects.
 * Uses a {@link CustomMediaPlayer} instance to actually render the media.
 */
class ProxyPlayerService 
    extends DefaultService 
    implements SimplePlayer.Iface {

    private static final String TAG = "ProxyPlayerService";
    /**
     * A callback is dropped only when its count exceeds this value, so the 11th consecutive
     * counted failure removes it and the 10th does not.
     */
    private static final int MAX_CALLBACK_FAILURE_COUNT = 10;
    /**
     * Builds the SimplePlayerStatusCb clients that each delivery task's Connection uses to reach a
     * remote callback.
     */
    private final SimplePlayerStatusCb.Client.Factory mFactory = new SimplePlayerStatusCb.Client.Factory();
    private final CustomMediaPlayer mProxy;
    /**
     * The single listener installed on mProxy, or null when none is installed. addStatusCallback
     * creates it and removeStatusCallback clears it once no status callbacks remain registered.
     */
    private StatusListener mListener;
    private Context mContext;

    /**
     * Consecutive failure count per remote callback. An entry is created at 0 when the callback is
     * added, reset to 0 after each successful delivery, and removed when the callback is removed
     * or dropped.
     */
    private Map <DeviceCallback, Integer> mCallbackCountMap;
    /**
     * Guards mCallbackCountMap. Each delivery task also holds it for its whole connect-and-call,
     * so deliveries run one at a time, and add or remove calls wait for any delivery in progress.
     */
    private Object mCallbackCountUpdateLock;

    ProxyPlayerService(Context context, String serviceSid, CustomMediaPlayer proxy) {
        super(serviceSid);
        mCallbackCountUpdateLock = new Object();
        mCallbackCountMap = new HashMap <DeviceCallback, Integer>();
        mContext = context;
        mProxy = proxy;
    }

    /**
     * A callback already in the count map returns at once, so a duplicate add records no metric
     * and registers nothing twice.
     */
    @Override
    public void addStatusCallback(DeviceCallback cb) {
        synchronized (mCallbackCountUpdateLock) {
        	if (mCallbackCountMap.containsKey(cb)) {
                Log.d(TAG, "addStatusCallback - already included. cb=" + cb.toString());
                return;
            }
        	Log.d(TAG, "addStatusCallback - mCallbackCountMap added. cb=" + cb.toString());
            mCallbackCountMap.put(cb, 0);
		}

        // Records a DeviceType counter built from the service sid, manufacturer and model when the
        // device has extended info and either no capabilities or no FlingSDKVersion entry.
        // Whitespace and commas in the name become underscores when it is recorded.
        if (cb.device.getExInfo() != null) {
            MetricsClient metricsClient = new MetricsClient(mContext);
            if (cb.device.getExInfo().getCapabilities() != null) {
                if (cb.device.getExInfo().getCapabilities().getEntries().get("FlingSDKVersion") == null) {
                    metricsClient.increaseEventCounterAndRecord(
                            "DeviceType" + ":" + this.description.getSid() + ":"
                                    + cb.device.getExInfo().getManufacturer() + ":" + cb.device.getExInfo().model);
                }
            } else {
                metricsClient.increaseEventCounterAndRecord(
                        "DeviceType" + ":" + this.description.getSid() + ":"
                                + cb.device.getExInfo().getManufacturer() + ":" + cb.device.getExInfo().model);
            }
        }

        // The player listener is registered once and shared by all status callbacks.
        if (mListener == null) {
            // Each registered callback's delivery task runs this conversion. Mute and volume are
            // copied only when the player status has them set, so unset fields stay unset in the
            // outgoing status.
            mListener = new StatusListener() {				
                @Override
                public void onStatusChange(final MediaPlayerStatus status, final long timestampMsec) {
                    Log.d(TAG, "status change - invoking callbacks");
                    invokeCallback(StatusListener.class, mFactory, new ConnectCompleteHandler<SimplePlayerStatusCb.Iface>() {
                        @Override
                        public void connectFail(int reason) {
                            Log.e(TAG,  "Error calling status callback");
                        }
                        @Override
                        public void connectSuccess(SimplePlayerStatusCb.Iface statusCb) {
                            Log.d(TAG, "calling client status change callback");
                            SimplePlayerStatus simplePlayerStatus = new SimplePlayerStatus(
                                convertMediaState(status.getState()),
                                convertMediaCond(status.getCondition())
                            );
                            if (status.isMuteSet()) {
                                simplePlayerStatus.setMute(status.isMute());
                            }
                            if (status.isVolumeSet()) {
                                simplePlayerStatus.setVolume(status.getVolume());
                            }
                            
                            // The local device's uuid is sent as the source of the status change,
                            // along with the player's own timestamp.
                            statusCb.onStatusChanged(WhisperLinkUtil.getLocalDevice(false).getUuid(),simplePlayerStatus, timestampMsec);
                        }                    
                    });
                }
            };
            mProxy.addStatusListener(mListener);        
        }
        // Deliveries go only to the callbacks that deviceCallbackRegistry holds under
        // StatusListener.class, the same key used here and in removeStatusCallback.
        addListener(StatusListener.class, cb);
    }

    @Override
    public TProcessor createProcessor() {
        // Incoming SimplePlayer calls are dispatched to this instance's Iface methods.
        return new SimplePlayer.Processor<ProxyPlayerService>(this);
    }

    @Override
    protected Class<?>[] getCallbackInterfaces() {
        // StatusListener is the only callback interface this service offers.
        Class<?>[] cls = {StatusListener.class};
        return cls;
    }

    @Override
    public long getDuration() throws SimplePlayerException {
        // Same mapping used by the other player calls: IllegalStateException becomes ILLEGAL_STATE
        // and any other exception becomes UNKNOWN, keeping the message. The specific catch must
        // stay first or it would never be reached.
        try {
            return mProxy.getDuration();
        } catch (IllegalStateException e) {
            throw new SimplePlayerException(SimplePlayerError.ILLEGAL_STATE, e.getMessage());
        } catch (Exception e) {
            throw new SimplePlayerException(SimplePlayerError.UNKNOWN, e.getMessage());
        }
    }

    @Override
    public SimplePlayerMediaInfo getMediaInfo() throws SimplePlayerException {
        try {
            // A null info from the player raises a NullPointerException on the next line, which is
            // reported as UNKNOWN.
            MediaPlayerInfo info = mProxy.getMediaInfo();
            return new SimplePlayerMediaInfo(info.getSource(), info.getMetadata(), info.getExtra());
        } catch (Exception e) {
            throw new SimplePlayerException(SimplePlayerError.UNKNOWN, e.getMessage());
        }
    }

    @Override
    public long getPosition() throws SimplePlayerException {
        try {
            return mProxy.getPosition();
        } catch (IllegalStateException e) {
            throw new SimplePlayerException(SimplePlayerError.ILLEGAL_STATE, e.getMessage());
        } catch (Exception e) {
            throw new SimplePlayerException(SimplePlayerError.UNKNOWN, e.getMessage());
        }
        
    }

    @Override
    public Object getProcessorImpl() {
        return this;
    }

    @Override
    public SimplePlayerStatus getStatus() throws SimplePlayerException {
        try {
            // Builds the same SimplePlayerStatus that status-change callbacks receive, with mute
            // and volume included only when set.
            MediaPlayerStatus mediaStatus = mProxy.getStatus();
            SimplePlayerStatus simpleStatus = new SimplePlayerStatus(
                convertMediaState(mediaStatus.getState()),
                convertMediaCond(mediaStatus.getCondition())
            );
            if (mediaStatus.isMuteSet()) {
                simpleStatus.setMute(mediaStatus.isMute());
            }
            if (mediaStatus.isVolumeSet()) {
                simpleStatus.setVolume(mediaStatus.getVolume());
            }
            return simpleStatus;
        } catch (Exception e) {
            throw new SimplePlayerException(SimplePlayerError.UNKNOWN, e.getMessage());
        }
    }

    @Override
    public double getVolume() throws SimplePlayerException {
        try {
            return mProxy.getVolume();
        } catch (Exception e) {
            throw new SimplePlayerException(SimplePlayerError.UNKNOWN, e.getMessage());
        }
    }

    /**
     * Returns once the tasks are queued, without waiting for any delivery. The executor is created
     * on first use, and each callback in the registry for the given interface gets its own task.
     */
    @Override
    protected synchronized <N, T extends TServiceClient> void invokeCallback(@NotNull final Class<?> callbackInterface,
            @NotNull final TServiceClientFactory<T> factory, @NotNull final ConnectCompleteHandler<N> cch) {
        if (executor == null) {
            initExecutor();
        }
        Set<DeviceCallback> allClients = deviceCallbackRegistry
                .getDeviceCallbacks(callbackInterface);
        Log.d(TAG, "Invoke callback, number of callbacks=" + allClients.size());
        for (DeviceCallback cb : allClients) {
            invokeCallbackForFlingDevice(callbackInterface, cb, factory, cch);
        }
    }

    /**
     * Runs one delivery on the executor. It skips a callback that has left the registry or has no
     * count entry. Otherwise it connects, calls the handler, and resets the failure count on
     * success. For WPTException types 1006, 1003 and 1 it increments the count and unregisters the
     * callback once the count passes MAX_CALLBACK_FAILURE_COUNT. Other failures are only logged.
     */
    protected final <N, T extends TServiceClient> void invokeCallbackForFlingDevice(@NotNull final Class<?> callbackInterface,
            @NotNull final DeviceCallback cb,@NotNull final TServiceClientFactory<T> factory, @NotNull final ConnectCompleteHandler<N> cch) {
        if(null == executor) {
                this.initExecutor();
        }

        try {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    // Holding the lock from the registry check through the count update keeps
                    // removeStatusCallback from changing the map partway through a delivery.
                    synchronized (mCallbackCountUpdateLock) {
                        if (!deviceCallbackRegistry.hasDeviceCallback(callbackInterface,
                                cb) || !mCallbackCountMap.containsKey(cb)) {
                            return;
                        }
                        Connection<N, T> connection = new Connection<N, T>(cb, factory);

                        try {
                            // Wait for the connection to be established so we don't execute
                            // the point-to-point callback until after
                            // the connection is establish.
                            N client = connection.connect();
                            // The handler runs only after connect returns a client, so no status
                            // is sent over an incomplete connection.
                            cch.connectSuccess(client);
                            // Resetting here means only consecutive failures count: for example, 5
                            // failures, a success, then 5 more failures end at a count of 5, not
                            // 10.
                            mCallbackCountMap.put(cb, 0);
                        } catch (WPTException ex) {
                            Log.e(TAG, "Exception, when attempting to connect to callback:" + 
                                  WhisperLinkUtil.getFormattedDeviceCallback(cb) +
                                  ", reason=" + ex.getType() + ", message=" + ex.getMessage());
                            if (ex.getType() == 1006 || 
                                ex.getType() == 1003 ||
                                ex.getType() == 1 ) { 
                                
                                // For example, at count 10 this makes 11, the check below sees 11
                                // > 10, and the callback leaves both the registry and the count
                                // map.
                                mCallbackCountMap.put(cb, mCallbackCountMap.get(cb) + 1);
                                if (mCallbackCountMap.get(cb) > MAX_CALLBACK_FAILURE_COUNT){
                                    Log.e(TAG, "Remove callback from deviceCallbackRegistry.");
                                    deviceCallbackRegistry.removeDeviceCallback(callbackInterface, cb);
                                    mCallbackCountMap.remove(cb);
                                }
                            }                            
                        } catch (TTransportException ex) {
                            Log.e(TAG, "Exception, when attempting to connect to callback:" + 
                            WhisperLinkUtil.getFormattedDeviceCallback(cb) +
                            ", reason=" + ex.getType() + ", message=" + ex.getMessage());                            
                        } catch (Exception e) {
                            Log.e(TAG, "Failed to notify listener", e);
                        } finally {
                            // The connection is closed after every attempt, whether it succeeded
                            // or failed, so no connection is kept between status changes.
                            if (null != connection) {
                                connection.close();
                            }
                        }
                    }
                }
            });
        } catch (RejectedExecutionException e) {
            // When scheduling fails, the callback misses this status change, and its failure count
            // is left unchanged.
            Log.e(TAG, "executor failed: " + e.getMessage());
        }
    }
    
    @Override
    public boolean isMimeTypeSupported(String mimeType) throws SimplePlayerException{
        try {
            // The mime type is passed through unchanged, and any exception the player throws is
            // reported as UNKNOWN.
            return mProxy.isMimeTypeSupported(mimeType);
        } catch (Exception e) {
            throw new SimplePlayerException(SimplePlayerError.UNKNOWN, e.getMessage());
        }
    }

    @Override
    public boolean isMute() throws SimplePlayerException {
        try {
            return mProxy.isMute();
        } catch (Exception e) {
            throw new SimplePlayerException(SimplePlayerError.UNKNOWN, e.getMessage());
        }
    }

    @Override
    public void pause() throws SimplePlayerException{
    	try {
            mProxy.pause();
        } catch (IllegalStateException e) {
            throw new SimplePlayerException(SimplePlayerError.ILLEGAL_STATE, e.getMessage());
        } catch (Exception e) {
            throw new SimplePlayerException(SimplePlayerError.UNKNOWN, e.getMessage());
        }
    }

    @Override
    public void play() throws SimplePlayerException{
        try {
            mProxy.play();
            // Runs only after play returns normally. An exception from this call is mapped the
            // same way as one from play.
            HDMIUtil.turnOnTVIfSupported();
        } catch (IllegalStateException e) {
            throw new SimplePlayerException(SimplePlayerError.ILLEGAL_STATE, e.getMessage());
        } catch (Exception e) {
            throw new SimplePlayerException(SimplePlayerError.UNKNOWN, e.getMessage());
        }
    }

    @Override
    public void removeStatusCallback(DeviceCallback cb) {
        // Removal is done in this order: the registry first, then the count entry, then the
        // listener. Once the registry has no status callbacks, the player listener is detached and
        // cleared, so the next addStatusCallback installs a fresh one.
        removeListener(StatusListener.class, cb);
        synchronized (mCallbackCountUpdateLock) {
            mCallbackCountMap.remove(cb);
            Log.d(TAG, "removeStatusCallback - removed. cb=" + cb.toString());
        }

        Set<DeviceCallback> allListeners = deviceCallbackRegistry.getDeviceCallbacks(StatusListener.class);
        if (allListeners == null || allListeners.isEmpty()) {
            mProxy.removeStatusListener(mListener);
            Log.d(TAG, "removeStatusCallback - call player to remove listener.");
            mListener = null;
        }

    }

    @Override
    public void seek(SimplePlayerSeekMode mode, long timeMsec) throws SimplePlayerException{
        try {
            // Any mode other than ABSOLUTE, including null, becomes Relative.
            PlayerSeekMode simpleMode = (mode == SimplePlayerSeekMode.ABSOLUTE) ? 
                PlayerSeekMode.Absolute : PlayerSeekMode.Relative;            
            mProxy.seek(simpleMode, timeMsec);
        } catch (IllegalArgumentException e) {
            // IllegalArgumentException is caught before the general Exception, so an invalid seek
            // reports ILLEGAL_ARGUMENT instead of UNKNOWN.
            throw new SimplePlayerException(SimplePlayerError.ILLEGAL_ARGUMENT, e.getMessage());
        } catch (IllegalStateException e) {
            throw new SimplePlayerException(SimplePlayerError.ILLEGAL_STATE, e.getMessage());
        } catch (Exception e) {
            throw new SimplePlayerException(SimplePlayerError.UNKNOWN, e.getMessage());
        }
    }

    @Override
    public void sendCommand(String command) throws SimplePlayerException {
        try {
            mProxy.sendCommand(command);
        } catch (IllegalArgumentException e) {
            throw new SimplePlayerException(SimplePlayerError.ILLEGAL_ARGUMENT, e.getMessage());
        } catch (IllegalStateException e) {
            throw new SimplePlayerException(SimplePlayerError.ILLEGAL_STATE, e.getMessage());
        } catch (Exception e) {
            throw new SimplePlayerException(SimplePlayerError.UNKNOWN, e.getMessage());
        }
    }

    @Override
    public void setMediaSource(String uri, String metadata, boolean isStatic, boolean startPlaying, String metrics) 
        throws SimplePlayerException{
        try {
            // Metrics are collected before the player gets the source, so an exception here skips
            // setMediaSource and is reported as UNKNOWN. A null metrics string records nothing.
            new MetricsClient(mContext).collectFlingMetrics(metrics);
            mProxy.setMediaSource(uri, metadata, isStatic, startPlaying);
            // Runs only when setMediaSource returned normally.
            HDMIUtil.turnOnTVIfSupported();
        } catch (IllegalArgumentException e) {
            throw new SimplePlayerException(SimplePlayerError.ILLEGAL_ARGUMENT, e.getMessage());
        } catch (IllegalStateException e) {
            throw new SimplePlayerException(SimplePlayerError.ILLEGAL_STATE, e.getMessage());
        } catch (Exception e) {
            throw new SimplePlayerException(SimplePlayerError.UNKNOWN, e.getMessage());
        }
    }

    @Override
    public void setMute(boolean mute) throws SimplePlayerException {
        try {
            // Every exception from the player, including argument errors, is reported as UNKNOWN.
            mProxy.setMute(mute);
        } catch (Exception e) {
            throw new SimplePlayerException(SimplePlayerError.UNKNOWN, e.getMessage());
        }
        
    }

    @Override
    public void setPlayerStyle(String style) throws SimplePlayerException{
        try {
            mProxy.setPlayerStyle(style);
        } catch (IllegalArgumentException e) {
            throw new SimplePlayerException(SimplePlayerError.ILLEGAL_ARGUMENT, e.getMessage());
        } catch (IllegalStateException e) {
            throw new SimplePlayerException(SimplePlayerError.ILLEGAL_STATE, e.getMessage());
        } catch (Exception e) {
            throw new SimplePlayerException(SimplePlayerError.UNKNOWN, e.getMessage());
        }

    }

    @Override
    public void setPositionUpdateInterval(long timeMsec) throws SimplePlayerException{
        try {
            // The interval is passed through unchanged, and any exception is reported as UNKNOWN.
            mProxy.setPositionUpdateInterval(timeMsec);
        } catch (Exception e) {
            throw new SimplePlayerException(SimplePlayerError.UNKNOWN, e.getMessage());
        }

    }

    @Override
    public void setVolume(double level) throws SimplePlayerException{
        try {
            mProxy.setVolume(level);
        } catch (IllegalArgumentException e) {
            throw new SimplePlayerException(SimplePlayerError.ILLEGAL_ARGUMENT, e.getMessage());
        } catch (Exception e) {
            throw new SimplePlayerException(SimplePlayerError.UNKNOWN, e.getMessage());
        }
    }

    @Override
    public void stop() throws SimplePlayerException{
        try {
            mProxy.stop();
        } catch (IllegalStateException e) {
            throw new SimplePlayerException(SimplePlayerError.ILLEGAL_STATE, e.getMessage());
        } catch (Exception e) {
            throw new SimplePlayerException(SimplePlayerError.UNKNOWN, e.getMessage());
        }
    }

    /**
     * Any condition not listed, including Good, maps to GOOD. A null condition makes the switch
     * throw a NullPointerException, which its callers catch.
     */
    private SimplePlayerCondition convertMediaCond(MediaCondition condition) {
        switch (condition) {
        case ErrorContent:
            return SimplePlayerCondition.ERROR_CONTENT;
        case WarningContent:
            return SimplePlayerCondition.WARN_CONTENT;
        case WarningBandwidth:
            return SimplePlayerCondition.WARN_BANDWIDTH;
        case ErrorChannel:
            return SimplePlayerCondition.ERROR_CHANNEL;
        case ErrorUnknown:
            return SimplePlayerCondition.ERROR_UNKNOWN;
        }
        return SimplePlayerCondition.GOOD;
    }

    /**
     * A state not listed maps to ERROR, and a null state makes the switch throw a
     * NullPointerException.
     */
    private SimplePlayerState convertMediaState(MediaState state) {
        switch (state) {
        case NoSource:
            return SimplePlayerState.NO_MEDIA;
        case PreparingMedia:
            return SimplePlayerState.PREPARING_MEDIA;
        case ReadyToPlay:
            return SimplePlayerState.READY_TO_PLAY;
        case Playing:
            return SimplePlayerState.PLAYING;
        case Paused:
            return SimplePlayerState.PAUSED;
        case Seeking:
            return SimplePlayerState.SEEKING;
        case Finished:
            return SimplePlayerState.DONE;
        case Error:
            return SimplePlayerState.ERROR;
        }
        return SimplePlayerState.ERROR;
    }
    
    /**
     * Metrics implementation for the receiver library class
     * Collect and send :
     * <li>manufacturer
     * <li>device model
     * <li>OS Version
     * <li>package name
     * <li>fling androidsdk version
     * <li>Increase counter and record an event when a new device types of Manufacturer/DeviceModel show up
     */

    class MetricsClient {
        /**
         * These keys serve both as the JSON field names read from the sender and as prefixes of
         * the recorded counter names.
         */
        private static final String TAG = "MetricsClient";
        private static final String METRICS_CLIENT_MANUFACTURER_NAME = "Manufacturer";
        private static final String METRICS_CLIENT_MODEL_NAME = "DeviceModel";
        private static final String METRICS_CLIENT_OPERATION_SYSTEM_VERSION = "OSVersion";
        private static final String METRICS_CLIENT_PACKAGE_NAME = "PackageName";
        private static final String METRICS_CLIENT_USER_ID = "Uuid";
        private static final String METRICS_VALUE_UNKNOWN = "Unknown";
        private static final String PROGRAM_NAME = "AmazonFling";
        private static final String SOURCE_NAME = "AmazonFlingMetrics";
        /**
         * Every counter is recorded through this factory. When it is null, recording is skipped
         * and only an error is logged.
         */
        private final MetricsFactory mMetricsFactory;

        /**
         * Metrics implementation for the receiver library class
         * Collect and send :
         * <li>manufacturer
         * <li>device model
         * <li>OS Version
         * <li>package name
         * <li>fling androidsdk version
         *
         * @param fullContext application context
         */
        private MetricsClient(final Context fullContext) {
            // Obtained once per MetricsClient. addStatusCallback and setMediaSource each create a
            // new MetricsClient.
            mMetricsFactory = AndroidMetricsFactoryImpl.getInstance(fullContext);
        }

        /**
         * Writes every event once received. Includes device and package data. Retrieves manufacturer, model,
         * package name, OS version and sdk version values. This method internally handles the exceptions.
         *
         * @param flingEvent JSON description of the sending device
         */
        private void collectFlingMetrics(String flingEvent) {
            // A null event records nothing and leaves FlingProperty unchanged.
            if (null == flingEvent) {
                return;
            }
            // These defaults remain when the JSON cannot be parsed, so malformed input still
            // records five counters such as "Manufacturer: Unknown".
            String manufacturer = "Unknown";
            String deviceModel = "Unknown";
            String operatingSystemVersion = "Unknown";
            String packageName = "Unknown";
            String flingSdkVersion = "Unknown";
            String id = "Unknown";

            try {
                final JSONObject receivedFlingEvent = new JSONObject(flingEvent);
                // optString falls back to METRICS_VALUE_UNKNOWN for a missing key, so a partial
                // object fills only the fields it contains.
                manufacturer = receivedFlingEvent.optString(METRICS_CLIENT_MANUFACTURER_NAME, METRICS_VALUE_UNKNOWN);
                deviceModel = receivedFlingEvent.optString(METRICS_CLIENT_MODEL_NAME, METRICS_VALUE_UNKNOWN);
                operatingSystemVersion = receivedFlingEvent.optString(METRICS_CLIENT_OPERATION_SYSTEM_VERSION, METRICS_VALUE_UNKNOWN);
                packageName = receivedFlingEvent.optString(METRICS_CLIENT_PACKAGE_NAME, METRICS_VALUE_UNKNOWN);
                // Uses the same FlingSDKVersion key that addStatusCallback checks in device
                // capabilities.
                flingSdkVersion = receivedFlingEvent.optString("FlingSDKVersion", METRICS_VALUE_UNKNOWN);
                id = receivedFlingEvent.optString(METRICS_CLIENT_USER_ID, METRICS_VALUE_UNKNOWN);
            } catch (JSONException e) {
                Log.d(TAG, "Exception with writing FlingEvent");
            }

            // Five counters are recorded, one per field. The id is stored below but never counted.
            increaseEventCounterAndRecord(METRICS_CLIENT_MANUFACTURER_NAME + ": " + manufacturer);
            increaseEventCounterAndRecord(METRICS_CLIENT_MODEL_NAME + ": " + deviceModel);
            increaseEventCounterAndRecord(METRICS_CLIENT_OPERATION_SYSTEM_VERSION + ": " + operatingSystemVersion);
            increaseEventCounterAndRecord(METRICS_CLIENT_PACKAGE_NAME + ": " + packageName);
            increaseEventCounterAndRecord("FlingSDKVersion" + ": " + flingSdkVersion);

            // These values are stored even when they are all defaults, replacing whatever a
            // previous event set.
            FlingProperty.setProperty(METRICS_CLIENT_MANUFACTURER_NAME, manufacturer);
            FlingProperty.setProperty(METRICS_CLIENT_MODEL_NAME, deviceModel);
            FlingProperty.setProperty(METRICS_CLIENT_OPERATION_SYSTEM_VERSION, operatingSystemVersion);
            FlingProperty.setProperty(METRICS_CLIENT_PACKAGE_NAME, packageName);
            FlingProperty.setProperty("FlingSDKVersion", flingSdkVersion);
            FlingProperty.setProperty(METRICS_CLIENT_USER_ID, id);

        }

        /**
         * Increases the event counter and writes it.
         *
         * @param argument counter name; whitespace and commas become underscores
         */
        private void increaseEventCounterAndRecord(final String argument) {
            // Without a factory there is nothing to record, so the counter is dropped with an
            // error log.
            if (mMetricsFactory == null) {
                Log.e(TAG, "Unable to set up event factory");
                return;
            }

            // Each call records its own event holding a single counter of 1.0, so five fields
            // produce five separate events.
            final MetricEvent event = mMetricsFactory.createConcurrentMetricEvent(PROGRAM_NAME, SOURCE_NAME);
            // Each whitespace character and each comma becomes an underscore: "DeviceModel: Model
            // A,2" becomes "DeviceModel:_Model_A_2".
            final String counterName = argument.replaceAll("\\s|,", "_");
            event.addCounter(counterName, 1.0);
            mMetricsFactory.record(event);
            Log.d(TAG, "M-Event flushed");
        }
    }
}
