package oracle.dbtools.rest.versioning;

import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * The versioned APIs of each kind of schema; not served yet, so only named in the module's list.
 */
@Provides
public class APIDescriptionConnectionSchemaTypePatterns {
}
