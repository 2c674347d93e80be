// Stand-in for the cloud SDK's response holding a Database Tools private endpoint.
package com.oracle.bmc.databasetools.responses;

import com.oracle.bmc.databasetools.model.DatabaseToolsPrivateEndpoint;
import com.oracle.bmc.responses.BmcResponse;

/**
 * This carries no etag or opc-request-id, unlike the SDK's response.
 */
public class GetDatabaseToolsPrivateEndpointResponse extends BmcResponse {
    private final DatabaseToolsPrivateEndpoint databaseToolsPrivateEndpoint;

    public GetDatabaseToolsPrivateEndpointResponse(DatabaseToolsPrivateEndpoint databaseToolsPrivateEndpoint) {
        this.databaseToolsPrivateEndpoint = databaseToolsPrivateEndpoint;
    }

    public DatabaseToolsPrivateEndpoint getDatabaseToolsPrivateEndpoint() {
        return databaseToolsPrivateEndpoint;
    }
}
