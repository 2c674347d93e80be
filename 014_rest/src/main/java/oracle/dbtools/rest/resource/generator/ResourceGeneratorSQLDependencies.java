package oracle.dbtools.rest.resource.generator;

import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * What the SQL of generators shares beyond a request; not served yet, so only named in the module's list.
 */
@Provides
public class ResourceGeneratorSQLDependencies {
}
