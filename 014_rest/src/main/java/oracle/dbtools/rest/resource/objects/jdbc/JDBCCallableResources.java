package oracle.dbtools.rest.resource.objects.jdbc;

import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * The PL/SQL procedures and functions enabled for REST; not served yet, so only named in the module's list.
 */
@Provides
public class JDBCCallableResources {
}
