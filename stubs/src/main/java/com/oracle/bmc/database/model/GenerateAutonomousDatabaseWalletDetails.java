// Stand-in for the cloud SDK's details of a wallet asked for: its password (the stand-in's wallet holds no keys, so it is not used).
package com.oracle.bmc.database.model;

public final class GenerateAutonomousDatabaseWalletDetails {
    private final String password;

    private GenerateAutonomousDatabaseWalletDetails(String password) {
        this.password = password;
    }

    public static Builder builder() {
        return new Builder();
    }

    public String getPassword() {
        return password;
    }

    public static final class Builder {
        private String password;

        public Builder password(String password) {
            this.password = password;
            return this;
        }

        public GenerateAutonomousDatabaseWalletDetails build() {
            return new GenerateAutonomousDatabaseWalletDetails(password);
        }
    }
}
