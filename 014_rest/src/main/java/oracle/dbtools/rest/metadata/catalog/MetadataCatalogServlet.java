package oracle.dbtools.rest.metadata.catalog;

import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * The catalog of a schema's described resources; not served yet, so only named in the module's list.
 */
@Provides
public class MetadataCatalogServlet {
}
