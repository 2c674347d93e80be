// Stand-in for the cloud SDK's request of a Database Tools connection.
package com.oracle.bmc.databasetools.requests;

public final class GetDatabaseToolsConnectionRequest {
    private final String databaseToolsConnectionId;

    private GetDatabaseToolsConnectionRequest(String databaseToolsConnectionId) {
        this.databaseToolsConnectionId = databaseToolsConnectionId;
    }

    public static Builder builder() {
        return new Builder();
    }

    public String getDatabaseToolsConnectionId() {
        return databaseToolsConnectionId;
    }

    public static final class Builder {
        private String databaseToolsConnectionId;

        public Builder databaseToolsConnectionId(String databaseToolsConnectionId) {
            this.databaseToolsConnectionId = databaseToolsConnectionId;
            return this;
        }

        public GetDatabaseToolsConnectionRequest build() {
            return new GetDatabaseToolsConnectionRequest(databaseToolsConnectionId);
        }
    }
}
