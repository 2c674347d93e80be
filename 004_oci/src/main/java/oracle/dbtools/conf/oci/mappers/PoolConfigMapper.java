/*
 * Converts a PoolConfig into a ConfigurationMap.Builder of per-pool ORDS settings and returns the
 * builder rather than a built map. Feature statuses go through the inherited addActionProperty. A
 * Database Tools connection id also sets the connection type. Pool sizes and JWT profile values
 * are copied as text, and a pool-level JWT mode is added once enough JWT values exist. The
 * advanced properties are passed to mapAdvancedProperties last.
 */
package oracle.dbtools.conf.oci.mappers;

import java.util.Objects;

import oracle.dbtools.conf.ConfigurationMap;
import oracle.dbtools.ocs.configuration.PoolConfig;

public class PoolConfigMapper extends BaseConfigurationMapper<PoolConfig>{

    protected static final String CONNECTION_POOL_INITIAL_SIZE = "jdbc.InitialLimit";
    protected static final String CONNECTION_POOL_MAX_SIZE = "jdbc.MaxLimit";
    protected static final String CONNECTION_POOL_MIN_SIZE = "jdbc.MinLimit";
    protected static final String DATABASETOOLS_CONNECTION_OCID = "db.databaseToolsConnection";
    protected static final String DATABASE_ACTIONS = "feature.sdw";
    protected static final String DB_CONNECTION_TYPE = "db.connectionType";
    protected static final String OCI_DBTOOLS_CONN = "databaseToolsConnection";
    protected static final String POOL_LEVEL_JWT_PROFILE_AUDIENCE = "security.jwt.profile.audience";
    protected static final String POOL_LEVEL_JWT_PROFILE_ISSUER = "security.jwt.profile.issuer";
    protected static final String POOL_LEVEL_JWT_PROFILE_JWK_URL = "security.jwt.profile.jwk.url";
    protected static final String POOL_LEVEL_JWT_PROFILE_ROLE_CLAIM_NAME = "security.jwt.profile.role.claim.name";
    protected static final String RESTENABLED_SQL = "restEnabledSql.active";
    protected static final String SECURITY_JWT_PROFILE_MODE = "security.jwt.profile.mode";

    @Override
    public ConfigurationMap.Builder map(PoolConfig poolConfig) {
        Objects.requireNonNull(poolConfig, "poolConfig cannot be null");
        
        ConfigurationMap.Builder configMapBuilder = ConfigurationMap.builder();
        // Each status is forwarded only when it is set, so an unset status adds no key.
        if (poolConfig.getDatabaseActionsStatus() != null) {
            addActionProperty(configMapBuilder,DATABASE_ACTIONS, poolConfig.getDatabaseActionsStatus());
        }

        if (poolConfig.getRestEnabledSqlStatus() != null) {
            addActionProperty(configMapBuilder,RESTENABLED_SQL, poolConfig.getRestEnabledSqlStatus());
        }

        // A connection id also writes the connection type "databaseToolsConnection", so both keys
        // are always added together. The id is only null-checked, so an empty string is still
        // written.
        if(poolConfig.getDatabaseToolsConnectionId() !=null){
            configMapBuilder.add(DB_CONNECTION_TYPE, OCI_DBTOOLS_CONN);
            configMapBuilder.add(DATABASETOOLS_CONNECTION_OCID, poolConfig.getDatabaseToolsConnectionId());
        }
        
        // Connection pool settings
        addStringProperty(configMapBuilder, CONNECTION_POOL_MAX_SIZE, poolConfig.getMaxPoolSize());
        // Sizes are stored as toString text and omitted when null; no check is made that min is at
        // most max.
        addStringProperty(configMapBuilder, CONNECTION_POOL_MIN_SIZE, poolConfig.getMinPoolSize());
        addStringProperty(configMapBuilder, CONNECTION_POOL_INITIAL_SIZE, poolConfig.getInitialPoolSize());

        // JWT profile settings
        addStringProperty(configMapBuilder, POOL_LEVEL_JWT_PROFILE_JWK_URL, poolConfig.getJwtProfileJwkUrl());
        addStringProperty(configMapBuilder, POOL_LEVEL_JWT_PROFILE_ISSUER, poolConfig.getJwtProfileIssuer());
        addStringProperty(configMapBuilder, POOL_LEVEL_JWT_PROFILE_AUDIENCE, poolConfig.getJwtProfileAudience());
        addStringProperty(configMapBuilder, POOL_LEVEL_JWT_PROFILE_ROLE_CLAIM_NAME, poolConfig.getJwtProfileRoleClaimName());
        // The pool-level mode needs the JWK URL, issuer and audience all to be non-null; the role
        // claim name is optional. With only a URL and issuer set, those two keys are written but
        // no mode key is.
        if(poolConfig.getJwtProfileJwkUrl() !=null && poolConfig.getJwtProfileIssuer()!=null && poolConfig.getJwtProfileAudience()!=null){
            configMapBuilder.add(SECURITY_JWT_PROFILE_MODE, "pool");
        }
        // The routing value key is a plain literal, and the value is skipped when null.
        addStringProperty(configMapBuilder, "poolRouteValue", poolConfig.getPoolRouteValue());
        // Extract advanced properties
        mapAdvancedProperties(configMapBuilder, poolConfig.getAdvancedProperties());
        return configMapBuilder;
    }

    /**
     * Null values are dropped; any other value is stored as its toString text.
     */
    private <T> void addStringProperty(ConfigurationMap.Builder builder, String key, T value) {
        if (value != null) {
            builder.add(key, value.toString());
        }
    }
}
