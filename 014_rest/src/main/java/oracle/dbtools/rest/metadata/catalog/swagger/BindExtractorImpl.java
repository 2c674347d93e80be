package oracle.dbtools.rest.metadata.catalog.swagger;

import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Finds the binds of a handler's query for its OpenAPI parameters; not served yet, so only named in the module's list.
 */
@Provides
public class BindExtractorImpl {
}
