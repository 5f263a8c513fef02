package com.valreVel.providers;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import com.valreVel.db.MediaDatabase;

import org.robolectric.Robolectric;

import java.lang.reflect.Field;

/** Shared set-up for the data-layer tests: a fresh database and the media provider under its authority. */
public final class MediaTestSupport {
    private MediaTestSupport() {}

    /** Forgets the database instance of an earlier test (each test has its own files). */
    public static void resetDatabase() throws Exception {
        Field f = MediaDatabase.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
    }

    public static NGMediaProvider installProvider() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        resetDatabase();
        return Robolectric.setupContentProvider(NGMediaProvider.class, NGMediaStore.AUTHORITY);
    }

    public static Uri uri(String path) {
        return Uri.parse("content://" + NGMediaStore.AUTHORITY + "/" + path);
    }

    /** One value of the first row, or null when there is none. */
    public static String first(ContentResolver r, Uri uri, String column, String where, String... args) {
        try (Cursor c = r.query(uri, new String[] {column}, where, args.length == 0 ? null : args, null)) {
            if (c == null || !c.moveToFirst()) return null;
            return c.getString(0);
        }
    }

    public static int count(ContentResolver r, Uri uri, String where, String... args) {
        try (Cursor c = r.query(uri, null, where, args.length == 0 ? null : args, null)) {
            return c == null ? -1 : c.getCount();
        }
    }

    /** Waits for work the provider or a service does on its own threads. */
    public static boolean waitFor(java.util.function.BooleanSupplier done, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            // lets the clock run, so delayed messages on the app's own threads come due
            org.robolectric.shadows.ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS);
            if (done.getAsBoolean()) return true;
            Thread.sleep(50);
        }
        return done.getAsBoolean();
    }
}
