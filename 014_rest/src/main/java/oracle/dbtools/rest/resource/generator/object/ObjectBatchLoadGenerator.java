package oracle.dbtools.rest.resource.generator.object;

import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Loads many rows into a table at once; not served yet, so only named in the module's list.
 */
@Provides
public class ObjectBatchLoadGenerator {
}
