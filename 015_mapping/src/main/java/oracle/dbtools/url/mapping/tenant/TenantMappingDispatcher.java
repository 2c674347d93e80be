package oracle.dbtools.url.mapping.tenant;

import java.io.IOException;
import java.util.Optional;
import java.util.function.BiFunction;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.plugin.api.logging.Log;

/**
 * Hands a request to a mapping; when there is none, it asks for it again (it may have appeared
 * since), and without one answers 404.
 */
public class TenantMappingDispatcher<T extends TenantMapping> {
    private final Log log;
    private final BiFunction<HttpServletRequest, T, Optional<T>> refresh;

    /**
     * @param refresh loads the mapping again, given the request and the mapping it replaces
     */
    public TenantMappingDispatcher(Log log, BiFunction<HttpServletRequest, T, Optional<T>> refresh) {
        this.log = log;
        this.refresh = refresh;
    }

    public void dispatch(T mapping, HttpServletRequest request, HttpServletResponse response, FilterChain chain)
            throws IOException, ServletException {
        // A missing mapping gets exactly one reload, with null as the mapping it replaces. A
        // mapping that is present is used as is and never reloaded here.
        T target = mapping != null ? mapping : refresh.apply(request, null).orElse(null);
        if (target == null) {
            log.fine("No pool serves " + request.getRequestURI());
            // The chain is not invoked for a request that no pool serves.
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        target.doFilter(request, response, chain);
    }
}
