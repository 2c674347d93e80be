/*
 * Resolves a request identifier to a tenant mapping, and from that a JDBC data source, using pool
 * folders on the local file system. The constructor builds the path mappings, the default mapping
 * and the hostname tenants once, and only when the pools folder exists; an empty one turns off the
 * lookups that need it. For URL identifiers, load tries a hostname match, then a path match, then
 * a folder match, then the default mapping, and returns the first hit. Other identifiers try the
 * hostname and then the default mapping. poolLocators lists the default mapping's pools without
 * those that LocalTenants marked invalid.
 */
package oracle.dbtools.jdbc.pools.local;

import jakarta.inject.Inject;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import oracle.dbtools.common.util.RequestPathSegments;
import oracle.dbtools.common.util.StreamCopy;
import oracle.dbtools.common.util.URIs;
import oracle.dbtools.http.servlet.SyntheticRequest;
import oracle.dbtools.http.servlet.UriRequest;
import oracle.dbtools.jdbc.pools.JDBCPoolEnumerator;
import oracle.dbtools.jdbc.pools.JDBCPoolLocator;
import oracle.dbtools.plugin.api.di.annotations.ApplicationScoped;
import oracle.dbtools.plugin.api.di.annotations.Priority;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.jdbc.JDBCDataSource;
import oracle.dbtools.url.mapping.RequestMapper;
import oracle.dbtools.url.mapping.RequestMappers;
import oracle.dbtools.url.mapping.db.HostsToServiceNameCache;
import oracle.dbtools.url.mapping.db.JDBCDataSourceLoader;
import oracle.dbtools.url.mapping.tenant.TenantMapping;
import oracle.dbtools.url.mapping.tenant.TenantMappingCacheFactory;
import oracle.dbtools.url.mapping.tenant.TenantMappingIdentifier;
import oracle.dbtools.url.mapping.tenant.TenantMappingLoader;

@Provides
@ApplicationScoped
@Priority(1000)
public class LocalTenantMappingLoader implements TenantMappingLoader, JDBCDataSourceLoader, JDBCPoolEnumerator {

	/**
	 * Not final because it is set to empty before the try and may be replaced inside it; the other
	 * Optionals are assigned once from locals.
	 */
	private Optional<LocalPathMappings> pathMappings;
	private final Optional<DefaultLocalTenantMapping> defaultMapping;
	private final LocalDependencies deps;
	private final Optional<LocalTenants> localTenants;
	private final RequestMappers requestMappers;
	private final HostsToServiceNameCache hostsServiceNameCache;
	
	@Inject
	public LocalTenantMappingLoader(LocalDependencies deps, RequestMappers requestMappers, TenantMappingCacheFactory cacheFactory, HostsToServiceNameCache hostsServiceNameCache) {
		Optional<DefaultLocalTenantMapping> defaultMapping = Optional.empty();
		Optional<LocalTenants> localTenants = Optional.empty();
		this.pathMappings = Optional.empty();
		
		Path poolsFolder = deps.poolsFolder();
		if (poolsFolder != null && Files.exists(poolsFolder)) {
			// Order matters: the default mapping and the tenants both call pathMappings.get(), so
			// a null from LocalPathMappings.from makes get() throw. The catch then logs the error
			// and leaves both fields empty, and any other failure here also leaves the later
			// fields empty instead of failing injection.
			try {
				this.pathMappings = Optional.ofNullable(LocalPathMappings.from(deps, requestMappers));
				defaultMapping = Optional.of(new DefaultLocalTenantMapping(deps, pathMappings.get(), requestMappers, cacheFactory));
				localTenants = Optional.ofNullable(LocalTenants.from(deps, pathMappings.get(), hostsServiceNameCache));
			} catch (Throwable t) {
				deps.log().severe(t);
			}
		}
		this.defaultMapping = defaultMapping;
		this.localTenants = localTenants;
		this.deps = deps;
		this.requestMappers = requestMappers;
		this.hostsServiceNameCache = hostsServiceNameCache;
	}

	public Optional<LocalPathMappings> getMappings() {
		return pathMappings;
	}
	
	/**
	 * Resolves the mapping through load and asks deps.tenantMappings() for its data source; an
	 * IOException from load is logged as a warning and yields empty instead of propagating.
	 */
	public Optional<JDBCDataSource> dataSource(TenantMappingIdentifier id) {
		try {	
			return load(id).map(deps.tenantMappings()::dataSource);
		} catch (IOException e) {
			deps.log().warning(e);
			return Optional.empty();
		}
	}
	
	public Optional<JDBCDataSource> defaultDataSource() {
		return defaultMapping.map(deps.tenantMappings()::dataSource);
	}
	
	@Override
	public Optional<TenantMapping> load(TenantMappingIdentifier id) throws IOException {
		// Only URL identifiers carry a full URI, so only they go through the path and folder
		// stages; for any other kind only the host is available.
		if (id instanceof TenantMappingIdentifier.URLIdentifier urlIdentifier) {
			return loadBasedOnURI(urlIdentifier);			
		}
		
		String host = TenantMappingIdentifier.host(id);
		return loadBasedOnHostname(host);
	}
	
	/**
	 * The stages run in a fixed priority and stop at the first present result, so a hostname match
	 * always shadows a path or folder match for the same request, and the default pool is the last
	 * resort.
	 */
	private Optional<TenantMapping> loadBasedOnURI(TenantMappingIdentifier.URLIdentifier urlIdentifier) {
	    URI uri = urlIdentifier.getUri();
	    String contextPath = requestMappers.getContextPath();
	    UriRequest uriRequest = UriRequest.uriRequest(uri, contextPath);

	    String hostname = uri.getHost();
	    
	    Optional<TenantMapping> mapping = resolveHostnameMapping(hostname);
	    if (mapping.isPresent()) {
	        return mapping;
	    }
	    mapping = resolvePathMapping(uriRequest);
	    if (mapping.isPresent()) {
	        return mapping;
	    }
	    mapping = resolveFolderMapping(uri, contextPath);
	    if (mapping.isPresent()) {
	        return mapping;
	    }

	    return resolveDefaultMapping();
	}

	private Optional<TenantMapping> resolveHostnameMapping(String hostname) {
	    // With no local tenants there is nothing to look up by hostname.
	    if (localTenants.isPresent()) {
	        LocalTenants localTenants = this.localTenants.get();

	        JDBCPoolLocator locator = null;
	        // Service-name mode needs the default pool's locator as the template for each host's
	        // service locator, so it also requires the default mapping; otherwise the plain
	        // hostname table, with its file refresh, is used.
	        if (hostsServiceNameMappingEnabled() && defaultMapping.isPresent()) {
	            locator = localTenants.locatorHostToServicName(
	                deps.configurationContext().folder(),
	                hostname,
	                defaultMapping.get().defaultPoolLocator()
	            );
	        } else {
	            locator = localTenants.locator(hostname);
	        }

	        if (locator != null) {
	            RequestMapper mapper = requestMappers.host(hostname);
	            LocalPathMappings pathMappings = localTenants.pathMappings();
	            // Path mappings are attached only when this locator has its own path entries;
	            // otherwise the mapping gets the service-name cache instead.
	            if (pathMappings != null && pathMappings.hasLocalPathMappings(locator)) {
	                return Optional.of(deps.tenantMappings().mapping(mapper, locator, pathMappings));
	            } else {
	                return Optional.of(deps.tenantMappings().mapping(mapper, locator, null, hostsServiceNameCache));
	            }
	        }
	    }
	    return Optional.empty();
	}

	private Optional<TenantMapping> resolvePathMapping(UriRequest uriRequest) {
	    // A null context path or path info becomes empty, so the synthetic GET request can always
	    // be built.
	    URI basePath = uriRequest.getContextPathURI() == null ? URIs.create("") : uriRequest.getContextPathURI();
	    String pathInfo = uriRequest.getPathInfo() == null ? "" : uriRequest.getPathInfo();
	    SyntheticRequest syntheticRequest = new SyntheticRequest("GET", basePath, pathInfo, StreamCopy.emptyStream(), new String[] {});

	    Path poolsFolder = deps.poolsFolder();
	    // Path mapping applies only when the pools folder has path entries and no hostname
	    // entries, so hostname and path routing are never combined here.
	    if (!LocalPoolUtils.hasHostnames(poolsFolder) && LocalPoolUtils.hasPaths(poolsFolder) && pathMappings.isPresent()) {
	        Optional<LocalPathMapping> localPathMapping = pathMappings.get().map(syntheticRequest);
	        if (localPathMapping.isPresent()) {
	            return localPathMapping.map(mapping -> deps.tenantMappings().mapping(mapping.getMapper(), mapping.getPoolLocator(), null));
	        }
	    }
	    return Optional.empty();
	}

	private Optional<TenantMapping> resolveFolderMapping(URI uri, String contextPath) {
	    if (defaultMapping.isEmpty()) {
	        return Optional.empty();
	    }
	    String poolName = RequestPathSegments.firstSegmentAfterContextPath(uri, contextPath);
	    return defaultMapping.get().load(poolName).map(m -> m);
	}


	private Optional<TenantMapping> resolveDefaultMapping() {
	    Path poolsFolder = deps.poolsFolder();
	    // The URI chain falls back to the default mapping only when the pools folder has a default
	    // pool.
	    if (LocalPoolUtils.hasDefaultPool(poolsFolder)) {
	        // map(m -> m) widens Optional<DefaultLocalTenantMapping> to Optional<TenantMapping>,
	        // since Optional is not covariant.
	        return defaultMapping.map(m -> m);
	    }
	    return Optional.empty();
	}
	private Optional<TenantMapping> loadBasedOnHostname(String host) {
		Optional<TenantMapping> mapping = resolveHostnameMapping(host);
        // Non-URL identifiers fall back to the default mapping whenever it exists, without the
        // hasDefaultPool check that the URI chain makes.
        return mapping.isPresent() ? mapping : defaultMapping.map(m -> m);
    }
	
	@Override
	public Iterable<JDBCPoolLocator> poolLocators() {
		if(defaultMapping.isPresent()) {
			Set<JDBCPoolLocator> poolLocators = defaultMapping.get().poolLocators();
			
			if(localTenants.isPresent()) {
				// Pools that share a hostname with another pool are excluded, and the filter
				// builds a new set; without local tenants the default mapping's own set is
				// returned.
				Set<JDBCPoolLocator> invalidPoolLocators = localTenants.get().getInvalidPoolLocators();
				return poolLocators.stream()
						.filter(locator -> !invalidPoolLocators.contains(locator))
						.collect(Collectors.toSet());
			}
			return poolLocators;
		} else {
			return Collections.emptySet();
		}
	}

	private boolean hostsServiceNameMappingEnabled() {
		if(defaultMapping.isPresent()) {
			JDBCPoolLocator defaultPoolLocator = defaultMapping.get().defaultPoolLocator();
			// The cast assumes the default pool locator is a LocalPoolLocator; a null locator
			// means the mode is off.
			if(defaultPoolLocator != null && LocalTenants.hostsServiceNameMappingEnabled((LocalPoolLocator)defaultPoolLocator)) {
				return true;
			}
		}
		return false;
	}
}
