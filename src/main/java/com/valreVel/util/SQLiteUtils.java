/*
 * Helpers for SQLite schema setup on Android. addColumnIfMissing adds a column after reading the
 * table's column names from a one-row query, and executeSqlAsset runs a SQL script from the app's
 * assets inside one transaction, splitting it into statements and keeping BEGIN ... END; blocks
 * whole. A static initializer loads the native library and looks up EventLog and SQLiteDatabase
 * members by reflection, recording the outcome in static fields.
 */
package com.valreVel.util;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collection;

public final class SQLiteUtils {

    /**
     * Implemented in the sqlite-utils native library; if loading failed and nativeLoaded is false,
     * calling either method throws UnsatisfiedLinkError.
     */
    public static native int nativeGetDatabase(int index);

    public static native int nativeBackupDatabase(int index, String backupPath);

    private static Method readEventsMethod = null;
    private static Method getEventDataMethod = null;
    private static Method getTimeNanosMethod = null;
    /**
     * Value of SQLiteDatabase's EVENT_DB_CORRUPT field read by reflection; stays -1 if any earlier
     * lookup fails.
     */
    private static int eventDbCorrupt = -1;
    private static boolean nativeLoaded = false;

    static {
        try {
            System.loadLibrary("sqlite-utils");
            nativeLoaded = true;
        } catch(UnsatisfiedLinkError e) {
            Log.e("SQLiteUtils", "error loading native SQLite library");
        }

        // Any failure here resets readEventsMethod to null, so null marks the EventLog lookups as
        // unusable even if the other Method fields were already set.
        try {
            readEventsMethod =  Class.forName("android.util.EventLog").getDeclaredMethod(
                    "readEvents", new Class[] { int[].class, Collection.class });
            Class<?> eventClass = Class.forName("android.util.EventLog$Event");
            getEventDataMethod = eventClass.getDeclaredMethod("getData");
            getTimeNanosMethod = eventClass.getDeclaredMethod("getTimeNanos");

            Field field = Class.forName("android.database.sqlite.SQLiteDatabase").getDeclaredField("EVENT_DB_CORRUPT");
            field.setAccessible(true);
            eventDbCorrupt = (Integer)field.get(null);
        } catch (Exception e) {
            Log.e("SQLiteUtils", "EventLog error", e);
            readEventsMethod = null;
        }
    }

    private final static String table = "table";
    private final static String index = "index";
    private final static String view = "view";
    private final static String trigger = "trigger";
    private final static String []objectTypes = new String[]{ table, index, view, trigger };

    public static void addColumnIfMissing(SQLiteDatabase db, String table, String column, String type) {
        // Fetches at most one row only to learn the column names from the cursor, which works on
        // an empty table as well.
        Cursor c = db.query(table, null, null, null, null, null, null, "1");
        if (c != null) {
            try {
                if (c.getColumnIndex(column) == -1) {
                    Log.d("SQLiteUtils", "altering table to add column");
                    // Table, column and type go into the statement text as given, so each must
                    // already be a valid SQL identifier or type.
                    String sql = String.format("ALTER TABLE %s ADD COLUMN %s %s", table, column, type);
                    db.execSQL(sql);
                } else {
                    Log.d("SQLiteUtils", "already has column");
                }
            } finally {
                c.close();
            }
        } else {
            Log.d("SQLiteUtils", "no cursor");
        }
    }

    /**
     * Returns true only when the whole script ran and the transaction was marked successful. An
     * IOException returns false, and an SQLiteException not ignored below propagates; in both
     * cases endTransaction rolls everything back.
     */
    public static boolean executeSqlAsset(Context context, SQLiteDatabase db, String assetName) {
        boolean ret = false;
        BufferedReader reader = null;
        db.beginTransaction();
        try {
            InputStream inputStream = context.getAssets().open(assetName);
            reader = new BufferedReader(new InputStreamReader(inputStream));
            StringBuilder sql = new StringBuilder();
            String line;
            boolean inBegin = false;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                // Only lines that start with -- are skipped; a trailing -- comment after SQL stays
                // in the statement text.
                if (line.startsWith("--")) {
                    continue;
                }
                sql.append(line);
                sql.append("\n");
                // After a line containing BEGIN, semicolons stop ending the statement until a line
                // containing END;, so a trigger written as "CREATE TRIGGER t AFTER INSERT ON a
                // BEGIN", "UPDATE b SET x=1;", "END;" runs as one execSQL call.
                if (line.contains("BEGIN")) {
                    inBegin = true;
                }
                if ((!inBegin && line.endsWith(";")) ||
                        line.contains("END;")) {
                    String command = sql.toString();
                    try {
                        db.execSQL(command);
                    } catch (android.database.sqlite.SQLiteException ex) {
                        // Lets a script re-run ALTER TABLE ... ADD COLUMN on a database that
                        // already has the column; any other SQL error aborts the script.
                        if (command.startsWith("ALTER TABLE") && command.contains("ADD COLUMN") &&
                                ex.getMessage().contains("duplicate column name")) {
                            // ignore
                        } else {
                            throw ex;
                        }
                    }
                    sql.setLength(0);
                    inBegin = false;
                }
            }
            // Text left after the last terminator is logged but never executed, and the script
            // still counts as successful.
            if (sql.length() > 0) {
                Log.d("SQLiteUtils", "WARNING: trailing characters in sql program");
            }
            db.setTransactionSuccessful();
            ret = true;
        } catch (IOException e) {
            Log.e("SQLiteUtils", "couldn't read sql file", e);
        } finally {
            db.endTransaction();
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    Log.e("SQLiteUtils", "couldn't close sql file", e);
                }
            }
        }
        return ret;
    }
}
