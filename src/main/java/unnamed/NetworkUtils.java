/*
 * Static helpers to parse URL query strings and to check connectivity. The Wi-Fi checks chain
 * isWifiConnected to getWifiAddress to getWifiInfo, and each level catches exceptions and reports
 * failure as null or false. isNetworkConnected asks ConnectivityManager directly.
 */
package unnamed;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.net.InetAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

public final class NetworkUtils
{
	public static Map<String, String> parseQueryString(String uri) {
		int i = uri.indexOf('?');
		// Uses the text after the first '?', or the whole string if there is none.
		String query = i != -1 ? uri.substring(i + 1) : uri;
		String[] items = query.split("&");
		Map<String, String> result = new HashMap<>();

		for (String item : items)
		{
			// E.g. "p?x=1&y=b%20c&z&k=a=b" gives {x=1, y=b c}: "z" and "k=a=b" do not split into
			// exactly two parts and are dropped; a repeated key keeps its last value.
			String[] parts = item.split("=");

			if (parts.length == 2)
			{
				String key;
				String value;

				key = parts[0];
				// The one-argument decode uses the platform default charset and turns '+' into a
				// space.
				value = URLDecoder.decode(parts[1]);
				result.put(key, value);
			}
		}

		return result;
	}

	public static WifiInfo getWifiInfo(Context context)
	{
		try
		{
			WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			return wm.getConnectionInfo();
		}
		catch (Exception e)
		{
			Log.e("NetUtils", "getWifiInfo", e);
			return null;
		}
	}

	public static InetAddress getWifiAddress(Context context)
	{
		try
		{
			WifiInfo info = getWifiInfo(context);
			if (info == null) return null;

			int ip = info.getIpAddress();
			// An address of 0 is treated as no Wi-Fi address.
			if (ip == 0) return null;

			byte[] bytes = new byte[4];
			// The int holds the first octet in its low byte, so 0x0100A8C0 becomes 192.168.0.1.
			bytes[0] = (byte) (ip & 0xFF);
			bytes[1] = (byte) (ip >> 8 & 0xFF);
			bytes[2] = (byte) (ip >> 16 & 0xFF);
			bytes[3] = (byte) (ip >> 24 & 0xFF);

			return InetAddress.getByAddress(bytes);

		}
		catch (Exception e)
		{
			Log.e("NetUtils", "getWifiAddress", e);
			return null;
		}
	}

	public static boolean isWifiConnected(Context context)
	{
		boolean result = false;

		try
		{
			InetAddress addr = getWifiAddress(context);
			result = addr != null && !addr.isLoopbackAddress();

		}
		catch (Exception e)
		{
			Log.e("NetUtils", "isWifiConnected", e);
		}

		return result;
	}

	public static boolean isNetworkConnected(Context context)
	{
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null result means no active network.
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

		if (activeNetwork == null)
		{
			return false;
		}
		else
		{
			return activeNetwork.isConnected();
		}
	}
}
