package oracle.dbtools.common.config.db;

import java.sql.Connection;
import java.sql.SQLException;

import oracle.dbtools.common.SecureConfiguration;

/**
 * Opens a connection through a cloud Database Tools connection, named by the settings'
 * db.databaseToolsConnection. The cloud cannot be reached from here: opening one fails.
 */
public class OCIConnectionFactory {
    private final SecureConfiguration properties;

    private OCIConnectionFactory(Builder builder) {
        this.properties = builder.properties;
    }

    public Connection getConnection() throws SQLException {
        throw new SQLException("Database Tools connection "
                + (properties == null ? null : properties.get("db.databaseToolsConnection")) + " is not available");
    }

    public static class Builder {
        private SecureConfiguration properties;

        public Builder properties(SecureConfiguration properties) {
            this.properties = properties;
            return this;
        }

        public Builder isDirect(Boolean direct) {
            return this;
        }

        public Builder username(String username) {
            return this;
        }

        public Builder password(String password) {
            return this;
        }

        public OCIConnectionFactory build() {
            return new OCIConnectionFactory(this);
        }
    }
}
