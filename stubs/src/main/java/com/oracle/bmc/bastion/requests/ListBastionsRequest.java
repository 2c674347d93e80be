// Stand-in for the cloud SDK's request of the bastions of a compartment.
package com.oracle.bmc.bastion.requests;

/**
 * This stub keeps only the compartment; the SDK request also takes name, state, sorting and paging
 * filters.
 */
public final class ListBastionsRequest {
    private final String compartmentId;

    private ListBastionsRequest(String compartmentId) {
        this.compartmentId = compartmentId;
    }

    public static Builder builder() {
        return new Builder();
    }

    public String getCompartmentId() {
        return compartmentId;
    }

    public static final class Builder {
        private String compartmentId;

        public Builder compartmentId(String compartmentId) {
            this.compartmentId = compartmentId;
            return this;
        }

        public ListBastionsRequest build() {
            return new ListBastionsRequest(compartmentId);
        }
    }
}
