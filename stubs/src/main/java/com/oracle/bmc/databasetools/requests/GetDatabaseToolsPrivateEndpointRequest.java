// Stand-in for the cloud SDK's request of a Database Tools private endpoint.
package com.oracle.bmc.databasetools.requests;

public final class GetDatabaseToolsPrivateEndpointRequest {
    private final String databaseToolsPrivateEndpointId;

    private GetDatabaseToolsPrivateEndpointRequest(String databaseToolsPrivateEndpointId) {
        this.databaseToolsPrivateEndpointId = databaseToolsPrivateEndpointId;
    }

    public static Builder builder() {
        return new Builder();
    }

    public String getDatabaseToolsPrivateEndpointId() {
        return databaseToolsPrivateEndpointId;
    }

    public static final class Builder {
        private String databaseToolsPrivateEndpointId;

        public Builder databaseToolsPrivateEndpointId(String databaseToolsPrivateEndpointId) {
            this.databaseToolsPrivateEndpointId = databaseToolsPrivateEndpointId;
            return this;
        }

        public GetDatabaseToolsPrivateEndpointRequest build() {
            return new GetDatabaseToolsPrivateEndpointRequest(databaseToolsPrivateEndpointId);
        }
    }
}
