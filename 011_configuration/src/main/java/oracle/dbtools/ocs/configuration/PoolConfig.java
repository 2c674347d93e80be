/*
 * Holds the settings for one connection pool as a mutable bean that Jackson fills when
 * OrdsConfigurationFactory reads a single pool configuration or each entry of an ORDS
 * configuration's pool list. After deserialization the factory walks apiSpecs, parses each entry's
 * content into an OpenAPI model and stores any successful result back on that entry, so the list's
 * elements change in place. Validation follows only when requested: PoolConfigValidator,
 * AutoAPISpecValidator and APISpecValidator each receive the whole pool, the first together with
 * the global settings, which may be null.
 */
package oracle.dbtools.ocs.configuration;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.List;

import oracle.dbtools.ocs.configuration.ConfigEnums.Action;

/**
 * Configuration that will be used for a single ORDS pool.
 */
public class PoolConfig extends BaseConfig {

    /**
     * Each key constant except DISPLAYNAME spells the name of a field declared below; DISPLAYNAME
     * has no field in this class, and apiSpecs, autoApiSpecs and advancedProperties have no
     * constant.
     */
    public static final String DATABASE_ACTIONS_STATUS = "databaseActionsStatus";

    public static final String DATABASE_TOOLS_CONNECTION_ID = "databaseToolsConnectionId";

    public static final String DISPLAYNAME = "displayName";

    public static final String INITIAL_POOL_SIZE = "initialPoolSize";

    public static final String JWT_PROFILEJWK_URL = "jwtProfileJwkUrl";

    public static final String JWT_PROFILE_AUDIENCE = "jwtProfileAudience";

    public static final String JWT_PROFILE_ISSUER = "jwtProfileIssuer";

    public static final String JWT_PROFILE_ROLE_CLAIM = "jwtProfileRoleClaimName";

    public static final String MAX_POOL_SIZE = "maxPoolSize";

    public static final String MIN_POOL_SIZE = "minPoolSize";

    public static final String POOL_ROUTE_VALUE = "poolRouteValue";

    public static final String REST_ENABLED_SQL_STATUS = "restEnabledSqlStatus";

    /**
     * Built by PoolAdvancedPropertiesDeserializer; a Jackson processing exception from it makes
     * the factory record an error and return no pool at all.
     */
    @JsonDeserialize(using = PoolAdvancedPropertiesDeserializer.class)
    private PoolAdvancedProperties advancedProperties;

    /**
     * May be null, which the factory skips. Null or empty content yields no model and no error;
     * unparsable content adds the parser's messages plus "Failed to parse OpenAPI file." to the
     * shared error list and leaves that entry's model unset, while later entries are still
     * processed.
     */
    private List<ApiSpec> apiSpecs;

    /**
     * The factory does no processing on this list; it reaches AutoAPISpecValidator only as part of
     * the pool handed over.
     */
    private List<AutoApiSpec> autoApiSpecs;

    /**
     * Enables Database Actions in this pool
     */
    private Action databaseActionsStatus;

    private String databaseToolsConnectionId;

    /**
     * Initial number of DB connections in the connection pool
     */
    private Integer initialPoolSize;

    /**
     * The four JWT profile values are independent strings; this class neither requires them
     * together nor checks the form of the key URL.
     */
    private String jwtProfileAudience;

    private String jwtProfileIssuer;

    private String jwtProfileJwkUrl;

    private String jwtProfileRoleClaimName;

    /**
     * Maximum number of connections that can be acquired from the pool
     */
    private Integer maxPoolSize;

    /**
     * Minimum number of connections in the pool
     */
    private Integer minPoolSize;

    /**
     * Route value that selects this pool for a request
     */
    private String poolRouteValue;

    /**
     * Enables the REST SQL endpoint in this pool
     */
    private Action restEnabledSqlStatus;

    public PoolAdvancedProperties getAdvancedProperties() {
        return advancedProperties;
    }

    public void setAdvancedProperties( PoolAdvancedProperties advancedProperties )
    {
        this.advancedProperties = advancedProperties;
    }

    /**
     * Returns the field itself, not a copy, so the OpenAPI models the factory assigns through it
     * are visible to every holder of this pool.
     */
    public List<ApiSpec> getApiSpecs() {
        return apiSpecs;
    }

    /**
     * Keeps the caller's list reference, so later changes to that list show up here.
     */
    public void setApiSpecs( List<ApiSpec> apiSpecs )
    {
        this.apiSpecs = apiSpecs;
    }

    public List<AutoApiSpec> getAutoApiSpecs() {
        return autoApiSpecs;
    }

    public void setAutoApiSpecs( List<AutoApiSpec> autoApiSpecs )
    {
        this.autoApiSpecs = autoApiSpecs;
    }

    public Action getDatabaseActionsStatus() {
        return databaseActionsStatus;
    }

    public void setDatabaseActionsStatus( Action databaseActionsStatus )
    {
        this.databaseActionsStatus = databaseActionsStatus;
    }

    public String getDatabaseToolsConnectionId() {
        return databaseToolsConnectionId;
    }

    public void setDatabaseToolsConnectionId( String databaseToolsConnectionId )
    {
        this.databaseToolsConnectionId = databaseToolsConnectionId;
    }

    /**
     * Null when the key is absent; unboxing it directly into an int throws NullPointerException.
     */
    public Integer getInitialPoolSize() {
        return initialPoolSize;
    }

    public void setInitialPoolSize( Integer initialPoolSize )
    {
        this.initialPoolSize = initialPoolSize;
    }

    public String getJwtProfileAudience() {
        return jwtProfileAudience;
    }

    public void setJwtProfileAudience( String jwtProfileAudience )
    {
        this.jwtProfileAudience = jwtProfileAudience;
    }

    public String getJwtProfileIssuer() {
        return jwtProfileIssuer;
    }

    public void setJwtProfileIssuer( String jwtProfileIssuer )
    {
        this.jwtProfileIssuer = jwtProfileIssuer;
    }

    public String getJwtProfileJwkUrl() {
        return jwtProfileJwkUrl;
    }

    public void setJwtProfileJwkUrl( String jwtProfileJwkUrl )
    {
        this.jwtProfileJwkUrl = jwtProfileJwkUrl;
    }

    public String getJwtProfileRoleClaimName() {
        return jwtProfileRoleClaimName;
    }

    public void setJwtProfileRoleClaimName( String jwtProfileRoleClaimName )
    {
        this.jwtProfileRoleClaimName = jwtProfileRoleClaimName;
    }

    public Integer getMaxPoolSize() {
        return maxPoolSize;
    }

    /**
     * No comparison with minPoolSize or initialPoolSize happens here; for example a minimum of 10
     * and a maximum of 5 are both stored as given.
     */
    public void setMaxPoolSize( Integer maxPoolSize )
    {
        this.maxPoolSize = maxPoolSize;
    }

    public Integer getMinPoolSize() {
        return minPoolSize;
    }

    public void setMinPoolSize( Integer minPoolSize )
    {
        this.minPoolSize = minPoolSize;
    }

    public String getPoolRouteValue() {
        return poolRouteValue;
    }

    public void setPoolRouteValue( String poolRouteValue )
    {
        this.poolRouteValue = poolRouteValue;
    }

    public Action getRestEnabledSqlStatus() {
        return restEnabledSqlStatus;
    }

    public void setRestEnabledSqlStatus( Action restEnabledSqlStatus )
    {
        // Text that matches no Action constant, ignoring case, makes a standalone pool read report
        // "Invalid value for: restEnabledSqlStatus" and return no pool.
        this.restEnabledSqlStatus = restEnabledSqlStatus;
    }

}
