// Stand-in for the cloud SDK's base of the clients: the endpoint is kept and not used, as the stand-in clients reach no network.
package com.oracle.bmc.http.internal;

public abstract class BaseSyncClient {
    private String endpoint;

    public void setEndpoint(String endpoint) {
        this.endpoint = endpoint;
    }

    public String getEndpoint() {
        return endpoint;
    }
}
