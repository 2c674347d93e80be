package oracle.dbtools.rest.resource.generator.etag;

import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * The entity tags of resources; not served yet, so only named in the module's list.
 */
@Provides
public class EntityTagGenerator {
}
