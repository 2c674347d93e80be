// Stand-in for the cloud SDK's Database Tools private endpoint.
package com.oracle.bmc.databasetools.model;

public class DatabaseToolsPrivateEndpoint {
    private final LifecycleState lifecycleState;
    private final String subnetId;
    private final String privateEndpointIp;

    public DatabaseToolsPrivateEndpoint(LifecycleState lifecycleState, String subnetId, String privateEndpointIp) {
        this.lifecycleState = lifecycleState;
        this.subnetId = subnetId;
        this.privateEndpointIp = privateEndpointIp;
    }

    public LifecycleState getLifecycleState() {
        return lifecycleState;
    }

    public String getSubnetId() {
        return subnetId;
    }

    public String getPrivateEndpointIp() {
        return privateEndpointIp;
    }
}
