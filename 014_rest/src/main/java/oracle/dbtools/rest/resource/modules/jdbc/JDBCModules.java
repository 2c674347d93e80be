package oracle.dbtools.rest.resource.modules.jdbc;

import jakarta.inject.Inject;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.http.errors.ServletResponseException;
import oracle.dbtools.plugin.api.di.annotations.ApplicationScoped;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.pagination.PaginationStrategy;
import oracle.dbtools.plugin.api.security.annotations.TransportPolicy;
import oracle.dbtools.rest.RESTfulServicesMessages;
import oracle.dbtools.rest.requests.RequestParametersProvider;
import oracle.dbtools.rest.resource.generator.json.JDBCResourceGeneratorMetadata;
import oracle.dbtools.rest.resource.jdbc.JDBCResourceDispatcher.Resource;
import oracle.dbtools.rest.resource.modules.ResourceHandlerContent;
import oracle.dbtools.rest.resource.modules.ResourceModulePatterns;
import oracle.dbtools.rest.resource.pagination.impl.PaginationMetadataImpl;

/**
 * The resource modules of a schema, from the tables ORDS_MODULES (a base path, the page size of
 * its collections, the transport its requests must use: ANY or SECURE), ORDS_TEMPLATES (a URI
 * template below the base path) and ORDS_HANDLERS (a method, a source type naming the generator,
 * such as json/collection, and the source, a query) of ORDS_METADATA.
 */
@Provides
@ApplicationScoped
public class JDBCModules {
    private static final String HANDLERS = "select m.uri_prefix, t.uri_template, h.method, h.source_type, h.source,"
            + " m.items_per_page, m.transport from ords_metadata.ords_modules m"
            + " join ords_metadata.ords_templates t on t.module_id = m.id"
            + " join ords_metadata.ords_handlers h on h.template_id = t.id where m.parsing_schema = ?";
    /** The source types whose handler answers one row, so their queries are not paged */
    private static final Set<String> ITEMS = Set.of("json/item", "json/query;type=single");

    private final ResourceModulePatterns patterns;

    @Inject
    JDBCModules(ResourceModulePatterns patterns) {
        this.patterns = patterns;
    }

    /**
     * @param path the request's path below its schema's, decoded
     * @return the handler of the request's method of the most specific pattern matching the path,
     *         the values of its template kept on the request; null when no pattern matches
     * @throws ServletResponseException 405 when the pattern has no handler of the method
     */
    public Resource resource(Connection conn, String schema, String path, HttpServletRequest request)
            throws SQLException, ServletResponseException {
        String best = null;
        Map<String, String> values = null;
        Resource handler = null;
        try (PreparedStatement statement = conn.prepareStatement(HANDLERS)) {
            statement.setString(1, schema);
            try (ResultSet rs = statement.executeQuery()) {
                while (rs.next()) {
                    String pattern = patterns.pattern(rs.getString(1), rs.getString(2));
                    Map<String, String> match = patterns.match(pattern, path);
                    if (match != null && (best == null || patterns.literals(pattern) > patterns.literals(best))) {
                        best = pattern;
                        values = match;
                        handler = null;
                    }
                    if (pattern.equals(best) && handler == null && request.getMethod().equalsIgnoreCase(rs.getString(3))) {
                        handler = handler(rs.getString(4), rs.getString(5), rs.getLong(6), rs.getString(7));
                    }
                }
            }
        }
        if (best != null && handler == null) {
            throw new ServletResponseException(HttpServletResponse.SC_METHOD_NOT_ALLOWED,
                    RESTfulServicesMessages.from("METHOD_NOT_ALLOWED", request.getMethod()).toString());
        }
        request.setAttribute(RequestParametersProvider.TEMPLATE_VALUES, values);
        return handler;
    }

    private static Resource handler(String sourceType, String source, long pageSize, String transport) {
        boolean item = ITEMS.contains(sourceType);
        return new Resource(sourceType, JDBCResourceGeneratorMetadata.builderForJDBC()
                .content(ResourceHandlerContent.sql(source))
                .pagination(new PaginationMetadataImpl(item ? 0 : pageSize,
                        item ? PaginationStrategy.NOT_PAGINATED : PaginationStrategy.ITEM_OFFSET))
                .build(), transport == null ? TransportPolicy.ANY : TransportPolicy.valueOf(transport.toUpperCase(Locale.ROOT)));
    }
}
