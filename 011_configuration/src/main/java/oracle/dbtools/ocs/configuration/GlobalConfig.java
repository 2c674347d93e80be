/*
 * Holds the settings shared by every pool as a mutable bean that Jackson fills through its setters
 * when OrdsConfigurationFactory reads a global configuration, either alone or as the global part
 * of an ORDS configuration. Every field declared here is a reference type, so it stays null unless
 * the JSON supplies a value, and a missing key can be told apart from a given one. Nothing is
 * checked in this class; GlobalConfigValidator inspects the filled object afterwards, and
 * PoolConfigValidator receives it, possibly null, when pools are validated.
 */
package oracle.dbtools.ocs.configuration;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import oracle.dbtools.ocs.configuration.ConfigEnums.Action;
import oracle.dbtools.ocs.configuration.ConfigEnums.MetaDataSource;
import oracle.dbtools.ocs.configuration.ConfigEnums.PoolRoute;

/**
 * Global configuration applies to all requests, across all ORDS pools.
 */
public class GlobalConfig extends BaseConfig {

    /**
     * Each key constant spells exactly the name of a field below, which is also its JSON key;
     * advancedProperties and poolRoutingHeader have no constant.
     */
    public static final String CERTIFICATE_BUNDLE = "certificateBundle";

    public static final String CONFIG_REFRESH_INTERVAL = "configRefreshInterval";

    public static final String DATABASE_API_STATUS = "databaseApiStatus";

    public static final String DOCUMENT_ROOT = "documentRoot";

    public static final String HTTPS_PORT = "httpsPort";

    public static final String HTTP_PORT = "httpPort";

    public static final String METADATA_SOURCE = "metadataSource";

    public static final String POOL_ROUTE = "poolRoute";

    public static final String VERSION = "version";

    /**
     * Built by GlobalAdvancedPropertiesDeserializer instead of default bean mapping; a Jackson
     * processing exception thrown there is caught by the factory, recorded as an error, and no
     * configuration object is returned at all.
     */
    @JsonDeserialize(using = GlobalAdvancedPropertiesDeserializer.class)
    private GlobalAdvancedProperties advancedProperties;

    /**
     * Certificate used for secure connections
     */
    private CertificateBundle certificateBundle;

    /**
     * Period before ORDS polls for configuration changes
     */
    private String configRefreshInterval;

    /**
     * Enables the Database API for all ORDS pools and endpoints
     */
    private Action databaseApiStatus;

    /**
     * Root location of the static content in the database web root
     */
    private String documentRoot;

    /**
     * Port number for unencrypted connections
     */
    private Integer httpPort;

    /**
     * Port number for encrypted connections
     */
    private Integer httpsPort;

    /**
     * Enum-typed, so JSON text that matches no constant even ignoring case raises
     * InvalidFormatException, which the factory reports as "Invalid value for: metadataSource"
     * while discarding the whole object.
     */
    private MetaDataSource metadataSource;

    /**
     * Stored independently of poolRoutingHeader; this class does not require the header name for
     * any route.
     */
    private PoolRoute poolRoute;

    /**
     * HTTP header string that specified the route for a request. Only applicable if the `poolRoute` is HEADER
     */
    private String poolRoutingHeader;

    /**
     * Version of the configuration
     */
    private String version;

    public GlobalAdvancedProperties getAdvancedProperties() {
        return advancedProperties;
    }

    public void setAdvancedProperties( GlobalAdvancedProperties advancedProperties )
    {
        this.advancedProperties = advancedProperties;
    }

    public CertificateBundle getCertificateBundle() {
        return certificateBundle;
    }

    public void setCertificateBundle( CertificateBundle certificateBundle )
    {
        this.certificateBundle = certificateBundle;
    }

    /**
     * Kept as raw text; this class neither parses nor range-checks it.
     */
    public String getConfigRefreshInterval() {
        return configRefreshInterval;
    }

    public void setConfigRefreshInterval( String configRefreshInterval )
    {
        this.configRefreshInterval = configRefreshInterval;
    }

    public Action getDatabaseApiStatus() {
        return databaseApiStatus;
    }

    public void setDatabaseApiStatus( Action databaseApiStatus )
    {
        this.databaseApiStatus = databaseApiStatus;
    }

    public String getDocumentRoot() {
        return documentRoot;
    }

    public void setDocumentRoot( String documentRoot )
    {
        this.documentRoot = documentRoot;
    }

    /**
     * Null when the key is absent, and unboxing that result straight into an int throws
     * NullPointerException; the same holds for getHttpsPort.
     */
    public Integer getHttpPort() {
        return httpPort;
    }

    public void setHttpPort( Integer httpPort )
    {
        this.httpPort = httpPort;
    }

    public Integer getHttpsPort() {
        return httpsPort;
    }

    public void setHttpsPort( Integer httpsPort )
    {
        this.httpsPort = httpsPort;
    }

    public MetaDataSource getMetadataSource() {
        return metadataSource;
    }

    public void setMetadataSource( MetaDataSource metadataSource )
    {
        this.metadataSource = metadataSource;
    }

    public PoolRoute getPoolRoute() {
        return poolRoute;
    }

    public void setPoolRoute( PoolRoute poolRoute )
    {
        this.poolRoute = poolRoute;
    }

    public String getPoolRoutingHeader() {
        return poolRoutingHeader;
    }

    public void setPoolRoutingHeader( String poolRoutingHeader )
    {
        this.poolRoutingHeader = poolRoutingHeader;
    }

    public String getVersion() {
        return version;
    }

    /**
     * Stores the text unchanged; no format is checked here.
     */
    public void setVersion( String version )
    {
        this.version = version;
    }
}
