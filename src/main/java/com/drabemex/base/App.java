package com.drabemex.base;

import android.app.Application;
import android.content.Context;

import app.core.AppLog;
import app.core.EntryCache;

import java.lang.ref.WeakReference;

/**
 * Entry point for the application. Initializes app-specific components,
 * and maintains pointer to Application context for convenience.
 */
public class App extends Application {
    public static WeakReference<Context> contextRef;

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Application#onCreate()
     */
    @Override public void onCreate() {
        // Assigned before super.onCreate() so that getContext() already returns the application
        // context while the superclass initializes.
        contextRef = new WeakReference<Context> (getApplicationContext());
        super.onCreate();

        // Loads AsyncTask on the UI thread before any background task starts. Any failure is
        // ignored because the preload is optional.
        try {
            // Preload AsyncTask class in UI thread
            Class.forName("android.os.AsyncTask");
        } catch (Throwable ignored) {}

        // Allow up to 25% of heap size to be allocated to cache
        EntryCache.setCacheSize(Runtime.getRuntime().maxMemory() / 4);
    }
    
    /* (non-Javadoc)
     * @see android.app.Application#onLowMemory()
     */
    @Override public void onLowMemory() {
    	super.onLowMemory();
        AppLog.debug("App.onLowMemory()");

        // Drops every cached entry, not only the flare and pass results.
        EntryCache.getInstance().evictAll();
    }

    /**
     * Returns a globally unique Context object.
     * @return Global Context object, or null if not initialized
     */
    public static Context getContext() {
        // Returns null both before onCreate has run and after the referenced context has been
        // collected.
        return contextRef != null ? contextRef.get() : null;
    }
    
    public static boolean twoPane;
}
