/*
 * Keeps one fixed entry limit per named cache and turns it into a Caffeine builder; callers finish
 * and build the cache themselves.
 */
package oracle.dbtools.cache;

import com.github.benmanes.caffeine.cache.Caffeine;

import oracle.dbtools.plugin.api.di.annotations.ApplicationScoped;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * How each of the program's caches is built.
 */
@Provides
@ApplicationScoped
public class CacheConfigurations {
    /**
     * Static, so every call to cryptoKeys returns this same configuration; Caffeine evicts entries
     * once the cache grows past 1000.
     */
    private static final CacheConfiguration CRYPTO_KEYS = new CacheConfiguration(1000);

    /**
     * @return the cache of the schemas' crypto keys
     */
    public CacheConfiguration cryptoKeys() {
        return CRYPTO_KEYS;
    }

    public static final class CacheConfiguration {
        private final long maximumSize;

        private CacheConfiguration(long maximumSize) {
            this.maximumSize = maximumSize;
        }

        /**
         * Returns a new builder on each call, so settings one caller adds never reach another
         * caller's cache.
         */
        public Caffeine<Object, Object> caffeineCacheBuilder() {
            return Caffeine.newBuilder().maximumSize(maximumSize);
        }
    }
}
