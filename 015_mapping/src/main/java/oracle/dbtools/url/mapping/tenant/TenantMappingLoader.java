package oracle.dbtools.url.mapping.tenant;

import java.io.IOException;
import java.util.Optional;

/**
 * Finds the tenant of an identifier; the container orders the loaders by priority.
 */
public interface TenantMappingLoader {
    /**
     * Empty when this loader does not know the identifier, so a lower-priority loader can try.
     */
    Optional<TenantMapping> load(TenantMappingIdentifier id) throws IOException;
}
