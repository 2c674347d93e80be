package oracle.dbtools.url.mapping.metadata;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.sql.Connection;
import java.util.concurrent.ConcurrentHashMap;

import oracle.dbtools.conf.oci.OCIConfiguration;
import oracle.dbtools.ocs.configuration.ConfigEnums;
import oracle.dbtools.ocs.configuration.PoolConfig;
import oracle.dbtools.plugin.api.di.annotations.Optional;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * Pool loaders and pool configs live in static maps keyed by pool route value, so they are shared
 * by every instance and survive across requests.
 */
@Provides(OrdsMetadataLoader.class)
public class OrdsMetadataLoader {
	private final OCIConfiguration config;
	private final Connection conn;
	private final Log log;
	private final String mapping;

	@Inject
	public OrdsMetadataLoader(Log log, @Optional @Named("ords") Connection conn,
			@Optional OCIConfiguration config, @Optional @Named("poolRouteValue") String mapping  ) {
		this.log = log;
		this.conn = conn;
		this.config = config;
		this.mapping=mapping;
	}

	public MetadataLoader get() {
		// Only a present configuration whose global metadata source is CLOUD uses the per-pool
		// config loader; otherwise a database loader is built fresh on each call.
		if (config != null && config.getInstanceConfiguration().getGlobal().getMetadataSource() == ConfigEnums.MetaDataSource.CLOUD){
			return getConfigLoader();
		} else {
			return new DbMetadataLoader(log, conn);
		}
	}
	
	private MetadataLoader getConfigLoader() {
		// Returns null when no pool route value was injected, so callers of get() must handle a
		// null loader.
		if (mapping ==null)return null; //TODO what should we return if we don't know the pool
		// Check if we already have a loader for this pool
		ConfigMetadataLoader loader = configLoaderMap.get(mapping);
		// If no loader yet. See if we stored up a pool config for this pool already
		// if so, recreate the loader
		if (loader == null) {
			// A config stored by refresh or setPoolConfig wins over the one in the instance
			// configuration.
			PoolConfig poolConfig = poolConfigMap.get(mapping);
			// If no pool config yet, start with the one provided in the configuration
			if (poolConfig == null) {
				// Throws NoSuchElementException if no configured pool has this route value.
				poolConfig = config.getInstanceConfiguration().getPools().stream().filter((p)-> p.getPoolRouteValue().equals(mapping)).findFirst().orElseThrow();
			}
			loader = setConfigLoader(poolConfig);
		}
		return loader;
	}	

	// Set a loader for a pool. First check if one already exists (synchronization)
	// Only set if we know the pool config still holds THIS pool config.
	private ConfigMetadataLoader setConfigLoader(PoolConfig poolConfig) {
		ConfigMetadataLoader loader;
		 loader= new ConfigMetadataLoader(log, conn,poolConfig);
		  // putIfAbsent keeps any loader another thread stored first, but this method still
		  // returns its own new loader.
		  configLoaderMap.putIfAbsent(mapping,loader);
		  // Check the current pool config; it should be the one provided.
		  // If it is not (a refresh happened meanwhile), remove the loader we just added
		  // Note that this may have taken time and could be a different pool
		  var refreshedConfig=poolConfigMap.get(mapping);
		  // Reference comparison on purpose: any refresh stores a different PoolConfig object, so
		  // the loader built from the old one must not stay cached.
		  if (refreshedConfig !=null && refreshedConfig != poolConfig) {
			  configLoaderMap.remove(mapping,loader);
		  }
		  
		  return loader;
	}
	
	//remove a pool immediately
	public static void deletePool(String mapping) {
		configLoaderMap.remove(mapping);
		poolConfigMap.remove(mapping);
	}

	//Something has changed. Replace the config and drop the loader
	public static void refresh(PoolConfig poolConfig) {
		//key by the pool route value
		String mapping=poolConfig.getPoolRouteValue();
		poolConfigMap.put(mapping,poolConfig);
		// Dropping the loader makes the next get() rebuild it from the config just stored.
		configLoaderMap.remove(mapping);
	}

	/**
	 * Seeds a config only; it never replaces one stored by refresh.
	 */
	public static void setPoolConfig(PoolConfig poolConfig) {
		//only put in map if the pool is not there yet
		poolConfigMap.putIfAbsent(poolConfig.getPoolRouteValue(),poolConfig);
	}

	private static final ConcurrentHashMap<String, ConfigMetadataLoader> configLoaderMap = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<String, PoolConfig> poolConfigMap = new ConcurrentHashMap<>();
}
