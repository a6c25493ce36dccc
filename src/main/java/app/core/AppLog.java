/*
 * Mirrors every message to Android's Log under one tag and, depending on two preference flags read
 * once at class load, also appends it to a private log.txt file, keeps it in an in-memory queue of
 * at most 300 entries, or both. LogEntry holds each message with an HTML rendering built up front
 * and a one-line text form; the text form is what goes to disk, and parse reads those lines back.
 * On the first disk write in a process the existing file is loaded into recentLogs, whose monitor
 * also guards the queue and the output stream, which is opened lazily.
 */
package app.core;

import android.content.Context;
import android.util.Log;

import com.drabemex.base.App;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.util.Date;
import java.util.LinkedList;
import java.util.Queue;

public final class AppLog {
    /**
     * Level codes run 1 to 5; the color and letter switches in LogEntry use level - 1, so VERBOSE
     * lands on case 0.
     */
    private static final int VERBOSE = 1;
    private static final int DEBUG = 2;
    private static final int INFO = 3;
    private static final int WARNING = 4;
    private static final int ERROR = 5;

    /**
     * Both flags are final and set during class initialization, so a changed preference only takes
     * effect in a new process. If Settings.Setting.preferences is still null and a context exists,
     * this block opens the main_settings preferences and stores them there for shared use; with
     * neither, the flag is false.
     */
    public static final boolean writeToDisk;
    static {
        Context context = App.getContext();
        if (Settings.Setting.preferences == null && context != null) {
            Settings.Setting.preferences = context
                    .getSharedPreferences("main_settings", Context.MODE_PRIVATE);
        }
        writeToDisk = Settings.Setting.preferences != null
                && Settings.Setting.preferences.getBoolean("log_write_to_disk", false);
    }
    
    /**
     * This block runs after the one above, and its null check keeps it from reopening preferences
     * that block already stored.
     */
    public static final boolean provideConsole;
    static {
        final Context context = App.getContext();
        if (Settings.Setting.preferences == null && context != null) {
            Settings.Setting.preferences = context
                    .getSharedPreferences("main_settings", Context.MODE_PRIVATE);
        }
        provideConsole = Settings.Setting.preferences != null
                && Settings.Setting.preferences.getBoolean("log_provide_console", false);
    }
    
    /** A queue of recent log entries. */
    public static final Queue<LogEntry> recentLogs = new LinkedList<>();
    
    /** Whether disk log has been loaded to memory. */
    public static boolean logLoaded;
    
    /** Writable output stream for the log file. */
    public static FileOutputStream logStream;
    
    /**
     * One log record: html is built in the constructor for display, while toString produces the
     * disk line format that parse reads back.
     */
    public static class LogEntry {
        public final long timeMillis;
        public final int level;
        public final String message;
        public final String html;
        public final Throwable throwable;
        
        public LogEntry(int level, long timeMillis, String message, Throwable throwable) {
            this.timeMillis = timeMillis;
            this.level = level;
            this.message = message;
            
            StringBuilder builder = new StringBuilder();
            // Level 0 is rejected with NullPointerException before any formatting; levels below 0
            // or above 5 fall to the default white.
            if (level == 0) {
                throw new NullPointerException();
            }
            String color;
            switch (level - 1) {
                case 0: color = "#A0A0A0"; break;
                case 1: color = "#A0A0FF"; break;
                case 2: color = "#A0FFA0"; break;
                case 3: color = "#FFFFA0"; break;
                case 4: color = "#FFA0A0"; break;
                default: color = "#FFFFFF";
            }
            
            // The whole entry sits in one font element colored by level; its closing tag is
            // appended only after any stack lines.
            builder.append(String.format("<font color='%s'>%s %s<br />",
                    color, Theme.getInstance().dateTimeFormat.format(timeMillis), message));
            
            if (throwable != null) {
                builder.append(String.format("\t\t\t%s<br />", throwable.getMessage()));
                StackTraceElement[] trace = throwable.getStackTrace();
                // Math.min caps the trace at four frames, so a 10-frame trace adds four indented
                // lines after the throwable's message.
                for (int i = 0; i < Math.min(trace.length, 4); ++i) {
                    builder.append(String.format("\t\t\t%s<br />", trace[i].toString()));
                }
            }
            
            this.html = builder
                    .append("</font>")
                    .toString();
            this.throwable = throwable;
        }
        
        /**
         * Parses a log line as a LogEntry.
         * @param line A line from the log file.
         * @return LogEntry for the line, or null if parsing failed.
         */
        @SuppressWarnings("WeakerAccess")
        public static LogEntry parse(String line) {
            // Lines shorter than 24 characters are rejected, which also keeps substring(23) below
            // in range. The expected layout is what toString writes: level letter at 0, a space,
            // the formatted time at 2 to 20, then a colon and space and the message from 23, which
            // lines up only when the formatted time is 19 characters long.
            if (line.length() >= 24) {
                // Parse level from the first character
                int level;
                // Stack-trace lines written by toString start with a tab, so they fall to default
                // and are dropped on reload; reloaded entries never carry a throwable.
                switch (line.charAt(0)) {
                    case 'V':
                        level = VERBOSE;
                        break;
                    case 'D':
                        level = DEBUG;
                        break;
                    case 'I':
                        level = INFO;
                        break;
                    case 'W':
                        level = WARNING;
                        break;
                    case 'E':
                        level = ERROR;
                        break;
                    default:
                        return null;
                }
                
                // Parse time from characters 2 to 21
                long timeMillis;
                String timeString = line.substring(2, 21);
                try {
                    Date date = Theme.getInstance().dateTimeFormat.parse(timeString);
                    // A parse failure or a null date discards the whole line rather than
                    // substituting a time.
                    if (date == null) {
                        return null;
                    }
                    timeMillis = date.getTime();
                } catch (ParseException error) {
                    return null;
                }
                
                // Parse message from character 23 on
                String message = line.substring(23);
                
                return new LogEntry(level, timeMillis, message, null);
            }
            return null;
        }

        @Override
        public String toString() {
            String initial;
            // Level 1 and every unmatched level both produce V, so a line written for an
            // out-of-range level is read back as VERBOSE.
            switch (level - 1) {
                case 1: initial = "D"; break;
                case 2: initial = "I"; break;
                case 3: initial = "W"; break;
                case 4: initial = "E"; break;
                default: initial = "V";
            }

            String time = Theme.getInstance().dateTimeFormat.format(timeMillis);
            
            if (throwable != null) {
                StringBuilder builder = new StringBuilder()
                        .append(String.format("\t\t\t%s%n", throwable.getMessage()));
                StackTraceElement[] trace = throwable.getStackTrace();
                for (int i = 0; i < Math.min(trace.length, 4); ++i) {
                    builder
                            .append(String.format("\t\t\t%s%n", trace[i].toString()));
                }
                // %n ends the header and each stack line with the platform line separator, so each
                // record ends in a newline and readLine splits records apart again.
                return String.format("%s %s: %s%n", initial, time, message) + builder;
            }
            return String.format("%s %s: %s%n", initial, time, message);
        }
    }

    /** Tag of all log messages. */
    private static final String TAG_PREFIX = "SKYLOG";
    
    /**
     * Each level method writes to logcat first and then calls log(), so the logcat copy exists
     * even when both preference flags are off.
     */
    public static void verbose(String message) {
        Log.v(TAG_PREFIX, message);
        log(VERBOSE, message, null);
    }

    public static void debug(String message) {
        Log.d(TAG_PREFIX, message);
        log(DEBUG, message, null);
    }

    public static void debug(String message, Throwable error) {
        Log.d(TAG_PREFIX, message, error);
        log(DEBUG, message, error);
    }

    /**
     * Formats with the default locale and logs at debug level with no throwable attached.
     */
    public static void debugFormat(String format, Object... args) {
        debug(String.format(format, args));
    }

    public static void info(String message) {
        Log.i(TAG_PREFIX, message);
        log(INFO, message, null);
    }

    public static void info(String message, Throwable error) {
        Log.i(TAG_PREFIX, message, error);
        log(INFO, message, error);
    }

    public static void warning(String message, Throwable error) {
        Log.w(TAG_PREFIX, message, error);
        log(WARNING, message, error);
    }

    public static void error(String message, Throwable error) {
        Log.e(TAG_PREFIX,  message, error);
        log(ERROR, message, error);
    }

    public static void error(String message) {
        Log.e(TAG_PREFIX, message);
        log(ERROR, message, null);
    }

    public static void verbose(String message, Throwable error) {
        Log.v(TAG_PREFIX, message, error);
        log(VERBOSE, message, error);
    }

    /**
     * Constructs a log entry from its arguments and provides it to configured sources.
     * @param level Log level (verbose, debug, info, etc)
     * @param message Log string
     * @param error Error or null
     */
    public static void log(int level, String message, Throwable error) {
        // When writeToDisk is true, the file is loaded once before the first write so the entry
        // written now is not read back and queued twice.
        if (writeToDisk) {
            // Read data from disk log
            if (!logLoaded) {
                // Without a context the load is skipped and logLoaded stays false, so the next
                // call tries again.
                final Context context = App.getContext();
                if (context != null) {
                    BufferedReader reader = null;
                    try {
                        // This throws until the file exists; a missing file has nothing to load.
                        FileInputStream inputStream = context.openFileInput("log.txt");
                        reader = new BufferedReader(new InputStreamReader(inputStream, Charset.forName("UTF-8")));
                        // Entries are queued under the recentLogs lock, dropping the oldest first
                        // so the queue never exceeds 300; a file with 500 parsable lines leaves
                        // its last 300. These entries are queued even when provideConsole is
                        // false.
                        synchronized (recentLogs) {
                            String line;
                            while ((line = reader.readLine()) != null) {
                                LogEntry entry = LogEntry.parse(line);
                                if (entry != null) {
                                    while (recentLogs.size() >= 300) {
                                        recentLogs.remove();
                                    }
                                    recentLogs.add(entry);
                                }
                            }
                            logLoaded = true;
                        }
                    } catch (Exception error1) {
                        Log.e(TAG_PREFIX, "Failed to read log", error1);
                        // A missing file counts as loaded because there is nothing to read; any
                        // other failure leaves logLoaded false so the load is retried on the next
                        // call.
                        logLoaded = error1 instanceof FileNotFoundException;
                    } finally {
                        if (reader != null) {
                            try {
                                reader.close();
                            } catch (IOException ignored1) {
                            }
                        }
                    }
                }
            }
            
            // Write data to disk log
            final LogEntry entry = new LogEntry(level, System.currentTimeMillis(), message, error);
            // Failures here go straight to Log.e instead of through log(), which would re-enter
            // this same path.
            try {
                Context context = App.getContext();
                synchronized (recentLogs) {
                    // The file is opened in append mode once and kept in logStream for later
                    // calls; checking under the lock stops two concurrent first calls from both
                    // opening it.
                    if (context != null && logStream == null) {
                        logStream = context.openFileOutput("log.txt", Context.MODE_APPEND);
                    }
                }
                // With no context the stream stays null and this entry is not written to disk,
                // though logcat already has it.
                if (logStream != null) {
                    logStream.write(entry.toString().getBytes(Charset.forName("UTF-8")));
                }
            } catch (Exception error1) {
                Log.e(TAG_PREFIX, "Failed to write log", error1);
            }
        }
        
        if (provideConsole) {
            // Write data to console
            synchronized (recentLogs) {
                while (recentLogs.size() >= 300) {
                    recentLogs.remove();
                }
                
                // The console copy is a separate LogEntry with its own timestamp, so its time can
                // differ slightly from the one written to disk.
                LogEntry entry = new LogEntry(level, System.currentTimeMillis(), message, error);
                recentLogs.add(entry);
            }
        }
    }
}
