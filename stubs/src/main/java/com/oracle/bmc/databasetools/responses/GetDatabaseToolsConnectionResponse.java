// Stand-in for the cloud SDK's response holding a Database Tools connection.
package com.oracle.bmc.databasetools.responses;

import com.oracle.bmc.databasetools.model.DatabaseToolsConnection;
import com.oracle.bmc.responses.BmcResponse;

/**
 * This carries no etag or opc-request-id, unlike the SDK's response.
 */
public class GetDatabaseToolsConnectionResponse extends BmcResponse {
    private final DatabaseToolsConnection databaseToolsConnection;

    public GetDatabaseToolsConnectionResponse(DatabaseToolsConnection databaseToolsConnection) {
        this.databaseToolsConnection = databaseToolsConnection;
    }

    public DatabaseToolsConnection getDatabaseToolsConnection() {
        return databaseToolsConnection;
    }
}
