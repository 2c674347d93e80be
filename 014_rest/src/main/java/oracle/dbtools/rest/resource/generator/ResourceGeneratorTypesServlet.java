package oracle.dbtools.rest.resource.generator;

import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Lists the kinds of resource generators; not served yet, so only named in the module's list.
 */
@Provides
public class ResourceGeneratorTypesServlet {
}
