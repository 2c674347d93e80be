package oracle.dbtools.rest.resource.privileges.cache;

import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Keeps the privileges of resources between requests; not served yet, so only named in the module's list.
 */
@Provides
public class CachedPrivilegeMappings {
}
