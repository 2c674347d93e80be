/*
 * Checks which metadata loader the URL mapping services hand out. It is a database loader by
 * default, and a configuration loader once an OCI configuration is bound whose global metadata
 * source is CLOUD and whose pool route value matches the bound poolRouteValue. That configuration
 * loader stays the same instance across acquisitions until OrdsMetadataLoader.refresh is called
 * with the pool.
 */
package oracle.dbtools.url.mapping.metadata;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.List;

import org.junit.jupiter.api.Test;

import oracle.dbtools.common.di.Services;
import oracle.dbtools.conf.oci.OCIConfiguration;
import oracle.dbtools.ocs.configuration.ConfigEnums.MetaDataSource;
import oracle.dbtools.ocs.configuration.GlobalConfig;
import oracle.dbtools.ocs.configuration.OrdsConfig;
import oracle.dbtools.ocs.configuration.PoolConfig;
import oracle.dbtools.url.mapping.URLMappingModule;

class OrdsMetadataLoaderTest {

    @Test
    void loadsFromTheDatabaseUnlessTheCloudConfigurationHoldsTheMetadata() {
        Services services = new Services(null).module(URLMappingModule.class);
        assertInstanceOf(DbMetadataLoader.class, services.acquire(OrdsMetadataLoader.class).get());

        GlobalConfig global = new GlobalConfig();
        global.setMetadataSource(MetaDataSource.CLOUD);
        PoolConfig pool = new PoolConfig();
        pool.setPoolRouteValue("choice");
        OrdsConfig cloud = new OrdsConfig();
        cloud.setGlobal(global);
        cloud.setPools(List.of(pool));
        // Both bindings go on the same services, so the next acquisition sees the cloud
        // configuration together with the value choice that its pool declares.
        services.bind(OCIConfiguration.class, new OCIConfiguration(cloud)).bind("poolRouteValue", "choice");
        MetadataLoader loader = services.acquire(OrdsMetadataLoader.class).get();
        assertInstanceOf(ConfigMetadataLoader.class, loader);
        assertSame(loader, services.acquire(OrdsMetadataLoader.class).get());
        OrdsMetadataLoader.refresh(pool);
        assertNotSame(loader, services.acquire(OrdsMetadataLoader.class).get());
    }
}
