/*
 * Clears the in-memory recent log entries and, when logs are written to disk, restarts log.txt as
 * an empty file.
 */
package ui;

import android.content.Context;
import android.util.Log;
import android.view.View;

import com.drabemex.base.App;

import app.core.AppLog;

import java.io.Closeable;
import java.io.IOException;
import java.util.Queue;

public final class LogClearClickListener implements View.OnClickListener {
    public static final LogClearClickListener INSTANCE = new LogClearClickListener();

    @Override
    public final void onClick(View view) {
        Queue<AppLog.LogEntry> entries = AppLog.recentLogs;
        // Clearing happens under the queue's own lock, so it does not interleave with other code
        // holding that lock.
        synchronized(entries) {
            entries.clear();
        }
        // Any exception while closing or reopening the file is logged under the HABOVE tag instead
        // of leaving the click handler.
        try {
            if (AppLog.writeToDisk) {
                Closeable stream = AppLog.logStream;
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (IOException ignored) {
                    }
                }
                Context context = App.getContext();
                if (context != null) {
                    // MODE_PRIVATE without append truncates log.txt, discarding earlier content.
                    AppLog.logStream = context.openFileOutput("log.txt", Context.MODE_PRIVATE);
                }
            }
        } catch (Exception e) {
            Log.e("HABOVE", "Failed to write log", e);
        }

    }
}
