/*
 * Builds a single Dependencies from the injected services when it is constructed. It then gives
 * that same instance to every collection or item builder it creates. Each call to collection() or
 * item() returns a new builder, so one caller's settings stay separate from another's.
 */
package oracle.dbtools.rest.resource.jdbc;

import jakarta.inject.Inject;

import oracle.dbtools.json.JSONProvider;
import oracle.dbtools.plugin.api.di.annotations.ApplicationScoped;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.pagination.Pagination;
import oracle.dbtools.rest.resource.ResourceIdentifiersProvider;

@Provides(JDBCCollectionResources.class)
@ApplicationScoped
public class JDBCCollectionResourcesProvider implements JDBCCollectionResources {
    private final Dependencies deps;

    @Inject
    JDBCCollectionResourcesProvider(ResourceIdentifiersProvider ids, JSONProvider json, ResultSets resultSets,
            Pagination pagination) {
        this.deps = new Dependencies(ids, json, resultSets, pagination);
    }

    @Override
    public JDBCCollectionResource.Builder collection() {
        return new JDBCCollectionResourceImpl.Builder(deps);
    }

    @Override
    public JDBCItemResource.Builder item() {
        // A fresh builder each time, because a builder's settings stay mutable until build() and a
        // shared one would mix callers' settings.
        return new JDBCItemResourceImpl.Builder(deps);
    }
}
