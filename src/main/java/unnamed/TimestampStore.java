package unnamed;

import android.content.Context;
import android.content.pm.ApplicationInfo;

/** Build facts read at run time. */
public final class TimestampStore {

    private TimestampStore() {
    }

    /** True when the installed app is a debuggable build. */
    public static boolean isDebugBuild(Context context) {
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }
}
