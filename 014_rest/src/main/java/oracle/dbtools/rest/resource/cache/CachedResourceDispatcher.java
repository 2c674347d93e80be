package oracle.dbtools.rest.resource.cache;

import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Keeps the resources of schemas between requests; not served yet, so only named in the module's list.
 */
@Provides
public class CachedResourceDispatcher {
}
