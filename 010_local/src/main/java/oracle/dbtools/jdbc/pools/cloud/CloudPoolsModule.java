package oracle.dbtools.jdbc.pools.cloud;

import oracle.dbtools.jdbc.pools.local.LocalPoolsModule;
import oracle.dbtools.plugin.api.di.DependencyInjectionModule;
import oracle.dbtools.plugin.api.di.ModuleDependencies;
import oracle.dbtools.plugin.api.types.TypeReflections;

/**
 * The pools of the cloud configuration: routing requests to them and their data sources.
 */
public class CloudPoolsModule implements DependencyInjectionModule {
	@Override
	public ModuleDependencies dependencies() {
		// This module works only together with LocalPoolsModule.
		return DependencyInjectionModule.requires(LocalPoolsModule.class);
	}

	@Override
	public TypeReflections types() {
		// This is the only type the module adds.
		return DependencyInjectionModule.types(CloudTenantMappingLoader.class);
	}
}
