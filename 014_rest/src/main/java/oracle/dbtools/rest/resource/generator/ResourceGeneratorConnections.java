package oracle.dbtools.rest.resource.generator;

import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * The connections of resource generators: each generator is built for one request, its statements
 * on that request's connection (see {@link ResourceGeneratorsProvider}), so nothing is kept here.
 */
@Provides
public class ResourceGeneratorConnections {
}
