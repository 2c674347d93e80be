/*
 * Servlet filter that turns each request's URL into a tenant identifier and asks the
 * TenantMappingLoaders in the order Services returns them. The first mapping found serves the
 * request and continues the chain. The response it receives is wrapped, so any sendError from the
 * tenant, or the filter's own 404 when no loader matches, is written in the configured error
 * format.
 */
package oracle.dbtools.url.mapping;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.io.IOException;
import java.net.URI;
import java.util.Optional;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

import oracle.dbtools.common.di.Services;
import oracle.dbtools.http.errors.ErrorResponseFormat;
import oracle.dbtools.http.errors.NotFoundException;
import oracle.dbtools.http.settings.HttpSettings;
import oracle.dbtools.plugin.api.di.annotations.ApplicationScoped;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.url.mapping.tenant.TenantMapping;
import oracle.dbtools.url.mapping.tenant.TenantMappingIdentifier;
import oracle.dbtools.url.mapping.tenant.TenantMappingLoader;

/**
 * Routes each request to its tenant (pool): the first {@link TenantMappingLoader}, by priority,
 * that maps the request's URL serves it. A request no tenant serves, or that its tenant answers
 * with an error before reaching the servlet, gets the error response of the setting
 * error.responseFormat.
 */
@Provides
@ApplicationScoped
public class URLMappingFilter implements Filter {
    /**
     * Queried for the current loaders on every request; the filter keeps no list of its own.
     */
    private final Services services;
    private final ErrorResponseFormat format;

    @Inject
    URLMappingFilter(Services services, @Named(HttpSettings.ERROR_RESPONSE_FORMAT) ErrorResponseFormat format) {
        this.services = services;
        this.format = format;
    }

    @Override
    public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain)
            throws IOException, ServletException {
        HttpServletRequest request = (HttpServletRequest) req;
        HttpServletResponse response = (HttpServletResponse) res;
        // Only sendError is overridden; setStatus and anything written to the body go straight to
        // the real response.
        HttpServletResponse errors = new HttpServletResponseWrapper(response) {
            @Override
            public void sendError(int status, String message) throws IOException {
                // reset clears the status, the headers and any buffered body, so the formatted
                // error is the only content; per the servlet API it throws IllegalStateException
                // once the response is committed.
                response.reset();
                // Writes through the unwrapped response, so the wrapper's overrides do not apply
                // to the formatter's output.
                format.write(request, response, status, message);
            }

            @Override
            public void sendError(int status) throws IOException {
                // The one-argument form goes through the two-argument one; only 404 gets a
                // message, taken from NotFoundException, and every other status passes null.
                sendError(status, status == HttpServletResponse.SC_NOT_FOUND ? new NotFoundException().getMessage() : null);
            }
        };
        // getRequestURL holds the scheme, host, port and path but not the query string; URI.create
        // throws IllegalArgumentException if that text is not a valid URI.
        TenantMappingIdentifier id = TenantMappingIdentifier.ofURI(URI.create(request.getRequestURL().toString()));
        for (TenantMappingLoader loader : services.acquireAll(TenantMappingLoader.class)) {
            Optional<TenantMapping> mapping = loader.load(id);
            if (mapping.isPresent()) {
                // Returning here keeps later loaders from handling the request, even when this
                // tenant answers with an error.
                mapping.get().doFilter(request, errors, chain);
                return;
            }
        }
        // Reached when no loader maps the identifier, including when no loader is registered.
        errors.sendError(HttpServletResponse.SC_NOT_FOUND);
    }
}
