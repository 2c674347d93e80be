// Stand-in for the cloud SDK's bastion, as a list of bastions gives it.
package com.oracle.bmc.bastion.model;

public class BastionSummary {
    private final String id;
    private final String targetSubnetId;
    private final LifecycleState lifecycleState;

    public BastionSummary(String id, String targetSubnetId, LifecycleState lifecycleState) {
        this.id = id;
        this.targetSubnetId = targetSubnetId;
        this.lifecycleState = lifecycleState;
    }

    public String getId() {
        return id;
    }

    /** The subnet whose addresses the bastion reaches */
    public String getTargetSubnetId() {
        return targetSubnetId;
    }

    public LifecycleState getLifecycleState() {
        return lifecycleState;
    }
}
