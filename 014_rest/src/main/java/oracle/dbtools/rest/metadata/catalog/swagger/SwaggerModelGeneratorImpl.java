package oracle.dbtools.rest.metadata.catalog.swagger;

import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Writes the OpenAPI documents of resource modules; not served yet, so only named in the module's list.
 */
@Provides
public class SwaggerModelGeneratorImpl {
}
