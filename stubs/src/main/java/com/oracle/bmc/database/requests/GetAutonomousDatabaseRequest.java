// Stand-in for the cloud SDK's request of an autonomous database.
package com.oracle.bmc.database.requests;

public final class GetAutonomousDatabaseRequest {
    private final String autonomousDatabaseId;

    private GetAutonomousDatabaseRequest(String autonomousDatabaseId) {
        this.autonomousDatabaseId = autonomousDatabaseId;
    }

    public static Builder builder() {
        return new Builder();
    }

    public String getAutonomousDatabaseId() {
        return autonomousDatabaseId;
    }

    public static final class Builder {
        private String autonomousDatabaseId;

        public Builder autonomousDatabaseId(String autonomousDatabaseId) {
            this.autonomousDatabaseId = autonomousDatabaseId;
            return this;
        }

        public GetAutonomousDatabaseRequest build() {
            return new GetAutonomousDatabaseRequest(autonomousDatabaseId);
        }
    }
}
