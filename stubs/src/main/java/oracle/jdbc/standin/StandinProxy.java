// Stand-in for Oracle JDBC's connection, statement and metadata objects: H2's, with Oracle's face.
package oracle.jdbc.standin;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Properties;
import java.util.Set;
import oracle.jdbc.OracleConnection;

/**
 * Wraps an H2 connection (as an {@link OracleConnection}) and the statements and metadata it gives:
 * SQL goes through {@link Sql#special}, SQLExceptions through {@link Standin#translate}, the metadata
 * names Oracle 23, and unwrap/isWrapperFor reach H2's objects. SQL using vectors is first rewritten by
 * {@link Vectors#h2}. The connection works in its {@link Session}'s current container: ALTER SESSION SET
 * CONTAINER switches it. SQL given to a statement's execute methods and PL/SQL blocks run in the current
 * container; other prepared statements stay in the container they were prepared in. Commit, rollback,
 * setAutoCommit and close act in every container the session has been in. openProxySession and
 * close(PROXY_SESSION) open and end the session's proxy session.
 */
final class StandinProxy implements InvocationHandler {
    private static final Set<String> SQL_METHODS = Set.of("prepareStatement", "prepareCall", "execute",
            "executeQuery", "executeUpdate", "executeLargeUpdate", "addBatch");
    /** The connection methods that act in every container the session has been in. */
    private static final Set<String> EVERY_CONTAINER = Set.of("commit", "rollback", "setAutoCommit", "close");
    /** The H2 object; null for the connection, whose H2 connection is the session's current one. */
    private Object target;
    private final Session session;
    private final String user;
    private final String url;
    private Connection connection;

    private StandinProxy(Object target, Session session, String user, String url, Connection connection) {
        this.target = target;
        this.session = session;
        this.user = user;
        this.url = url;
        this.connection = connection;
    }

    static Connection connection(Session session, String user, String url) {
        StandinProxy handler = new StandinProxy(null, session, user, url, null);
        handler.connection = (Connection) proxy(OracleConnection.class, handler);
        return handler.connection;
    }

    static Object proxy(Class<?> type, InvocationHandler handler) {
        return Proxy.newProxyInstance(StandinProxy.class.getClassLoader(), new Class<?>[] {type}, handler);
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        String name = method.getName();
        if ((name.equals("unwrap") || name.equals("isWrapperFor")) && ((Class<?>) args[0]).isInstance(proxy)) {
            return name.equals("unwrap") ? proxy : true;
        }
        Object answer = switch (name) {
            case "equals" -> proxy == args[0];
            case "hashCode" -> System.identityHashCode(proxy);
            case "toString" -> "Oracle stand-in " + (target != null ? target : session.h2());
            case "getConnection" -> connection;
            case "getDatabaseProductName" -> "Oracle";
            case "getDatabaseProductVersion" -> Standin.BANNER;
            case "getDatabaseMajorVersion" -> Standin.MAJOR_VERSION;
            case "getDatabaseMinorVersion" -> 0;
            // Oracle's own driver answers "Oracle JDBC driver", so a check for that exact name
            // fails here.
            case "getDriverName" -> "Oracle JDBC driver (stand-in on H2)";
            case "getURL" -> url;
            default -> this;
        };
        if (answer != this) {
            return answer;
        }
        if (target == null && name.equals("openProxySession")) {
            session.openProxy(((Properties) args[1]).getProperty(OracleConnection.PROXY_USER_NAME));
            return null;
        } else if (target == null && name.equals("close") && args != null) {
            session.closeProxy();
            return null;
        }
        if (args != null && args.length > 0 && args[0] instanceof String sql && SQL_METHODS.contains(name)) {
            args[0] = Vectors.h2(sql);
        }
        Object target = this.target != null ? this.target : session.h2();
        try {
            if (target instanceof Statement statement && !(target instanceof PreparedStatement) && name.startsWith("execute")
                    && args != null && statement.getConnection() != session.h2()) {
                statement.close();
                this.target = target = session.h2().createStatement();
            }
            if (this.target == null && EVERY_CONTAINER.contains(name) && (args == null || name.equals("setAutoCommit"))) {
                for (Connection h2 : session.connections()) {
                    method.invoke(h2, args);
                }
                return null;
            }
            if (name.equals("getString") && target instanceof ResultSet) {
                Object value = ResultSet.class.getMethod("getObject", method.getParameterTypes()).invoke(target, args);
                if (value instanceof BigDecimal number) {
                    return number.toPlainString();
                }
            }
            PlsqlHandler handler = args != null && args.length > 0 && args[0] instanceof String sql
                    && SQL_METHODS.contains(name) ? handler(sql) : null;
            return handler != null ? special(name, (String) args[0], handler) : wrap(number(method.invoke(target, args)));
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof SQLException cause ? Standin.translate(cause) : e.getCause();
        } catch (SQLException e) {
            throw Standin.translate(e);
        }
    }

    /** What answers the statement instead of H2: the session for ALTER SESSION SET CONTAINER, else {@link Sql#special}. */
    private PlsqlHandler handler(String sql) {
        String container = Sql.container(sql);
        return container != null ? session.setContainer(container) : Sql.special(sql);
    }

    private Object special(String name, String sql, PlsqlHandler handler) throws SQLException {
        if (name.startsWith("prepare")) {
            return proxy(CallableStatement.class, new BlockStatement(sql, handler, session, user(), connection));
        } else if (!name.equals("execute") && !name.equals("executeUpdate") && !name.equals("executeLargeUpdate")) {
            throw new SQLFeatureNotSupportedException("The stand-in cannot " + name + ": " + sql);
        }
        handler.call(sql, session.h2(), user(), new HashMap<>(), new HashMap<>());
        return name.equals("execute") ? (Object) false : name.equals("executeUpdate") ? (Object) 0 : (Object) 0L;
    }

    /** The user the session acts as: the client of its proxy session, else the login's */
    private String user() {
        return session.client() != null ? session.client() : user;
    }

    /** A NUMBER as Oracle gives it: H2 gives a whole DECFLOAT such as 800 as 8E+2. */
    private static Object number(Object result) {
        return result instanceof BigDecimal number && number.scale() < 0 ? number.setScale(0) : result;
    }

    private Object wrap(Object result) {
        Class<?> type = result instanceof CallableStatement ? CallableStatement.class
                : result instanceof PreparedStatement ? PreparedStatement.class
                : result instanceof Statement ? Statement.class
                : result instanceof DatabaseMetaData ? DatabaseMetaData.class
                : result instanceof ResultSet ? ResultSet.class : null;
        return type == null ? result : proxy(type, new StandinProxy(result, session, user, url, connection));
    }
}
