/*
 * Declares what the injection container needs for URL mapping: the HTTP module as a requirement,
 * plus the classes it builds for this module.
 */
package oracle.dbtools.url.mapping;

import oracle.dbtools.cache.CacheConfigurations;
import oracle.dbtools.http.HttpModule;
import oracle.dbtools.plugin.api.di.DependencyInjectionModule;
import oracle.dbtools.plugin.api.di.ModuleDependencies;
import oracle.dbtools.plugin.api.types.TypeReflections;
import oracle.dbtools.url.mapping.db.HostsToServiceNameCache;
import oracle.dbtools.url.mapping.db.JDBCDataSourcesImpl;
import oracle.dbtools.url.mapping.db.cache.CryptoKeysCache;
import oracle.dbtools.url.mapping.db.cache.DynamicCryptoKeysProvider;
import oracle.dbtools.url.mapping.metadata.OrdsMetadataLoader;
import oracle.dbtools.url.mapping.tenant.TenantMappingCacheFactoryImpl;

/**
 * Routing requests to their tenants (pools), the tenants' data sources by URL, the schemas' crypto
 * keys and the choice of REST metadata loader.
 */
public class URLMappingModule implements DependencyInjectionModule {
    @Override
    public ModuleDependencies dependencies() {
        // Declared so the container treats HttpModule as a prerequisite of this module.
        return DependencyInjectionModule.requires(HttpModule.class);
    }

    @Override
    public TypeReflections types() {
        // CacheConfigurations is registered here rather than in CacheModule, so the crypto-key
        // cache configuration exists wherever URL mapping is loaded; a class missing from this
        // list is not provided by this module.
        return DependencyInjectionModule.types(URLMappingFilter.class, RequestMappers.class,
                TenantMappingCacheFactoryImpl.class, HostsToServiceNameCache.class, JDBCDataSourcesImpl.class,
                CacheConfigurations.class, CryptoKeysCache.class, DynamicCryptoKeysProvider.class,
                OrdsMetadataLoader.class);
    }
}
