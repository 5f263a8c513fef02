package unnamed;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.os.Process;

import org.xmlpull.v1.XmlPullParser;

import java.util.HashSet;
import java.util.Set;

/**
 * Decides which clients may browse the media tree: this app itself, the system, and the packages
 * named (package_name attribute) in the given XML resource of allowed callers.
 */
public class CallerValidator {
    private final Set<String> allowedPackages = new HashSet<>();

    public CallerValidator(Context context, int xmlResId) {
        try (XmlResourceParser parser = context.getResources().getXml(xmlResId)) {
            for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    String packageName = parser.getAttributeValue(null, "package_name");
                    if (packageName != null) {
                        allowedPackages.add(packageName);
                    }
                }
            }
        } catch (Exception e) {
            Logger.error("CallerValidator", "error reading allowed callers", e);
        }
    }

    public boolean isCallerAllowed(String packageName, int uid) {
        if (uid == Process.myUid() || uid == Process.SYSTEM_UID) {
            return true;
        }
        return allowedPackages.contains(packageName);
    }
}
