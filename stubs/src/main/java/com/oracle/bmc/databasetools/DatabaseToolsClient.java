// Stand-in for the cloud SDK's Database Tools client: connections and private endpoints come from the stand-in file (see com.oracle.bmc.standin.CloudStandin).
package com.oracle.bmc.databasetools;

import com.fasterxml.jackson.databind.JsonNode;
import com.oracle.bmc.auth.BasicAuthenticationDetailsProvider;
import com.oracle.bmc.common.RegionalClientBuilder;
import com.oracle.bmc.databasetools.model.DatabaseToolsConnectionOracleDatabase;
import com.oracle.bmc.databasetools.model.DatabaseToolsPrivateEndpoint;
import com.oracle.bmc.databasetools.model.DatabaseToolsRelatedResource;
import com.oracle.bmc.databasetools.model.DatabaseToolsUserPasswordSecretId;
import com.oracle.bmc.databasetools.model.LifecycleState;
import com.oracle.bmc.databasetools.model.RelatedResourceEntityType;
import com.oracle.bmc.databasetools.requests.GetDatabaseToolsConnectionRequest;
import com.oracle.bmc.databasetools.requests.GetDatabaseToolsPrivateEndpointRequest;
import com.oracle.bmc.databasetools.responses.GetDatabaseToolsConnectionResponse;
import com.oracle.bmc.databasetools.responses.GetDatabaseToolsPrivateEndpointResponse;
import com.oracle.bmc.http.internal.BaseSyncClient;
import com.oracle.bmc.standin.CloudStandin;

import java.util.LinkedHashMap;
import java.util.Map;

public class DatabaseToolsClient extends BaseSyncClient {

    public static Builder builder() {
        return new Builder();
    }

    /** A connection of the file's databaseToolsConnections: always to an Oracle database */
    public GetDatabaseToolsConnectionResponse getDatabaseToolsConnection(GetDatabaseToolsConnectionRequest request) {
        JsonNode c = CloudStandin.find("databaseToolsConnections", request.getDatabaseToolsConnectionId());
        String secretId = CloudStandin.text(c, "userPasswordSecretId");
        Map<String, String> properties = null;
        if (c.hasNonNull("advancedProperties")) {
            properties = new LinkedHashMap<>();
            for (var e = c.get("advancedProperties").fields(); e.hasNext();) {
                var property = e.next();
                properties.put(property.getKey(), property.getValue().asText());
            }
        }
        JsonNode related = c.get("relatedResource");
        DatabaseToolsRelatedResource relatedResource = related == null || related.isNull() ? null
                : new DatabaseToolsRelatedResource(RelatedResourceEntityType.of(CloudStandin.text(related, "entityType")),
                        CloudStandin.text(related, "identifier"));
        return new GetDatabaseToolsConnectionResponse(new DatabaseToolsConnectionOracleDatabase(
                CloudStandin.text(c, "connectionString"), CloudStandin.text(c, "userName"),
                secretId == null ? null : new DatabaseToolsUserPasswordSecretId(secretId), properties, relatedResource,
                CloudStandin.text(c, "privateEndpointId"), CloudStandin.text(c, "compartmentId")));
    }

    /** A private endpoint of the file's databaseToolsPrivateEndpoints */
    public GetDatabaseToolsPrivateEndpointResponse getDatabaseToolsPrivateEndpoint(GetDatabaseToolsPrivateEndpointRequest request) {
        JsonNode e = CloudStandin.find("databaseToolsPrivateEndpoints", request.getDatabaseToolsPrivateEndpointId());
        // A lifecycle state other than Active or Inactive gives null here, where the SDK's model
        // gives UnknownEnumValue for a state it does not know.
        return new GetDatabaseToolsPrivateEndpointResponse(new DatabaseToolsPrivateEndpoint(
                LifecycleState.of(CloudStandin.text(e, "lifecycleState")), CloudStandin.text(e, "subnetId"),
                CloudStandin.text(e, "privateEndpointIp")));
    }

    public static final class Builder extends RegionalClientBuilder<Builder, DatabaseToolsClient> {
        @Override
        public DatabaseToolsClient build(BasicAuthenticationDetailsProvider authenticationDetailsProvider) {
            return new DatabaseToolsClient();
        }
    }
}
