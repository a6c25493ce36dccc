package app.core;

import android.content.Context;

import com.drabemex.base.App;

import java.io.File;

public class CometCache {
    /** Get the file where comet data should be stored, or null without a context. */
    public static File cacheFile() {
        Context context = App.getContext();
        // The system may delete cache-directory files, so the file may vanish.
        return context != null ? new File(context.getCacheDir(), "comets.dat") : null;
    }
}
