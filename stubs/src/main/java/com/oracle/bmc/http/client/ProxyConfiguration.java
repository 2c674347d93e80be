// Stand-in for the cloud SDK's HTTP proxy settings: the proxy is not used, as the stand-in clients reach no network.
package com.oracle.bmc.http.client;

import java.net.Proxy;

public final class ProxyConfiguration {

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {

        public Builder proxy(Proxy proxy) {
            return this;
        }

        public ProxyConfiguration build() {
            return new ProxyConfiguration();
        }
    }
}
