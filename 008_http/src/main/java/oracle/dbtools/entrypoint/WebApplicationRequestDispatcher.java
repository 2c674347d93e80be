package oracle.dbtools.entrypoint;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.io.IOException;
import java.net.URI;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

import oracle.dbtools.common.SecureConfiguration;
import oracle.dbtools.common.di.Services;
import oracle.dbtools.dispatch.DispatchScore;
import oracle.dbtools.http.HttpMessages;
import oracle.dbtools.http.dispatch.MetaDataScore;
import oracle.dbtools.http.dispatch.PathTemplateMetaData;
import oracle.dbtools.http.dispatch.hooks.DispatchHook;
import oracle.dbtools.http.errors.BadRequestException;
import oracle.dbtools.http.errors.ErrorResponseFormat;
import oracle.dbtools.http.errors.NotFoundException;
import oracle.dbtools.http.errors.Reason;
import oracle.dbtools.http.errors.ServletResponseException;
import oracle.dbtools.http.routes.RoutePattern;
import oracle.dbtools.http.routes.RoutePatternSet;
import oracle.dbtools.http.settings.HttpSettings;
import oracle.dbtools.plugin.api.di.annotations.ApplicationScoped;
import oracle.dbtools.plugin.api.di.annotations.Optional;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.EnabledBy;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;
import oracle.dbtools.plugin.api.jdbc.JDBCDataSource;
import oracle.dbtools.plugin.api.jdbc.JDBCDataSources;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.security.annotations.TransportPolicy;

/**
 * Serves each request: finds the registered servlet whose {@link Dispatches} path template matches
 * the request's path below the context path, runs every {@link DispatchHook}, the highest priority
 * first, then the servlet. An error, thrown or sent with sendError, becomes a response in the
 * format of the setting error.responseFormat. A request carries its pool's {@link JDBCDataSource}
 * (as the attribute named after it); one the program dispatches itself is given the pool of its
 * URL. A servlet whose constructor takes a {@link Connection} gets one of the request's pool, for
 * the schema of the path's first segment (none: 404), closed when the servlet is done.
 */
@Provides
@ApplicationScoped
public class WebApplicationRequestDispatcher {
    /** The template name of the resources below a schema's base path, the first path segment */
    private static final String RESOURCES = "resources";

    private final Services services;
    private final ErrorResponseFormat format;
    private final SecureConfiguration configuration;
    private final Log log;
    /**
     * Filled once in the constructor and only read while requests are served.
     */
    private final RoutePatternSet<Route> routes = new RoutePatternSet<>();

    /**
     * @param configuration the settings that {@link EnabledBy} names, unless the request's pool has
     *                      them on; without either such servlets are not served
     */
    @Inject
    WebApplicationRequestDispatcher(Services services,
            @Named(HttpSettings.ERROR_RESPONSE_FORMAT) ErrorResponseFormat format,
            @Optional SecureConfiguration configuration, Log log) {
        this.services = services;
        this.format = format;
        this.configuration = configuration;
        this.log = log;
        // A servlet without @Dispatches is never routed.
        for (Class<?> type : services.providers(Servlet.class)) {
            Dispatches dispatches = type.getAnnotation(Dispatches.class);
            EnabledBy enabledBy = type.getAnnotation(EnabledBy.class);
            if (dispatches != null) {
                for (PathTemplate template : dispatches.value()) {
                    // For example, template "resources" with value "/items/{id}" becomes
                    // "/{schema}/items/{id}". Other templates are used as they are.
                    String path = (RESOURCES.equals(template.name()) ? "/{schema}" : "") + template.value();
                    routes.add(RoutePattern.parse(path), new Route(template.name(), path, template.transport(), type,
                            enabledBy == null ? null : enabledBy.value()));
                }
            }
        }
    }

    public void service(ServletConfig config, HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        // Errors sent by the hooks or the servlet are formatted and written to the unwrapped
        // response.
        HttpServletResponse errors = new HttpServletResponseWrapper(response) {
            @Override
            public void sendError(int status, String message) throws IOException {
                error(request, response, status, message);
            }

            @Override
            public void sendError(int status) throws IOException {
                error(request, response, status, null);
            }
        };
        // Declared outside the try so the finally block can close it.
        Connection connection = null;
        try {
            // The path below the context path, for example "/hr" plus "/items/1".
            String path = request.getServletPath() + (request.getPathInfo() == null ? "" : request.getPathInfo());
            Route route = routes.match(path).orElseThrow(NotFoundException::new);
            // Set before the enabledBy check and the hooks, so each hook can read the matched
            // route.
            request.setAttribute(DispatchScore.ATTRIBUTE, new MetaDataScore(route));
            // Either the program's settings or the pool's settings can turn the route on. The pool
            // is only looked up when the program's settings leave it off.
            if (route.enabledBy() != null && !on(configuration, route.enabledBy())
                    && !on(pool(request), route.enabledBy())) {
                throw new NotFoundException();
            }
            if (connects(route.servlet())) {
                JDBCDataSource pool = pool(request);
                if (pool == null) {
                    throw new NotFoundException();
                }
                // For example, "/hr/items/1" splits into "", "hr", "items", "1", so index 1 is the
                // first segment, "hr".
                connection = pool.getConnectionByAlias(path.split("/")[1]);
                if (connection == null) {
                    throw new NotFoundException();
                }
            }
            // A servlet that takes a connection is built new for each request with that
            // connection. Any other servlet comes from services.acquire.
            Servlet servlet = (Servlet) (connection == null ? services.acquire(route.servlet())
                    : services.newInstance(route.servlet(), Map.of(Connection.class, connection)));
            if (servlet.getServletConfig() == null) {
                // A servlet that already has a config is not initialised again.
                servlet.init(config);
            }
            HttpServletRequest dispatched = request;
            for (DispatchHook hook : services.acquireAll(DispatchHook.class)) {
                // Each hook gets the request the previous hook returned, in the order acquireAll
                // gives them.
                dispatched = hook.before(servlet, dispatched, errors);
            }
            servlet.service(dispatched, errors);
        } catch (SQLException e) {
            log.severe(e);
            // A database failure becomes 503 with the driver's message.
            error(request, response, HttpServletResponse.SC_SERVICE_UNAVAILABLE, e.getMessage());
        } catch (ServletResponseException e) {
            error(request, response, e.statusCode(), e.getMessage());
        } catch (BadRequestException e) {
            error(request, response, HttpServletResponse.SC_BAD_REQUEST, e.getMessage(), e.reasons());
        } catch (NotFoundException e) {
            error(request, response, HttpServletResponse.SC_NOT_FOUND, e.getMessage());
        } catch (RuntimeException | ServletException e) {
            log.severe(e);
            // Anything not handled above is logged and answered with only a generic message.
            error(request, response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                    HttpMessages.from("INTERNAL_ERROR").toString());
        } finally {
            // Closed after the servlet, the hooks and any error response are done. A close failure
            // is only logged, because the response is already decided.
            if (connection != null) {
                try {
                    connection.close();
                } catch (SQLException e) {
                    log.warning(e);
                }
            }
        }
    }

    private void error(HttpServletRequest request, HttpServletResponse response, int status, String message,
            Reason... reasons) throws IOException {
        // Once committed, the status can no longer change, and reset would throw
        // IllegalStateException.
        if (response.isCommitted()) {
            log.warning("Response already sent, error " + status + " not reported: " + message);
            return;
        }
        // Drops whatever the servlet had buffered, headers and status included, so the error
        // response stands alone.
        response.reset();
        format.write(request, response, status, message, reasons);
    }

    /**
     * @return the request's pool: the one it was routed to, else the one of its URL (kept on the
     *         request); null when none serves it
     */
    private JDBCDataSource pool(HttpServletRequest request) {
        JDBCDataSource pool = (JDBCDataSource) request.getAttribute(JDBCDataSource.class.getName());
        // With no JDBCDataSources provider the result is null, nothing is stored, and the lookup
        // repeats on each call.
        if (pool == null && !services.providers(JDBCDataSources.class).isEmpty()) {
            pool = services.acquire(JDBCDataSources.class).dataSource(URI.create(request.getRequestURL().toString()));
            // Storing null removes the attribute, so a URL that no pool serves is looked up again
            // on the next call.
            request.setAttribute(JDBCDataSource.class.getName(), pool);
        }
        return pool;
    }

    private static boolean on(SecureConfiguration settings, String flag) {
        // A missing configuration, an absent flag or any value other than "true" (in any case)
        // counts as off.
        return settings != null && Boolean.parseBoolean(settings.get(flag));
    }

    private static boolean on(JDBCDataSource pool, String flag) {
        return pool != null && on(pool.conf(), flag);
    }

    /** Whether a constructor of the servlet takes a connection */
    private static boolean connects(Class<?> servlet) {
        // Declared constructors include private ones, so those count too.
        for (java.lang.reflect.Constructor<?> constructor : servlet.getDeclaredConstructors()) {
            if (List.of(constructor.getParameterTypes()).contains(Connection.class)) {
                return true;
            }
        }
        return false;
    }

    /** A servlet reached through a path template, served when the setting enabledBy (if any) is on */
    private record Route(String name, String pathTemplate, TransportPolicy transport, Class<?> servlet,
            String enabledBy) implements PathTemplateMetaData {
    }
}
