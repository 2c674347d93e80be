// Stand-in for the cloud SDK's secret content.
package com.oracle.bmc.secrets.model;

public class SecretBundle {
    private final Base64SecretBundleContentDetails secretBundleContent;

    public SecretBundle(Base64SecretBundleContentDetails secretBundleContent) {
        this.secretBundleContent = secretBundleContent;
    }

    /**
     * Typed as the Base64 kind here; the SDK returns the base content type.
     */
    public Base64SecretBundleContentDetails getSecretBundleContent() {
        return secretBundleContent;
    }
}
