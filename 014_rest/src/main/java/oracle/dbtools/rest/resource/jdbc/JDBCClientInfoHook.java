package oracle.dbtools.rest.resource.jdbc;

import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Gives the database the client's details for each request; not served yet, so only named in the module's list.
 */
@Provides
public class JDBCClientInfoHook {
}
