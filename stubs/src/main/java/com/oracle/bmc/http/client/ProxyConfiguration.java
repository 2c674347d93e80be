// Stand-in for the cloud SDK's HTTP proxy settings.
package com.oracle.bmc.http.client;

import java.net.Proxy;

public final class ProxyConfiguration {
    private final Proxy proxy;

    private ProxyConfiguration(Proxy proxy) {
        this.proxy = proxy;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Proxy getProxy() {
        return proxy;
    }

    public static final class Builder {
        private Proxy proxy;

        public Builder proxy(Proxy proxy) {
            this.proxy = proxy;
            return this;
        }

        public ProxyConfiguration build() {
            return new ProxyConfiguration(proxy);
        }
    }
}
