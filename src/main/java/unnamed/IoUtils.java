/*
 * Close helpers that accept null and discard any Exception from close(), so they can sit in
 * finally blocks without a close failure hiding the first error. The close overloads only forward
 * to closeQuietly or repeat its pattern. The class also builds a random index order.
 */
package unnamed;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.Closeable;

/**
 * Closing helpers that accept null and swallow close errors.
 */
public final class IoUtils {
    private IoUtils() {
    }

    public static void closeQuietly(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (Exception ignored) {
            }
        }
    }

    public static void closeQuietly(Cursor c) {
        if (c != null) {
            try {
                c.close();
            } catch (Exception ignored) {
            }
        }
    }

    public static void close(Cursor c) {
        closeQuietly(c);
    }

    public static void close(Closeable c) {
        closeQuietly(c);
    }

    public static void close(SQLiteDatabase db) {
        if (db != null) {
            try {
                db.close();
            } catch (Exception ignored) {
            }
        }
    }

    /** A random order of 0..n-1 (Fisher-Yates), used for shuffled play queues. */
    public static int[] randomPermutation(int n) {
        int[] permutation = new int[n];
        for (int i = 0; i < n; i++) {
            permutation[i] = i;
        }
        java.util.Random random = new java.util.Random();
        // Walks down from the last slot and swaps each slot with a random one at or below it. An n
        // of 0 or 1 returns the identity order, and a negative n throws at the allocation above.
        for (int i = n - 1; i > 0; i--) {
            int j = random.nextInt(i + 1);
            int t = permutation[i];
            permutation[i] = permutation[j];
            permutation[j] = t;
        }
        return permutation;
    }
}
