/*
 * Base for service clients that share one authentication provider, region, endpoint, connect
 * timeout and HTTP proxy. A subclass's builder feeds the constructor, which resolves the proxy
 * once. The subclass then passes an SDK regional client builder to createClient, which applies
 * these settings and builds the client with the SDK-level provider. createChildClient and
 * createFrom start further clients in the same region. executeRequest, wrap and unwrap turn SDK
 * exceptions into OCIClientException and let Error causes pass through unchanged.
 */
package oracle.dbtools.core.oci;

import com.oracle.bmc.common.RegionalClientBuilder;
import com.oracle.bmc.http.client.ProxyConfiguration;
import com.oracle.bmc.http.client.StandardClientProperties;
import com.oracle.bmc.http.internal.BaseSyncClient;
import com.oracle.bmc.model.BmcException;
import com.oracle.bmc.responses.BmcResponse;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URI;
import java.time.Duration;

public abstract class OCIClient {
    private final AuthenticationProvider authenticationProvider;
    private final String region;
    private final String endpoint;
    private final int connectionTimeMillis;
    private final String httpsProxyHost;
    private final int httpsProxyPort;

    protected OCIClient(Builder builder) {
        this.authenticationProvider = builder.authenticationProvider;
        this.region = builder.region;
        this.endpoint = builder.endpoint;
        this.connectionTimeMillis = builder.connectionTimeMillis;
        // The proxy source is chosen in a fixed order: the https.proxyHost system property, then
        // http.proxyHost, then the provider's proxy property parsed as a URI. Each port falls back
        // to 80, so a URI with host h and no port gives h:80. A value that URI.create rejects
        // leaves no proxy.
        String proxyHost = null;
        int proxyPort = 80;
        if (System.getProperty("https.proxyHost") != null) {
            proxyHost = System.getProperty("https.proxyHost");
            proxyPort = Integer.getInteger("https.proxyPort", 80);
        } else if (System.getProperty("http.proxyHost") != null) {
            proxyHost = System.getProperty("http.proxyHost");
            proxyPort = Integer.getInteger("http.proxyPort", 80);
        } else {
            String configProxy = authenticationProvider.getAuthenticationProperty("proxy");
            if (configProxy != null) {
                try {
                    URI proxyUri = URI.create(configProxy);
                    proxyHost = proxyUri.getHost();
                    int port = proxyUri.getPort();
                    proxyPort = (port == -1) ? 80 : port;
                } catch (IllegalArgumentException e) {
                    proxyHost = null;
                    proxyPort = 80;
                }
            }
        }
        this.httpsProxyPort = proxyPort;
        this.httpsProxyHost = proxyHost;
    }

    /**
     * Settings go onto the SDK builder before build. The endpoint is then set again on the built
     * client when it is a BaseSyncClient, so a non-null endpoint overrides whatever the region
     * alone would give.
     */
    protected <T extends RegionalClientBuilder, C>  C createClient(
            RegionalClientBuilder< T, C> builder) {
        C client = configureClient(builder)
                .build(getAuthenticationProvider().getAuthenticationProvider());
        String endpoint = getEndpoint();
        if (endpoint != null && client instanceof BaseSyncClient) {
            ((BaseSyncClient)client).setEndpoint(endpoint);
        }
        return client;
    }

    protected < T extends RegionalClientBuilder > T configureClient(T builderBase) {
        if (region != null) {
            builderBase = (T) builderBase.region(region);
        }
        if (endpoint != null) {
            builderBase = (T) builderBase.endpoint(endpoint);
        }
        // The connect timeout is always set: 30000 ms unless the builder's sessionTimeout changed
        // it. The proxy below is added as an additional configurator, on top of this one.
        builderBase = (T) builderBase.clientConfigurator(builder -> builder.property(
                StandardClientProperties.CONNECT_TIMEOUT, Duration.ofMillis(connectionTimeMillis)));
        if (httpsProxyHost != null) {
            ProxyConfiguration proxyConfiguration = ProxyConfiguration.builder()
                    .proxy(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(httpsProxyHost, httpsProxyPort))).build();
            builderBase = (T) builderBase.additionalClientConfigurator(
                    httpClientBuilder -> httpClientBuilder.property(StandardClientProperties.PROXY, proxyConfiguration));
        }
        return builderBase;
    }

    /**
     * Child builders get this client's authentication provider and region only. Endpoint and
     * timeout keep whatever the created builder holds.
     */
    protected <T extends Builder> T createChildClient(BuilderCreator<T> builderCreator) {
        T builder = builderCreator.create(authenticationProvider);
        if (region != null) {
            builder = (T) builder.region(region);
        }
        return builder;
    }

    public AuthenticationProvider getAuthenticationProvider() {
        return authenticationProvider;
    }

    public String getEndpoint() {
        return endpoint;
    }

    public String getRegion() {
        return region;
    }
    
    public interface BuilderCreator< T extends Builder> {
        T create(AuthenticationProvider authenticationProvider);
    }

    /**
     * T is the concrete builder type, so the chained setters return it; C is the client type that
     * build produces. Region and endpoint stay null unless set, and configureClient skips null
     * values.
     */
    public static abstract class Builder<T extends Builder, C> {
        private final AuthenticationProvider authenticationProvider;
        private String region;
        private String endpoint;
        private int connectionTimeMillis = 30000;

        protected Builder(AuthenticationProvider authenticationProvider) {
            this.authenticationProvider = authenticationProvider;
        }

        public T region(String region) {
            this.region = region;
            return (T)this;
        }

        public T endpoint(String endpoint) {
            this.endpoint = endpoint;
            return (T)this;
        }

        /**
         * Sets the connect timeout in milliseconds that configureClient applies.
         */
        public T sessionTimeout(int timeout) {
            this.connectionTimeMillis = timeout;
            return (T)this;
        }

        public abstract C build();
    }

    protected interface Request<T extends BmcResponse> {
        T executeRequest();
    }

    /**
     * Runs one SDK call. An Error cause inside a BmcException is rethrown as is; any other failure
     * is converted by wrap and thrown.
     */
    protected static <T extends BmcResponse> T executeRequest(Request<T> request) {
        try {
            return request.executeRequest();
        } catch (BmcException be) {
            Throwable cause = be.getCause();
            if (cause instanceof Error) {
                throw (Error)cause;
            }
            throw wrap(be);
        }
    }

    /**
     * With no cause, the BmcException itself is wrapped. An Error cause is thrown here rather than
     * returned. Otherwise the nearest IOException in the cause chain is preferred, falling back to
     * the direct cause.
     */
    protected static RuntimeException wrap(BmcException ex) {
        Throwable cause = ex.getCause();
        if (cause == null) {
            return OCIClientException.of(ex);
        } else if (cause instanceof Error) {
            throw (Error)cause;
        } else {
            IOException io = unwrap(cause, IOException.class);
            return OCIClientException.of((io != null) ? io : cause);
        }
    }

    /**
     * Walks the cause chain from t and returns the first throwable assignable to exceptionClass,
     * or null if there is none. For example, a wrapper whose cause is a SocketTimeoutException
     * yields that exception when asked for IOException.
     */
    protected static <T extends Exception>
    T unwrap(Throwable t, Class<T> exceptionClass) {
        T result = null;
        if (exceptionClass.isAssignableFrom(t.getClass())) {
            result = (T)t;
        } else {
            Throwable cause = t.getCause();
            if (cause != null) {
                result = unwrap(cause, exceptionClass);
            }
        }
        return result;
    }

    /**
     * Sets this client's region on the given builder, null included, and builds it. The cast to C
     * is unchecked, so the caller's expected type must match what build returns.
     */
    public <T extends Builder, C> C createFrom(T builder) {
        builder.region(region);
        return (C) builder.build();
    }
}
