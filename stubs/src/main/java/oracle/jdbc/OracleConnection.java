// Stand-in for Oracle JDBC's oracle.jdbc.OracleConnection: callers only cast to it or test for it.
package oracle.jdbc;

import java.sql.Connection;

public interface OracleConnection extends Connection {
}
