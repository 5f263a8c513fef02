/*
 * Static helpers for storage and paths: StatFs space queries, extension and parent-path string
 * handling, MIME lookup, a reflection-based lookup of a storage volume, a search for a file under
 * candidate directories, and conversion of absolute paths to paths relative to a storage root.
 * findPath builds on stripLeadingSegments and isReadableFile, and getFolderPath delegates to
 * toRelativeStoragePath. Most helpers report failure or no match by returning null or -1 rather
 * than throwing.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.StatFs;
import android.os.storage.StorageManager;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public final class PathUtil
{
	public static long bytesFreeOnStorage(String path)
	{
		try
		{
			StatFs stat = new StatFs(path);

			// The int block figures are widened to long before multiplying, so large volumes do
			// not overflow; -1 below means StatFs failed, e.g. on a bad path.
			long blockSize = stat.getBlockSize();
			long availableBlocks = stat.getAvailableBlocks();

			return availableBlocks * blockSize;
		}
		catch (Exception e)
		{
			Log.e("PathUtils", "bytesFreeOnInternalStorage error", e);
			return -1;
		}
	}

	public static long totalBytesOfStorage(String path)
	{
		try
		{
			StatFs stat = new StatFs(path);

			long blockSize = stat.getBlockSize();
			long totalBlocks = stat.getBlockCount();

			return totalBlocks * blockSize;
		}
		catch (Exception e)
		{
			Log.e("PathUtils", "totalSizeOfInternalStorage error", e);
			return -1;
		}
	}

	public static boolean isExistingDir(String path)
	{
		return path != null && new File(path).isDirectory();
	}

	public static boolean isReadableFile(String path)
	{
		File file = new File(path);
		return file.exists() && file.canRead();
	}

	public static String getFileExtension(String path)
	{
		int dot = path.lastIndexOf('.');
		// The dot may sit in a directory name, so "a.b/c" gives "b/c"; no dot or a trailing dot
		// gives null.
		if (dot != -1 && dot + 1 != path.length())
		{
			return path.substring(dot + 1).toLowerCase();
		}
		else
		{
			return null;
		}
	}

	public static String getMimeType(String url, String defaultValue) {
		String type = null;
		// Despite its name this holds the last dot; an unknown or missing extension falls back to
		// defaultValue.
		int slash = url.lastIndexOf(".");
		if (slash != -1 && url.length() - slash > 1) {
			String extension = url.substring(slash + 1, url.length());
			type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
		}
		if (type == null) type = defaultValue;
		return type;
	}

	public static String getDefaultMimeType(String url)
	{
		return getMimeType(url, "application/octet-stream");
	}

	public static class VolumeInfo
	{
		public String uuid;
		public String path;
		public boolean primary;
		public Intent intent;

		public VolumeInfo(String uuid, String path, boolean primary, Intent intent) {
			this.uuid = uuid;
			this.path = path;
			this.primary = primary;
			this.intent = intent;
		}
	}

	/**
	 * Finds the volume whose uuid equals volumeId, or the primary volume when volumeId is
	 * "primary"; methods are looked up by reflection so either the List-returning
	 * getStorageVolumes or the array-returning getVolumeList is used.
	 */
	public static VolumeInfo getVolumeInfo(Context context, String volumeId)
	{
		try
		{
			StorageManager sm = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
			Class storageVolumeClazz = Class.forName("android.os.storage.StorageVolume");

			Method getVolumeList = null;
			Method listGetter = null;

			// getStorageVolumes returns a List, the older getVolumeList an array
			try {
				listGetter = sm.getClass().getMethod("getStorageVolumes");
			} catch (Exception e) {
			}

			if (listGetter == null) {
				getVolumeList = sm.getClass().getMethod("getVolumeList");
			}

			Method getUuid = storageVolumeClazz.getMethod("getUuid");
			Method getPath = storageVolumeClazz.getMethod("getPath");
			Method isPrimary = storageVolumeClazz.getMethod("isPrimary");
			Method createAccessIntent = null;

			try {
				createAccessIntent = storageVolumeClazz.getMethod("createAccessIntent", new Class[] {String.class});
			} catch (Exception e) {
			}

			Object result = null;

			if (listGetter != null) {
				result = ((List)listGetter.invoke(sm)).toArray();
			} else {
				result = getVolumeList.invoke(sm);
			}

			// Array.getLength and Array.get work on the array from either branch.
			final int length = Array.getLength(result);

			for (int i = 0; i < length; i++)
			{
				Object storageVolumeElement = Array.get(result, i);
				String uuid = (String) getUuid.invoke(storageVolumeElement);
				Boolean primary = (Boolean) isPrimary.invoke(storageVolumeElement);

				// && binds tighter than ||, so this is (primary and "primary") or uuid match; a
				// null Boolean would fail to unbox and be caught below.
				if (primary && "primary".equals(volumeId) || uuid != null && uuid.equals(volumeId))
				{
					Intent intent = null;
					// When createAccessIntent is unavailable the returned intent stays null.
					if (createAccessIntent != null)
					{
						intent = (Intent) createAccessIntent.invoke(storageVolumeElement, new Object[]{ null });
					}
					String path = (String) getPath.invoke(storageVolumeElement);
					return new VolumeInfo(uuid, path, primary, intent);
				}
			}
		}
		catch (Exception e)
		{
			Log.e("PathUtils", "getVolumePath error", e);
		}

		// Reached when no volume matches or any reflective call fails.
		return null;
	}

	public static String getParentPath(String filepath)
	{
		// "a/b/c" gives "a/b"; "/file" and "file" give null because the slash must not be at index
		// 0.
		int pos = filepath.lastIndexOf("/");

		if (pos != -1 && pos != 0)
		{
			return filepath.substring(0, pos);
		}

		return null;
	}

	/**
	 * Drops segments + 1 leading '/'-separated pieces; with "/storage/emulated/0/Music/a.mp3" and
	 * 2 it drops "", "storage" and "emulated", giving "0/Music/a.mp3". It returns the rest early
	 * when no slash remains, and null when a slash is the last character.
	 */
	public static String stripLeadingSegments(String path, int segments)
	{
		String result = path;

		for (int i = 0; i < segments + 1; i++)
		{
			int pos = result.indexOf("/");
			if (pos == -1)
			{
				return result;
			}

			pos++;

			if (pos == result.length())
			{
				return null;
			}

			result = result.substring(pos);
		}

		return result;
	}

	private static String findPathInDirs(String path, int segments, File[] dirs)
	{
		String pathOfFile = stripLeadingSegments(path, segments);

		for (File dir : dirs)
		{
			String pathname = dir.getPath() + File.separator + pathOfFile;
			if (isReadableFile(pathname))
			{
				return pathname;
			}
		}

		return null;
	}

	public static String findPath(String path, File[] dirs)
	{
		// With the example above, 2 tries "0/Music/a.mp3" and 3 tries "Music/a.mp3" under each
		// dir, returning the first readable file.
		String result = findPathInDirs(path, 2, dirs);
		if (result == null) result = findPathInDirs(path, 3, dirs);
		return result;
	}

	public static String stripExtension(String path) {
		String result = path;

		// Uses the last dot anywhere in the path, so a dot in a directory name with none in the
		// file name cuts there.
		int pos = path.lastIndexOf(".");

		if (pos != -1)
		{
			result = path.substring(0, pos);
		}

		return result;
	}

	/**
	 * Each prefix is an external files dir cut just after the slash before "/Android", e.g.
	 * "/storage/emulated/0/Android/data/…" gives "/storage/emulated/0/"; on KitKat and later every
	 * volume contributes one.
	 */
	public static String toRelativeStoragePath(Context context, String absludepath) {
		String result = absludepath;
		ArrayList<String> prefixList = new ArrayList<>();

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			File[] dirs = context.getExternalFilesDirs(null);

			if (dirs != null) {
				for (File file : dirs) {
					if (file != null) {
						String fullpath = file.getPath();
						int pos = fullpath.indexOf("/Android");
						if (pos != -1) prefixList.add(fullpath.substring(0, pos + 1));
					}
				}
			}
		}

		// Falls back to the primary external files dir when no prefix was found.
		if (prefixList.size() == 0) {
			File file = context.getExternalFilesDir(null);

			if (file != null) {
				String fullpath = file.getPath();
				int pos = fullpath.indexOf("/Android");
				if (pos != -1) prefixList.add(fullpath.substring(0, pos + 1));
			}
		}

		for (String prefix : prefixList) {
			if (absludepath.startsWith(prefix))
			{
				result = absludepath.substring(prefix.length());
				break;
			}
			else if (prefix.equals(absludepath + "/"))
			{
				result = "";
				break;
			}
		}

		// Paths matching no prefix are returned unchanged apart from this leading slash.
		if (result.startsWith("/"))
		{
			result = result.substring(1);
		}

		return result;
	}

	public static boolean fileExists(String path) {
		return path != null && new File(path).exists();
	}

	/**
	 * The folder of a file as a path of folder names below the storage root, e.g.
	 * "/storage/emulated/0/Music/Album" gives "Music/Album"; null for a null folder.
	 */
	public static String getFolderPath(Context context, String parentPath) {
		if (parentPath == null) {
			return null;
		}
		return toRelativeStoragePath(context, parentPath);
	}
}
