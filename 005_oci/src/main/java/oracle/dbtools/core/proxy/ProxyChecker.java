package oracle.dbtools.core.proxy;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Tells the HTTPS proxy through which a database's connect string is reached: the one the default
 * ProxySelector chooses for its host (system properties https.proxyHost ...).
 */
public final class ProxyChecker {
    /**
     * Only the first (host=...) of the descriptor is used.
     */
    private static final Pattern DESCRIPTOR_HOST = Pattern.compile("(?i)\\(\\s*host\\s*=\\s*([^)\\s]+)");
    /**
     * The host must be followed by ':' or '/', so a bare net service name finds nothing and
     * getProxy returns null.
     */
    private static final Pattern EASY_CONNECT_HOST = Pattern.compile("^(?://)?([^:/()]+)[:/]");

    private ProxyChecker() {
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * @return the proxy, or null when the host is reached directly or the connect string names no
     *         host (a net service name)
     */
    public URI getProxy(String connectString) {
        String text = connectString == null ? "" : connectString.strip();
        Matcher m = text.startsWith("(") ? DESCRIPTOR_HOST.matcher(text) : EASY_CONNECT_HOST.matcher(text);
        if (!m.find()) {
            return null;
        }
        try {
            // The https scheme makes the selector answer for HTTPS, as https.proxyHost and
            // https.proxyPort set it.
            for (Proxy proxy : ProxySelector.getDefault().select(URI.create("https://" + m.group(1)))) {
                // Only the first HTTP-type proxy with a socket address counts; DIRECT and SOCKS
                // entries are passed over.
                if (proxy.type() == Proxy.Type.HTTP && proxy.address() instanceof InetSocketAddress address) {
                    // getHostString gives the configured name or literal without a reverse lookup.
                    return URI.create("http://" + address.getHostString() + ":" + address.getPort());
                }
            }
        } catch (IllegalArgumentException e) {
            // not a host name a URI can hold
        }
        return null;
    }

    public static final class Builder {
        public ProxyChecker build() {
            return new ProxyChecker();
        }
    }
}
