package oracle.dbtools.url.mapping.tenant;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The tenant (pool) a request was routed to; it serves the request, passing it down the chain.
 */
public interface TenantMapping {
    /**
     * The chain is passed along so the request can continue through it once the tenant is chosen.
     */
    void doFilter(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
            throws IOException, ServletException;
}
