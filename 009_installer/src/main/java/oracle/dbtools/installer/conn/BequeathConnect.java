package oracle.dbtools.installer.conn;

import java.sql.Connection;
import java.sql.SQLException;

import oracle.dbtools.common.SecureConfiguration;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * A login without a password, as the operating system user of a database on this machine. That
 * needs the database's own client libraries, which this program does not have: there is never
 * such a connection, and callers log in with a password instead.
 */
public final class BequeathConnect {
    private final Log log;

    private BequeathConnect(Log log) {
        this.log = log;
    }

    public static Builder builder(Log log) {
        return new Builder(log);
    }

    /**
     * @return null: no bequeath connection can be made
     */
    public Connection getBequeathConnection() throws SQLException {
        // The log may be null, in which case nothing is logged.
        if (log != null) {
            log.fine("A bequeath connection needs a local database client, which is not available");
        }
        // This is always null, so a caller must check for null before using the connection.
        return null;
    }

    public static final class Builder {
        private final Log log;

        private Builder(Log log) {
            this.log = log;
        }

        /**
         * Ignored, like showConnectingMsg(): they do not change the result.
         */
        public Builder connectionParameters(SecureConfiguration params) {
            return this;
        }

        public Builder showConnectingMsg(Boolean show) {
            return this;
        }

        public BequeathConnect build() {
            return new BequeathConnect(log);
        }
    }
}
