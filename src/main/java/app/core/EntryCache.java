/*
 * A process-wide LRU cache whose keys are CacheEntry objects that produce and weigh their own
 * values: on a miss, create asks the key for getValue, and sizeOf charges the result by the key's
 * measure, so the total stays within cacheSize units.
 */
package app.core;

import androidx.collection.LruCache;

public class EntryCache extends LruCache {
    public static int cacheSize = 4 * 1024 * 1024;
    public static EntryCache instance;

    public EntryCache() {
        super(cacheSize);
    }

    public static synchronized EntryCache getInstance() {
        if (instance == null) {
            instance = new EntryCache();
        }
        return instance;
    }

    /**
     * Read only when getInstance first builds the singleton, so calls after that do not resize the
     * existing cache.
     */
    public static void setCacheSize(long bytes) {
        cacheSize = (int)bytes;
    }

    public static abstract class CacheEntry implements EventBus.Topic {
        public abstract Object getValue();
        public abstract int measure(Object value);

        public Object get() {
            synchronized (getClass()) {
                return getInstance().get(this);
            }
        }

    }

    @Override
    public int sizeOf(Object key, Object value) {
        return ((CacheEntry)key).measure(value);
    }

    @Override
    public Object create(Object key) {
        return ((CacheEntry)key).getValue();
    }

    @Override
    public void entryRemoved(boolean evicted, Object key, Object oldValue, Object newValue) {
        // Nothing to clean up when an entry is removed
    }
}
