/*
 * Schema helpers over Android's SQLiteDatabase and the androidx SupportSQLiteDatabase: they test
 * whether a table or column exists, add a missing column, read a table's CREATE statement and
 * inspect one column's declaration, rebuild a table with new column definitions, and run a SQL
 * script from the app's assets. The script runners split the file into statements line by line and
 * execute them in one transaction, so a failing statement rolls back everything run before it. A
 * static initializer tries once to load a native library and logs on failure instead of throwing.
 */
package unnamed;

import androidx.sqlite.db.SupportSQLiteQueryBuilder;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import androidx.sqlite.db.SupportSQLiteDatabase;

public final class SqliteUtils {
    private static final String[] sqliteObjectTypes = {
        "table","index","view","trigger"
    };
    /**
     * Becomes true only when the static initializer's loadLibrary call succeeds.
     */
    private static boolean nativeLoaded = false;

    static {
        try {
            System.loadLibrary("sqlite-utils");
            nativeLoaded = true;
        } catch (UnsatisfiedLinkError e) {
            Log.e("SQLiteUtils", "error loading native SQLite library");
        }
    }

    /**
     * Determine if the table exists
     * 
     * @return true if PRAGMA table_info returns any rows for the table
     */
    public static boolean tableExists(SQLiteDatabase db, String table) {
        Cursor cursor = db.rawQuery("PRAGMA table_info(" + table + ")", null);
        if (cursor != null) {
            try {
                return cursor.getCount() > 0;
            } finally {
                cursor.close();
            }
        }
        return false;
    }

    /**
     * Adds the column to the table if the table doesn't have it yet
     */
    public static void addColumnIfMissing(SupportSQLiteDatabase db, String table,
            String column, String decl) {

        // Reads at most one row; only the result's column names are needed, and they are present
        // even when the table is empty.
        Cursor cursor = db.query(
                SupportSQLiteQueryBuilder.builder(table).
                        limit("1").create());
        if (cursor != null) {
            try {
                if (cursor.getColumnIndex(column) == -1) {
                    Log.d("SQLiteUtils", "altering table to add column");
                    // decl is appended after the column name, e.g. table "t", column "flags", decl
                    // "INTEGER DEFAULT 0" runs ALTER TABLE t ADD COLUMN flags INTEGER DEFAULT 0.
                    db.execSQL(
                            String.format("ALTER TABLE %s ADD COLUMN %s %s",
                                    table, column, decl));
                } else {
                    Log.d("SQLiteUtils", "already has column");
                }
            } finally {
                cursor.close();
            }
        } else {
            Log.d("SQLiteUtils", "no cursor");
        }
    }

    public static void addColumnIfMissing(SQLiteDatabase db, String table,
                                        String column, String decl) {

        // Null columns select all columns, and the last argument is the LIMIT, so at most one row
        // is read, as in the overload above.
        Cursor cursor = db.query(table, null, null, null, null, null, null, "1");
        if (cursor != null) {
            try {
                if (cursor.getColumnIndex(column) == -1) {
                    Log.d("SQLiteUtils", "altering table to add column");
                    db.execSQL(
                        String.format("ALTER TABLE %s ADD COLUMN %s %s",
                                table, column, decl));
                } else {
                    Log.d("SQLiteUtils", "already has column");
                }
            } finally {
                cursor.close();
            }
        } else {
            Log.d("SQLiteUtils", "no cursor");
        }
    }

    public static String getTableSql(SQLiteDatabase db, String tableName) {
        // The name is a bound parameter; returns the stored CREATE TABLE text, or null when
        // sqlite_master has no such table.
        Cursor c = db.rawQuery("SELECT sql FROM sqlite_master WHERE type='table' AND name=?", new String[]{tableName});
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    return c.getString(0);
                }
            } finally {
                c.close();
            }
        }
        return null;
    }

    /**
     * Reports whether a word in the named column's declaration equals flag, ignoring case; throws
     * SQLiteException when the table is unknown, its SQL has no parentheses, or no definition
     * starts with the column name.
     */
    public static boolean tableColumnHasFlag(SQLiteDatabase db, String tableName, String columnName, String flag) {
        String sql = SqliteUtils.getTableSql(db, tableName);
        if (sql == null) {
            throw new SQLiteException("could not get sql for table: "+tableName);
        }

        int start = sql.indexOf('(');
        int end = sql.lastIndexOf(')');

        if (start == -1 || end == -1) {
            throw new SQLiteException("invald sql for table: "+tableName);
        }

        // Example: "CREATE TABLE t (id INTEGER PRIMARY KEY, name TEXT NOT NULL)" becomes "id
        // INTEGER PRIMARY KEY, name TEXT NOT NULL", split on commas into two definitions.
        sql = sql.substring(start + 1, end);
        String[] defs = sql.split(",");
        for (String def : defs) {
            def = def.trim();
            String[] parts = def.split(" ");
            // The column name must match the first word exactly and case-sensitively; for "name
            // TEXT NOT NULL" and flag "null", parts are name, TEXT, NOT, NULL and the check
            // returns true.
            if (parts[0].equals(columnName)) {
                for (int i = 1 ; i < parts.length ; ++i) {
                    if (parts[i].equalsIgnoreCase(flag)) {
                        return true;
                    }
                }
                // The first definition for the column decides the answer; later definitions are
                // not examined.
                return false;
            }
        }

        throw new SQLiteException("table '"+tableName+"' does not have column "+columnName);
    }

    /**
     * Copies the rows into a temporary table, drops and recreates the table from columns, then
     * copies them back; because both copies use SELECT *, columns must list the same number of
     * columns in the same order as the existing table.
     */
    public static void rebuildTable(SQLiteDatabase db, String table, String columns) {
        db.execSQL(
                String.format("CREATE TEMPORARY TABLE %s_Temp (%s)",
                        table, columns));
        db.execSQL(
                String.format("INSERT INTO %s_Temp SELECT * FROM %s",
                        table, table));
        db.execSQL(
                String.format("DROP TABLE %s", table));

        db.execSQL(
                String.format("CREATE TABLE %s (%s)",
                        table, columns));
        db.execSQL(
                String.format("INSERT INTO %s SELECT * FROM %s_Temp",
                        table, table));
        db.execSQL(
                String.format("DROP TABLE %s_Temp", table));
    }

    /*
       Runs all SQL statements in the asset file in one transaction,
       keeping BEGIN/END blocks together as one statement.  Ignores
       duplicate column errors in add column statements.
     */
    public static boolean executeSqlAsset(
            Context context, final SQLiteDatabase db, String assetFilename) {

        // Everything below runs inside this transaction; endTransaction in the finally commits
        // only if setTransactionSuccessful was reached.
        db.beginTransaction();
        try (InputStream inputStream = context.getAssets().open(assetFilename);
             BufferedReader inFile = new BufferedReader(new InputStreamReader(inputStream))) {
            StringBuilder ddlStatement = new StringBuilder();

            // set once BEGIN is seen, until the statement ends
            boolean isInComplexStmt = false;

            String line = inFile.readLine();
            while (line != null) {
                // Trimming lets a ";" followed by spaces still end a statement and lets indented
                // "--" comment lines be recognised.
                line = line.trim();

                // skip comment lines
                if (line.startsWith("--")) {
                    line = inFile.readLine();
                    continue;
                }

                // Each kept line, blank ones included, is appended with a newline, so a statement
                // keeps its line breaks.
                ddlStatement.append(line).append("\n");

                // inside BEGIN/END only `END;` ends the block, otherwise `;` ends the statement
                if (line.contains("BEGIN")) {
                    isInComplexStmt = true;
                }
                // Example: a trigger whose first line contains BEGIN keeps its inner "UPDATE ...;"
                // lines in the buffer, and the whole block runs once the line containing "END;"
                // arrives.
                if ((!isInComplexStmt && line.endsWith(";")) || line.contains("END;")) {
                    final String statementSql = ddlStatement.toString();
                    boolean canIgnoreException = false;

                    try {
                        db.execSQL(statementSql);
                    } catch (SQLiteException sqle) {

                        // only duplicate column errors of add column
                        // statements are ignored
                        canIgnoreException =
                                statementSql.startsWith("ALTER TABLE") &&
                                statementSql.contains("ADD COLUMN") &&
                                sqle.getMessage().contains("duplicate column name");

                        // The statement text is matched case-sensitively, and since lines were
                        // trimmed, "ALTER TABLE" must begin the statement's first line; a match
                        // means running the script on a database that already has the column does
                        // not fail.
                        if (!canIgnoreException) {
                            // Rethrowing leaves through the finally without
                            // setTransactionSuccessful, so every statement already run in this
                            // call is rolled back.
                            throw sqle;
                        }
                    }

                    // Resetting both the buffer and the flag starts a fresh statement on the next
                    // line.
                    ddlStatement.setLength(0);
                    isInComplexStmt = false;
                }

                // read next line
                line = inFile.readLine();
            }

            // last statement not terminated
            if (ddlStatement.length() > 0) {
                // Text left in the buffer is never executed, yet the transaction still commits the
                // statements run before it.
                Log.d("SQLiteUtils", "WARNING: trailing characters in sql program");
            }

            db.setTransactionSuccessful();
            return true;
        } catch (IOException e) {
            Log.e("SQLiteUtils", "couldn't read sql file", e);
            // A missing asset or a read error returns false, and the transaction is rolled back.
            return false;
        } finally {
            db.endTransaction();
        }
    }

    /*
       Runs all SQL statements in the asset file in one transaction,
       keeping BEGIN/END blocks together as one statement.  Ignores
       duplicate column errors in add column statements.
     */
    public static boolean executeSqlAsset(
            Context context, final SupportSQLiteDatabase db, String assetFilename) {

        // Same as the SQLiteDatabase version above, run through SupportSQLiteDatabase.
        db.beginTransaction();
        try (InputStream inputStream = context.getAssets().open(assetFilename);
             BufferedReader inFile = new BufferedReader(new InputStreamReader(inputStream))) {
            StringBuilder ddlStatement = new StringBuilder();

            // set once BEGIN is seen, until the statement ends
            boolean isInComplexStmt = false;

            String line = inFile.readLine();
            while (line != null) {
                line = line.trim();

                // skip comment lines
                if (line.startsWith("--")) {
                    line = inFile.readLine();
                    continue;
                }

                ddlStatement.append(line).append("\n");

                // inside BEGIN/END only `END;` ends the block, otherwise `;` ends the statement
                if (line.contains("BEGIN")) {
                    isInComplexStmt = true;
                }
                if ((!isInComplexStmt && line.endsWith(";")) || line.contains("END;")) {
                    final String statementSql = ddlStatement.toString();
                    boolean canIgnoreException = false;
                    
                    try {
                        db.execSQL(statementSql);
                    } catch (SQLiteException sqle) {

                        // only duplicate column errors of add column
                        // statements are ignored
                        canIgnoreException =
                                statementSql.startsWith("ALTER TABLE") &&
                                        statementSql.contains("ADD COLUMN") &&
                                        sqle.getMessage().contains("duplicate column name");

                        if (!canIgnoreException) {
                            throw sqle;
                        }
                    }

                    ddlStatement.setLength(0);
                    isInComplexStmt = false;
                }

                // read next line
                line = inFile.readLine();
            }

            // last statement not terminated
            if (ddlStatement.length() > 0) {
                Log.d("SQLiteUtils", "WARNING: trailing characters in sql program");
            }

            db.setTransactionSuccessful();
            return true;
        } catch (IOException e) {
            Log.e("SQLiteUtils", "couldn't read sql file", e);
            // As above, a read failure returns false after a rollback.
            return false;
        } finally {
            db.endTransaction();
        }
    }
}
