package oracle.dbtools.url.mapping.tenant;

import java.util.Optional;
import java.util.function.Function;

/**
 * The loader takes Object, so it accepts keys of any type.
 */
public interface TenantMappingCacheFactory {
    /**
     * @param loader loads a key's mapping
     */
    <K, V> TenantMappingCache<K, V> getTenantMappingCache(Function<Object, Optional<V>> loader);
}
