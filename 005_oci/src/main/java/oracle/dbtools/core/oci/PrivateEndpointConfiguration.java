package oracle.dbtools.core.oci;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A database reached through a private endpoint: the endpoint's IP address and the database's
 * connect string.
 */
public final class PrivateEndpointConfiguration {
    /**
     * Group 1 is the N of a descriptor's (port=N). Group 2 is the port after host: at the start of
     * an easy-connect string, e.g. "//db:1522/svc" gives 1522.
     */
    private static final Pattern PORT = Pattern.compile("(?i)\\(\\s*port\\s*=\\s*(\\d+)|^\\s*(?://)?[^:/()]+:(\\d+)");
    /**
     * Group 2 is ":port" and group 3 is "/service...". A bare name such as "hr" matches with
     * neither group set.
     */
    private static final Pattern EASY_CONNECT = Pattern.compile("^(//)?[^:/()]+(:\\d+)?(/.*)?$");

    private final String endpointIP;
    private final String originalConnectString;

    private PrivateEndpointConfiguration(String endpointIP, String originalConnectString) {
        this.endpointIP = endpointIP;
        this.originalConnectString = originalConnectString;
    }

    public static Builder builder() {
        return new Builder();
    }

    public String getEndpointIP() {
        return endpointIP;
    }

    /**
     * @return the database's port that the connect string names, else 1521
     */
    public int getEndpointPort() {
        Matcher m = PORT.matcher(originalConnectString);
        // The first match wins; in a descriptor with several addresses that is the first
        // (port=...). A number too large for an int throws NumberFormatException.
        return !m.find() ? 1521 : Integer.parseInt(m.group(1) != null ? m.group(1) : m.group(2));
    }

    /**
     * @return the connect string pointed at the local port, such as localhost:port/service; null
     *         for a net service name (alias), which names no host to replace
     */
    public String updateConnectStringWithPort(int port) {
        String connect = originalConnectString.strip();
        if (connect.startsWith("(")) {
            // Every host and port in the descriptor is replaced, so all its addresses point at
            // localhost:port.
            return connect.replaceAll("(?i)\\(\\s*host\\s*=[^)]*\\)", "(host=localhost)")
                    .replaceAll("(?i)\\(\\s*port\\s*=[^)]*\\)", "(port=" + port + ")");
        }
        Matcher m = EASY_CONNECT.matcher(connect);
        // With port 40000, "db.example:1530/tunnel" gives "localhost:40000/tunnel" and "db:1521"
        // gives "localhost:40000". A plain alias gives null.
        return m.matches() && (m.group(2) != null || m.group(3) != null)
                ? "localhost:" + port + (m.group(3) == null ? "" : m.group(3)) : null;
    }

    public static final class Builder {
        private String endpointIP;
        private String originalConnectString;

        public Builder endpointIP(String endpointIP) {
            this.endpointIP = endpointIP;
            return this;
        }

        public Builder originalConnectString(String originalConnectString) {
            this.originalConnectString = originalConnectString;
            return this;
        }

        public PrivateEndpointConfiguration build() {
            return new PrivateEndpointConfiguration(endpointIP, originalConnectString);
        }
    }
}
