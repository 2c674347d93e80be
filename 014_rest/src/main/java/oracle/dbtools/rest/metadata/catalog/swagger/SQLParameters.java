package oracle.dbtools.rest.metadata.catalog.swagger;

import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * The parameters of a handler's query in its OpenAPI document; not served yet, so only named in the module's list.
 */
@Provides
public class SQLParameters {
}
