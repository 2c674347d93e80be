package oracle.dbtools.rest.resource.privileges.jdbc;

import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * The privileges that protect resources; not served yet, so only named in the module's list.
 */
@Provides
public class JDBCPrivilegeMappings {
}
