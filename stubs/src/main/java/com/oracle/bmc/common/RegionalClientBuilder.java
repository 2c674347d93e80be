// Stand-in for the cloud SDK's client builder: the stand-in clients reach no network, so region, endpoint and HTTP settings are taken and not used.
package com.oracle.bmc.common;

import com.oracle.bmc.auth.BasicAuthenticationDetailsProvider;
import com.oracle.bmc.http.ClientConfigurator;

/**
 * @param <B> the builder
 * @param <C> the client it builds
 */
public abstract class RegionalClientBuilder<B, C> {

    public B region(String region) {
        return self();
    }

    public B endpoint(String endpoint) {
        return self();
    }

    public B clientConfigurator(ClientConfigurator configurator) {
        return self();
    }

    public B additionalClientConfigurator(ClientConfigurator configurator) {
        return self();
    }

    public abstract C build(BasicAuthenticationDetailsProvider authenticationDetailsProvider);

    @SuppressWarnings("unchecked")
    private B self() {
        return (B) this;
    }
}
