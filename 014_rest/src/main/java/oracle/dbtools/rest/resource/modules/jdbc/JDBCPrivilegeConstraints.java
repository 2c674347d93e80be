package oracle.dbtools.rest.resource.modules.jdbc;

import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * The privileges that protect modules; not served yet, so only named in the module's list.
 */
@Provides
public class JDBCPrivilegeConstraints {
}
