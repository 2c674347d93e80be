package oracle.dbtools.rest.resource.generator.object;

import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Runs a PL/SQL procedure or function; not served yet, so only named in the module's list.
 */
@Provides
public class ObjectExecuteGenerator {
}
