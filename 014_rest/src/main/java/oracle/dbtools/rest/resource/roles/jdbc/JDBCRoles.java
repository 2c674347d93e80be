package oracle.dbtools.rest.resource.roles.jdbc;

import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * The roles of a schema; not served yet, so only named in the module's list.
 */
@Provides
public class JDBCRoles {
}
