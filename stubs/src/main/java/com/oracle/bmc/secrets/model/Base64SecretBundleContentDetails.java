// Stand-in for the cloud SDK's secret content in Base64.
package com.oracle.bmc.secrets.model;

public class Base64SecretBundleContentDetails {
    private final String content;

    public Base64SecretBundleContentDetails(String content) {
        this.content = content;
    }

    /**
     * @return the secret's text, Base64 encoded
     */
    public String getContent() {
        return content;
    }
}
