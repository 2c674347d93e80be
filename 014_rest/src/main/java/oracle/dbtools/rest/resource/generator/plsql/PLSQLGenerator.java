package oracle.dbtools.rest.resource.generator.plsql;

import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * A handler whose source is a PL/SQL block; not served yet, so only named in the module's list.
 */
@Provides
public class PLSQLGenerator {
}
