/*
 * Keeps one provider instance per subclass for the whole process and adds it to, or removes it
 * from, the MediaRouter on request. The registered flag makes repeated register or unregister
 * calls no-ops, and unregistering runs the onUnregistered hook after removal.
 */
package unnamed;

import android.content.ComponentName;
import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import androidx.mediarouter.media.MediaRouteProvider;
import androidx.mediarouter.media.MediaRouter;

public abstract class BaseRouteProvider extends MediaRouteProvider {
    /**
     * Keyed by concrete subclass, so a cached instance keeps the Context it was first built with.
     */
    private static HashMap<Class, BaseRouteProvider> instances = new HashMap<Class, BaseRouteProvider>();

    protected ComponentName componentName = null;
    protected boolean registered = false;

    public BaseRouteProvider(Context context) {
        super(context);
        componentName = new ComponentName(context, getClass());
    }

    static protected void registerProvider(Context context, Class clazz) {
        BaseRouteProvider instance = instances.get(clazz);
        if (instance == null) {
            try {
                // Calls the first constructor returned reflectively, passing only the Context, so
                // that constructor must take a single Context. Any failure is logged and nothing
                // is registered or cached.
                instance = (BaseRouteProvider)clazz.getConstructors()[0].newInstance(context);
            }
            catch (Exception e) {
                Log.e("BaseRouteProvider", "class error", e);
                return;
            }
            instances.put(clazz, instance);
        }

        if (!instance.registered) {
            MediaRouter mariner = MediaRouter.getInstance(context);
            mariner.addProvider(instance);
            instance.registered = true;
        }
    }

    static public void unregisterProvider(Context context, Class clazz) {
        BaseRouteProvider instance = instances.get(clazz);
        if (instance != null && instance.registered) {
            MediaRouter mariner = MediaRouter.getInstance(context);
            mariner.removeProvider(instance);
            instance.registered = false;
            instance.onUnregistered();
        }
    }

    protected void onUnregistered() {
    }
}
