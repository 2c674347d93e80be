/*
 * Routes servlet requests for the local pool setup to a JDBC tenant mapping. A request is first
 * matched against the URL paths that pool folders declare in their paths files. Only if none match
 * does the superclass's prefix resolution run, backed by a cache whose loader is load. The prefix
 * "default" maps every path to the default pool folder. Any other prefix is looked up as a folder
 * under the pools folder, matching exact case first and then ignoring case. Loading a folder also
 * adds its paths to the shared LocalPathMappings, so later requests can match them by path alone.
 */
package oracle.dbtools.jdbc.pools.local;

import java.io.IOException;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.util.Files;
import oracle.dbtools.common.util.Pair;
import oracle.dbtools.conf.ConfigurationContext;
import oracle.dbtools.conf.ProcessedConfigurationSettingsProvider;
import oracle.dbtools.conf.wallets.Wallets;
import oracle.dbtools.jdbc.pools.JDBCPoolLocator;
import oracle.dbtools.jdbc.pools.JDBCPoolMessages;
import oracle.dbtools.jdbc.pools.JDBCTenantMapping;
import oracle.dbtools.jdbc.pools.JDBCTenantMappings;
import oracle.dbtools.url.mapping.RequestMapper;
import oracle.dbtools.url.mapping.RequestMappers;
import oracle.dbtools.url.mapping.db.DatabaseTenantMapping;
import oracle.dbtools.url.mapping.db.DatabaseTenantMappingBase;
import oracle.dbtools.url.mapping.db.DatabaseURLMapping;
import oracle.dbtools.url.mapping.tenant.TenantMappingCache;
import oracle.dbtools.url.mapping.tenant.TenantMappingCacheFactory;
import oracle.dbtools.url.mapping.tenant.TenantMappingDispatcher;

/**
 * The default single tenant mapping.
 *
 */
public class DefaultLocalTenantMapping extends DatabaseTenantMappingBase {

	private final ConfigurationContext configContext;
	private final LocalPoolLocator defaultPoolLocator;
	private final RequestMapper defaultPoolMapper;
	private final LocalResourceModules localModules;
	private final LocalPoolRequestMappers mappers;
	private final LocalPathMappings pathMappings;
	private final Path poolsFolder;
	private final Path defaultPoolFolder;
	private final JDBCTenantMappings tenantMappings;
	private final Wallets wallets;
	/**
	 * Wires the prefix cache to load and builds the default pool's locator and any-path mapper,
	 * which stay null when no default pool folder exists.
	 */
	DefaultLocalTenantMapping(LocalDependencies deps, LocalPathMappings pathMappings, RequestMappers requestMappers, TenantMappingCacheFactory cacheFactory) {
		super(deps.log(), cacheFactory);
		this.tenantMappings = deps.tenantMappings();
		this.configContext = deps.configurationContext();
		this.poolsFolder = deps.poolsFolder();
		this.mappers = new LocalPoolRequestMappers(deps.log(), requestMappers);
		this.pathMappings = pathMappings;
		this.wallets = deps.wallets();
		this.localModules = deps.localModules();
		// On a cache miss the prefix is passed to load, which returns empty when nothing is
		// mappable.
		this.cache = cacheFactory.<String, DatabaseTenantMapping>getTenantMappingCache(prefix -> load((String)prefix));
		LocalPoolLocator locator = null;
		RequestMapper mapper = null;
		this.processedConfigurationSettingsProvider = deps.processedConfigurationSettingsProvider();
		defaultPoolFolder = deps.defaultPoolFolder();
		if (Files.exists(defaultPoolFolder)) {
			locator = locator(defaultPoolFolder);
			mapper = requestMappers.anyPath();
		}
		defaultPoolLocator = locator;
		defaultPoolMapper = mapper;
		// Re-resolution of the default mapping goes through refresh, which asks the cache to
		// reload the "default" prefix.
		defaultTenantMappingdispatcher = new TenantMappingDispatcher<DatabaseTenantMapping>(log, this::refresh);
	}
	
	@Override
	public DatabaseURLMapping databaseMapping() {
		try {
			DatabaseTenantMapping defaultPool = getDefaultTenantMapping();
			if (defaultPool == null) {
				return null;
			}
			return ((DatabaseTenantMappingBase) defaultPool).databaseMapping();
		} catch (IOException e) {
			return null;
		}
	}
	
	private DatabaseTenantMapping getDefaultTenantMapping() throws IOException {
		Optional<DatabaseTenantMapping> child = cache.mapping(DEFAULT_POOL_PREFIX, true);
		return child.isPresent() ? child.get(): null;
	}
	
	public JDBCPoolLocator defaultPoolLocator() {
		return defaultPoolLocator;
	}
	
	@Override
	public void doFilter(HttpServletRequest request, HttpServletResponse response, FilterChain chain) throws IOException, ServletException {
		// Path mappings from paths files take priority over the superclass's own routing.
		JDBCTenantMapping pathMapping = mapUrlPath(request);
		if (pathMapping != null) {
			pathMapping.doFilter(request, response, chain);
		} else {
			super.doFilter(request, response, chain);
		}
	}
	
	public Set<JDBCPoolLocator> poolLocators() {
		try (Stream<Path> children = java.nio.file.Files.list(poolsFolder)) {
			// Keeps only directories that are pool folders. Duplicates are judged by lower-cased
			// name, so "Sales" and "sales" both count toward the key "sales".
			List<Path> paths = children.filter(Files::isDirectory).filter(LocalPoolLocator::isPoolFolder).collect(Collectors.toList());
			// Check for, warn and then ignore duplicate pools
			Map<String,Long> map = paths.stream().collect(Collectors.groupingBy(s -> s.getFileName().toString().toLowerCase(), Collectors.counting()));
            // Locators marked invalid while the path mappings were built (pools sharing a
            // duplicate path entry) are also excluded.
            Set<JDBCPoolLocator> invalidPoolLocators = pathMappings.getInvalidPoolLocators();
			return paths.stream()
					.filter(p -> isValidPool(map, p))
					.map(this::locator)
                    .filter(locator -> !invalidPoolLocators.contains(locator))
					.collect(Collectors.toSet());
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private boolean isValidPool(Map<String, Long> map, Path p) {
		// A name counted twice fails here. For "Sales" and "sales" the count is 2, so both folders
		// are rejected, not just one.
		boolean isSingle = map.get(p.getFileName().toString().toLowerCase()) == 1;
		if (!isSingle) {
			log.warning(JDBCPoolMessages.format("WARNING_POOL_DUPLICATE", p));
			// Recorded so that isMappable also refuses these folders when they are later requested
			// by prefix. The set is only filled once poolLocators has run.
			invalidPoolPaths.add(p);
		}
		return isSingle;
	}
	
	@Override
	public DatabaseURLMapping resolve(HttpServletRequest request) throws IOException {
		// Paths-file mappings are tried first, matching doFilter; prefix and host resolution from
		// the superclass is only a fallback here.
		final JDBCTenantMapping pathMapping = mapUrlPath(request);
		if (pathMapping != null) {
			return pathMapping.databaseMapping();
		}
		return super.resolve(request);
	}

	protected void dispatchSelf(HttpServletRequest request, HttpServletResponse response, FilterChain chain) throws IOException, ServletException {
		// Sends the request to the cached "default" mapping. The dispatcher is given refresh so it
		// can reload that entry.
		defaultTenantMappingdispatcher.dispatch(getDefaultTenantMapping(), request, response, chain);
	}
	
	protected Optional<DatabaseTenantMapping> load(String prefix) {
		if (prefix != null) {
			// Both default fields are set together in the constructor, so this branch applies only
			// when the default pool folder existed at construction. A fresh locator is built on
			// each load.
			if (prefix.equals(DEFAULT_POOL_PREFIX) && defaultPoolMapper != null && defaultPoolLocator != null) {
				JDBCTenantMapping mapping = tenantMappings.mapping(defaultPoolMapper, locator(defaultPoolFolder));
				return Optional.of(mapping);
			}
			// Check path mappings
			try {
				// Throws InvalidPathException when the prefix cannot form a path, which is handled
				// below by returning empty.
				final Path maybePoolFolder = resolvePoolFolder(prefix);
				// Folders that declare hostnames, or that were rejected as duplicates, are not
				// served by prefix.
				if (isMappable(maybePoolFolder)) {
					Pair<JDBCTenantMapping, LocalPoolLocator> mappingLocalPoolLocatorPair = mapPoolFolder(maybePoolFolder);
					JDBCTenantMapping mapping = mappingLocalPoolLocatorPair.first();
					// Registers the folder's paths so later requests can be matched by path before
					// any prefix lookup. A failure to read them is only logged, and the mapping is
					// still returned.
					registerPaths(maybePoolFolder, mappingLocalPoolLocatorPair.second(), prefix);
					return Optional.of(mapping);
				}
			} catch (InvalidPathException e) {
				log.finest("Prefix is not a valid path: " + prefix);
			}
		}
		return Optional.empty();
	}

	private void registerPaths(Path maybePoolFolder, LocalPoolLocator poolLocator, String prefix) {
		try {
			Paths paths = Paths.read(maybePoolFolder, log);
			pathMappings.addPoolLocatorToPathMappings(maybePoolFolder, poolLocator, paths);
		} catch (IOException e) {
			log.warning("Failed to refresh the paths for: " + prefix + " , " + e);
		}
	}

	private Path resolvePoolFolder(String prefix) {
		// Tries the exact name first. For prefix "HR" with only a folder "hr", this path does not
		// exist, so the listing below finds "hr".
		final Path maybePoolFolder = poolsFolder.resolve(prefix);
		if (Files.exists(maybePoolFolder)) {
			return maybePoolFolder;
		}
		// Try again case insensitive
		try (Stream<Path> stream = java.nio.file.Files.list(poolsFolder)) {
			// With no match the unresolved path comes back, and isMappable decides whether it can
			// be mapped.
			return stream.filter(poolFolder -> poolFolder.getFileName().toString().equalsIgnoreCase(prefix)).findFirst().orElse(maybePoolFolder);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}

	}

	private boolean isMappable(final Path maybePoolFolder) {
		// All three conditions must hold: the folder is a pool folder, it has no hostnames, and it
		// was not flagged as a duplicate.
		return LocalPoolLocator.isPoolFolder(maybePoolFolder) && !Hostnames.hasHostnames(maybePoolFolder) && !invalidPoolPaths.contains(maybePoolFolder);
	}
	
	private LocalPoolLocator locator(final Path poolFolder) {
		return new LocalPoolLocator(configContext, wallets, localModules, poolFolder, processedConfigurationSettingsProvider);
	}
	
	/** 
	 * Maps a pool folder to a pool mapping and locator.
	 * 
	 * @param poolFolder the pool folder to map
	 * @return mapping and pool locator for the pool
	 */
	public Pair<JDBCTenantMapping, LocalPoolLocator> mapPoolFolder(Path poolFolder) {
		// Builds a new locator and a request mapper for the folder. The locator is returned
		// alongside the mapping so callers can register paths against it.
		LocalPoolLocator locator = locator(poolFolder);
		RequestMapper mapper = mappers.mapper(poolFolder);
		return new Pair<>(tenantMappings.mapping(mapper, locator), locator);
	}
	
	private JDBCTenantMapping mapUrlPath(final HttpServletRequest request) {
		// The match comes from the longest matching configured path. On a miss, LocalPathMappings
		// may reread the paths files, rate-limited by its cool-down.
		Optional<LocalPathMapping> match = pathMappings.map(request);
		if (match.isPresent()) {
			return tenantMappings.mapping(match.get().getMapper(),match.get().getPoolLocator());
		}
		return null;
	}
	
	/**
	 * Filled by isValidPool and read by isMappable. It is a plain HashSet with no synchronization.
	 */
	private final HashSet<Path> invalidPoolPaths = new HashSet<>();

	protected final transient TenantMappingCache<String, DatabaseTenantMapping>  cache;
	/**
	 * Cache key reserved for the default pool. A pool folder literally named "default" is reached
	 * through the default pool branch when that pool exists.
	 */
	private static final String DEFAULT_POOL_PREFIX = "default";
	protected final transient TenantMappingDispatcher<DatabaseTenantMapping> defaultTenantMappingdispatcher;
	private final ProcessedConfigurationSettingsProvider processedConfigurationSettingsProvider;

	private final Optional<DatabaseTenantMapping> refresh(HttpServletRequest request, DatabaseTenantMapping existing) {
		return cache.refresh(DEFAULT_POOL_PREFIX, existing);
	}
	
}
