// Stand-in for an Oracle session's container: the H2 database it works in, switched by ALTER SESSION SET CONTAINER.
package oracle.jdbc.standin;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * A session and the H2 connections of the containers it has been in. It starts in the database it
 * logged in to; {@code ALTER SESSION SET CONTAINER = name} moves it to a container that database's
 * V$CONTAINERS lists (the root of a container database lists them all), whose H2 database is the
 * one of service {@code <name>.<service of the login>} (PDB$SEED: {@code pdb_seed.<service>}),
 * opened with the login's user and password. A proxy session acts as its client user: the login's
 * database opened as that user, by the key the stand-in keeps of its password ({@link Sql}).
 */
final class Session {
    private final String service;
    private final String user;
    private final String password;
    private final Connection login;
    private final Map<String, Connection> containers = new LinkedHashMap<>();
    private Connection current;
    private Connection proxy;
    private String client;

    Session(String service, String user, String password, Connection login) throws SQLException {
        this.service = service;
        this.user = user;
        this.password = password;
        this.login = login;
        this.current = login;
        containers.put(SqlFunctions.sysContext(login, "USERENV", "CON_NAME"), login);
    }

    /** The H2 connection of the container the session is in. */
    Connection h2() {
        return current;
    }

    /** The H2 connections of the containers the session has been in. */
    List<Connection> connections() {
        List<Connection> connections = new ArrayList<>(containers.values());
        if (proxy != null) {
            connections.add(proxy);
        }
        return connections;
    }

    /** The client user of the proxy session, or null */
    String client() {
        return client;
    }

    /** Acts as the client user until {@link #closeProxy()}; ORA-28150 for a user with no key kept. */
    void openProxy(String client) throws SQLException {
        String key = null;
        try (PreparedStatement statement = login.prepareStatement("SELECT PASSWORD_KEY FROM SYS.STANDIN_KEYS WHERE USERNAME = ?")) {
            statement.setString(1, client);
            try (ResultSet rows = statement.executeQuery()) {
                key = rows.next() ? rows.getString(1) : null;
            }
        } catch (SQLException e) {
            // no key kept yet
        }
        if (key == null) {
            // Oracle raises ORA-28150 when the proxy is not authorized for the client; here it
            // means only that no key is kept, as no grant is checked.
            throw new SQLException("ORA-28150: no login is kept for " + client + ", so a proxy session cannot act as that user", "72000", 28150);
        }
        closeProxy();
        proxy = Standin.open(service, client, key, true);
        proxy.setAutoCommit(login.getAutoCommit());
        this.client = client;
        current = proxy;
    }

    /** Ends the proxy session, if any: the session acts as its login user again. */
    void closeProxy() throws SQLException {
        if (proxy != null) {
            current = login;
            client = null;
            proxy.close();
            proxy = null;
        }
    }

    /** Answers ALTER SESSION SET CONTAINER = name (the name as stored). */
    PlsqlHandler setContainer(String name) {
        return new PlsqlHandler() {
            @Override
            public boolean handles(String sql) {
                return true;
            }

            @Override
            public void call(String sql, Connection h2, String user, Map<Integer, Object> in, Map<Integer, Object> out)
                    throws SQLException {
                switchTo(name);
            }
        };
    }

    private void switchTo(String name) throws SQLException {
        Connection h2 = containers.get(name);
        if (h2 == null) {
            int listed;
            try (PreparedStatement statement = login.prepareStatement(
                    "SELECT COUNT(*), COUNT(CASE WHEN NAME = ? THEN 1 END) FROM SYS.V$CONTAINERS")) {
                statement.setString(1, name);
                try (ResultSet rows = statement.executeQuery()) {
                    rows.next();
                    if (rows.getInt(1) == 0) {
                        throw new SQLException("ORA-65090: operation only allowed in a container database", "42000", 65090);
                    }
                    listed = rows.getInt(2);
                }
            }
            if (listed == 0) {
                throw new SQLException("ORA-65011: Pluggable database " + name + " does not exist.", "42000", 65011);
            }
            h2 = Standin.open(name.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9._-]", "_") + "." + service, user, password);
            h2.setAutoCommit(current.getAutoCommit());
            containers.put(name, h2);
        }
        current = h2;
    }
}
