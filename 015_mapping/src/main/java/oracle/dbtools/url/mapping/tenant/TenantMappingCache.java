package oracle.dbtools.url.mapping.tenant;

import java.io.IOException;
import java.util.Optional;

/**
 * Mappings kept by key once loaded; a key that loads none is asked again the next time.
 */
public interface TenantMappingCache<K, V> {
    /**
     * @param load whether to load the mapping when none is kept
     */
    Optional<V> mapping(K key, boolean load) throws IOException;

    /**
     * Loads the key's mapping again, in place of the existing one.
     *
     * @return the mapping now kept, empty when none loads
     */
    Optional<V> refresh(K key, V existing);
}
