package oracle.dbtools.rest.resource.cache;

import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * The caches of each schema's resources; not served yet, so only named in the module's list.
 */
@Provides
public class SchemaCaches {
}
