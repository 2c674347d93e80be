/*
 * Each call builds an independent, unbounded cache backed by its own ConcurrentHashMap and the
 * given loader; entries are never evicted, only replaced or removed by refresh.
 */
package oracle.dbtools.url.mapping.tenant;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import oracle.dbtools.plugin.api.di.annotations.ApplicationScoped;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Caches in memory, for as long as the program runs.
 */
@Provides
@ApplicationScoped
public class TenantMappingCacheFactoryImpl implements TenantMappingCacheFactory {

    @Override
    public <K, V> TenantMappingCache<K, V> getTenantMappingCache(Function<Object, Optional<V>> loader) {
        // Only loaded mappings are stored; ConcurrentHashMap rejects null values, so an empty
        // result is never kept and is loaded again on the next lookup.
        Map<K, V> kept = new ConcurrentHashMap<>();
        return new TenantMappingCache<>() {
            @Override
            public Optional<V> mapping(K key, boolean load) {
                V mapping = kept.get(key);
                if (mapping == null && load) {
                    // The loader runs outside any lock, so two threads missing the same key can
                    // both load it; putIfAbsent makes both return whichever value was stored
                    // first, and the other is discarded.
                    mapping = loader.apply(key).map(loaded -> {
                        V earlier = kept.putIfAbsent(key, loaded);
                        return earlier != null ? earlier : loaded;
                    }).orElse(null);
                }
                return Optional.ofNullable(mapping);
            }

            @Override
            public Optional<V> refresh(K key, V existing) {
                Optional<V> loaded = loader.apply(key);
                // Ignores existing and always overwrites; an empty load removes the key, so a
                // stale mapping is not served afterwards.
                loaded.ifPresentOrElse(mapping -> kept.put(key, mapping), () -> kept.remove(key));
                return loaded;
            }
        };
    }
}
