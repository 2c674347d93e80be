// Stand-in for the cloud SDK's HTTP client property keys.
package com.oracle.bmc.http.client;

import java.time.Duration;

public final class StandardClientProperties {
    public static final ClientProperty<Duration> CONNECT_TIMEOUT = new ClientProperty<>("connectTimeout");
    public static final ClientProperty<ProxyConfiguration> PROXY = new ClientProperty<>("proxy");

    private StandardClientProperties() {
    }
}
