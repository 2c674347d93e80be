/*
 * Converts a GlobalConfig into a ConfigurationMap.Builder of ORDS global setting keys and returns
 * the builder rather than a built map. An entry is added only when its source value is present.
 * Routing, database API status, standalone ports, certificate paths, metadata source, refresh
 * interval and document root are handled in turn, and the advanced properties are passed to the
 * inherited mapAdvancedProperties last.
 */
package oracle.dbtools.conf.oci.mappers;

import java.util.Objects;

import oracle.dbtools.conf.ConfigurationMap;
import oracle.dbtools.ocs.configuration.CertificateBundle;
import oracle.dbtools.ocs.configuration.ConfigEnums;
import oracle.dbtools.ocs.configuration.GlobalConfig;

public class GlobalConfigMapper extends BaseConfigurationMapper<GlobalConfig>{

    protected static final String DATABASE_API_ENABLED_KEY = "database.api.enabled";
    protected static final String EXTERNAL_HOST_MAPPING_HEADER = "security.externalHostMappingHeader";
    protected static final String SECURITY_EXTERNAL_MAPPING_PATH_PREFIX_KEY = "security.externalMappingPathPrefix";
    protected static final String STANDALONE_DOC_ROOT = "standalone.doc.root";
    protected static final String STANDALONE_HTTPS_CERT = "standalone.https.cert";
    protected static final String STANDALONE_HTTPS_CERT_KEY = "standalone.https.cert.key";
    protected static final String STANDALONE_HTTPS_PORT = "standalone.https.port";
    protected static final String STANDALONE_HTTP_PORT = "standalone.http.port";
    protected static final String STANDALONE_STATIC_PATH = "standalone.static.path";

    @Override
    public ConfigurationMap.Builder map(GlobalConfig globalConfig) {
        Objects.requireNonNull(globalConfig, "globalConfig cannot be null");
        
        ConfigurationMap.Builder configMapBuilder = ConfigurationMap.builder();
        ConfigEnums.PoolRoute poolMapping = globalConfig.getPoolRoute();
        // Any route other than HEADER, including a null route, sets the path-prefix flag to
        // "true"; only HEADER leaves it unset.
        if(poolMapping != ConfigEnums.PoolRoute.HEADER) {
            configMapBuilder.add(SECURITY_EXTERNAL_MAPPING_PATH_PREFIX_KEY, "true");
        }

        String poolRoutingHeader = globalConfig.getPoolRoutingHeader();
        // Blank header names are skipped as well as null ones.
        if (poolRoutingHeader != null && !poolRoutingHeader.isBlank()) {
            configMapBuilder.add(EXTERNAL_HOST_MAPPING_HEADER, poolRoutingHeader);
        }
        
        if (globalConfig.getDatabaseApiStatus() != null) {
            addActionProperty(configMapBuilder, DATABASE_API_ENABLED_KEY, globalConfig.getDatabaseApiStatus());
        }

        // Map standalone-specific properties
        addProperty(configMapBuilder, STANDALONE_HTTP_PORT, globalConfig.getHttpPort());
        // Ports are written as their toString text and left out entirely when null.
        addProperty(configMapBuilder, STANDALONE_HTTPS_PORT, globalConfig.getHttpsPort());
        
        // Nested certificate bundle
        CertificateBundle certificateBundle = globalConfig.getCertificateBundle();
        // The two certificate entries are independent: a bundle with only a key yields only the
        // key entry, and a null path is skipped by addProperty.
        if (certificateBundle != null) {
            if (certificateBundle.getCertificatePublic() != null) {
                addProperty(configMapBuilder, STANDALONE_HTTPS_CERT, certificateBundle.getCertificatePublic().getPath());
            }
            if (certificateBundle.getCertificateKey() != null) {
                addProperty(configMapBuilder, STANDALONE_HTTPS_CERT_KEY, certificateBundle.getCertificateKey().getPath());
            }
        }

        // These two keys are plain literals without the "standalone." or "security." prefixes used
        // by the constants.
        addProperty(configMapBuilder, "metadataSource", globalConfig.getMetadataSource());
        addProperty(configMapBuilder, "configRefreshInterval", globalConfig.getConfigRefreshInterval());
        
        // The same document root value is written under both the doc-root key and the static-path
        // key.
        if (globalConfig.getDocumentRoot() != null) {
            configMapBuilder.add(STANDALONE_DOC_ROOT, globalConfig.getDocumentRoot());
            configMapBuilder.add(STANDALONE_STATIC_PATH, globalConfig.getDocumentRoot());
        }

        // Extract advanced properties
        mapAdvancedProperties(configMapBuilder, globalConfig.getAdvancedProperties());
        return configMapBuilder;
    }
    
    /**
     * Null values are dropped; any other value is stored as its toString text.
     */
    private <T> void addProperty(ConfigurationMap.Builder builder, String key, T value) {
        if (value != null) {
            builder.add(key, value.toString());
        }
    }
}
