package oracle.dbtools.jdbc.pools.local;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.conf.ConfigurationContext;
import oracle.dbtools.conf.ProcessedConfigurationSettingsProvider;
import oracle.dbtools.conf.wallets.Wallets;
import oracle.dbtools.jdbc.pools.JDBCPoolLocator;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.url.mapping.RequestMapper;
import oracle.dbtools.url.mapping.RequestMappers;

/**
 * Maps a HttpServletRequest to its associated pool locator using URL paths. This mapping table is configured in a
 * paths config file within a pool folder. The mapping table can optionally contain a single PoolLocator to many
 * RequestMappers. With support for default URL paths, if using the default URL path then only a single PoolLocator is
 * supported.
 * <p>
 * Pools that use hostnames keep their request mappers per pool locator, all other pools map each
 * RequestMapper to a single PoolLocator.
 * <p>
 * Fallback refreshes are also attempted on a map miss, however, a short cool-down prevents refresh storms from rapid
 * negative lookups during active path edits.
 * 
 */
public class LocalPathMappings {

	/**
	 * At most one fallback refresh per second across all threads, so a burst of unmatched requests
	 * triggers a single re-read.
	 */
	private static final long REFRESH_COOLDOWN_NANOS = TimeUnit.SECONDS.toNanos(1);

	/**
	 * Mappings within a single configured Paths config file.
	 */
	private final ConcurrentMap<RequestMapper,JDBCPoolLocator> pathMappings;
	
	/**
	 * For pool paths that do have host names defined. (Key=JDBCPoolLocator Value=Set of RequestMappers)
	 */
	private final ConcurrentMap<JDBCPoolLocator,Set<RequestMapper>> poolPathMappings;
	
	private final Log log;
	private final Set<JDBCPoolLocator> invalidPoolLocators;

	/** 
	 * Constructor for merging default paths and pool paths.
	 * 
	 * @param log the Log
	 * @param mappings default paths by pool locator
	 * @param mappers the URL mappers
	 * @param poolMappings hostname specific paths by pool locator
	 */
	private LocalPathMappings(final Log log, final Map<Paths, JDBCPoolLocator> mappings, final RequestMappers mappers, final Map<JDBCPoolLocator, Paths> poolMappings) {
		this.log = log;
		Map<RequestMapper, JDBCPoolLocator> byPath = new LinkedHashMap<RequestMapper, JDBCPoolLocator>();
		Map<JDBCPoolLocator, Set<RequestMapper>> byPool = new LinkedHashMap<JDBCPoolLocator, Set<RequestMapper>>();
        Set<JDBCPoolLocator> invalidatedPools = new HashSet<>();

		for (Entry<Paths, JDBCPoolLocator> entry: mappings.entrySet()) {
			Paths paths = entry.getKey();
			JDBCPoolLocator locator = entry.getValue();
			for (String path: paths.paths()) {
				RequestMapper mapper = mappers.basePath(path);
                // A path claimed by two pools is removed from the table entirely rather than kept
                // for the first pool, and both pools are marked invalid.
                if (byPath.containsKey(mapper)) {
                    // Duplicate encountered, remove and record affected pairs
                    JDBCPoolLocator existingLocator = byPath.remove(mapper);
                    invalidatedPools.add(existingLocator);
                    invalidatedPools.add(locator);
                    this.log.warning("The pools named: " + locator.id() + " and " + existingLocator.id() +
                            ", contain duplicated entry: " + mapper + " in paths file and will be ignored");
                    // A third occurrence of the same path is not detected as a duplicate, because
                    // the earlier removal lets it be put back for the third pool.
                    continue;
                }
				byPath.put(mapper, locator);
			}
		}

		for (Entry<JDBCPoolLocator, Paths> entry: poolMappings.entrySet()) {
			JDBCPoolLocator locator = entry.getKey();
			Paths paths = entry.getValue();
			Set<RequestMapper> poolMappers = new HashSet<RequestMapper>();
			for (String path: paths.paths()) {
				RequestMapper mapper = mappers.basePath(path);
				poolMappers.add(mapper);
			}
			// Only the first paths file seen for a locator is kept.
			byPool.putIfAbsent(locator, poolMappers);
		}
		
		this.mappers = mappers;
		this.pathMappings = new ConcurrentHashMap<>(byPath);
		this.poolPathMappings = new ConcurrentHashMap<>(byPool);
        this.invalidPoolLocators = invalidatedPools;
	}
	
	public Map<RequestMapper,JDBCPoolLocator> getMappingTable() {
		return pathMappings;
	}
	
	public Map<JDBCPoolLocator,Set<RequestMapper>> getPoolMappingTable() {
		return poolPathMappings;
	}
	
	/** 
	 * Maps a request to a LocalPathMapping.
	 * 
	 * @param request the request
	 * @return an optional Mapping and PoolLocator
	 */
	public Optional<LocalPathMapping> map(final HttpServletRequest request) {
		// The longest matching path wins (these mappers have no host, so each prints as its path),
		// so a request below two pools' overlapping paths goes to the pool of the longer one.
		Entry<RequestMapper,JDBCPoolLocator> match = null;
		for (final Entry<RequestMapper,JDBCPoolLocator> entry: pathMappings.entrySet()) {
			if (entry.getKey().matches(request) && (match == null || entry.getKey().toString().length() > match.getKey().toString().length())) {
				match = entry;
			}
		}
		if (match != null) {
			return Optional.of(new LocalPathMapping(match.getKey(), match.getValue()));
		}
		return shouldAttemptRefresh() ? refreshPathsAndMap(request) : Optional.empty();
	}

	private boolean shouldAttemptRefresh() {
		final long now = System.nanoTime();
		final long last = lastRefreshAttemptNanos.get();
		// Subtracting nanoTime values stays correct even if the counter wraps; the first call
		// always passes because the field starts at zero.
		if (now - last < REFRESH_COOLDOWN_NANOS) {
			return false;
		}
		// Only the thread whose compare-and-set succeeds refreshes; concurrent callers that lose
		// the race get no mapping.
		return lastRefreshAttemptNanos.compareAndSet(last, now);
	}

	int refreshAttemptCount() {
		return (int) refreshAttemptCount.longValue();
	}

	private Optional<LocalPathMapping> refreshPathsAndMap(final HttpServletRequest request) {
		refreshAttemptCount.incrementAndGet();
		for (final Entry<RequestMapper, JDBCPoolLocator> entry: pathMappings.entrySet()) {
			try {
				// The paths file of each already-known pool is re-read, so only pools that are
				// already in the table can gain new paths this way.
				Paths paths = readPaths(entry.getValue());
				Optional<LocalPathMapping> mapping = mapRequestToPath(entry, request, paths);
				if (!mapping.isPresent()) {
					continue;
				}
				return mapping;
			} catch (IOException e) {
				log.warning("Failed to refresh the paths for: " + request.getContextPath() + " , " + e);
				// One unreadable paths file stops the whole refresh instead of trying the
				// remaining pools.
				return Optional.empty();
			}
		}
		return Optional.empty();
	}

	private Paths readPaths(final JDBCPoolLocator locator) throws IOException {
		return Paths.read(((LocalPoolLocator)locator).getPoolFolder(), log);
	}

	private Optional<LocalPathMapping> mapRequestToPath(final Entry<RequestMapper, JDBCPoolLocator> entry, final HttpServletRequest request, final Paths paths) {
		for (String path : paths.paths()) {
			RequestMapper mapper = mappers.basePath(path);
			if (mapper.matches(request)) {
				// All paths of the pool are registered, not only the matching one, so sibling
				// paths also hit directly next time.
				addPoolLocatorToPathMappings(((LocalPoolLocator) entry.getValue()).getPoolFolder(), (LocalPoolLocator) entry.getValue(), paths);
				return Optional.of(new LocalPathMapping(mapper, entry.getValue()));
			}
		}
		return Optional.empty();
	}

	public void addPoolLocatorToPathMappings(final Path poolFolder, final LocalPoolLocator locator, final Paths paths) {
		// Locators that do not point at a pool folder are ignored without error.
		if (!locator.isPoolFolder()) {
			return;
		}

		if (hasHostnamesDefined(poolFolder)) {
			registerPoolLevelMappings(locator, paths);
		} else {
			registerPerPathMappings(locator, paths);
		}
	}

	private boolean hasHostnamesDefined(final Path poolFolder) {
		return Hostnames.hasHostnames(poolFolder);
	}

	private void registerPoolLevelMappings(final LocalPoolLocator locator, final Paths paths) {
		final Set<RequestMapper> poolMappers = paths.paths().stream().map(mappers::basePath).collect(Collectors.toUnmodifiableSet());
		// An existing entry is kept, so new paths for a hostname pool are not picked up once it is
		// registered.
		poolPathMappings.putIfAbsent(locator, poolMappers);
	}

	private void registerPerPathMappings(final LocalPoolLocator locator, final Paths paths) {
		for (final String rawPath : paths.paths()) {
			final RequestMapper mapper = mappers.basePath(rawPath);
			// Unlike the constructor, this overwrites an existing entry without duplicate checks,
			// so the last registration wins.
			pathMappings.put(mapper, locator);
		}
	}
	
	/** 
	 * Maps a pool locator to a Request 
	 * 
	 * @param request the request
	 * @param locator the locator
	 * @return an optional Mapping
	 */
	public Optional<LocalPathMapping> map(final HttpServletRequest request, JDBCPoolLocator locator) {
		for (Entry<JDBCPoolLocator,Set<RequestMapper>> entry: poolPathMappings.entrySet()) {
			if (entry.getKey().equals(locator)) {
				Set<RequestMapper> mappers = entry.getValue();
				if (mappers != null) {
					for (RequestMapper mapper: mappers) {
						if (mapper.matches(request)) {
							return Optional.of(new LocalPathMapping(mapper, locator));
						}
					}
				}
			}
		}
		return Optional.empty();
	}
	
	/** 
	 * Does locator have hostname paths.
	 * 
	 * @param locator the locator
	 * @return true if contains hostname paths and false otherwise
	 */
	public boolean hasLocalPathMappings(JDBCPoolLocator locator) {
		for (Entry<JDBCPoolLocator,Set<RequestMapper>> entry: poolPathMappings.entrySet()) {
			if (entry.getKey().equals(locator)) {
				return true;
			}
		}
		return false;
	}
	
	/** 
	 * Returns the invalid pool locators encountered while building the Path Mappings.
	 * 
	 * @return The pool locators which contain errors.
	 */
	public Set<JDBCPoolLocator> getInvalidPoolLocators() {
		return this.invalidPoolLocators;
	}

	private final RequestMappers mappers;
	private final AtomicLong lastRefreshAttemptNanos = new AtomicLong();
	private final AtomicLong refreshAttemptCount = new AtomicLong();
	
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("paths:[");
		builder.append(pathMappings);
		builder.append("], ");
		builder.append("poolPathMappings:[");
		builder.append(poolPathMappings);
		builder.append("]");
		
		return builder.toString();
	}
	
	/**
	 * LocalPathMappings builder.
	 * 
	 */
	static class Builder {

		private final ConfigurationContext configurationContext;
		private final LocalResourceModules localModules;
		private final Log log;
		private final RequestMappers mappers;
		private final Map<Paths, JDBCPoolLocator> defaultPathMappings;
		private final Map<JDBCPoolLocator, Paths> poolMappings;
		private final Wallets wallets;
		private final ProcessedConfigurationSettingsProvider processedConfigurationSettingsProvider;

		/**
		 * Creates a base builder.
		 * 
		 * @param log the Log
		 * @param configurationContext a configuration context.
		 * @param wallets the wallets
		 * @param localModules the local modules
		 * @param mappers the URL mappers
		 * @param processedConfigurationSettingsProvider the processed configuration settings provider
		 */
		private Builder(final Log log, final ConfigurationContext configurationContext, final Wallets wallets, final LocalResourceModules localModules, final RequestMappers mappers, ProcessedConfigurationSettingsProvider processedConfigurationSettingsProvider) {
			this.log = log;
			this.configurationContext = configurationContext;
			this.wallets = wallets;
			this.localModules = localModules;
			this.mappers = mappers;
			this.defaultPathMappings = new LinkedHashMap<>();
			this.poolMappings = new LinkedHashMap<>();
			this.processedConfigurationSettingsProvider = processedConfigurationSettingsProvider;
		}

		/**
		 * Add a pool, parsing its paths config file, to the mapping table.
		 * 
		 * @param poolFolder a pool folder
		 * @return the builder for chaining.
		 * @throws IOException if an I/O error occurs reading a paths config file
		 */
		public Builder add(final Path poolFolder) throws IOException {
			try {
				LocalPoolLocator locator = new LocalPoolLocator(configurationContext, wallets, localModules, poolFolder, processedConfigurationSettingsProvider);
				if(!locator.isPoolFolder()) {
					return this;
				}
				// Hostname pools and other pools go into separate tables because the constructor
				// handles them differently.
				Paths paths = Paths.read(poolFolder, log);

				if (Hostnames.hasHostnames(poolFolder)) {
					return addPoolPaths(paths, locator);
				} else {
					return addDefaultPaths(paths, locator);
				}

			} catch (IOException e) {
				log.severe("Error while attempting to read: " + poolFolder.toAbsolutePath().toString());
				log.severe(e);
				return this;
			}
		}
		
		/**
		 * Add hostname specific paths to the mappings table.
		 * 
		 * @param paths paths
		 * @param locator locator
		 * @return the builder for chaining
		 */
		private Builder addPoolPaths(Paths paths, LocalPoolLocator locator) {
			poolMappings.putIfAbsent(locator, paths);
			return this;
		}

		/**
		 * Add default paths to the mappings table.
		 * 
		 * @param paths paths
		 * @param locator its locator
		 * @return the builder for chaining
		 */
		public Builder addDefaultPaths(final Paths paths, final JDBCPoolLocator locator) {
			// Keyed by the Paths value, so a second pool whose Paths equals an earlier one is
			// silently dropped.
			defaultPathMappings.putIfAbsent(paths, locator);
			return this;
		}

		/**
		 * Build the mappings table, creating request mappers as we go.
		 * 
		 * @return a mappings table.
		 */
		public LocalPathMappings build() {
			return new LocalPathMappings(log, defaultPathMappings, mappers, poolMappings);
		}
	}
	
	/**
	 * Creates a Mapping table builder.
	 * 
	 * @param log the Log
	 * @param configurationContext the configuration context
	 * @param wallets the wallets
	 * @param localModules the local modules
	 * @param mappers the URL mappers
	 * @param processedConfigurationSettingsProvider the processed configuration settings provider
	 * @return a new builder
	 */
	static Builder builder(final Log log, final ConfigurationContext configurationContext, Wallets wallets, final LocalResourceModules localModules, final RequestMappers mappers, ProcessedConfigurationSettingsProvider processedConfigurationSettingsProvider) {
		return new Builder(log, configurationContext, wallets, localModules, mappers, processedConfigurationSettingsProvider);
	}
	
	/**
	 * Create mapping table from local dependencies and request mappers.
	 * 
	 * @param deps local dependencies
	 * @param requestMappers request mappers
	 * @return a local path mapping or null
	 * @throws IOException I/O error
	 */
	static LocalPathMappings from(LocalDependencies deps, RequestMappers requestMappers) throws IOException {
		final Log log = deps.log();
		final Path poolsFolder = deps.poolsFolder();
		// Without a pools folder there is no table at all, and callers must handle null.
		if (poolsFolder != null) {
			Builder b = LocalPathMappings.builder(deps.log(), deps.configurationContext(), deps.wallets(), deps.localModules(), requestMappers, deps.processedConfigurationSettingsProvider());
			// Depth 1 limits the search to the pools folder and its immediate children; the folder
			// itself fails the pool-folder check.
			try (Stream<Path> matches = Files.find(poolsFolder, 1, LocalPathMappings::isTenantedPoolFolder);) {
				matches.forEachOrdered(f -> {
					try {
						b.add(f);
					} catch (IOException e) {
						log.warning(e);
					}
				});
				return b.build();
			}
		}
		return null;
	}

	private static boolean isTenantedPoolFolder(Path entry, BasicFileAttributes attributes) {
		// Only directories that are pool folders and contain a paths file are added.
		return attributes.isDirectory() && LocalPoolLocator.isPoolFolder(entry) && Paths.hasPaths(entry);
	}
}
