package oracle.dbtools.rest.resource.generator;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.sql.Connection;
import java.util.Map;

import oracle.dbtools.common.di.Services;
import oracle.dbtools.plugin.api.di.annotations.ApplicationScoped;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.rest.resource.jdbc.JDBCResources;
import oracle.dbtools.rest.resource.jdbc.JDBCResourcesProvider;
import oracle.dbtools.rest.script.SQLDependencies;

/**
 * Finds the generator of a resource by the name it is registered under (its jakarta.inject.Named),
 * such as json/collection or object/action;type=vectorSearch.
 */
@Provides
@ApplicationScoped
public class ResourceGeneratorsProvider {
    private final Services services;

    @Inject
    ResourceGeneratorsProvider(Services services) {
        this.services = services;
    }

    /**
     * @return a new generator of the name for one request, its statements on the request's
     *         connection
     * @throws IllegalStateException when no generator has the name
     */
    public ResourceGenerator generator(String name, Connection connection) {
        // Every registered class is scanned on each call; the first whose Named value matches
        // wins, and a class without Named is never chosen.
        for (Class<?> type : services.providers(ResourceGenerator.class)) {
            Named named = type.getAnnotation(Named.class);
            if (named != null && named.value().equals(name)) {
                // The request's connection is the only binding given to both dependencies, so the
                // generator's statements run on it.
                Map<Class<?>, Object> request = Map.of(Connection.class, connection);
                // Each call builds new dependencies and a new generator; nothing is kept between
                // calls.
                return (ResourceGenerator) services.newInstance(type,
                        Map.of(SQLDependencies.class, services.newInstance(SQLDependencies.class, request),
                                JDBCResources.class, services.newInstance(JDBCResourcesProvider.class, request)));
            }
        }
        throw new IllegalStateException("No resource generator is named " + name);
    }
}
