/*
 * Robolectric lifecycle plugin that, before each application is set up, resets the static fields
 * named in FIELDS and then reruns the static initializers of the classes in RENEWED. Each field is
 * reset according to its type: a boolean becomes false, a Map is emptied in place, and anything
 * else becomes null. Classes are found through the current thread's context class loader. Any
 * missing class or field stops the run with an IllegalStateException that names it, so FIELDS must
 * be kept in step with the code it lists.
 */
package com.valreVel;

import java.lang.reflect.Field;
import java.util.Map;

import org.robolectric.internal.bytecode.RobolectricInternals;
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

/**
 * Robolectric runs every test class in one JVM, while the app's process-wide singletons expect a fresh process
 * for each start. Before each test's application is made, forget them, as a new process would.
 */
public class ForgetProcessSingletons implements TestEnvironmentLifecyclePlugin {
    /**
     * Each row is {binary class name, static field name}, with $ for nested classes, as
     * Class.forName needs. A Map field must already hold a map, because it is cleared in place
     * rather than replaced.
     */
    private static final String[][] FIELDS = {
            {"androidx.mediarouter.media.MediaRouter", "sGlobal"},
            {"androidx.lifecycle.ViewModelProvider$AndroidViewModelFactory", "sInstance"},
            {"androidx.localbroadcastmanager.content.LocalBroadcastManager", "mInstance"},
            {"androidx.core.content.FileProvider", "sCache"},
            {"unnamed.BaseWidgetProvider", "state"},
            {"com.valreVel.db.MediaDatabase", "instance"},
            {"unnamed.MediaSessionConnection", "sInstance"},
            {"com.valreVel.cloudPlayer.MediaLibraryService", "instance"},
            {"com.valreVel.cloudPlayer.ArtworkService", "instance"},
            {"com.valreVel.cloudPlayer.ArtworkService", "pendingIds"},
            {"com.valreVel.cloudPlayer.ArtworkService", "bound"},
            {"com.valreVel.cloudPlayer.DownloadService", "instance"},
            {"com.valreVel.sync.SyncService", "instance"},
            {"unnamed.BonjourManager", "instance"},
            {"unnamed.ZoneController", "instance"},
            {"unnamed.ControllerState", "instance"},
            {"unnamed.AllPlayController", "instance"},
            {"unnamed.AllPlayController", "created"},
            {"unnamed.ZoneController", "initialized"},
            {"unnamed.BaseRouteProvider", "instances"},
            {"com.qualcomm.qce.allplay.controllersdk.PlayerManager", "instance"},
            {"com.valreVel.cloudPlayer.MediaLibraryService", "pendingIntents"},
            {"unnamed.SettingsUtils", "googleDriveClient"},
            {"unnamed.SettingsUtils", "oneDriveClient"},
            {"unnamed.SettingsUtils", "dropboxClient"},
            {"unnamed.AppPrefs", "cache"},
            {"unnamed.PrefUtils", "cache"},
            {"com.amazon.whisperlink.platform.PlatformManager", "sInstance"},
            {"com.amazon.whisperlink.services.android.WhisperLinkPlatform", "sRegistrar"},
            {"com.amazon.whisperlink.services.android.WhisperLinkPlatform", "sRegistrarServer"},
            {"com.amazon.whisperplay.fling.media.controller.impl.WhisperplayControllerAdaptor", "sContext"},
            {"com.amazon.whisperplay.fling.media.controller.impl.WhisperplayControllerAdaptor", "sListener"},
            {"com.amazon.whisperplay.fling.media.controller.impl.WhisperplayControllerAdaptor", "sServer"},
            {"com.amazon.whisperplay.fling.media.controller.impl.WhisperplayControllerAdaptor", "sRegistrarListener"},
            {"com.amazon.whisperplay.fling.media.controller.impl.WhisperplayControllerAdaptor", "sStatusCallback"},
            {"com.amazon.whisperplay.fling.media.controller.impl.WhisperplayControllerAdaptor", "sPlayers"},
            {"com.amazon.whisperplay.fling.media.controller.impl.WhisperplayControllerAdaptor", "sListenerMap"},
    };
    /**
     * Holders of a final instance, which a new process makes anew: their static initializer runs again (instrumented,
     * as robolectric.properties asks, so that Robolectric can run it).
     */
    private static final String[] RENEWED = {"com.amazon.whisperlink.platform.WhisperPlayImpl$SingletonHolder"};

    @Override
    public void onSetupApplicationState() {
        // The context class loader is used so that the classes reset are the ones that the test's
        // code loaded.
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        for (String[] f : FIELDS) {
            try {
                // Passing false keeps Class.forName from initialising the class while it is looked
                // up.
                Field field = Class.forName(f[0], false, loader).getDeclaredField(f[1]);
                field.setAccessible(true);
                // Booleans are set to false rather than null because a primitive field cannot hold
                // null; for example, AllPlayController.created goes to false.
                if (field.getType() == boolean.class) field.setBoolean(null, false);
                else if (Map.class.isAssignableFrom(field.getType())) ((Map<?, ?>) field.get(null)).clear();
                else field.set(null, null);
            } catch (ReflectiveOperationException | LinkageError e) {
                // The message names the row's class and field, and the cause is kept.
                throw new IllegalStateException("no singleton " + f[0] + "." + f[1], e);
            }
        }
        // Runs only after every listed field has been reset.
        for (String holder : RENEWED) {
            try {
                // Reruns the holder's static initializer, which builds a new final instance in
                // place of the one left from an earlier test.
                RobolectricInternals.performStaticInitialization(Class.forName(holder, false, loader));
            } catch (ReflectiveOperationException | LinkageError e) {
                throw new IllegalStateException("no holder " + holder, e);
            }
        }
    }
}
