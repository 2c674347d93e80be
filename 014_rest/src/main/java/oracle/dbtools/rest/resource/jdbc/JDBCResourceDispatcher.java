package oracle.dbtools.rest.resource.jdbc;

import jakarta.inject.Inject;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.stream.Collectors;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.http.errors.NotFoundException;
import oracle.dbtools.http.errors.ServletResponseException;
import oracle.dbtools.http.servlet.UriRequest;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;
import oracle.dbtools.plugin.api.security.annotations.TransportPolicy;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorMetadata;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorsProvider;
import oracle.dbtools.rest.resource.generator.error.ResourceGeneratorErrors;
import oracle.dbtools.rest.resource.modules.jdbc.JDBCModules;
import oracle.dbtools.rest.resource.objects.jdbc.JDBCTabularResources;
import oracle.dbtools.url.mapping.metadata.MetadataLoader;

/**
 * Serves the REST resources of the schemas enabled for REST, below a schema's path (its alias, the
 * first segment after the context path and the pool's path; the pool's path when the pool's
 * configuration holds its metadata): the handlers of its modules, else its enabled tables and views
 * ({@link JDBCTabularResources}). Each request runs on a connection of its pool, committed when the
 * resource is done.
 */
@Provides
@Dispatches(@PathTemplate(name = "resources", value = "/*"))
public class JDBCResourceDispatcher extends HttpServlet {
    private static final long serialVersionUID = 1L;
    /** The request attribute holding the request's resource once found */
    static final String RESOURCE = JDBCResourceDispatcher.class.getName();

    /**
     * HttpServlet is Serializable, and transient keeps these fields out of its serialized form.
     */
    private final transient Connection connection;
    private final transient JDBCModules modules;
    private final transient JDBCTabularResources objects;
    private final transient ResourceGeneratorsProvider generators;

    @Inject
    JDBCResourceDispatcher(Connection connection, JDBCModules modules, JDBCTabularResources objects,
            ResourceGeneratorsProvider generators) {
        this.connection = connection;
        this.modules = modules;
        this.objects = objects;
        this.generators = generators;
    }

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        // The resource the hook found is reused. It is resolved here only when the hook did not
        // store one.
        Resource resource = request.getAttribute(RESOURCE) instanceof Resource found ? found : resolve(request);
        // UTF-8 is set before the generator writes, because setting the character encoding has no
        // effect once getWriter has been called.
        response.setCharacterEncoding(StandardCharsets.UTF_8.name());
        generators.generator(resource.generator(), connection).service(resource.metadata(), request, response);
        try {
            // The commit comes only after service returns normally; if service throws, nothing is
            // committed here. Under auto-commit there is nothing to commit.
            if (!connection.getAutoCommit()) {
                connection.commit();
            }
        } catch (SQLException e) {
            throw ResourceGeneratorErrors.getInstance().handle(e);
        }
    }

    /**
     * @return the resource the request is to
     * @throws NotFoundException        when there is none
     * @throws ServletResponseException 405 when it does not answer the request's method
     */
    public Resource resolve(HttpServletRequest request) throws ServletResponseException {
        List<String> segments = segments(request);
        try {
            MetadataLoader metadata = objects.metadata(connection, request);
            // split always yields at least one element, so get(0) always exists. A null metadata
            // or an unknown alias is a 404.
            String schema = metadata == null ? null : metadata.schema(decode(segments.get(0)));
            if (schema == null) {
                throw new NotFoundException();
            }
            // When the alias is in the path, its segment is dropped before matching; otherwise the
            // whole path is matched.
            boolean inPath = metadata.schemaInPath();
            List<String> below = segments.subList(inPath ? 1 : 0, segments.size());
            // Module handlers are tried first, on the decoded segments joined with "/". With the
            // alias in the path, ["hr","emp","7"] becomes "/emp/7".
            Resource resource = modules.resource(metadata, schema,
                    "/" + below.stream().map(JDBCResourceDispatcher::decode).collect(Collectors.joining("/")), request);
            if (resource == null) {
                // Tables and views are tried only when no module handler matched. They get the
                // base URL, which is the context path URI, "/" and, when the alias is in the path,
                // the raw alias and "/". They also get the undecoded segments below it.
                resource = objects.resource(metadata, connection, schema, UriRequest.uriRequest(request).getContextPathURI()
                        + "/" + (inPath ? segments.get(0) + "/" : ""), below, request);
            }
            if (resource == null) {
                throw new NotFoundException();
            }
            return resource;
        } catch (SQLException e) {
            throw ResourceGeneratorErrors.getInstance().handle(e);
        }
    }

    /**
     * @return the request's path below the context path, split at its slashes, not decoded; a path
     *         ending in a slash ends in an empty segment
     */
    public static List<String> segments(HttpServletRequest request) {
        String uri = request.getRequestURI();
        // Math.min keeps substring from throwing when the request URI is shorter than the context
        // path; the path is then "".
        String path = uri.substring(Math.min(uri.length(), request.getContextPath().length()));
        // The leading slash is removed first, so there is no leading empty segment. Limit -1 keeps
        // trailing empty ones: "hr/emp/" gives ["hr","emp",""].
        return List.of((path.startsWith("/") ? path.substring(1) : path).split("/", -1));
    }

    /**
     * @return the path segment decoded
     */
    public static String decode(String segment) {
        // '+' is escaped before decoding so that it stays a plus instead of becoming a space:
        // "a+b%20c" gives "a+b c". A malformed escape such as "%zz" makes URLDecoder throw
        // IllegalArgumentException.
        return URLDecoder.decode(segment.replace("+", "%2B"), StandardCharsets.UTF_8);
    }

    /**
     * A resource a request is to: the name of its generator, its metadata, the transport its requests
     * must use.
     */
    public record Resource(String generator, ResourceGeneratorMetadata metadata, TransportPolicy transport) {
    }
}
