package oracle.dbtools.rest.resource.modules.jdbc;

import jakarta.inject.Inject;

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
import oracle.dbtools.url.mapping.metadata.MetadataLoader;
import oracle.dbtools.url.mapping.metadata.MetadataLoader.Handler;

/**
 * The resource modules of a schema, from the pool's REST metadata (see {@link MetadataLoader}): a
 * module's base path and the page size of its collections, a URI template below the base path, and
 * a handler's method, source type naming the generator (such as json/collection), source (a query)
 * and the transport its requests must use (ANY or SECURE).
 */
@Provides
@ApplicationScoped
public class JDBCModules {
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
    public Resource resource(MetadataLoader metadata, String schema, String path, HttpServletRequest request)
            throws SQLException, ServletResponseException {
        // Stays null until some pattern matches; values and handler follow it.
        String best = null;
        Map<String, String> values = null;
        Handler handler = null;
        for (Handler candidate : metadata.handlers(schema)) {
            String pattern = patterns.pattern(candidate.basePath(), candidate.template());
            Map<String, String> match = patterns.match(pattern, path);
            // Only a strictly more specific pattern replaces the best, so of two equally specific
            // matches the first listed wins.
            if (match != null && (best == null || patterns.literals(pattern) > patterns.literals(best))) {
                best = pattern;
                values = match;
                // Drops any handler found for a less specific pattern.
                handler = null;
            }
            // Only handlers of the best pattern count, and the first with the method is kept; the
            // method is compared ignoring case.
            if (pattern.equals(best) && handler == null && request.getMethod().equalsIgnoreCase(candidate.method())) {
                handler = candidate;
            }
        }
        // The path matched, but no handler takes the method.
        if (best != null && handler == null) {
            throw new ServletResponseException(HttpServletResponse.SC_METHOD_NOT_ALLOWED,
                    RESTfulServicesMessages.from("METHOD_NOT_ALLOWED", request.getMethod()).toString());
        }
        // Set to null when nothing matched. Later puts still show through the attribute, which
        // holds this same map.
        request.setAttribute(RequestParametersProvider.TEMPLATE_VALUES, values);
        if (handler == null) {
            return null;
        }
        // A HEADER parameter takes the request header of its name, null when absent, replacing a
        // template value of that name.
        for (Map.Entry<String, String> parameter : handler.parameters().entrySet()) {
            if ("HEADER".equalsIgnoreCase(parameter.getValue())) {
                values.put(parameter.getKey(), request.getHeader(parameter.getKey()));
            }
        }
        return handler(handler.sourceType(), handler.source(), handler.itemsPerPage(), handler.transport());
    }

    /**
     * Item types get limit 0 and no paging; others page by the handler's items per page. A null
     * transport means ANY; otherwise it must name a policy in any case, upper-cased without the
     * default locale.
     */
    private static Resource handler(String sourceType, String source, long pageSize, String transport) {
        boolean item = ITEMS.contains(sourceType);
        return new Resource(sourceType, JDBCResourceGeneratorMetadata.builderForJDBC()
                .content(ResourceHandlerContent.sql(source))
                .pagination(new PaginationMetadataImpl(item ? 0 : pageSize,
                        item ? PaginationStrategy.NOT_PAGINATED : PaginationStrategy.ITEM_OFFSET))
                .build(), transport == null ? TransportPolicy.ANY : TransportPolicy.valueOf(transport.toUpperCase(Locale.ROOT)));
    }
}
