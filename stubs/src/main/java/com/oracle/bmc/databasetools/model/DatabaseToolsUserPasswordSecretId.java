// Stand-in for the cloud SDK's password of a Database Tools connection held as a secret.
package com.oracle.bmc.databasetools.model;

public class DatabaseToolsUserPasswordSecretId extends DatabaseToolsUserPassword {
    private final String secretId;

    public DatabaseToolsUserPasswordSecretId(String secretId) {
        this.secretId = secretId;
    }

    public String getSecretId() {
        return secretId;
    }
}
