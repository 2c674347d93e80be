package oracle.dbtools.rest.resource.modules.jdbc;

import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * The resources of a module, one at a time; not served yet, so only named in the module's list.
 */
@Provides
public class JDBCModuleResources {
}
