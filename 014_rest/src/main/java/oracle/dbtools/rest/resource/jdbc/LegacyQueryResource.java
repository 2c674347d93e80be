package oracle.dbtools.rest.resource.jdbc;

import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Collections in the earlier format; not served yet, so only named in the module's list.
 */
@Provides
public class LegacyQueryResource {
}
