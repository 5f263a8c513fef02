/*
 * Mirrors each log call to Android logcat at once and to a rotating file in the background, using
 * the executor from Dispatchers.getSingleThreadExecutor(). initFileLog queues creation of the
 * shared FileHandler on that executor. Each debug/error/info call logs synchronously, then
 * postRecord builds one text line and queues a LogRecordTask that publishes it to the handler.
 * LogFormatter renders the records. Until the init task has run successfully the handler is null,
 * so each publish throws and is reported to logcat as "log publish error" instead of reaching the
 * file.
 */
package unnamed;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;

public class AppLog {
    /**
     * Written by the init task and read by every LogRecordTask; stays null if init never ran or
     * failed.
     */
    private static FileHandler fileHandler;

    public static void initFileLog(final String path) {
        Dispatchers.getSingleThreadExecutor().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // path is a FileHandler pattern; writing rotates over 5 files of at most 512 *
                    // 1024 = 524,288 bytes each, and append=true keeps existing content.
                    AppLog.fileHandler = new FileHandler(path, 512 * 1024, 5, true);
                    AppLog.fileHandler.setFormatter(new LogFormatter());
                } catch (Exception e) {
                    // The handler stays null here, so every later record fails in LogRecordTask
                    // and goes only to logcat.
                    Log.e("Log", "log init error", e);
                }
            }
        });
    }

    private static void postRecord(Level level, String tag, String message,
                                   Throwable t) {
        // Any stack trace is folded into the message text after a newline, so the record itself
        // carries no Throwable.
        String m = t != null ? String.format("%s - %s\n%s", tag, message,
                Log.getStackTraceString(t)) : String.format("%s - %s",
                tag, message);
        // The thread name is read here on the caller's thread because run() executes on the
        // executor; it fills the logger-name slot, so the file shows the thread name in brackets
        // while the tag stays in the message.
        Dispatchers.getSingleThreadExecutor().execute(
                new LogRecordTask(level, Thread.currentThread().getName(), m));
    }

    /**
     * Debug maps to Level.FINE, which LogFormatter prints as DEBUG.
     */
    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
        postRecord(Level.FINE, tag, msg, null);
    }

    public static void debug(String tag, String msg, Throwable t) {
        Log.d(tag, msg, t);
        postRecord(Level.FINE, tag, msg, t);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
        postRecord(Level.SEVERE, tag, msg, null);
    }

    public static void error(String tag, String msg, Throwable t) {
        Log.e(tag, msg, t);
        postRecord(Level.SEVERE, tag, msg, t);
    }

    public static void info(String tag, String msg) {
        Log.i(tag, msg);
        postRecord(Level.INFO, tag, msg, null);
    }

    static class LogFormatter extends Formatter {
        /**
         * SimpleDateFormat is not thread-safe, so each thread formatting records gets its own
         * instance.
         */
        private static ThreadLocal<SimpleDateFormat> dateFormat = new ThreadLocal<SimpleDateFormat>() {
            protected SimpleDateFormat initialValue() {
                return createDateFormat();
            }

            protected SimpleDateFormat createDateFormat() {
                return new SimpleDateFormat("yyyy.MM.dd HH:mm:ss.SSS",
                        Locale.US);
            }
        };

        private LogFormatter() {
        }

        public String format(LogRecord r) {
            StringBuilder b = new StringBuilder();

            // date and time
            b.append(dateFormat.get().format(r.getMillis())).append(" ");

            // level
            Level level = r.getLevel();
            // FINE and SEVERE are printed with the logcat words DEBUG and ERROR; other levels such
            // as INFO use Level.toString().
            if (level == Level.FINE) {
                b.append("DEBUG");
            } else if (level == Level.SEVERE) {
                b.append("ERROR");
            } else {
                b.append(level.toString());
            }

            // tag, in brackets
            b.append(" [").append(r.getLoggerName()).append("]")
                    .append(" ");

            // message
            b.append(r.getMessage());

            // stack trace
            Throwable t = r.getThrown();
            if (t != null) {
                b.append("\n").append(Log.getStackTraceString(t));
            }

            b.append("\n");

            return b.toString();
        }
    }

    static class LogRecordTask implements Runnable {
        private Level level;
        private String loggerName;
        private String message;

        public LogRecordTask(Level level, String loggerName, String message) {
            this.level = level;
            this.loggerName = loggerName;
            this.message = message;
        }

        @Override
        public void run() {
            try {
                // The LogRecord takes its timestamp when it is constructed, so the file time is
                // when the task runs, not when the log call was made.
                LogRecord r = new LogRecord(level, message);
                r.setLoggerName(loggerName);
                fileHandler.publish(r);
            } catch (Exception e) {
                Log.e("Log", "log publish error", e);
            }
        }
    }

}
