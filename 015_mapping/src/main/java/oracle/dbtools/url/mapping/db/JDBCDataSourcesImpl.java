/*
 * Implements JDBCDataSources by walking the JDBCDataSourceLoaders in the order Services returns
 * them and returning the first data source any of them finds for the URI.
 */
package oracle.dbtools.url.mapping.db;

import jakarta.inject.Inject;

import java.net.URI;

import oracle.dbtools.common.di.Services;
import oracle.dbtools.plugin.api.di.annotations.ApplicationScoped;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.jdbc.JDBCDataSource;
import oracle.dbtools.plugin.api.jdbc.JDBCDataSources;
import oracle.dbtools.url.mapping.tenant.TenantMappingIdentifier;

/**
 * Asks the {@link JDBCDataSourceLoader}s, the highest priority first, for the data source of a URL.
 */
@Provides(JDBCDataSources.class)
@ApplicationScoped
public class JDBCDataSourcesImpl implements JDBCDataSources {
    private final Services services;

    @Inject
    JDBCDataSourcesImpl(Services services) {
        this.services = services;
    }

    @Override
    public JDBCDataSource dataSource(URI uri) {
        for (JDBCDataSourceLoader loader : services.acquireAll(JDBCDataSourceLoader.class)) {
            // An empty Optional from a loader means it does not serve the URI, and the loop moves
            // on to the next loader.
            JDBCDataSource dataSource = loader.dataSource(TenantMappingIdentifier.ofURI(uri)).orElse(null);
            if (dataSource != null) {
                return dataSource;
            }
        }
        // Returns null, not an exception, when no loader serves the URI or none is registered;
        // callers must check for it.
        return null;
    }
}
