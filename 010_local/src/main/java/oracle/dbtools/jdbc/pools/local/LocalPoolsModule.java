/*
 * Declares the dependency injection module for local pools. It requires the URL mapping module and
 * lists the types it contributes, such as the tenant mapping loader, the dependency holders for
 * local pools and their settings, JDBC tenant mappings, wallets and pool settings.
 */
package oracle.dbtools.jdbc.pools.local;

import oracle.dbtools.common.pools.PoolSettings;
import oracle.dbtools.conf.wallets.Wallets;
import oracle.dbtools.jdbc.pools.JDBCTenantMappings;
import oracle.dbtools.plugin.api.di.DependencyInjectionModule;
import oracle.dbtools.plugin.api.di.ModuleDependencies;
import oracle.dbtools.plugin.api.types.TypeReflections;
import oracle.dbtools.url.mapping.URLMappingModule;

/**
 * The pools of the config folder: routing requests to them, their data sources, their settings.
 */
public class LocalPoolsModule implements DependencyInjectionModule {
	@Override
	public ModuleDependencies dependencies() {
		return DependencyInjectionModule.requires(URLMappingModule.class);
	}

	@Override
	public TypeReflections types() {
		// The settings test builds Services with this module and then acquires
		// LocalPoolConfigDependencies and JDBCDataSources from it, so both must be reachable from
		// these types.
		return DependencyInjectionModule.types(LocalTenantMappingLoader.class, LocalDependencies.class,
				LocalPoolConfigDependencies.class, JDBCTenantMappings.class, Wallets.class, PoolSettings.class);
	}
}
