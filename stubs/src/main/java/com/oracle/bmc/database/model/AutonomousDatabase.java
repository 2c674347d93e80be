// Stand-in for the cloud SDK's autonomous database.
package com.oracle.bmc.database.model;

public class AutonomousDatabase {
    private final String privateEndpointIp;

    public AutonomousDatabase(String privateEndpointIp) {
        this.privateEndpointIp = privateEndpointIp;
    }

    public String getPrivateEndpointIp() {
        return privateEndpointIp;
    }
}
