package oracle.dbtools.url.mapping.db;

import java.io.IOException;
import java.net.URI;
import java.util.Optional;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.util.RequestPathSegments;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.url.mapping.tenant.TenantMappingCache;
import oracle.dbtools.url.mapping.tenant.TenantMappingCacheFactory;

/**
 * A database tenant that may hold others, one per first path segment after the context path
 * ({@link #load(String)}, each loaded once): a request goes to the tenant of its first segment,
 * else to this one ({@link #dispatchSelf}).
 */
public abstract class DatabaseTenantMappingBase implements DatabaseTenantMapping {
    protected final Log log;
    private final TenantMappingCache<String, DatabaseTenantMapping> children;

    protected DatabaseTenantMappingBase(Log log, TenantMappingCacheFactory cacheFactory) {
        this.log = log;
        // On a miss, the cache fills a first path segment's entry by calling load(String).
        this.children = cacheFactory.getTenantMappingCache(prefix -> load((String) prefix));
    }

    @Override
    public void doFilter(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
            throws IOException, ServletException {
        // A tenant held here for the first segment takes the request; otherwise this tenant serves
        // it.
        Optional<DatabaseTenantMapping> child = child(request);
        if (child.isPresent()) {
            child.get().doFilter(request, response, chain);
        } else {
            dispatchSelf(request, response, chain);
        }
    }

    /**
     * @return the mapping of the tenant of the request's first path segment, or null when there is
     *         none
     */
    public DatabaseURLMapping resolve(HttpServletRequest request) throws IOException {
        // Null both when no tenant is held for the segment and when that tenant has no database
        // mapping.
        return child(request).map(DatabaseTenantMapping::databaseMapping).orElse(null);
    }

    /**
     * Serves a request that no tenant held here serves.
     */
    protected abstract void dispatchSelf(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
            throws IOException, ServletException;

    /**
     * @return the tenant of a first path segment; none here
     */
    protected Optional<DatabaseTenantMapping> load(String prefix) {
        // Holding no tenants means every request goes to dispatchSelf.
        return Optional.empty();
    }

    private Optional<DatabaseTenantMapping> child(HttpServletRequest request) throws IOException {
        String prefix = RequestPathSegments.firstSegmentAfterContextPath(URI.create(request.getRequestURL().toString()),
                request.getContextPath());
        // A request with no first segment, such as one to the context root, skips the lookup and
        // is served by this tenant.
        return prefix == null || prefix.isEmpty() ? Optional.empty() : children.mapping(prefix, true);
    }
}
