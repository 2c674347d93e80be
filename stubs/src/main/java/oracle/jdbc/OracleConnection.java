// Stand-in for Oracle JDBC's oracle.jdbc.OracleConnection: callers cast to it, test for it, and open and close proxy sessions.
package oracle.jdbc;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

public interface OracleConnection extends Connection {
    /** The type of a proxy session whose client is named by the property {@link #PROXY_USER_NAME} */
    int PROXYTYPE_USER_NAME = 1;
    String PROXY_USER_NAME = "PROXY_USER_NAME";
    /** The option of {@link #close(int)} that ends the proxy session */
    int PROXY_SESSION = 1;

    /** The connection acts as the client user until the proxy session is closed. */
    void openProxySession(int type, Properties prop) throws SQLException;

    void close(int opt) throws SQLException;
}
