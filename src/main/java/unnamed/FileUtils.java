/*
 * File and storage helpers for an Android app: copying streams and bytes into files, bounded text
 * reading, deletion, and choosing and locating the app's storage directory and volume roots.
 * copyFile and copyBytesToFile both hand their data to copyStreamToFile, and readStringLimited
 * fills its buffers through readUpTo. Storage lookup keeps the chosen directory under the
 * "FilesDir" preference key and derives volume roots by cutting paths at "/Android/data/" or at
 * the package name. It matches paths or UUIDs against MediaStore rows and against the
 * StorageManager volume list reached through reflection. getPersistedDocumentFile ties these
 * together by mapping persisted tree URI grants back to file paths.
 */
package unnamed;

import android.content.ContentResolver;
import android.content.Context;
import android.content.UriPermission;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.storage.StorageManager;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.util.Log;
import android.util.Pair;

import androidx.documentfile.provider.DocumentFile;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.regex.Pattern;

@SuppressWarnings("unused")
public class FileUtils {

    private static final String TAG = "FileUtils";

    // calls the hidden android.os.FileUtils.getFatVolumeId via reflection, -1 on failure
    public static int getFatVolumeId(String path) {
        int vol_id = -1;

        try {
            Class<?> clazz = Class.forName("android.os.FileUtils");
            Method m = clazz.getDeclaredMethod("getFatVolumeId", String.class);
            // setAccessible lets a non-public method be invoked. Any lookup or call failure lands
            // in the catch and leaves -1, and so does a result that is not an Integer.
            m.setAccessible(true);
            Object result = m.invoke(null, path);
            if (result instanceof Integer)
                vol_id = (Integer)result;
        } catch (Exception ex) {
            Log.e(TAG, "failed to call getFatVolumeId");
        }

        return vol_id;
    }

    /**
     * Opens src and passes the stream to copyStreamToFile, which creates or overwrites dest. The
     * input stream is closed here, while the output stream is closed inside copyStreamToFile.
     * Returns false if src cannot be opened or the copy fails.
     */
    public static boolean copyFile(File src, File dest) {
        FileInputStream in = null;

        try {
            in = new FileInputStream(src);
            return copyStreamToFile(in, dest);
        } catch(IOException ex) {
            Log.e(TAG, "copyFile error", ex);
        } finally {
            if (in != null)
                IoUtils.closeQuietly(in);
        }

        return false;
    }

    /**
     * Copies in 4 KB chunks. FileOutputStream truncates an existing dst. The caller keeps
     * ownership of in, which is not closed here. On an IOException whatever was written so far
     * stays in dst and false is returned.
     */
    public static boolean copyStreamToFile(InputStream in, File dst) {
        FileOutputStream out = null;

        try {
            out = new FileOutputStream(dst);
            byte[] data = new byte[4096];
            int size;

            // The test is >= 0, so a zero-length read keeps looping. Only end of stream (-1) stops
            // the loop.
            while ((size = in.read(data)) >= 0)
                out.write(data, 0, size);
        } catch (IOException ex) {
            Log.e(TAG, "copyToFile error", ex);
            return false;
        } finally {
            if (out != null)
                IoUtils.closeQuietly(out);
        }

        return true;
    }

    /**
     * Wraps the array in a stream so the same copy loop is reused. Closing a ByteArrayInputStream
     * has no effect.
     */
    public static boolean copyBytesToFile(byte[] src, File dst) {
        ByteArrayInputStream buf = new ByteArrayInputStream(src);
        try {
            return copyStreamToFile(buf, dst);
        } finally {
            IoUtils.closeQuietly(buf);
        }
    }

    /**
     * Must stay sorted in ascending order, because stripControlChars looks characters up with
     * Arrays.binarySearch. The order is 0-31, then '"'=34, '*'=42, '/'=47, ':'=58, '<'=60, '>'=62,
     * '?'=63, '\\'=92, '|'=124.
     */
    private static final int[] CONTROL_CHARS = new int[] {
            0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31,

            '"', '*', '/', ':', '<', '>', '?', '\\', '|',
    };

    /**
     * Drops every character listed in CONTROL_CHARS, so "a:b?c" becomes "abc". A null str throws
     * when its length is read.
     */
    public static String stripControlChars(String str) {
        StringBuilder sb = new StringBuilder();
        for (int i=0; i<str.length(); i++) {
            char c = str.charAt(i);
            if (Arrays.binarySearch(CONTROL_CHARS, c) < 0)
                sb.append(c);
        }

        return sb.toString();
    }

    /**
     * Matches strings made only of word characters and the symbols % + , . / = _ -.
     */
    private static final Pattern SAFE_PATH_PATTERN = Pattern.compile("[\\w%+,./=_-]+");

    /**
     * A single read may return fewer bytes than asked, so this loops until buf is full or read
     * returns 0 or -1. Returns the number of bytes filled, which is 0 at immediate end of stream.
     */
    private static int readUpTo(InputStream in, byte[] buf) throws IOException {
        int total = 0;
        int n;
        while (total < buf.length && (n = in.read(buf, total, buf.length - total)) > 0)
            total += n;
        return total;
    }

    // maxSize > 0: first maxSize bytes, maxSize < 0: last -maxSize bytes, 0: everything
    public static String readStringLimited(InputStream in, int maxSize, String truncateMarker) throws IOException {
        // Reads at most maxSize + 1 bytes, so the extra byte only shows that more input exists.
        if (maxSize > 0) {
            // With maxSize 10 and 25 bytes available, 11 bytes are read; since 11 exceeds 10, the
            // first 10 bytes plus the marker are returned. Bytes are decoded with the platform
            // default charset.
            byte[] arr = new byte[maxSize + 1];
            int size = readUpTo(in, arr);
            if (size <= 0)
                return "";
            if (size <= maxSize)
                return new String(arr, 0, size);
            if (truncateMarker == null)
                return new String(arr, 0, maxSize);
            else
                return new String(arr, 0, maxSize) + truncateMarker;
        } else if (maxSize < 0) {
            // Two buffers of -maxSize bytes alternate. arr1 holds the last full chunk, arr2
            // receives the next one, and the two are swapped after each full read. diff records
            // that content before the returned tail was skipped, which decides whether the marker
            // is prepended.
            byte[] arr1 = null;
            byte[] arr2 = null;

            int diff = 0;

            while (true) {
                // arr2 is non-null here only from the third pass on, when a recycled buffer is
                // about to overwrite a whole earlier chunk.
                if (arr2 != null)
                    diff = 1;
                if (arr2 == null)
                    arr2 = new byte[-maxSize];

                int size = readUpTo(in, arr2);
                // A chunk that cannot be filled ends the loop; a chunk that exactly fills arr2 is
                // treated as more data pending, even at end of stream.
                if (size != arr2.length) {
                    if (arr1 == null && size <= 0)
                        return "";
                    if (arr1 == null)
                        return new String(arr2, 0, size);

                    // Example with maxSize -4 and input "abcdefghij": the first two passes fill
                    // "abcd" and then "efgh". The third pass reads "ij" (size 2), arr1 shifts
                    // "efgh" to "ghgh", the copy makes it "ghij", and the marker plus "ghij" is
                    // returned.
                    if (size > 0) {
                        System.arraycopy(arr1, size, arr1, 0, arr1.length - size);
                        System.arraycopy(arr2, 0, arr1, arr1.length - size, size);
                        diff = 1;
                    }

                    if (truncateMarker != null && diff > 0) {
                        return truncateMarker + new String(arr1);
                    } else
                        return new String(arr1);
                }

                byte[] tmp = arr1;
                arr1 = arr2;
                arr2 = tmp;
            }
        } else {
            // maxSize 0 reads the whole stream through StreamUtils.readAllBytes.
            return new String(StreamUtils.readAllBytes(in));
        }
    }

    /**
     * Same as readStringLimited with no limit and no marker.
     */
    public static String readStringFully(InputStream in) throws IOException {
        return readStringLimited(in, 0, null);
    }

    /**
     * The array is sized once from File.length() cast to int and filled by repeated reads. If the
     * stream ends early, the loop stops and the rest of the array stays zero. Returns null when
     * the file does not exist or a read throws.
     */
    public static byte[] readFileBytes(File f)
    {
        if(!f.exists())
            return null;

        byte[] arr = new byte[(int) f.length()];

        BufferedInputStream input = null;

        try {
            int size = arr.length;

            input = new BufferedInputStream(new FileInputStream(f));

            int lastBytesRead, offset = 0;
            while (size > 0) {
                lastBytesRead = input.read(arr, offset, size);
                if (lastBytesRead < 0)
                    break;
                offset += lastBytesRead;
                size -= lastBytesRead;
            }

            return arr;
        } catch(IOException ex) {
            // read failure, null is returned
        } finally {
            IoUtils.closeQuietly(input);
        }

        return null;
    }

    /**
     * Returns true only when the file existed and File.delete succeeded. File.delete removes only
     * empty directories. A SecurityException is logged and reported as false.
     */
    public static boolean deleteFileSafely(File file) {
        try {
            if (file.exists())
                return file.delete();
        } catch (SecurityException ex) {
            Log.d(TAG, "error deleting file", ex);
        }
        return false;
    }

    public static boolean deleteFileByPath(String path) {
        return deleteFileSafely(new File(path));
    }

    // storage info
    public static void saveFilesDir(Context ctx, File dir) {
        // Stores the path under the "FilesDir" key, which getStorageDir reads back first.
        AppPrefs.putString(ctx, "FilesDir", dir.getPath());
    }

    /**
     * A saved directory is reused only while PathUtil reports more than zero free bytes on it and
     * it still exists. Otherwise the fallback order is: the second getExternalFilesDirs entry if
     * writable, then the first entry, then getExternalFilesDir, then internal getFilesDir.
     */
    public static File getStorageDir(Context ctx) {
        String saved_files_dir = AppPrefs.getString(ctx, "FilesDir", null);
        if (saved_files_dir != null && PathUtil.bytesFreeOnStorage(saved_files_dir) > 0) {
            File saved_dir = new File(saved_files_dir);
            if (saved_dir.exists())
                return saved_dir;
        }

        File dir = null;

        // getExternalFilesDirs needs KitKat or later. Index 0 is the primary external storage;
        // later entries are secondary volumes and may be null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            File[] dirs = ctx.getExternalFilesDirs(null);
            if (dirs != null && dirs.length > 0) {
                // prefer the secondary external storage
                //noinspection ConstantConditions
                if (dirs.length > 1 && dirs[1] != null && canWriteDir(dirs[1])) {
                    dir = dirs[1];
                } else {
                    dir = dirs[0];
                }
            }
        }

        if (dir == null)
            dir = ctx.getExternalFilesDir(null);
        if (dir == null)
            dir = ctx.getFilesDir();

        // Only a first-time choice is persisted. A saved path that failed the checks stays in
        // preferences, so every call repeats the fallback and logs it.
        if (saved_files_dir == null) {
            saveFilesDir(ctx, dir);
        } else {
            Log.d(TAG, "using default storage, saved one is not valid: " + saved_files_dir);
        }

        return dir;
    }

    /**
     * Returns the volume root of the directory chosen by getStorageDir.
     */
    public static File getStorageRoot(Context ctx) {
        return getStorageRootFor(ctx, getStorageDir(ctx));
    }

    /**
     * Probes write access by creating a file with a random UUID name and deleting it in finally.
     * Returns false when creation throws or the name already exists.
     */
    public static boolean canWriteDir(File f) {
        File tf = new File(f, UUID.randomUUID().toString());
        try {
            return tf.createNewFile();
        } catch (Exception ex) {
            // pass on writing failure
        } finally {
            tf.delete();
        }
        return false;
    }

    /**
     * Cuts the path before "/Android/data/", so /storage/sdcard1/Android/data/pkg/files gives
     * /storage/sdcard1. Failing that, it cuts before the first "/" plus the package name; with
     * neither match, f is returned unchanged.
     */
    public static File getStorageRootFor(Context ctx, File f) {
        String path = f.getPath();
        int androidIndex = path.indexOf("/Android/data/");
        if (androidIndex != -1) {
            return new File(path.substring(0, androidIndex));
        }

        //noinspection StringBufferReplaceableByString
        int packageIndex = path.indexOf("/" + ctx.getPackageName());
        if (packageIndex != -1) {
            return new File(path.substring(0, packageIndex));
        }

        return f;
    }

    /**
     * Collects the non-null app-specific external directories. On KitKat and later these cover
     * every volume; earlier, only the primary one. The array is empty when none is available.
     */
    public static File[] getExternalFilesDirs(Context ctx) {
        ArrayList<File> results = new ArrayList<>();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            File[] dirs = ctx.getExternalFilesDirs(null);
            if (dirs != null && dirs.length > 0) {
                for (File f : dirs) {
                    if (f != null)
                        results.add(f);
                }
            }
        } else {
            File dir = ctx.getExternalFilesDir(null);
            if (dir != null)
                results.add(dir);
        }

        return results.toArray(new File[results.size()]);
    }

    /**
     * Maps each of those directories to its volume root through getStorageRootFor, keeping the
     * same order.
     */
    public static File[] getExternalStorageRoots(Context ctx) {
        ArrayList<File> results = new ArrayList<>();

        for (File dir : getExternalFilesDirs(ctx)) {
            results.add(getStorageRootFor(ctx, dir));
        }

        return results.toArray(new File[results.size()]);
    }

    /**
     * Returns (storage id, root path) for the volume containing path, or null. The first root
     * equal to or above path is looked up in MediaStore by the DATA value root + "/Android". It
     * counts only when exactly one row matches. Otherwise the root loop stops and the reflective
     * StorageManager volume list is searched instead.
     */
    public static Pair<Integer, String> getStorageInfoForPath(Context ctx, String path) {
        File[] roots = getExternalStorageRoots(ctx);
        for (File root : roots) {
            String root_path = root.getPath();
            // Appending the separator stops /storage/sdcard1 from matching /storage/sdcard10.
            if (path.equals(root_path) ||
                path.startsWith(root_path + File.separator)) {

                Cursor c = null;

                try {
                    ContentResolver cr = ctx.getContentResolver();
                    Uri external = MediaStore.Files.getContentUri("external");
                    c = cr.query(external, new String[]{"storage_id"}, MediaStore.Files.FileColumns.DATA + "=?",
                            new String[]{root_path + File.separator + "Android"}, null);
                    if (c != null && c.getCount() == 1) {
                        // With getCount() == 1 the loop body runs once and returns column 0 as the
                        // storage id.
                        while (c.moveToNext()) {
                            int storageId = c.getInt(0);
                            return new Pair<>(storageId, root_path);
                        }
                    }
                } catch (Exception ex) {
                    Log.e(TAG, "getStorageInfo error", ex);
                } finally {
                    IoUtils.closeQuietly(c);
                }

                break;
            }
        }

        // fall back to the storage manager's volume list
        StorageManager sm = (StorageManager)ctx.getSystemService(Context.STORAGE_SERVICE);
        try {
            // getVolumeList, getPath and getStorageId are found by name with getDeclaredMethod, so
            // they must be declared on the runtime class itself. A missing method or failed call
            // ends in the catch, and the method returns null.
            Method getVolumeList = sm.getClass().getDeclaredMethod("getVolumeList");

            Object result = getVolumeList.invoke(sm);
            if (result instanceof Object[]) {
                Object[] storageInfos = (Object[]) result;
                for (Object info : storageInfos) {
                    Class<?> storageInfoClazz = info.getClass();
                    Method getPath = storageInfoClazz.getDeclaredMethod("getPath");
                    Method getStorageId = storageInfoClazz.getDeclaredMethod("getStorageId");
                    Object pathResult = getPath.invoke(info);
                    Object idResult = getStorageId.invoke(info);
                    if ((pathResult instanceof String) && (idResult instanceof Integer)) {
                        String root_path = (String)pathResult;
                        Integer storageId = (Integer)idResult;
                        if (path.equals(root_path) ||
                            path.startsWith(root_path + File.separator)) {

                            return new Pair<>(storageId, root_path);
                        }
                    }
                }
            }
        } catch (Exception ex) {
            Log.e(TAG, "getStorageInfo error", ex);
        }

        return null;
    }

    /**
     * Finds the volume whose UUID equals uuid, or the primary volume when uuid is "primary" in any
     * letter case, and returns (storage id, root path). Any exception from reflection, casting or
     * unboxing is logged and turns into null for the whole search.
     */
    public static Pair<Integer, String> getStorageInfoForUuid(Context ctx, String uuid) {
        StorageManager sm = (StorageManager)ctx.getSystemService(Context.STORAGE_SERVICE);
        try {
            Method getVolumeList = sm.getClass().getDeclaredMethod("getVolumeList");
            Object result = getVolumeList.invoke(sm);
            if (result instanceof Object[]) {
                Object[] storageInfos = (Object[]) result;
                for (Object info : storageInfos) {
                    Class<?> storageInfoClazz = info.getClass();
                    Method getUuid = storageInfoClazz.getDeclaredMethod("getUuid");
                    Method getPath = storageInfoClazz.getDeclaredMethod("getPath");
                    Method isPrimary = storageInfoClazz.getDeclaredMethod("isPrimary");
                    Method getStorageId = storageInfoClazz.getDeclaredMethod("getStorageId");

                    Object uuidResult = getUuid.invoke(info);
                    Object pathResult = getPath.invoke(info);
                    Object isPrimaryResult = isPrimary.invoke(info);
                    Object idResult = getStorageId.invoke(info);

                    String storageUuid = (String) uuidResult;
                    String root_path = (String) pathResult;
                    Boolean primary = (Boolean) isPrimaryResult;
                    Integer storageId = (Integer) idResult;

                    // getFileForTreeUri passes the part of a tree document ID before ':', so
                    // "primary:Download" selects the primary volume.
                    if ((storageUuid != null && storageUuid.equals(uuid)) || (primary && "primary".equalsIgnoreCase(uuid))) {
                        return new Pair<>(storageId, root_path);
                    }
                }
            }
        } catch (Exception ex) {
            Log.e(TAG, "getStorageInfo error", ex);
        }

        return null;
    }

    /**
     * Returns the storage root itself, not the "valreVel" subfolder. This happens when that
     * subfolder exists and passes the write probe, or when it can be created. Otherwise it falls
     * back to the directory from getStorageDir.
     */
    public static File getAppStorageDir(Context ctx) {
        File storageRoot = getStorageRoot(ctx);
        File appStorageDir = new File(storageRoot, "valreVel");
        if (appStorageDir.exists()) {
            if (canWriteDir(appStorageDir))
                return storageRoot;
            else
                Log.e(TAG, "cannot write to: " + appStorageDir.getPath());
        } else {
            if (appStorageDir.mkdir()) {
                return storageRoot;
            } else {
                Log.e(TAG, "cannot create dir: " + appStorageDir.getPath());
            }
        }

        return getStorageDir(ctx);
    }

    /**
     * Looks for a persisted tree URI grant whose folder, resolved to a path by getFileForTreeUri,
     * contains file. It then walks the DocumentFile tree down by name to the matching document.
     * Grants that cannot be resolved or do not contain the file are skipped. Returns the first
     * existing document found, else null.
     */
    public static DocumentFile getPersistedDocumentFile(Context ctx, File file) {
        List<UriPermission> persisted = ctx.getContentResolver().getPersistedUriPermissions();
        if (persisted == null) return null;

        for (UriPermission perm: persisted) {
            Uri uri = perm.getUri();

            File rootFile = getFileForTreeUri(ctx, uri);
            if (rootFile == null) continue;
            String rootPath = rootFile.getPath();

            String filePath = file.getAbsolutePath();
            // The separator check stops a sibling folder that merely shares the prefix from passing.
            if (!filePath.equals(rootPath) && !filePath.startsWith(rootPath + File.separator)) continue;

            // our file is below the root, now figure out the document path
            ArrayList<String> hierarchy = new ArrayList<>();
            File parent = file;
            // Collects names from file upward until the grant's root is reached. For root
            // /storage/X/Music and file /storage/X/Music/a/b.mp3 this gives [b.mp3, a], which the
            // loop below walks in reverse.
            while (!rootPath.equals(parent.getAbsolutePath())) {
                hierarchy.add(parent.getName());
                parent = parent.getParentFile();
             }

            DocumentFile doc = DocumentFile.fromTreeUri(ctx, uri);
            // work down in reverse
            if (hierarchy.size() > 0) {
                for (int i=hierarchy.size() - 1; i>=0; i--) {
                    // findFile matches children by display name, one directory level per step. A
                    // missing level stops the walk, and this grant yields nothing.
                    doc = doc.findFile(hierarchy.get(i));
                    if (doc == null)
                        break;
                }
            }

            if (doc != null && doc.exists())
                return doc;
         }

        return null;
    }

    /**
     * The part of the tree document ID before ':' is the volume ID, e.g. "primary" from
     * "primary:Download".
     */
    private static String getTreeVolumeId(Uri treeUri) {
        String[] parts = DocumentsContract.getTreeDocumentId(treeUri).split(":");
        if (parts.length > 0) {
            return parts[0];
        }
        return null;
    }

    /**
     * Returns the part after ':', e.g. "Download". A volume-root grant such as "primary:" splits
     * into one part and yields the separator, which getFileForTreeUri treats as the volume root.
     */
    private static String getTreeRelativePath(Uri treeUri) {
        String[] parts = DocumentsContract.getTreeDocumentId(treeUri).split(":");
        if (parts.length >= 2 && parts[1] != null) {
            return parts[1];
        }
        return File.separator;
    }

    /**
     * Joins the volume path from getStorageInfoForUuid with the tree's relative part. Volume
     * /storage/emulated/0 and "Download" give /storage/emulated/0/Download. Returns null when the
     * volume is unknown.
     */
    private static File getFileForTreeUri(Context ctx, Uri treeUri) {
        String treeVolumeId = getTreeVolumeId(treeUri);
        if (treeVolumeId == null) return null;
        Pair<Integer, String> volumeInfo = getStorageInfoForUuid(ctx, treeVolumeId);
        if (volumeInfo == null) return null;
        File volumeFile = new File(volumeInfo.second);
        String relativePath = getTreeRelativePath(treeUri);
        if (relativePath.length() > 0 && !relativePath.equals(File.separator)) {
            return new File(volumeFile, relativePath);
        }
        return volumeFile;
    }

}
