/*
 * Manages the WhisperPlay lifecycle as one shared instance, counting registered LifecycleListeners
 * so that the first one binds the WhisperLink platform and removing the last one schedules a
 * delayed teardown. Public calls mostly post Runnables to the WhisperPlay thread through
 * ThreadUtils, and state changes (STOPPED, STARTING, STARTED, UNRECOVERABLE_ERROR) are made under
 * stateLock. Platform connect and disconnect callbacks drive the discovery and hosting managers.
 * Listeners receive onCreate and onReady only after discovery reports readiness through
 * onServiceDiscoveryReady. Callbacks run either on the WhisperPlay thread or on a dedicated
 * single-thread executor, and any exception a listener throws is logged, not propagated.
 */
package com.amazon.whisperlink.platform;

import android.content.Context;

import com.amazon.whisperlink.annotation.Concurrency;
import com.amazon.whisperlink.annotation.NotNull;
import com.amazon.whisperlink.impl.ConnectionManager;
import com.amazon.whisperlink.platform.feature.AccountSpecifier;
import com.amazon.whisperlink.services.android.WhisperLinkPlatform;
import com.amazon.whisperlink.services.android.WhisperLinkPlatformListener;
import com.amazon.whisperlink.util.Log;
import com.amazon.whisperlink.util.ThreadUtils;
import com.amazon.whisperplay.LifecycleListener;
import com.amazon.whisperplay.LifecycleManager;
import com.amazon.whisperplay.WPFatalException;
import com.amazon.whisperplay.WPNotReadyException;
import com.amazon.whisperplay.discovery.DiscoveryManager;
import com.amazon.whisperplay.hosting.HostingManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Platform-dependent WhisperPlay entry point implementation
 */
public class WhisperPlayImpl implements LifecycleManager {

    private static final String TAG = "WhisperPlayImpl";
    /**
     * Set by every addListener call, so the most recent context is the one used when
     * StartWhisperPlayRunnable binds the platform.
     */
    private Context context;
    /**
     * Created lazily when WhisperPlay starts and set to null on shutdown, so a later start builds
     * a fresh DiscoveryManagerImpl; callers of discovery() can get null before the first start and
     * after shutdown.
     */
    private DiscoveryManagerImpl discovery;
    /**
     * Also created lazily on start, but unlike discovery it is shut down and kept, so the same
     * HostingManagerImpl is reused by the next start.
     */
    private HostingManagerImpl hosting;
    /**
     * Time to wait after end of WhisperPlay before shutting down platform library
     */
    private long DELAY_SHUT_DOWN_TIME = TimeUnit.MILLISECONDS.convert(10L,
            TimeUnit.SECONDS);

    /**
     * STOPPED is the initial and post-shutdown state. STARTING means a bind or reconnect is
     * pending. STARTED is set only by onServiceDiscoveryReady. UNRECOVERABLE_ERROR follows a
     * failed bind, and only a shutdown moves it back to STOPPED.
     */
    enum State {
        STOPPED("STOPPED"),
        STARTING("STARTING"),
        STARTED("STARTED"),
        UNRECOVERABLE_ERROR("UNRECOVERABLE_ERROR");

        private final String name;

        State(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    // ensures order of state transition
    private Object stateLock = new Object();
    /**
     * Volatile so that isReady can read the state without taking stateLock.
     */
    @Concurrency.GuardedBy("stateLock")
    private volatile State currentState = State.STOPPED;

    /**
     * One instance is reused for every delayed shutdown post, and each run calls a non-forced
     * shutDown.
     */
    private final Runnable delayedShutDownRunnable = new DelayShutDownRunnable();

    /**
     * Counts distinct registered listeners. It is incremented only after addIfAbsent succeeds, so
     * it tracks the size of wpListenerList; 0 to 1 triggers a start, 1 to 0 schedules a shutdown.
     */
    @Concurrency.GuardedBy("stateLock")
    private int refCount = 0;
    /**
     * Boolean set to true when running onReady callback for the first time.
     */
    @Concurrency.GuardedBy("stateLock")
    private volatile boolean firstReady = false;
    /**
     * Copy-on-write, so a loop in invokeListeners on another thread iterates a stable snapshot,
     * and addIfAbsent rejects duplicate registrations.
     */
    private CopyOnWriteArrayList<LifecycleListener> wpListenerList = new CopyOnWriteArrayList<>();
    /**
     * Keeps reference to LifecycleListeners that have been called onReady but did not receive
     * onNotReady callback yet. This list is used to send onNotReady for all listeners when WhisperPlay is being shut
     * down
     */
    private Set<LifecycleListener> onReadyListeners = Collections.synchronizedSet(new HashSet<LifecycleListener>());
    /**
     * A single thread runs per-listener async callbacks in submission order, which guarantees, for
     * example, onNotReady before onDestroy for a removed listener.
     */
    private ExecutorService mLifecycleCallbackThread = ThreadUtils.newSingleThreadExecutor("WPLifecycle");

    /**
     * Private constructor is only called from singleton holder
     */
    private WhisperPlayImpl() {
        currentState = State.STOPPED;
    }

    /**
     * Returns the requested platform feature if it is supported.
     *
     * @param featureClass target {@link PlatformFeature} class
     * @return requested component instance or null if the component is not available.
     */
    private <T extends PlatformFeature> T getComponent(@NotNull Class<T> featureClass) {

        // if the component is available return
        if (PlatformManager.getPlatformManager().isFeatureSupported(featureClass)) {
            // A null return makes setProperties silently skip the account update on platforms
            // without the feature.
            return PlatformManager.getPlatformManager().getFeature(featureClass);
        }

        return null;
    }

    /**
     * Holder-class idiom: INSTANCE is built when SingletonHolder is first initialized, and JVM
     * class initialization makes that creation thread-safe without locking.
     */
    public static WhisperPlayImpl getInstance() {
        return WhisperPlayImpl.SingletonHolder.getInstance();
    }

    /**
     * Lazily initialized singleton holder
     */
    static class SingletonHolder {
        private static final WhisperPlayImpl INSTANCE = new WhisperPlayImpl();

        private SingletonHolder() {}

        public static WhisperPlayImpl getInstance() {
            return INSTANCE;
        }
    }

    /**
     * Invokes the correct LifecycleListener event based on the given callback function
     *
     * @param wpListener       Listener to callback
     * @param callbackFunction Callback function to invoke in listeners
     * @param ex               An optional exception instance. This is used with onDestroy.
     */
    private void invokeListener(LifecycleListener wpListener,
                                CallbackFunction callbackFunction, Exception ex) {
        Log.debug(TAG, String.format(
                "invokeListener: callback function: %s, Listener: %s" ,
                callbackFunction, wpListener));
        // Each listener call is wrapped so one throwing listener does not stop the loop in
        // invokeListeners from reaching the others.
        try {
            switch (callbackFunction) {
                case onCreate:
                    wpListener.onCreate();
                    break;
                case onReady:
                    // The listener is recorded before onReady runs, so even if it throws it is
                    // tracked and later receives onNotReady on removal or shutdown.
                    onReadyListeners.add(wpListener);
                    wpListener.onReady();
                    break;
                case onNotReady:
                    wpListener.onNotReady();
                    break;
                case onDestroy:
                    wpListener.onDestroy(ex);
                    break;
            }
        } catch (Exception e) {
            Log.error(TAG, "LifecycleListener error", e);
        }
    }

    /**
     * Invokes the LifecycleListener event asynchronously based on the given callback function
     *
     * @param wpListener       Listener to callback
     * @param callbackFunction Callback function to invoke in listeners
     * @param ex               An optional exception instance. This is used with onDestroy.
     */
    private void invokeListenerAsync(final LifecycleListener wpListener,
                                     final CallbackFunction callbackFunction, final Exception ex) {
        // Used for callbacks aimed at one listener; the shared executor keeps them ordered
        // relative to each other, but not relative to broadcasts posted to the WhisperPlay thread.
        mLifecycleCallbackThread.execute(new Runnable() {
            @Override
            public void run() {
                invokeListener(wpListener, callbackFunction, ex);
            }
        });
    }

    /**
     * Invokes the correct LifecycleListener event based on the given callback function on a list of
     * listeners
     *
     * @param listeners        Collection of listeners to call into
     * @param callbackFunction Callback function to invoke in listeners
     * @param ex               An optional exception instance. This is used with onDestroy.
     */
    private void invokeListeners(final Collection<LifecycleListener> listeners,
                                 final CallbackFunction callbackFunction, final Exception ex) {
        // dispatch to whisperplay thread
        ThreadUtils.postToWPThread("WhisperPlayImpl_invkLsn",
                new Runnable() {
                    @Override
                    public void run() {
                        Log.debug(TAG,
                                String.format("invokeListeners: callback function: %s, Listeners: %s" ,callbackFunction,listeners));
                        // When the live wpListenerList is passed, the snapshot is taken when this
                        // loop starts on the WhisperPlay thread, not when the broadcast was
                        // posted.
                        for (LifecycleListener wpListener : listeners) {
                            invokeListener(wpListener, callbackFunction, ex);
                        }
                    }
                });
    }

    /**
     * Called from platform listener after the platform is no longer ready
     */
    private void onPlatformNotReady() {
        Log.debug(TAG, "onPlatformNotReady");
        // Posted rather than run inline so that state and manager updates happen on the
        // WhisperPlay thread, ordered with other lifecycle work.
        ThreadUtils.postToWPThread("WhisperPlayImpl_notRdy",
                new PlatformNotReadyRunnable());
    }

    /**
     * Called from platform listener after the platform is ready
     */
    private void onPlatformReady() {
        Log.debug(TAG, "onPlatformReady");
        ThreadUtils.postToWPThread("WhisperPlayImpl_rdy",
                new PlatformReadyRunnable());
    }

    /**
     * Schedules platform shut down after the specified delay
     */
    private void scheduleShutDown(long delay) {
        // With the default 10 seconds, delay is 10000 ms. A listener added within that window does
        // not cancel the post; the shutdown instead returns early because wpListenerList is no
        // longer empty.
        ThreadUtils.postDelayedToWPThread("WhisperPlayImpldelayShutDn",
                delayedShutDownRunnable, delay);
        Log.debug(TAG, String.format("scheduled shut down with delay %d", delay));
    }

    @Override
    public void addListener(@NotNull final Context context,
                            @NotNull final LifecycleListener listener) {

        if (context == null) {
            throw new IllegalArgumentException("Context cannot be null");
        }
        if (listener == null) {
            throw new IllegalArgumentException(
                    "LifecycleListener cannot be null");
        }
        // Stored before dispatch so it is already set when a start posted by AddListenerRunnable
        // runs.
        WhisperPlayImpl.this.context = context;

        // dispatch to WhisperPlay thread
        ThreadUtils.postToWPThread("WhisperPlayImpl_addLsn",
                new AddListenerRunnable(listener));
    }

    /**
     * Checks that WhisperPlay is in ready state.
     *
     * @throws WPNotReadyException If WhisperPlay is not in "ready" state.
     */
    public void checkWPReady() throws WPNotReadyException {
        // Passes only in STARTED; STARTING after a disconnect also throws.
        if (!isReady()) {
            throw new WPNotReadyException();
        }
    }

    public DiscoveryManager discovery() {
        return discovery;
    }

    public HostingManager hosting() {
        return hosting;
    }

    public boolean isReady() {
        return currentState == State.STARTED;
    }

    /**
     * Called when the discovery service becomes ready; ignored if WhisperPlay is stopped
     */
    public void onServiceDiscoveryReady() {
        Log.debug(TAG, "onServiceDiscoveryReady");
        // firstReady is set when the first listener arrives, so onCreate goes out once per start,
        // before the first onReady. A later readiness after a platform reconnect sends only
        // onReady.
        synchronized (stateLock) {
            // A discovery callback that arrives after shutdown must not bring the state back to
            // STARTED.
            if(currentState == State.STOPPED) {
                Log.warning(TAG,"Platform ready after WP shut down. Ignoring...");
                return;
            }

            currentState = State.STARTED;
            if (firstReady) {
                invokeListeners(wpListenerList, CallbackFunction.onCreate, null);
                firstReady = false;
            }
            invokeListeners(wpListenerList, CallbackFunction.onReady, null);
        }
    }

    @Override
    public void removeListener(
            @NotNull final LifecycleListener listener) {
        // dispatch to WhisperPlay thread
        ThreadUtils.postToWPThread("WhisperPlayImpl_remLsn",
                new RemoveListenerRunnable(listener));
    }

    public void setProperties(
            @NotNull Map<String, String> properties) {

        if (properties == null) {
            throw new IllegalArgumentException("Properties map cannot be null");
        }

        // Either key alone triggers an update, and the missing one becomes null. For example, a
        // map holding only ACCOUNT yields AccountFields with deviceName null.
        if (properties.containsKey("ACCOUNT")
                || properties.containsKey("DEVICE_NAME")) {
            AccountSpecifier component = getComponent(AccountSpecifier.class);
            if (component != null) {
                AccountSpecifier.AccountFields newAccountInfo = new AccountSpecifier.AccountFields();
                newAccountInfo.account = properties.get("ACCOUNT");
                newAccountInfo.deviceName = properties.get("DEVICE_NAME");
                component.setAccountFields(newAccountInfo);
            }
        }
    }

    /**
     * Sets delay in Milli seconds before WhisperPlay tears itself down after end of last session.
     *
     * @param delayMS New delay in milli seconds. Should be zero or larger.
     * @throws IllegalArgumentException If delay value is smaller than zero
     * @see {@link LifecycleManager#setTearDownDelay(long)}
     */
    @Override
    public void setTearDownDelay(long delayMS) {
        // Zero is accepted and makes the last removal post the shutdown with no delay.
        if (delayMS < 0) {
            throw new IllegalArgumentException(
                    "Tear down delay value should be 0 or larger");
        }
        // Only later scheduleShutDown calls read the new value; a shutdown already posted keeps
        // its original delay.
        DELAY_SHUT_DOWN_TIME = delayMS;
        Log.debug(TAG, String.format("new tear down delay set to %d", delayMS));
    }

    /**
     * Immediately shuts down WhisperPlay.
     *
     * @see {@link LifecycleManager#shutDown()}
     */
    @Override
    public void shutDown() {
        // Forced: listeners are destroyed and the platform is unbound even if listeners are still
        // registered.
        shutDown(true, null);
    }

    /**
     * forceStop false, used by the delayed shutdown, lets the runnable skip teardown while any
     * listener remains.
     */
    void shutDown(boolean forceStop, Exception destroyException) {
        // dispatch to WhisperPlay thread
        ThreadUtils.postToWPThread("WhisperPlayImpl_shutDn",
                new ShutDownWhisperPlayRunnable(forceStop, destroyException));
    }

    enum CallbackFunction {onCreate, onReady, onNotReady, onDestroy}

    /**
     * Maps platform events to lifecycle work. A connect failure forces shutdown, and every
     * listener's onDestroy receives the WPFatalException; a failed disconnect is handled the same
     * as a disconnect.
     */
    private final WhisperLinkPlatformListener platformListener = new WhisperLinkPlatformListener() {
        @Override
        public void onConnected() {
            Log.info(TAG, "onConnected");
            onPlatformReady();
        }

        @Override
        public void onDisconnected() {
            Log.info(TAG, "onDisconnected");
            onPlatformNotReady();
        }

        @Override
        public void onConnectFailed(int i) {
            Log.info(TAG, "onConnectFailed");
            shutDown(true, new WPFatalException("Cannot start WhisperPlay"));
        }

        @Override
        public void onDisconnectFailed(int i) {
            Log.info(TAG, "onDisconnectFailed");
            onPlatformNotReady();
        }
    };

    class DelayShutDownRunnable implements Runnable {
        private DelayShutDownRunnable() {}

        @Override
        public void run() {
            Log.debug(TAG, "running delayed shut down...");
            // Not forced, so listeners registered since scheduling keep WhisperPlay running.
            shutDown(false, null);
        }
    }

    class AddListenerRunnable implements Runnable {

        private final LifecycleListener whisperPlayListener;

        AddListenerRunnable(LifecycleListener newListener) {
            this.whisperPlayListener = newListener;
        }

        @Override
        public void run() {
            // A duplicate returns before touching refCount, which keeps the count equal to the
            // number of distinct listeners.
            if (!wpListenerList.addIfAbsent(whisperPlayListener)) {
                Log.warning(TAG, "Listener is already added.");
                return;
            }
            synchronized (stateLock) {
                refCount++;
                Log.debug(TAG, "addListener, refCount:" + refCount);
                // the first listener, starting
                if (refCount == 1) {
                    // Makes the next onServiceDiscoveryReady send onCreate before onReady.
                    firstReady = true;
                    // Start is posted, not run inline, so it executes after this runnable releases
                    // stateLock; StartWhisperPlayRunnable ignores a repeat start if already
                    // STARTING or STARTED.
                    ThreadUtils.postToWPThread("WhisperPlayImpl_start",
                            new StartWhisperPlayRunnable());
                }
                // If already started, we can call the listener
                if (currentState == State.STARTED) {
                    // A latecomer gets onCreate and onReady itself. If the state is STARTING
                    // instead, it gets them from the broadcast when discovery becomes ready.
                    invokeListenerAsync(whisperPlayListener,
                            CallbackFunction.onCreate, null);
                    invokeListenerAsync(whisperPlayListener,
                            CallbackFunction.onReady, null);
                }
            }
        }

    }

    class PlatformNotReadyRunnable implements Runnable {
        private PlatformNotReadyRunnable() {}

        @Override
        public void run() {
            // Drops back to STARTING so isReady is false until discovery reports ready again;
            // onReadyListeners is not cleared, so those listeners still get onNotReady on
            // shutdown.
            currentState = State.STARTING;
            if (discovery != null) {
                discovery.onPlatformNotReady();
            }
            if (hosting != null) {
                hosting.onPlatformNotReady();
            }
            invokeListeners(wpListenerList,
                    CallbackFunction.onNotReady, null);
        }
    }

    class PlatformReadyRunnable implements Runnable {
        private PlatformReadyRunnable() {}

        @Override
        public void run() {
            // ignore if WP is already shut down
            if(currentState == State.STOPPED) {
                Log.warning(TAG,"Platform ready after WP shut down. Ignoring...");
                return;
            }
            // ConnectionManager is started on every platform-ready event and shut down only in
            // ShutDownWhisperPlayRunnable.
            ConnectionManager.getInstance().start();
            // Dispatch to Discovery - discovery starts discovering systems
            if (discovery != null) {
                Log.debug(TAG, "invoking Discovery onPlatformReady");
                // Listeners are not notified here; discovery later calls onServiceDiscoveryReady,
                // which sets STARTED and broadcasts onReady.
                discovery.onPlatformReady();
            }
            // no onCreate and onReady cb for now - wait for inner discovery cb
        }
    }

    class RemoveListenerRunnable implements Runnable {

        private final LifecycleListener whisperPlayListener;

        RemoveListenerRunnable(LifecycleListener oldListener) {
            whisperPlayListener = oldListener;
        }

        @Override
        public void run() {
            // Unknown listeners return early, so refCount is never decremented for a listener that
            // was not counted.
            if (!wpListenerList.remove(whisperPlayListener)) {
                Log.warning(TAG, "Listener has never been added.");
                return;
            }

            // Only listeners that saw onReady get onNotReady, and the single-thread executor runs
            // it before onDestroy.
            if (onReadyListeners.remove(whisperPlayListener)) {
                // state is ready, sending onNotReady & onDestroy individually
                invokeListenerAsync(whisperPlayListener,
                        CallbackFunction.onNotReady, null);
            }

            invokeListenerAsync(whisperPlayListener,
                    CallbackFunction.onDestroy, null);

            synchronized (stateLock) {
                refCount--;
                Log.debug(TAG, String.format("removeListener, refCount:%d", refCount));
                // the last listener,  shut down after delay
                if (refCount == 0) {
                    // Teardown is delayed so a listener re-added within the delay reuses the
                    // running platform instead of restarting it.
                    scheduleShutDown(DELAY_SHUT_DOWN_TIME);
                }
            }
        }

    }

    class ShutDownWhisperPlayRunnable implements Runnable {
        private final boolean forceStop;
        private final Exception destroyException;

        ShutDownWhisperPlayRunnable(boolean forceStop, Exception destroyException) {
            this.forceStop = forceStop;
            this.destroyException = destroyException;
        }

        @Override
        public void run() {
            synchronized (stateLock) {
                // Makes repeated or late shutdown posts harmless.
                if (currentState == State.STOPPED) {
                    Log.debug(TAG, "WhisperPlay already stopped");
                    return;
                }

                // check lifecycle listener list size
                if (!forceStop && !wpListenerList.isEmpty()) {
                    // Reached when a delayed shutdown fires after new listeners registered; forced
                    // shutdowns skip this check.
                    Log.debug(TAG, "There is LifecycleListener, skip shut down");
                    return;
                }

                Log.debug(TAG, "shutDown");
                // reset ref count
                refCount = 0;
                // invoke not ready and destroy all listeners

                invokeListeners(new HashSet<LifecycleListener>(
                        onReadyListeners), CallbackFunction.onNotReady, null);
                // Copies are passed because the broadcasts run later on the WhisperPlay thread,
                // while both lists are cleared right away; without the copies listeners would get
                // no onNotReady or onDestroy.
                onReadyListeners.clear();

                invokeListeners(new ArrayList<LifecycleListener>(
                        wpListenerList), CallbackFunction.onDestroy, destroyException);
                wpListenerList.clear();
                if (discovery != null) {
                    discovery.shutDown();
                    // Cleared so the next start creates a new discovery manager.
                    discovery = null;
                }
                if (hosting != null) {
                    hosting.shutDown();
                }
                // TODO: Make sure that we do not stop ConnectionManager while it is being used.
                ConnectionManager.getInstance().shutDown();
                Log.debug(TAG, "shutDown with platformListener:" + platformListener +
                        ";" + this);
                // Unbinding stops platform callbacks; the STOPPED state set next makes any late
                // ready event be ignored.
                WhisperLinkPlatform.unbind(platformListener);
                currentState = State.STOPPED;
            }
        }
    }

    class StartWhisperPlayRunnable implements Runnable {
        @Override
        public void run() {
            synchronized (stateLock) {
                // Guards against repeat starts when several posts arrive before the first bind
                // finishes.
                if (currentState == State.STARTED
                        || currentState == State.STARTING) {
                    Log.debug(TAG, "WhisperPlay already started");
                    return;
                }

                // Only UNRECOVERABLE_ERROR reaches here, and a shutDown is needed to return to
                // STOPPED before starting again.
                if (currentState != State.STOPPED) {
                    Log.warning(TAG,
                            "WhisperPlay is not stopped. Cannot start WhisperPlay.");
                    return;
                }

                if (discovery == null) {
                    discovery = new DiscoveryManagerImpl(WhisperPlayImpl.this);
                }
                if (hosting == null) {
                    hosting = new HostingManagerImpl();
                }

                Log.debug(TAG,
                        "start with platformListener:" + platformListener +
                                ";" + this);
                // On success the state waits in STARTING for onConnected. On failure every
                // listener gets onDestroy with a fatal exception, but the listeners stay
                // registered and refCount is unchanged.
                if (WhisperLinkPlatform.bind(context, platformListener)) {
                    // waiting for platform callback.
                    currentState = State.STARTING;
                } else {
                    // WhisperplayImpl won't work without services
                    currentState = State.UNRECOVERABLE_ERROR;
                    invokeListeners(wpListenerList, CallbackFunction.onDestroy,
                            new WPFatalException("Cannot start WhisperPlay"));
                }
            }
        }
    }
}
