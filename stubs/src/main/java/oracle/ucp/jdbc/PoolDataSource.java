// Stand-in for UCP's oracle.ucp.jdbc.PoolDataSource: a DataSource with the setters the program calls.
package oracle.ucp.jdbc;

import java.sql.SQLException;
import java.util.Properties;
import javax.sql.DataSource;

public interface PoolDataSource extends DataSource {
    void setURL(String url) throws SQLException;

    String getURL();

    void setUser(String user) throws SQLException;

    String getUser();

    void setPassword(String password) throws SQLException;

    void setConnectionProperties(Properties properties) throws SQLException;

    void setConnectionFactoryClassName(String name) throws SQLException;

    void setConnectionPoolName(String name) throws SQLException;

    String getConnectionPoolName();
}
