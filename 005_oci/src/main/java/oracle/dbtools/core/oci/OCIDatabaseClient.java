/*
 * Turns an OCI Database Tools connection into settings on a DataSourceBuilder.
 * createDBToolsConnection fetches the connection by OCID. createDataSource then fills the builder
 * for Oracle Database connections: user and password from the secrets service, advanced
 * properties, an Autonomous Database wallet, and either a bastion tunnel for a private endpoint or
 * proxy properties otherwise. It ends by setting a thin or thick JDBC URL. The secrets and
 * database service clients are child clients sharing this client's authentication provider and
 * region, unless the builder supplies its own.
 */
package oracle.dbtools.core.oci;

import com.oracle.bmc.databasetools.DatabaseToolsClient;
import com.oracle.bmc.databasetools.model.DatabaseToolsConnection;
import com.oracle.bmc.databasetools.model.DatabaseToolsConnectionOracleDatabase;
import com.oracle.bmc.databasetools.model.DatabaseToolsPrivateEndpoint;
import com.oracle.bmc.databasetools.model.DatabaseToolsRelatedResource;
import com.oracle.bmc.databasetools.model.DatabaseToolsUserPassword;
import com.oracle.bmc.databasetools.model.DatabaseToolsUserPasswordSecretId;
import com.oracle.bmc.databasetools.model.LifecycleState;
import com.oracle.bmc.databasetools.model.RelatedResourceEntityType;
import com.oracle.bmc.databasetools.requests.GetDatabaseToolsConnectionRequest;
import com.oracle.bmc.databasetools.requests.GetDatabaseToolsPrivateEndpointRequest;
import com.oracle.bmc.databasetools.responses.GetDatabaseToolsConnectionResponse;
import com.oracle.bmc.databasetools.responses.GetDatabaseToolsPrivateEndpointResponse;
import com.oracle.bmc.model.BmcException;

import java.io.IOException;
import java.net.URI;
import java.security.GeneralSecurityException;
import java.sql.SQLException;
import java.util.Map;
import java.util.Properties;

import oracle.dbtools.core.jdbc.DataSourceBuilder;
import oracle.dbtools.core.jdbc.wallet.OracleWalletArchive;
import oracle.dbtools.core.proxy.ProxyChecker;
import oracle.dbtools.core.secrets.TextSecret;

public final class OCIDatabaseClient extends OCIClient {
    private static final String JDBC_ORACLE_THIN = "jdbc:oracle:thin:@";
    private static final String JDBC_ORACLE_THICK = "jdbc:oracle:oci:@";

    private final DatabaseToolsClient dbToolsClient;
    private final OCISecretsClient secretsClient;
    private final OCIDatabaseServiceClient dbClient;
    private final boolean useThick;
    private final ProxyChecker proxyChecker;

    /**
     * Optional collaborators left null here are created by the outer constructor. useThick selects
     * the jdbc:oracle:oci: prefix over jdbc:oracle:thin:.
     */
    public static final class Builder extends OCIClient.Builder<Builder, OCIDatabaseClient> {
        private ProxyChecker proxy;
        private boolean useThick = false;
        private OCISecretsClient secretsClient;
        private OCIDatabaseServiceClient databaseClient;

        private Builder(AuthenticationProvider profile) {
            super(profile);
        }

        public Builder proxy(ProxyChecker proxy) {
            this.proxy = proxy;
            return this;
        }

        public Builder useThick(boolean useThick) {
            this.useThick = useThick;
            return this;
        }

        public Builder secretsClient(OCISecretsClient secretsClient) {
            this.secretsClient = secretsClient;
            return this;
        }

        public Builder databaseClient(OCIDatabaseServiceClient databaseClient) {
            this.databaseClient = databaseClient;
            return this;
        }

        public OCIDatabaseClient build() {
            return new OCIDatabaseClient(this);
        }
    }

    public static Builder builder(AuthenticationProvider profile) {
        return new Builder(profile);
    }

    /**
     * A null regionName leaves the region unset, so configureClient sets none on the SDK builders.
     */
    public static OCIDatabaseClient of(OCIProfile profile, String regionName) {
        Builder builder = builder(profile);
        if (regionName != null) {
            builder.region(regionName);
        }
        return builder.build();
    }

    /**
     * The Database Tools SDK client is built first, from the settings resolved by the superclass.
     * Injected secrets and database clients are used as they are, so their region and credentials
     * may differ from this client's.
     */
    private OCIDatabaseClient(Builder builder) {
        super(builder);
        this.dbToolsClient = createClient(DatabaseToolsClient.builder());
        this.secretsClient = (builder.secretsClient != null) ? builder.secretsClient :
                createChildClient(OCISecretsClient::builder).build();
        this.dbClient = (builder.databaseClient != null) ? builder.databaseClient :
                createChildClient(OCIDatabaseServiceClient::builder).build();
        this.proxyChecker = (builder.proxy != null) ? builder.proxy : ProxyChecker.builder().build();
        this.useThick = builder.useThick;
    }


    /**
     * Only the fetch is guarded here. The returned OCIDBToolsConnection keeps the OCID alongside
     * the SDK model for later use by createDataSource and getPassword.
     */
    public OCIDBToolsConnection createDBToolsConnection(String ocid) {
        DatabaseToolsConnection dbToolsConn;
        GetDatabaseToolsConnectionRequest connectionRequest =
                GetDatabaseToolsConnectionRequest.builder().databaseToolsConnectionId(ocid).build();
        GetDatabaseToolsConnectionResponse connectionResponse;
        try {
            OCIUtils.info("Fetching DatabaseTools Connection info (OCID: {0})", ocid);
            connectionResponse = dbToolsClient.getDatabaseToolsConnection(connectionRequest);
        } catch (BmcException be) {
            OCIUtils.warn("Error fetching DatabaseTools Connection (OCID: {0}; error: {1})",
                    ocid,
                    be.getUnmodifiedMessage());
            // An Error cause is rethrown unchanged, and any other cause becomes the thrown
            // exception. Only a BmcException without a cause gets the invalid-OCID hint, appended
            // after its message and a newline.
            Throwable cause = be.getCause();
            if (cause instanceof Error) {
                throw (Error)cause;
            } else if (cause != null) {
                throw OCIClientException.of(cause);
            }
            StringBuilder sb = new StringBuilder(be.getUnmodifiedMessage())
                    .append("\n");
            sb.append(Messages.getString("OCI_INVALID_OCID"));
            throw OCIClientException.of(sb.toString());
        }

        dbToolsConn = connectionResponse.getDatabaseToolsConnection();
        return OCIDBToolsConnection.builder().ocid(ocid).dbtoolsConnection(dbToolsConn).build();    
    }


    /**
     * Connections of any other type leave the builder untouched. The same builder is returned for
     * chaining.
     */
    public DataSourceBuilder createDataSource(DataSourceBuilder builder, OCIDBToolsConnection ocidbToolsConnection) throws SQLException, IOException {
        OCIUtils.info("Creating a datasource for {0}", ocidbToolsConnection.getOCID());
        DatabaseToolsConnection dbToolsConn = ocidbToolsConnection.getDbtoolsConnection();
        if (dbToolsConn instanceof DatabaseToolsConnectionOracleDatabase) {
            processOracleDatabase(builder, (DatabaseToolsConnectionOracleDatabase)dbToolsConn);
        }
        return builder;
    }

    /**
     * Order matters: the connect string read first may be rewritten by the tunnel step, and the
     * URL is set last from the final value. Credentials from the connection are applied only when
     * the builder has none, so caller-supplied ones take precedence.
     */
    private void processOracleDatabase(DataSourceBuilder builder,
            DatabaseToolsConnectionOracleDatabase oracleDatabase) throws IOException, SQLException {
        OCIUtils.info("Processing Oracle DatabaseTools Connection");
        String connString = oracleDatabase.getConnectionString();
        if (!builder.hasCredentials()) {
            String username = oracleDatabase.getUserName();
            DatabaseToolsUserPassword dbToolsPwd = oracleDatabase.getUserPassword();
            // Only a secret-id password can be resolved. Any other password form leaves secretID
            // null, and no password is set.
            String secretID = (dbToolsPwd instanceof DatabaseToolsUserPasswordSecretId) ?
                    ((DatabaseToolsUserPasswordSecretId) dbToolsPwd).getSecretId() : null;
            processCredentials(builder, username, secretID);

        }
        Map<String, String> advProps = oracleDatabase.getAdvancedProperties();
        if (advProps != null) {
            OCIUtils.info("Processing advanced properties set on connection");
            // Advanced properties are copied into a Properties object and passed to
            // connectionProperties. A null map skips this step.
            Properties props = new Properties();
            advProps.entrySet().forEach(e-> props.setProperty(e.getKey(), e.getValue()));
            builder.connectionProperties(props);
        }
        DatabaseToolsRelatedResource relatedResource = oracleDatabase.getRelatedResource();
        if (relatedResource != null) {
            OCIUtils.info("relatedResource set: {0} ", relatedResource.getEntityType());
            // Autonomous Database connections get their wallet configured on the builder before
            // the URL is set.
            if (RelatedResourceEntityType.Autonomousdatabase.equals(relatedResource.getEntityType())) {
                String identifier = relatedResource.getIdentifier();
                handleAutonomousDatabase(builder, identifier);
            }
        }
        String privateEndpointId = oracleDatabase.getPrivateEndpointId();
        // A private endpoint takes the tunnel path instead of the proxy check, so proxy properties
        // are never added when one is set. A null connect string from the tunnel step fails, with
        // the original string in the message.
        if (!OCIUtils.isEmpty(privateEndpointId)) {
            OCIUtils.info("Found private endpoint (privateEndpointId: {0})", privateEndpointId );
            connString = createEndpointTunnel(oracleDatabase, privateEndpointId, connString);
            if (connString == null) {
                throw new IOException(Messages.format("ENDPOINT_ERROR_UNSUPPORTED_CONNECT_STRING", oracleDatabase.getConnectionString()));
            }
        } else {
            processProxy(builder, connString);
        }
        // With useThick the URL uses the OCI driver prefix, otherwise the thin one; for example, a
        // connect string X becomes jdbc:oracle:thin:@X.
        builder.url((useThick ? JDBC_ORACLE_THICK : JDBC_ORACLE_THIN)
                + connString);
    }

    /**
     * Returns the connect string to use. It comes back unchanged when no bastion serves the
     * endpoint's subnet; otherwise it is rewritten for a tunnel opened through that bastion.
     * Throws IOException when the endpoint is not Active.
     */
    private String createEndpointTunnel(DatabaseToolsConnectionOracleDatabase oracleDatabase,
            String privateEndpointId, String connectString) throws IOException {
        String dbIP = null;
        DatabaseToolsRelatedResource relatedResource = oracleDatabase.getRelatedResource();
        // For an Autonomous Database, the database's own private endpoint IP is looked up first,
        // since it is preferred below as the tunnel target.
        if (relatedResource != null &&
                RelatedResourceEntityType.Autonomousdatabase.equals(relatedResource.getEntityType())) {
            String autonomousID = relatedResource.getIdentifier();
            dbIP = dbClient.getPrivateEndpointIp(autonomousID);
        }
        GetDatabaseToolsPrivateEndpointRequest privateEndpointRequest =
                GetDatabaseToolsPrivateEndpointRequest.builder()
                        .databaseToolsPrivateEndpointId(privateEndpointId)
                        .build();
        GetDatabaseToolsPrivateEndpointResponse privateEndpointResponse =
                executeRequest(() -> dbToolsClient.getDatabaseToolsPrivateEndpoint(privateEndpointRequest));
        DatabaseToolsPrivateEndpoint privateEndpoint = privateEndpointResponse.getDatabaseToolsPrivateEndpoint();
        LifecycleState state = privateEndpoint.getLifecycleState();
        OCIUtils.info("Verifying private endpoint state (privateEndpointId: {0}; state: {1}",
                privateEndpointId,
                state);
        if (LifecycleState.Active != state) {
            throw new IOException(Messages.format("ENDPOINT_ERROR_INACTIVE_STATE", state));
        }
        String subnetID = privateEndpoint.getSubnetId();
        OCIUtils.info("private endpoint subnet: {0} ", subnetID);

        // The bastion client is built with this client's authentication provider and, through
        // createFrom, its region.
        OCIBastionClient bastionClient = createFrom(OCIBastionClient.builder(getAuthenticationProvider()));
        String bastionID = bastionClient.findBastion(oracleDatabase.getCompartmentId(), subnetID);
        // A missing bastion is not an error. The caller gets the original connect string and
        // connects without a tunnel.
        if (bastionID == null) {
            OCIUtils.info(Messages.format("ENDPOINT_ERROR_NO_MATCHING_BASTION", subnetID));
            return connectString;
        }
        final String endpointIP;
        // Falls back to the Database Tools private endpoint's IP when no Autonomous Database IP
        // was found or it is empty.
        if (!OCIUtils.isEmpty(dbIP)) {
            endpointIP = dbIP;
        } else {
            endpointIP = privateEndpoint.getPrivateEndpointIp();
        }
        OCIUtils.info("determining remote address to use (endpointIP: {0}; dbIP: {1})",
                privateEndpoint.getPrivateEndpointIp(), dbIP);

        PrivateEndpointConfiguration endpointConfig = PrivateEndpointConfiguration.builder()
                .endpointIP(endpointIP)
                .originalConnectString(connectString)
                .build();
        // An existing session is reused or a new one is made. The endpoint configuration then
        // rebuilds the connect string with the tunnel's local port. A GeneralSecurityException is
        // wrapped so the method keeps its IOException signature.
        try {
            OCIBastionClient.SessionDetails sessionDetails =
                    bastionClient.findOrCreateSession(bastionID, endpointConfig);
            int localPort = bastionClient.openTunnel(endpointConfig, sessionDetails);
            connectString = endpointConfig.updateConnectStringWithPort(localPort);
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
        return connectString;
    }

    private void handleAutonomousDatabase(DataSourceBuilder builder, String identifier) throws IOException, SQLException {
        OCIUtils.info("fetching wallet");
        OracleWalletArchive wallet = dbClient.getWallet(identifier);
        wallet.configure(builder);
    }

    /**
     * Asks the proxy checker whether connectString needs a proxy. When it returns one, its host
     * and port become the Oracle Net HTTPS proxy properties; otherwise nothing is set.
     */
    private void processProxy(DataSourceBuilder builder, String connectString) {
        URI proxy = proxyChecker.getProxy(connectString);
        if (proxy != null) {
            Properties props = new Properties();
            props.setProperty("oracle.net.httpsProxyHost", proxy.getHost());
            props.setProperty("oracle.net.httpsProxyPort", Integer.toString(proxy.getPort()));
            builder.connectionProperties(props);
        }
    }

    /**
     * Either value may be null and is then skipped, so a connection with a user name but no secret
     * sets only the user.
     */
    private void processCredentials(DataSourceBuilder builder, String username, String secretID) {
        if (username != null) {
            builder.user(username);
        }
        if (secretID != null) {
            OCIUtils.info("Looking up password from secret store");
            TextSecret secret = getSecret(secretID);
            builder.password(secret);
        }
    }

    public TextSecret getSecret(String secretID) {
        OCIUtils.info("Looking up password from secret store");
        return secretsClient.getSecret(secretID);
    }

    /**
     * Returns TextSecret.none() unless the connection is an Oracle Database one whose password is
     * stored as a secret id. In that case the secret is fetched from the secrets service.
     */
    public TextSecret getPassword(OCIDBToolsConnection ocidbToolsConnection) {
        TextSecret secret = TextSecret.none();
        DatabaseToolsConnection dbToolsConn = ocidbToolsConnection.getDbtoolsConnection();
        if (dbToolsConn instanceof DatabaseToolsConnectionOracleDatabase) {
            DatabaseToolsConnectionOracleDatabase oracleDatabase = (DatabaseToolsConnectionOracleDatabase) dbToolsConn;
            DatabaseToolsUserPassword dbToolsPwd = oracleDatabase.getUserPassword();
            String secretID = (dbToolsPwd instanceof DatabaseToolsUserPasswordSecretId) ?
                    ((DatabaseToolsUserPasswordSecretId) dbToolsPwd).getSecretId() : null;
            if (secretID != null) {
                secret = getSecret(secretID);
            }
        }
        return secret;
    }
    
}
