package oracle.dbtools.url.mapping.metadata;

import io.swagger.v3.oas.models.OpenAPI;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import oracle.dbtools.ocs.configuration.ApiSpec;
import oracle.dbtools.ocs.configuration.AutoApiSpec;
import oracle.dbtools.ocs.configuration.PoolConfig;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * Loads the REST services' metadata from a pool's cloud configuration. The pool serves one schema,
 * its connection's, at the pool's path: each apiSpecs entry is a module whose base path is the URL
 * of its server (none: the pool's path), each of its paths a template, each operation a handler
 * whose x-dbtools-operation gives its source type, source and parameters; each autoApiSpecs entry
 * is a table or view served under its alias (by default its name in lower case).
 */
public class ConfigMetadataLoader implements MetadataLoader {
    private final Log log;
    private final Connection connection;
    private final PoolConfig poolConfig;
    /**
     * Read from the connection on first use and then kept, so the loader answers one schema for
     * its whole life.
     */
    private String schema;

    public ConfigMetadataLoader(Log log, Connection connection, PoolConfig poolConfig) {
        this.log = log;
        this.connection = connection;
        this.poolConfig = poolConfig;
    }

    /**
     * @return the schema of the connection the loader was made with, whatever the alias
     */
    @Override
    public String schema(String alias) throws SQLException {
        if (schema == null) {
            schema = connection.getSchema();
        }
        return schema;
    }

    @Override
    public boolean schemaInPath() {
        // URLs start at the pool's path, so no alias segment names the schema.
        return false;
    }

    @Override
    public String object(String schema, String alias) {
        // A pool without autoApiSpecs serves no objects, and every alias gives null.
        for (AutoApiSpec spec : poolConfig.getAutoApiSpecs() == null ? List.<AutoApiSpec>of() : poolConfig.getAutoApiSpecs()) {
            String name = spec.getDatabaseObjectName();
            // An explicit alias replaces the lower-cased name entirely. With alias "emp", the
            // object EMPLOYEES is not reached as "employees".
            if (alias.equals(spec.getAlias() != null ? spec.getAlias() : name.toLowerCase(Locale.ROOT))) {
                return name;
            }
        }
        return null;
    }

    @Override
    public List<Handler> handlers(String schema) {
        List<Handler> handlers = new ArrayList<>();
        for (ApiSpec spec : poolConfig.getApiSpecs() == null ? List.<ApiSpec>of() : poolConfig.getApiSpecs()) {
            OpenAPI api = spec.getOpenAPI();
            // Only the first server's URL counts. With no servers the base path is empty, which is
            // the pool's path.
            String basePath = api.getServers() == null || api.getServers().isEmpty() ? "" : api.getServers().get(0).getUrl();
            // The page size applies to every operation of the spec. A missing or non-numeric
            // itemsPerPage gives 0, meaning unset.
            long itemsPerPage = extension(api.getExtensions(), "x-dbtools-properties").get("itemsPerPage") instanceof Number n
                    ? n.longValue() : 0;
            api.getPaths().forEach((path, item) -> item.readOperationsMap().forEach((method, operation) -> {
                Map<?, ?> handler = extension(operation.getExtensions(), "x-dbtools-operation");
                Map<String, String> parameters = new LinkedHashMap<>();
                // Parameters keep the order they are listed in. A repeated name keeps its first
                // position but takes the last source type.
                if (handler.get("parameters") instanceof List<?> list) {
                    for (Object parameter : list) {
                        parameters.put((String) ((Map<?, ?>) parameter).get("name"), (String) ((Map<?, ?>) parameter).get("sourceType"));
                    }
                }
                // Transport is null here, which the Handler record reads as ANY.
                handlers.add(new Handler(basePath, path, method.name(), (String) handler.get("sourceType"),
                        (String) handler.get("source"), itemsPerPage, null, parameters));
            }));
        }
        return handlers;
    }

    private static Map<?, ?> extension(Map<String, Object> extensions, String name) {
        // A missing extension, or one that is not an object, reads as an empty map, so later
        // lookups answer null instead of failing.
        return extensions != null && extensions.get(name) instanceof Map<?, ?> map ? map : Map.of();
    }
}
