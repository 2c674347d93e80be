package oracle.dbtools.rest.metadata.catalog.swagger;

import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * The OpenAPI documents of a schema's modules; not served yet, so only named in the module's list.
 */
@Provides
public class SwaggerCatalogItemsServlet {
}
