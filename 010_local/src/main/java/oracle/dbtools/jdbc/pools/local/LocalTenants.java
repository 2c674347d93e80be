/*
 * Maps request hostnames to JDBC pool locators for the local pool folders. LocalTenants.from scans
 * the pools folder one level deep for folders with a hostnames file, or for a default folder
 * backed by a host-to-service-name file, and feeds each one to the Builder, whose build() calls
 * the constructor. The constructor fills one of two tables: host to service locator when
 * service-name mapping is on, or otherwise host to pool locator, with hosts claimed by two pools
 * dropped and both pools marked invalid. Lookups lowercase the host. A miss may re-read hostnames
 * files at most once per second, and service-name lookups check whether the file has changed.
 */
package oracle.dbtools.jdbc.pools.local;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Stream;

import oracle.dbtools.common.SecureConfiguration;
import oracle.dbtools.common.config.db.HostsToServiceName;
import oracle.dbtools.conf.ConfigurationContext;
import oracle.dbtools.conf.ProcessedConfigurationSettingsProvider;
import oracle.dbtools.conf.wallets.Wallets;
import oracle.dbtools.jdbc.pools.JDBCPoolLocator;
import oracle.dbtools.jdbc.pools.JDBCServiceLocator;
import oracle.dbtools.plugin.api.conf.HostContext;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.url.mapping.db.HostsToServiceNameCache;

public class LocalTenants {

    private final HostsToServiceNameCache hostsServiceNameCache;
	private final LocalPathMappings pathMappings;
    /**
     * Keys are hosts as read from the files, while lookups lowercase the incoming host. The map is
     * concurrent because a refresh in locator() can add entries after construction.
     */
    private final ConcurrentMap<String, JDBCPoolLocator> byHost;
    /**
     * The loader's poolLocators() filters these out. The set grows during a refresh when a newly
     * listed host is already taken.
     */
    private final Set<JDBCPoolLocator> invalidPoolLocators;
    private final Log log;
    /**
     * Modification time of the host-to-service-name data at construction, or -1 when that branch
     * was not taken; locatorHostToServicName compares it to decide whether byHost is still
     * current.
     */
    private final long fileLastModified;
	
	LocalTenants(Log log, Map<Hostnames, JDBCPoolLocator> mappings, LocalPathMappings pathMappings, LocalHostsToServiceName localHostsToServiceName,
    		HostsToServiceNameCache hostsServiceNameCache) {
		this.log = log;
		Map<String, JDBCPoolLocator> byHost = new LinkedHashMap<>();
        Set<JDBCPoolLocator> invalidPoolLocators = new HashSet<>();
        long fileLastModified = FILE_NOT_EXIST;

        // Service-name mode takes over completely: when the builder found it, the per-folder
        // hostname mappings are ignored. Each host in the file gets a service locator built from
        // the default pool's locator and that host's service name.
        if(localHostsToServiceName != null) {
            HostsToServiceName hostsToServiceName = localHostsToServiceName.hostsToServiceName();
            if(hostsToServiceName != null) {
                Map<String, String> hostsServiceNameMap = hostsToServiceName.mapping();
                LocalPoolLocator defaultLocator = localHostsToServiceName.defaultPoolLocator();
                fileLastModified = hostsToServiceName.lastModfiedTime();

                for(Map.Entry<String, String> entry : hostsServiceNameMap.entrySet()) {
                    String host = entry.getKey();
                    String serviceName = entry.getValue();
                    
        			HostContext hostContext = HostContextImpl.of(host, hostsToServiceName.path(), hostsToServiceName.lastModfiedTime());
        			JDBCServiceLocator serviceLocator = JDBCServiceLocator.of(defaultLocator, serviceName, hostContext);
                    byHost.put(host, serviceLocator);
                }
            }
        } else {
    		for (Map.Entry<Hostnames, JDBCPoolLocator> entry : mappings.entrySet()) {
    			Hostnames hosts = entry.getKey();
    			JDBCPoolLocator locator = entry.getValue();
    			for (String host : hosts.hosts()) {
                    // A host listed by two pools belongs to neither: it is removed and both
                    // locators are marked invalid. Example: pools a and b both list x.example, so
                    // x.example resolves to nothing, and a and b drop out of the loader's pool
                    // list.
                    if (byHost.containsKey(host)) {
                        JDBCPoolLocator existingLocator = byHost.remove(host);
                        invalidPoolLocators.add(existingLocator);
                        invalidPoolLocators.add(locator);
                        this.log.warning("The pools named: " + locator.id() + " and " + existingLocator.id() + ", contain" +
                         " duplicated entry: " + host + " in hostnames file and will be ignored");
                    } else {
                        byHost.put(host, locator);
                    }
                }
    		}
        }
        this.byHost = new ConcurrentHashMap<> (byHost);
        this.pathMappings = pathMappings;
        this.invalidPoolLocators = invalidPoolLocators;
        this.fileLastModified = fileLastModified;
        this.hostsServiceNameCache = hostsServiceNameCache;
	}

	public JDBCPoolLocator locator(String host) {
		if (host == null) {
			return null;
		}
		// On a miss the host may be a new entry in some pool's hostnames file, so a rate-limited
		// refresh is tried; a read failure is logged and treated as not found.
		JDBCPoolLocator locator = byHost.get(host.toLowerCase());
        if (locator == null) {
            try {
            	return shouldAttemptRefresh() ?  retrySearchWithHostRefresh(host).orElse(null) : null;
            } catch (IOException e) {
                log.warning("Failed to refresh locators for host: " + host + " , " + e);
                return null;
            }
        }
        return locator;
    }

    private Optional<JDBCPoolLocator> retrySearchWithHostRefresh(String host) throws IOException {
    	refreshAttemptCount.incrementAndGet();
        // Only pools already present in byHost are rechecked, by re-reading the hostnames file of
        // each LocalPoolLocator; a pool folder added after construction is not found this way.
        for (Map.Entry<String, JDBCPoolLocator> entry : byHost.entrySet()) { //Lookup stale JDBCPoolLocators
    	    JDBCPoolLocator locator = entry.getValue();
            if (!(locator instanceof LocalPoolLocator)) { continue; }
            Hostnames hosts = Hostnames.read(((LocalPoolLocator)locator).getPoolFolder());
            for (String hostEntry : hosts.hosts()) {
                if (hostEntry.equals(host.toLowerCase())) { //Look up entire list of hostnames to catch newly added hostnames.
                	// All of the pool's current hosts are added, not just the one asked for.
                	// putIfAbsent keeps existing entries, and a clash marks both locators invalid
                	// while the existing entry stays.
                	addPoolLocatorToHostMappings(hosts, locator);
                    return Optional.of(locator);
                }
            }
        }
        return Optional.empty();
    }
    /**
     * Number of refresh scans started, narrowed to int.
     */
    int refreshAttemptCount() {
        return (int) refreshAttemptCount.longValue();
    }
    private void addPoolLocatorToHostMappings(Hostnames hosts, JDBCPoolLocator locator) {
        for (String host : hosts.hosts()) {
            JDBCPoolLocator existingLocator = byHost.putIfAbsent(host, locator);
            if (existingLocator != null) {
                invalidPoolLocators.add(existingLocator);
                invalidPoolLocators.add(locator);
            }
        }
    }
    
	/**
	 * Allows one refresh per REFRESH_COOLDOWN_NANOS across threads, and compareAndSet lets only
	 * the thread that saw the current timestamp claim the slot. Example: after a refresh, attempts
	 * at 0.2 s and 0.9 s are refused, while one at 1.1 s is allowed and resets the clock.
	 */
	private boolean shouldAttemptRefresh() {
        long now = System.nanoTime();
        long last = lastRefreshAttemptNanos.get();
        
        if (now - last < REFRESH_COOLDOWN_NANOS) {
            return false; // still cooling down
        }

        return lastRefreshAttemptNanos.compareAndSet(last, now);
    }
	
	public LocalPathMappings pathMappings() {
		return pathMappings;
	}
	
	public Set<JDBCPoolLocator> getInvalidPoolLocators() {
        return invalidPoolLocators;
    }

	/**
	 * Returns null when any argument is null or when the cache has no data.
	 */
	public JDBCPoolLocator locatorHostToServicName(Path configFolder, String host, JDBCPoolLocator defaultLocator) {		
		if(configFolder == null || host == null || defaultLocator == null) {
			return null;
		}
		HostsToServiceName hostsToServiceName = hostsServiceNameCache.getData();
		if (hostsToServiceName == null) {
			return null;
		}
    	// If the file is known and unchanged, the locator built at construction is reused.
    	// Example: built at time 100 and the cache reports 100, so byHost is used; if it reports
    	// 200, a new service locator is built from the current data on each call and is not
    	// stored.
    	long lastModified = hostsToServiceName.lastModfiedTime();
			
    	log.fine("**** LocalTenants load(), hosts_servicename last modified time: origFileTime=" + fileLastModified + " lastModifiedTime=" + lastModified);
      
    	// The hosts to service name file has not changed
    	if(fileLastModified != HostsToServiceName.FILE_NOT_EXIST && lastModified == fileLastModified) {
	    	return byHost.get(host.toLowerCase());
    	} else {
    		Map<String, String> hostsServiceNameMap = hostsToServiceName.mapping();
	    	if(hostsServiceNameMap != null) {
		    	String serviceName = hostsServiceNameMap.get(host.toLowerCase());
		    	if(serviceName != null) {
		    		HostContext hostContext = HostContextImpl.of(host, hostsToServiceName.path(), lastModified);
		    		LocalPoolLocator defaultPoolLocator = (LocalPoolLocator)defaultLocator;
		    		JDBCServiceLocator serviceLocator = JDBCServiceLocator.of(
		    				defaultPoolLocator, serviceName, hostContext);
		    		return serviceLocator;
		    	}
	    	}
	    	log.fine("**** locateHostToServicName(), returns null, the service name not found for: " + host);
	    	return null;
    	}
	}

	@Override
	public String toString() {
		return "LocalTenants [byHost=" + byHost + "]";
	}
	
	
	private final AtomicLong lastRefreshAttemptNanos = new AtomicLong();
    private final AtomicLong refreshAttemptCount = new AtomicLong();

    /**
     * Only a pool folder with this name can turn on service-name mapping or count as tenanted
     * through the service-name file.
     */
    private static final String DEFAULT_FOLDER = "default"; 	
	private static final String HOST_SERVICENAME_ENABLED = "hostServiceName.enabled";
	private static final String MONGO_ENABLED = "mongo.enabled";
	/**
	 * This is boxed; it is unboxed where the constructor starts its fileLastModified from it. The
	 * refresh check compares with the HostsToServiceName constant instead.
	 */
	private static final Long FILE_NOT_EXIST = -1L;
	/**
	 * Minimum gap between hostname refresh scans in locator().
	 */
	private static final long REFRESH_COOLDOWN_NANOS = TimeUnit.SECONDS.toNanos(1);

	static Builder builder(Log log, ConfigurationContext configurationContext, Wallets wallets,
			LocalResourceModules localModules, HostsToServiceNameCache hostsServiceNameCache,
			ProcessedConfigurationSettingsProvider processedConfigurationSettingsProvider) {
		return new Builder(log, configurationContext, wallets, localModules, hostsServiceNameCache, 
				processedConfigurationSettingsProvider);
	}
	
	/**
	 * Returns null when there is no pools folder. A folder that fails to load is logged and
	 * skipped, but an IOException from the directory scan itself propagates to the caller.
	 */
	static LocalTenants from(LocalDependencies deps, LocalPathMappings localPathMappings, HostsToServiceNameCache hostsServiceNameCache) throws IOException {
		Log log = deps.log();
		Path poolsFolder = deps.poolsFolder();
		if (poolsFolder != null) {
			Builder tenantsBuilder = builder(deps.log(), deps.configurationContext(), deps.wallets(), deps.localModules(), 
					hostsServiceNameCache, deps.processedConfigurationSettingsProvider());
			try (Stream<Path> matches = Files.find(poolsFolder, 1, LocalTenants::isTenantedPoolFolder ) ) {
				// Ordered so that the builder's LinkedHashMap keeps scan order; with putIfAbsent,
				// the first folder wins when two Hostnames keys are equal.
				matches.forEachOrdered(folder -> {
					try {
						tenantsBuilder.add(folder);
					} catch (IOException e) {
						log.warning(e);
					}
				});
				
				if (localPathMappings != null) {
					tenantsBuilder.pathMappings(localPathMappings);
				}
				return tenantsBuilder.build();
			}
		}
		
		return null;
	}
	
	/**
	 * All of these must hold: the folder is a pool folder named default, mongo.enabled and
	 * hostServiceName.enabled are true, db.serviceNameSuffix is set, and conf.use.global.wallet is
	 * true. Boolean.valueOf treats a missing value as false.
	 */
	public static boolean hostsServiceNameMappingEnabled(LocalPoolLocator locator) {
		
		if(locator.isPoolFolder() && locator.name().equals(DEFAULT_FOLDER)) {
			SecureConfiguration conf = locator.conf();
			boolean mongoEnabled = Boolean.valueOf(conf.get(MONGO_ENABLED));
			boolean hostServiceNameEnabled = Boolean.valueOf(conf.get(HOST_SERVICENAME_ENABLED));

			// mongo.enabled and hostServiceName.enabled must both be set to true
			if(mongoEnabled && hostServiceNameEnabled) {
				// The service name suffix must be set
				boolean isTemplated = conf.get("db.serviceNameSuffix") != null;
				// The pool must use the global wallet
				boolean useGlobalWallet = 
					Boolean.valueOf(conf.get("conf.use.global.wallet"));
				return isTemplated && useGlobalWallet;
			}
		}
		return false;
	}

	/**
	 * Filter for Files.find: accepts a pool directory with a hostnames file, or the default pool
	 * directory when the folder two levels up holds the host-to-service-name file.
	 */
	private static boolean isTenantedPoolFolder(Path entry, BasicFileAttributes attributes) {
		if (attributes.isDirectory() ) {
			if (LocalPoolLocator.isPoolFolder(entry)) {
				if (Hostnames.hasHostnames(entry)) {
					return true;
				}
				if (DEFAULT_FOLDER.equals(entry.getFileName().toString())) {
					// we should check and see if is there an hosts_servicename file.
					if (HostsToServiceName.hasHostServicenameFile(entry.getParent().getParent())) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Collects pool folders into hostname mappings and, separately, the service-name settings;
	 * build() hands both to the constructor, which uses the service-name settings whenever they
	 * are set.
	 */
	static class Builder {
		private final ConfigurationContext configurationContext;
		private final HostsToServiceNameCache hostsServiceNameCache;
		private final LocalResourceModules localModules;
		private final Log log;
		private final Map<Hostnames, JDBCPoolLocator> mappings;
		private final Wallets wallets;
		private LocalPathMappings pathMappings;
    	private LocalHostsToServiceName localHostsToServiceName;
		private final ProcessedConfigurationSettingsProvider processedConfigurationSettingsProvider;
		
		private Builder(Log log, ConfigurationContext configurationContext, Wallets wallets, 
				LocalResourceModules localModules, HostsToServiceNameCache hostsServiceNameCache, 
				ProcessedConfigurationSettingsProvider processedConfigurationSettingsProvider) {
			this.log = log;
			this.configurationContext = configurationContext;
			this.wallets = wallets;
			this.localModules = localModules;
			this.mappings = new LinkedHashMap<>();
			this.hostsServiceNameCache = hostsServiceNameCache;
			this.processedConfigurationSettingsProvider = processedConfigurationSettingsProvider;
		}
		
		public Builder pathMappings(LocalPathMappings pathMappings) {
			this.pathMappings = pathMappings;
			return this;
		}
	
		public Builder add(Path poolFolder) throws IOException {
			try {
				LocalPoolLocator locator = new LocalPoolLocator(configurationContext, wallets, localModules, poolFolder, processedConfigurationSettingsProvider);
				// Folders that turn out not to be pool folders are skipped without logging.
				if (!locator.isPoolFolder()) {
					return this;
				}

				// A default pool with service-name mapping turned on adds no hostnames entry. It
				// records the cache's current data with its locator instead, and that later
				// switches the constructor into service-name mode.
				if (LocalTenants.hostsServiceNameMappingEnabled(locator)) {
					HostsToServiceName hostsToServiceName = hostsServiceNameCache.getData();
					this.localHostsToServiceName = LocalHostsToServiceName.of(hostsToServiceName, locator);
					// Skip hosts handling when service-name mapping is enabled
					return this;
				} else {
					Hostnames hosts = Hostnames.read(poolFolder);
					return add(hosts, locator);
				}
			} catch (IOException e) {
				log.severe("Error while attempting to read: " + poolFolder.toAbsolutePath().toString());
				log.severe(e);
				return this;
			}			
		}
		
		public Builder add(Hostnames hosts, JDBCPoolLocator locator) {
			// putIfAbsent keeps the first locator added for an equal Hostnames key.
			mappings.putIfAbsent(hosts, locator);
			return this;
		}
		
		public LocalTenants build() {
			return new LocalTenants(log, mappings, pathMappings, localHostsToServiceName, hostsServiceNameCache);
		}
	}
}
