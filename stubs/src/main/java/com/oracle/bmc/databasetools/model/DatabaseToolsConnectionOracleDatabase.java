// Stand-in for the cloud SDK's Database Tools connection to an Oracle database.
package com.oracle.bmc.databasetools.model;

import java.util.Map;

public class DatabaseToolsConnectionOracleDatabase extends DatabaseToolsConnection {
    private final String connectionString;
    private final String userName;
    private final DatabaseToolsUserPassword userPassword;
    private final Map<String, String> advancedProperties;
    private final DatabaseToolsRelatedResource relatedResource;
    private final String privateEndpointId;
    private final String compartmentId;

    public DatabaseToolsConnectionOracleDatabase(String connectionString, String userName,
            DatabaseToolsUserPassword userPassword, Map<String, String> advancedProperties,
            DatabaseToolsRelatedResource relatedResource, String privateEndpointId, String compartmentId) {
        this.connectionString = connectionString;
        this.userName = userName;
        this.userPassword = userPassword;
        this.advancedProperties = advancedProperties;
        this.relatedResource = relatedResource;
        this.privateEndpointId = privateEndpointId;
        this.compartmentId = compartmentId;
    }

    public String getConnectionString() {
        return connectionString;
    }

    public String getUserName() {
        return userName;
    }

    public DatabaseToolsUserPassword getUserPassword() {
        return userPassword;
    }

    public Map<String, String> getAdvancedProperties() {
        return advancedProperties;
    }

    public DatabaseToolsRelatedResource getRelatedResource() {
        return relatedResource;
    }

    public String getPrivateEndpointId() {
        return privateEndpointId;
    }

    public String getCompartmentId() {
        return compartmentId;
    }
}
