package oracle.dbtools.rest.resource.objects.jdbc;

import jakarta.inject.Inject;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.SecureConfiguration;
import oracle.dbtools.conf.oci.OCIConfiguration;
import oracle.dbtools.http.errors.BadRequestException;
import oracle.dbtools.http.errors.Reason;
import oracle.dbtools.http.errors.ServletResponseException;
import oracle.dbtools.ocs.configuration.PoolConfig;
import oracle.dbtools.plugin.api.di.annotations.ApplicationScoped;
import oracle.dbtools.plugin.api.di.annotations.Optional;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.jdbc.JDBCDataSource;
import oracle.dbtools.plugin.api.json.objects.JSONObject;
import oracle.dbtools.plugin.api.json.objects.JSONObjects;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.pagination.PaginationStrategy;
import oracle.dbtools.plugin.api.security.annotations.TransportPolicy;
import oracle.dbtools.rest.RESTfulServicesMessages;
import oracle.dbtools.rest.resource.ResourceIdentifiersProvider;
import oracle.dbtools.rest.resource.jdbc.JDBCResourceDispatcher;
import oracle.dbtools.rest.resource.jdbc.JDBCResourceDispatcher.Resource;
import oracle.dbtools.rest.resource.jdbc.JDBCResourceStatementsProvider;
import oracle.dbtools.rest.resource.pagination.PaginationSettings;
import oracle.dbtools.rest.resource.pagination.impl.PaginationMetadataImpl;
import oracle.dbtools.url.mapping.metadata.MetadataLoader;
import oracle.dbtools.url.mapping.metadata.OrdsMetadataLoader;

/**
 * The tables and views enabled for REST, from the REST metadata of the request's pool (see
 * {@link OrdsMetadataLoader}); their columns from ALL_TAB_COLUMNS, their keys from the primary
 * key. Below the schema's path:
 * {@code <alias>/} is the collection (GET, POST, DELETE with a filter q), {@code <alias>/<key>}
 * a row (GET, PUT, DELETE), {@code <alias>/vectorSearch} the vector search (POST).
 */
@Provides
@ApplicationScoped
public class JDBCTabularResources {
    public static final String VECTOR_SEARCH = "vectorSearch";
    /**
     * Ordered by column_id, which the LinkedHashMap keeps; owner and name are compared as given,
     * with no case folding.
     */
    private static final String COLUMNS = "select column_name, data_type from all_tab_columns"
            + " where owner = ? and table_name = ? order by column_id";

    private final JDBCResourceStatementsProvider statements;
    private final PaginationSettings pagination;
    private final ResourceIdentifiersProvider ids;
    private final JSONObjects json;
    private final Log log;
    private final OCIConfiguration cloud;

    @Inject
    JDBCTabularResources(JDBCResourceStatementsProvider statements, PaginationSettings pagination,
            ResourceIdentifiersProvider ids, JSONObjects json, Log log, @Optional OCIConfiguration cloud) {
        this.statements = statements;
        this.pagination = pagination;
        this.ids = ids;
        this.json = json;
        this.log = log;
        this.cloud = cloud;
    }

    /**
     * @return the REST metadata of the request's pool, read through the connection; null when the
     *         pool is unknown to a cloud configuration holding the metadata
     */
    public MetadataLoader metadata(Connection conn, HttpServletRequest request) {
        // The pool is read from the request attribute named by its class; without a pool or its
        // configuration the route value is null.
        JDBCDataSource pool = (JDBCDataSource) request.getAttribute(JDBCDataSource.class.getName());
        SecureConfiguration conf = pool == null ? null : pool.conf();
        return new OrdsMetadataLoader(log, conn, cloud, conf == null ? null : conf.get(PoolConfig.POOL_ROUTE_VALUE)).get();
    }

    /**
     * @param describedBy the URL of the object's description
     * @return the enabled table or view of the alias, or null
     */
    public JDBCTabularGeneratorMetadata object(MetadataLoader metadata, Connection conn, String schema, String alias,
            String describedBy) throws SQLException {
        // Null when the alias names no enabled object.
        String object = metadata.object(schema, alias);
        if (object == null) {
            return null;
        }
        Map<String, String> columns = new LinkedHashMap<>();
        try (PreparedStatement statement = conn.prepareStatement(COLUMNS)) {
            statement.setString(1, schema);
            statement.setString(2, object);
            try (ResultSet rs = statement.executeQuery()) {
                while (rs.next()) {
                    columns.put(rs.getString(1), rs.getString(2));
                }
            }
        }
        // Keyed by KEY_SEQ because getPrimaryKeys returns rows in column-name order: a key
        // declared (B, A) gives [B, A], not [A, B].
        Map<Integer, String> keys = new TreeMap<>();
        try (ResultSet rs = conn.getMetaData().getPrimaryKeys(null, schema, object)) {
            while (rs.next()) {
                keys.put(rs.getInt("KEY_SEQ"), rs.getString("COLUMN_NAME"));
            }
        }
        // With no primary key this is empty, and a row path then needs an id giving no key values.
        List<String> keyColumns = List.copyOf(keys.values());
        return JDBCTabularGeneratorMetadata.builder().object(schema, object, alias).columns(columns)
                .keyColumns(keyColumns).objectStatementGenerator(statements).editable(true).hasMetadata(true)
                .describedBy(describedBy).includeKeyFields(true).keyFields(keyColumns).build();
    }

    /**
     * @param schemaURL the URL of the schema's path, ending in a slash
     * @param segments  the request's path segments below the schema's, not decoded
     * @return the request's resource, or null when it is to no enabled object or row
     * @throws ServletResponseException 405 when the resource does not answer the method
     */
    public Resource resource(MetadataLoader metadata, Connection conn, String schema, String schemaURL,
            List<String> segments, HttpServletRequest request) throws SQLException, ServletResponseException {
        // Only <alias> and <alias>/<id> are served; any other depth is no resource.
        if (segments.isEmpty() || segments.size() > 2) {
            return null;
        }
        // The alias is decoded for the lookup, but the description URL keeps the segment as
        // requested.
        String alias = JDBCResourceDispatcher.decode(segments.get(0));
        JDBCTabularGeneratorMetadata object = object(metadata, conn, schema, alias, schemaURL + "metadata-catalog/" + segments.get(0) + "/");
        if (object == null) {
            return null;
        }
        // An empty second segment, as in <alias>/, is the collection, like <alias> alone.
        String id = segments.size() == 2 ? segments.get(1) : "";
        String method = request.getMethod();
        if (id.isEmpty()) {
            // Methods match case-sensitively, so anything not listed ends in 405 below.
            switch (method) {
            case "GET":
                // The collection is paged by the configured page size and filtered by q.
                return resource("object/collection", object.modify().filter(filter(request))
                        .pagination(new PaginationMetadataImpl(pagination.pageSize(), PaginationStrategy.ITEM_OFFSET)).build());
            case "POST":
                return resource("object/create", object);
            case "DELETE":
                return resource("object/filterDelete", object.modify().filter(filter(request)).build());
            default:
                break;
            }
        } else if (id.equals(VECTOR_SEARCH) && method.equals("POST")) {
            return resource("object/action;type=vectorSearch", object);
        } else {
            // The id is passed still encoded.
            List<String> key = ids.keyValues(id);
            // A key of the wrong length is no resource, not a bad request.
            if (key.size() != object.keyColumns().size()) {
                return null;
            }
            JDBCTabularGeneratorMetadata row = object.modify().keyValues(key).build();
            switch (method) {
            case "GET":
                return resource("object/item", row);
            case "PUT":
                return resource("object/update", row);
            case "DELETE":
                return resource("object/delete", row);
            default:
                break;
            }
        }
        // Reached by a known collection or row with a method it does not answer.
        throw new ServletResponseException(HttpServletResponse.SC_METHOD_NOT_ALLOWED,
                RESTfulServicesMessages.from("METHOD_NOT_ALLOWED", method).toString());
    }

    /**
     * Every table and view resource allows any transport.
     */
    private static Resource resource(String generator, JDBCTabularGeneratorMetadata metadata) {
        return new Resource(generator, metadata, TransportPolicy.ANY);
    }

    /**
     * @return the filter of the parameter q, or null without one
     * @throws BadRequestException when it is not a JSON object
     */
    private JSONObject filter(HttpServletRequest request) {
        // Without q there is no filter; a q that reads as an array or other non-object, or fails
        // with IllegalArgumentException, is a 400 on q.
        String q = request.getParameter("q");
        if (q == null) {
            return null;
        }
        try {
            if (json.read(q) instanceof JSONObject filter) {
                return filter;
            }
        } catch (IllegalArgumentException e) {
            // reported below
        }
        throw new BadRequestException(new Reason[] {Reason.reason("q", RESTfulServicesMessages.from("INVALID_FILTER"))});
    }
}
