package app.cache;

import java.util.concurrent.TimeUnit;

/**
 * Configuration for cache fetch operations.
 */
public final class CacheConfig {

    /**
     * Configuration for a particular cache fetch operation.
     */
    public static class CacheOptions {
        public final CachePolicy policy;
        public final long maxAgeMillis;

        /** Always null; the unit passed to the constructor is ignored. */
        public final TimeUnit timeUnit;
        public final boolean allowStale;

        /**
         * maxAgeMillis is stored as given, in milliseconds; the timeUnit argument never converts
         * it.
         */
        public CacheOptions(CachePolicy policy, long maxAgeMillis, TimeUnit timeUnit, boolean allowStale) {
            this.policy = policy;
            this.maxAgeMillis = maxAgeMillis;
            this.timeUnit = null;
            this.allowStale = allowStale;
        }
    }

    /**
     * How to fetch values from the cache.
     */
    public enum CachePolicy {
        CACHE_ONLY,
        NETWORK_ONLY,
        CACHE_FIRST,
        NETWORK_FIRST
    }

    /**
     * Default options always go to the network, with zero max age and no stale values.
     */
    public static final CacheOptions defaultOptions = new CacheOptions(CachePolicy.NETWORK_ONLY, 0, null, false);
}
