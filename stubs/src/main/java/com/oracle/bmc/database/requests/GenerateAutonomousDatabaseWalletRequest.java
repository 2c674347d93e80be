// Stand-in for the cloud SDK's request of an autonomous database's wallet.
package com.oracle.bmc.database.requests;

import com.oracle.bmc.database.model.GenerateAutonomousDatabaseWalletDetails;

public final class GenerateAutonomousDatabaseWalletRequest {
    private final String autonomousDatabaseId;

    private GenerateAutonomousDatabaseWalletRequest(String autonomousDatabaseId) {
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

        /**
         * Ignores the details, unlike the SDK, whose request carries them as its body; only the
         * database ID is kept.
         */
        public Builder generateAutonomousDatabaseWalletDetails(GenerateAutonomousDatabaseWalletDetails details) {
            return this;
        }

        public GenerateAutonomousDatabaseWalletRequest build() {
            return new GenerateAutonomousDatabaseWalletRequest(autonomousDatabaseId);
        }
    }
}
