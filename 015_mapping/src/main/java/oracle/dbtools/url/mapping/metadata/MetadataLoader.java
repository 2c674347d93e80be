package oracle.dbtools.url.mapping.metadata;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;

/**
 * Loads the metadata of a pool's REST services: the schemas enabled for REST, their enabled tables
 * and views, and the handlers of their modules.
 */
public interface MetadataLoader {
    /**
     * @param alias the first segment of a request's path below its pool's, decoded
     * @return the schema enabled for REST that the request is to, or null
     */
    String schema(String alias) throws SQLException;

    /**
     * @return whether the schema's URLs begin below its alias segment (the database's schemas), not
     *         at the pool's path (a pool serving one schema)
     */
    default boolean schemaInPath() {
        // Loaders that serve many schemas keep this default. ConfigMetadataLoader, which serves
        // only its connection's schema, answers false, so no path segment is taken as a schema
        // alias.
        return true;
    }

    /**
     * @return the name of the schema's table or view enabled for REST under the alias, or null
     */
    String object(String schema, String alias) throws SQLException;

    /**
     * @return the handlers of the schema's modules
     */
    List<Handler> handlers(String schema) throws SQLException;

    /**
     * A handler: its module's base path and page size (0 when unset), its template below the base
     * path, its method, the source type naming its generator (such as json/collection), its source,
     * the transport its requests must use (ANY or SECURE, null for ANY), and the source type (URI,
     * HEADER, RESPONSE) of its parameters by name.
     */
    record Handler(String basePath, String template, String method, String sourceType, String source,
            long itemsPerPage, String transport, Map<String, String> parameters) {
    }
}
