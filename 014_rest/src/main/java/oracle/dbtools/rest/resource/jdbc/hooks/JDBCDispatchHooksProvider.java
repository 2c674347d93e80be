package oracle.dbtools.rest.resource.jdbc.hooks;

import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Dispatch hooks that run SQL; not served yet, so only named in the module's list.
 */
@Provides
public class JDBCDispatchHooksProvider {
}
