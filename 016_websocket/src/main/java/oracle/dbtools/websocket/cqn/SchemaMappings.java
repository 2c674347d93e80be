/*
 * Maps each data-source URI to its QueryRegistrations, creating the registry on first request. The
 * registry is cleaned up when its mapping is invalidated or the application shuts down. The schema
 * alias is the last path segment of the URI.
 */
package oracle.dbtools.websocket.cqn;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import jakarta.inject.Inject;

import java.net.URI;
import java.util.Objects;
import java.util.concurrent.ExecutionException;
import java.util.function.Consumer;

import oracle.dbtools.plugin.api.Lifecycle;
import oracle.dbtools.plugin.api.di.annotations.ApplicationScoped;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.jdbc.JDBCDataSource;
import oracle.dbtools.plugin.api.jdbc.JDBCDataSources;
import oracle.dbtools.plugin.api.logging.Log;

@Provides({SchemaMappings.class, Lifecycle.class})
@ApplicationScoped
public class SchemaMappings implements Lifecycle {

	private final Log log;
	private final LoadingCache<URI, QueryRegistrations> activeSchemas;

	@Inject
	SchemaMappings(final Log log, CQNPullRegistration registrar, final JDBCDataSources dataSources) {
		this.log = log;

		this.activeSchemas = CacheBuilder.newBuilder()
				.initialCapacity(10)
				.removalListener((notification) -> {
					// Runs on explicit invalidation and on shutdown's invalidateAll, deregistering
					// every query of that schema.
					QueryRegistrations registers = (QueryRegistrations) notification.getValue();
					registers.cleanUp();
				})
				.build(new CacheLoader<URI, QueryRegistrations>() {
					@Override
					public QueryRegistrations load(URI mapUri) {
						var mapUriStr = mapUri.toString();
						int lastSlash = mapUriStr.lastIndexOf('/');

						// For a URI ending in /hr the alias is hr; QueryRegistrations later passes
						// that alias to getConnectionByAlias.
						String schemaAlias = lastSlash == -1 ? "" : mapUriStr.substring(lastSlash + 1);

						JDBCDataSource dataSource = dataSources.dataSource(mapUri);
						// A URI with no data source fails the load here rather than producing a
						// registry that cannot connect.
						Objects.requireNonNull(dataSource);
						return new QueryRegistrations(schemaAlias, dataSource, log, registrar,
								new EmptyListener());
					}
				});
	}

	public final QueryRegistrations getActiveQueries(URI mapUri) throws IllegalArgumentException {
		try {
			return this.activeSchemas.get(mapUri);
		} catch (ExecutionException e) {
			log.severe(mapUri.toString() + " :: QueryCache could not be fetched!");
			throw new IllegalArgumentException(e);
		}
	}

	public final void invalidate(URI mapUri) {
		this.activeSchemas.invalidate(mapUri);
	}

	public void startup() {}

	public void shutdown() {
		// makes sure each registrations get cleanedUp
		this.activeSchemas.invalidateAll();
	}

	protected class EmptyListener implements Consumer<String> {

		@Override
		public void accept(String schema) {
			// Only logs; called each time a waiting query of this schema is deregistered.
			log.info("unsubscribed schema:: " + schema);
		}
	}
}
