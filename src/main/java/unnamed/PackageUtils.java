/*
 * Reads device and package facts for the running app: hidden system properties, device serial,
 * debuggable flag, install time, version strings, signing checks, screen and lock state. It also
 * opens store and support pages. System properties go through one reflected method that is looked
 * up once at class load, and getCpuAbi and getSystemInfo rely on it. getSystemInfo combines
 * those helpers into one text report. Most lookups catch failures and return null, -1 or false
 * instead of throwing.
 */
package unnamed;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Looper;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.security.PublicKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.UUID;

/**
 * Utilities for accessing system and package information
 */
public final class PackageUtils {
	/**
	 * Stays null if the reflective lookup failed. Every property read then returns null.
	 */
	private static Method getPropertyMethod = null;
	private static volatile Boolean cachedFlag = null;

	static {
		try {
			// The class and its get(String) method are resolved by name because they are not part
			// of the public SDK.
			Class<?> systemClass = Class.forName("android.os.SystemProperties");
			getPropertyMethod = systemClass.getMethod("get", String.class);
		} catch (Exception e) {
			Log.e("SystemUtils", "failed to get get method", e);
		}
	}

	/**
	 * Get the requested system property from a special hidden Android class.
	 * @param propertyName system property name
	 * @return property value.
	 */
	public static String getSystemProperty(String propertyName) {
		// Invokes a static method, so the receiver is null. A missing method or a failed call both
		// return null.
		try {
			if (getPropertyMethod != null)
				return (String) getPropertyMethod.invoke(null, propertyName);
		} catch (Exception e) {
			Log.e("SystemUtils", "failed to get property", e);
		}
		return null;
	}
	
	/**
	 * True when the app runs on an Amazon (Fire OS) device, which is itself a Fling receiver and
	 * gets no Fire TV routes. Worked out once and kept in cachedFlag.
	 */
	public static boolean isExcluded(Context context) {
		Boolean flag = cachedFlag;
		if (flag == null) {
			flag = "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
			cachedFlag = flag;
		}
		return flag;
	}

	public static String getCpuAbi() {
		return getSystemProperty("ro.product.cpu.abi");
	}

	/**
	 * Get device hardware ID (MAC address of Wifi interface)
	 * @param context Used to get Wifi interface property
	 * @return MAC address of Wifi interface without colons
	 */
	public static String getWifiMacAddress(Context context) {
		// Any failure, such as a missing service or no connection info, returns null. For a MAC
		// "aa:bb:cc" the result is "aabbcc".
		try {
			WifiManager wifiMan = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			WifiInfo wifiInf = wifiMan.getConnectionInfo();
			String macAddr = wifiInf.getMacAddress();
			return macAddr.replaceAll(":", "");
		}
		catch (Exception e) {
			return null;
		}
	}

	/**
	 * Returns the system property ro.serialno. If it is empty, falls back to a stored serial number,
	 * then to the Wifi MAC address, and finally to a newly generated and stored random UUID.
	 * @param context for Wifi interface request if necessary
	 * @return serial number for the device
	 */
	public static String getDeviceId(Context context) {
		// Only a generated UUID is saved back to preferences. A MAC fallback is not saved, so it
		// is looked up again on every call.
		String serialString = getSystemProperty("ro.serialno");
		if (serialString == null || serialString.trim().length() == 0) {
			serialString = AppPrefs.getString(context, "SerialNumber", null);
			if (serialString == null)
				serialString = getWifiMacAddress(context);
			if (serialString == null) {
				serialString = UUID.randomUUID().toString();
				AppPrefs.putString(context, "SerialNumber", serialString);
			}
		}
		return serialString;
	}
	
	/**
	 * False when called from any thread other than the main looper's thread.
	 */
	public static boolean isMainThread() {
		return Looper.getMainLooper() != null && Looper.getMainLooper().getThread() != null && 
				Looper.getMainLooper().getThread() == Thread.currentThread();
	}
	
	/**
	 * @return True if the manifest has android:debuggable attribute set to "true"
	 */
	public static boolean isDebuggable(Context context) {
		PackageManager pm = context.getPackageManager();
		ApplicationInfo appinfo;
		try {
			appinfo = pm.getApplicationInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			Log.e("SystemUtils", "package not found", e);
			return false;
		}
		// Checks only the FLAG_DEBUGGABLE bit of the app's own ApplicationInfo flags.
		return (appinfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
	}

	/**
	 * Check if the package is installed on this device
	 * @param context for package manager use
	 * @param uri package package name
	 * @return true if installed, false otherwise
	 */
	public static boolean isPackageInstalled(Context context, String uri) {
		boolean installed = false;
		try {
			PackageManager pm = context.getPackageManager();
			// A missing package throws NameNotFoundException, which leaves installed at false.
			installed = pm.getPackageInfo(uri, 0) != null;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return installed;
	}
	
	/**
	 * Get the install time of the specified package on this device
	 * @param context for Package Manager access
	 * @param uri package package name
	 * @return first install time, or -1 if unable to get
	 */
	public static long getFirstInstallTime(Context context, String uri) {
		try {
			PackageManager pm = context.getPackageManager();
			PackageInfo pi = pm.getPackageInfo(uri, 0);
			if (pi != null)
				return pi.firstInstallTime;
			else
				return -1;
		}
		catch (Exception e) {
			return -1;
		}
		catch (NoSuchFieldError error) {
			Log.e("SystemUtils", "firstInstallTime not available");
			return -1;
		}
	}
	
	/**
	 * -1 means not loaded yet. A lookup that fails also returns -1, so it is tried again on the
	 * next call.
	 */
	private static long cachedInstallTime = -1;
	public static long getInstallTime(Context context) {
		if (cachedInstallTime == -1)
			cachedInstallTime = getFirstInstallTime(context, context.getPackageName());
		return cachedInstallTime;
	}

	/**
	 * When the app first ran on this device: stored the first time it is asked for, which is
	 * during the first run.
	 */
	public static long getFirstRunTime(Context context) {
		long firstRun = AppPrefs.getLong(context, "FirstRunTime", -1);
		if (firstRun == -1) {
			firstRun = System.currentTimeMillis();
			AppPrefs.putLong(context, "FirstRunTime", firstRun);
		}
		return firstRun;
	}

	/**
	 * The sync server keeps running without a timeout in a debuggable build, for debugging.
	 */
	public static boolean isSyncTimeoutDisabled(Context context) {
		return isDebuggable(context);
	}
	
	/**
	 * Check if the package was signed by a certain public key.
	 * Only the package's first signature is checked.
	 * @param context for package manager access
	 * @param packageName Android package name to check
	 * @param pk public key to check against
	 * @return true if package is signed by the key, false otherwise
	 */
	public static boolean isPackageSignedBy(Context context, String packageName, PublicKey pk) {
		PackageManager pm = context.getPackageManager();
		PackageInfo packageInfo;
		try {
			packageInfo = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
		} catch (PackageManager.NameNotFoundException e1) {
			return false;
		}

		InputStream inStream = null;

		try {
			CertificateFactory cf = CertificateFactory.getInstance("X509");

			// Only the first signer certificate is parsed from the package's raw signature bytes.
			byte rawCert[] = packageInfo.signatures[0].toByteArray();
			inStream = new ByteArrayInputStream(rawCert);
			X509Certificate x509cert = (X509Certificate) cf.generateCertificate(inStream);

			// A normal return is treated as a match. Any exception from parsing or from this check
			// makes the method return false.
			x509cert.verify(pk);
			return true;
		}
		catch (Exception e) {
			return false;
		}
		finally {
			if (inStream != null) {
				try {
					inStream.close();
				} catch (Exception e) {}
			}
		}
	}

	/**
	 * Check if the package was signed by a certain certificate.
	 * Only the package's first signature is checked.
	 * @param context for package manager access
	 * @param packageName Android package name to check
	 * @param stream certificate resource stream
	 * @return true if package is signed by the certificate, false otherwise
	 */
	public static boolean isSignedByCertificate(Context context, String packageName, InputStream stream) {
		try {
			CertificateFactory cf = CertificateFactory.getInstance("X509");
			// Reads the certificate from the stream without closing it, so the caller must close
			// it. Only its public key is passed on.
			X509Certificate cert = (X509Certificate) cf.generateCertificate(stream);
			return isPackageSignedBy(context, packageName, cert.getPublicKey());
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Get a package version name
	 * @param context for PackageManager access
	 * @param uri package name
	 * @return version name
	 */
	public static String getVersionName(Context context, String uri) {
		try {
			PackageManager pm = context.getPackageManager();
			return pm.getPackageInfo(uri, 0).versionName;
		}
		catch (Exception e) {
			return null;
		}
	}

	/**
	 * Get a package version code
	 * @param context for PackageManager access
	 * @param uri package name
	 * @return version code
	 */
	public static int getVersionCode(Context context, String uri) {
		try {
			PackageManager pm = context.getPackageManager();
			return pm.getPackageInfo(uri, 0).versionCode;
		}
		catch (Exception e) {
			return -1;
		}
	}

	/** 
	 * Get a formatted application version string
	 * @param context a context from which we can get our version info
	 * @return formatted version string
	 */
	public static String getAppVersionString(Context context, int buildIdResId) {
		try {
			PackageManager pm = context.getPackageManager();
            PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
            String versionNumber = packageInfo.versionName;
            // A positive resource id adds a build tag, e.g. "1.4 (abc123)". An empty resource
            // gives "1.4 (dev)". Zero or a negative id returns the bare version name.
            if (buildIdResId > 0) {
				String gitHash = context.getResources().getString(buildIdResId);
				if (TextUtils.isEmpty(gitHash))
					gitHash = "dev";
                versionNumber = String.format("%s (%s)", versionNumber, gitHash);
            }
            return versionNumber;
        }
		catch (PackageManager.NameNotFoundException e) {
			Log.e("SystemUtils", "package not found", e);
        }
		catch (Exception e) {
        	Log.e("SystemUtils", "error getting app version", e);
        }
        return null;
	}
	
	public static boolean isKeyguardLocked(Context context) {
		KeyguardManager manager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
		// True while the keyguard restricts input, which is how the lock screen is detected here.
		boolean wantsToPlay = manager.inKeyguardRestrictedInputMode();
    	return wantsToPlay;
	}
	
	/**
	 * Whether the lock screen of this platform shows the artwork of the media session's metadata;
	 * Android 11 and later no longer do.
	 */
	public static boolean supportsMetadataArtwork(Context context) {
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.R;
	}

	/**
	 * Whether the user lets the lock screen show notifications, which is where the media session
	 * and its artwork appear.
	 */
	public static boolean isMetadataArtworkEnabled(Context context) {
		return android.provider.Settings.Secure.getInt(context.getContentResolver(),
				"lock_screen_show_notifications", 1) != 0;
	}

	public static boolean isScreenOn(Context context) {
	    // API 20 and above uses isInteractive. Earlier levels use isScreenOn.
	    if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH) {
	      return ((PowerManager)context.getSystemService(Context.POWER_SERVICE)).isScreenOn();
	    }else{
	      return ((PowerManager)context.getSystemService(Context.POWER_SERVICE)).isInteractive();
	    }
	}
	
	public static void openStorePage(Activity activity) {
		String packageName = activity.getApplicationContext().getPackageName();
        // Tries the store app's scheme first. If no activity handles it, the same page is opened
        // as a web address. An exception from that second start is not caught.
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
        } catch (ActivityNotFoundException anfe) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
        }
    }
	
	public static void openCommunity(Activity activity) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://support.example"));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
	}

	/**
	 * Builds a plain-text report with one "Label: value" line per item.
	 */
	public static String getSystemInfo(Context context) {
		StringBuilder sb = new StringBuilder();
		sb.append("DEVICE DETAILS");
		sb.append("\n\n");
		sb.append("Manufacturer: ");
		sb.append(Build.MANUFACTURER);
		sb.append("\n");
		sb.append("Model: ");
		sb.append(Build.MODEL);
		sb.append("\n");
		sb.append("Brand: ");
		sb.append(Build.BRAND);
		sb.append("\n");
		// The ABI and app version lines are left out when their lookups return null. The
		// manufacturer, model, brand and SDK lines are always present.
		String cpuAbi = getCpuAbi();
		if (cpuAbi != null) {
			sb.append("CPU ABI: ");
			sb.append(cpuAbi);
			sb.append("\n");
		}
		String appVersion = getAppVersionString(context, R.string.rev_key);
		if (appVersion != null) {
			sb.append("App Version: ");
			sb.append(appVersion);
			sb.append("\n");
		}
		sb.append("Android SDK: ");
		sb.append(Build.VERSION.SDK_INT);
		sb.append("\n");
		return sb.toString();
	}
}
