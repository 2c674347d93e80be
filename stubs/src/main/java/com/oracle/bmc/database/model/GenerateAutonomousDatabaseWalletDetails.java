// Stand-in for the cloud SDK's details of a wallet asked for: its password is not used, as the stand-in's wallet holds no keys.
package com.oracle.bmc.database.model;

public final class GenerateAutonomousDatabaseWalletDetails {

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {

        public Builder password(String password) {
            return this;
        }

        public GenerateAutonomousDatabaseWalletDetails build() {
            return new GenerateAutonomousDatabaseWalletDetails();
        }
    }
}
