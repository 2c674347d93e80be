// Stand-in for the cloud SDK's base of the clients: the endpoint is not used, as the stand-in clients reach no network.
package com.oracle.bmc.http.internal;

public abstract class BaseSyncClient {

    public void setEndpoint(String endpoint) {
    }
}
