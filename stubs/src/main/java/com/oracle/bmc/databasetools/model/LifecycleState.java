// Stand-in for the cloud SDK's lifecycle states of a Database Tools resource.
package com.oracle.bmc.databasetools.model;

public enum LifecycleState {
    Active, Inactive;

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
