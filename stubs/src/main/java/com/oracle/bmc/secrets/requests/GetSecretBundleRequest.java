// Stand-in for the cloud SDK's request of a secret's content.
package com.oracle.bmc.secrets.requests;

public final class GetSecretBundleRequest {
    private final String secretId;

    private GetSecretBundleRequest(String secretId) {
        this.secretId = secretId;
    }

    public static Builder builder() {
        return new Builder();
    }

    public String getSecretId() {
        return secretId;
    }

    public static final class Builder {
        private String secretId;

        public Builder secretId(String secretId) {
            this.secretId = secretId;
            return this;
        }

        public GetSecretBundleRequest build() {
            return new GetSecretBundleRequest(secretId);
        }
    }
}
