package oracle.dbtools.ocs.configuration;

import java.util.List;

import oracle.dbtools.ocs.configuration.ConfigEnums.AuthType;

/**
 * A database object of a pool published as a REST API under its alias (by default its name in
 * lower case), protected by roles or by a scope.
 */
public class AutoApiSpec {
    /**
     * Null means the default alias; an alias starting with a digit, such as 1emp, fails
     * validation.
     */
    private String alias;
    private String databaseObjectName;
    /**
     * Roles and scope exclude each other; giving both is reported by validation.
     */
    private List<String> roles;
    private String scope;
    /**
     * Named in any case in JSON; BEARER is refused when the pool has no JWT profile.
     */
    private List<AuthType> securitySchemes;

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public String getDatabaseObjectName() {
        return databaseObjectName;
    }

    public void setDatabaseObjectName(String databaseObjectName) {
        this.databaseObjectName = databaseObjectName;
    }

    public List<String> getRoles() {
        return roles;
    }

    public void setRoles(List<String> roles) {
        this.roles = roles;
    }

    public String getScope() {
        return scope;
    }

    public void setScope(String scope) {
        this.scope = scope;
    }

    public List<AuthType> getSecuritySchemes() {
        return securitySchemes;
    }

    public void setSecuritySchemes(List<AuthType> securitySchemes) {
        this.securitySchemes = securitySchemes;
    }
}
