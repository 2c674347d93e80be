package oracle.dbtools.url.mapping.metadata;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import oracle.dbtools.common.config.db.ConfiguredPoolDataSourceImpl;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * Loads the REST services' metadata from the database, through the request's connection: from the
 * tables DBA_ORDS_SCHEMAS (a schema whose status is ENABLED, reached by its name in any case),
 * ENABLED_OBJECTS (an object of the schema whose status is ENABLED, reached by its alias, else its
 * name in lower case), ORDS_MODULES (a base path, the page size of its collections, the transport
 * its requests must use), ORDS_TEMPLATES (a URI template below the base path) and ORDS_HANDLERS (a
 * method, a source type, the source) of ORDS_METADATA.
 */
public class DbMetadataLoader implements MetadataLoader {
    /**
     * An object is reached by its alias, or by its lower-cased name only when it has no alias, the
     * same rule ConfigMetadataLoader applies.
     */
    private static final String OBJECT = "select object_name from ords_metadata.enabled_objects"
            + " where parsing_schema = ? and coalesce(object_alias, lower(object_name)) = ? and status = 'ENABLED'";
    /**
     * These are inner joins: a module without templates, or a template without handlers, yields no
     * rows.
     */
    private static final String HANDLERS = "select m.uri_prefix, t.uri_template, h.method, h.source_type, h.source,"
            + " m.items_per_page, m.transport from ords_metadata.ords_modules m"
            + " join ords_metadata.ords_templates t on t.module_id = m.id"
            + " join ords_metadata.ords_handlers h on h.template_id = t.id where m.parsing_schema = ?";

    private final Log log;
    private final Connection connection;

    public DbMetadataLoader(Log log, Connection connection) {
        this.log = log;
        this.connection = connection;
    }

    @Override
    public String schema(String alias) throws SQLException {
        // The query is bound to the alias as its only parameter.
        return first(ConfiguredPoolDataSourceImpl.ENABLED_SCHEMA, alias);
    }

    @Override
    public String object(String schema, String alias) throws SQLException {
        return first(OBJECT, schema, alias);
    }

    @Override
    public List<Handler> handlers(String schema) throws SQLException {
        List<Handler> handlers = new ArrayList<>();
        try (PreparedStatement statement = connection.prepareStatement(HANDLERS)) {
            statement.setString(1, schema);
            try (ResultSet rs = statement.executeQuery()) {
                while (rs.next()) {
                    // getLong answers 0 for a null items_per_page, which matches the record's
                    // unset page size. Parameters are left empty.
                    handlers.add(new Handler(rs.getString(1), rs.getString(2), rs.getString(3), rs.getString(4),
                            rs.getString(5), rs.getLong(6), rs.getString(7), Map.of()));
                }
            }
        }
        return handlers;
    }

    private String first(String sql, String... values) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                statement.setString(i + 1, values[i]);
            }
            try (ResultSet rs = statement.executeQuery()) {
                // Only the first row counts, and no row gives null.
                return rs.next() ? rs.getString(1) : null;
            }
        }
    }
}
