// Stand-in for the cloud SDK's lifecycle states of a bastion or of its session.
package com.oracle.bmc.bastion.model;

public enum LifecycleState {
    Creating, Active, Deleting, Deleted, Failed;

    /**
     * @return the state named so in any case, or null for another
     */
    public static LifecycleState of(String name) {
        for (LifecycleState state : values()) {
            if (state.name().equalsIgnoreCase(name)) {
                return state;
            }
        }
        return null;
    }
}
