// Stand-in for the cloud SDK's request of the sessions of a bastion.
package com.oracle.bmc.bastion.requests;

/**
 * This stub keeps only the bastion; the SDK request also takes name, state, sorting and paging
 * filters.
 */
public final class ListSessionsRequest {
    private final String bastionId;

    private ListSessionsRequest(String bastionId) {
        this.bastionId = bastionId;
    }

    public static Builder builder() {
        return new Builder();
    }

    public String getBastionId() {
        return bastionId;
    }

    public static final class Builder {
        private String bastionId;

        public Builder bastionId(String bastionId) {
            this.bastionId = bastionId;
            return this;
        }

        public ListSessionsRequest build() {
            return new ListSessionsRequest(bastionId);
        }
    }
}
