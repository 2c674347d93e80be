// Stand-in for Oracle JDBC's CallableStatement of a PL/SQL block: a PlsqlHandler computes its OUT values.
package oracle.jdbc.standin;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Collects setXxx(position, value) IN values and registerOutParameter positions, runs the handler on
 * execute()/executeUpdate(), and serves getXxx(position) and wasNull() from the OUT values it filled.
 * Other methods do nothing and answer 0, false or null; named parameters are not supported. The block
 * runs in the session's container current when it is executed.
 */
final class BlockStatement implements InvocationHandler {
    private final String sql;
    private final PlsqlHandler handler;
    private final Session session;
    private final String user;
    private final Connection connection;
    private final Map<Integer, Object> in = new HashMap<>();
    private final Map<Integer, Object> out = new HashMap<>();
    private final Set<Integer> outPositions = new HashSet<>();
    private boolean wasNull;
    private boolean closed;

    BlockStatement(String sql, PlsqlHandler handler, Session session, String user, Connection connection) {
        this.sql = sql;
        this.handler = handler;
        this.session = session;
        this.user = user;
        this.connection = connection;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        String name = method.getName();
        Class<?> type = method.getReturnType();
        Object first = args == null || args.length == 0 ? null : args[0];
        if (name.startsWith("set") && first instanceof Integer position && args.length >= 2) {
            in.put(position, name.equals("setNull") ? null : args[1]);
        } else if (name.equals("registerOutParameter") && first instanceof Integer position) {
            outPositions.add(position);
        } else if (name.startsWith("get") && !name.equals("getMoreResults") && first instanceof Integer position) {
            wasNull = out.get(position) == null;
            return convert(out.get(position), args.length == 2 && args[1] instanceof Class<?> c ? c : type);
        } else if (name.startsWith("execute") && first != null) {
            throw new SQLException("Call " + name + "() without SQL on a prepared statement");
        } else if (name.equals("executeQuery")) {
            throw new SQLException("A PL/SQL block gives no result set: " + sql);
        } else if (name.startsWith("execute")) {
            out.clear();
            outPositions.forEach(p -> out.put(p, null));
            try {
                handler.call(sql, session.h2(), user, new HashMap<>(in), out);
            } catch (SQLException e) {
                throw Standin.translate(e);
            }
            return name.equals("execute") ? false : zero(type);
        }
        return switch (name) {
            case "equals" -> proxy == first;
            case "hashCode" -> System.identityHashCode(proxy);
            case "toString" -> "Oracle stand-in block " + sql;
            case "getConnection" -> connection;
            case "close" -> {
                // Closing only sets the flag, so later calls still work on this statement, whereas
                // JDBC throws SQLException for most methods of a closed statement.
                closed = true;
                yield null;
            }
            case "isClosed" -> closed;
            case "isWrapperFor" -> ((Class<?>) first).isInstance(proxy);
            case "unwrap" -> {
                if (((Class<?>) first).isInstance(proxy)) {
                    yield proxy;
                }
                throw new SQLException("Not a wrapper for " + first);
            }
            case "clearParameters" -> {
                in.clear();
                yield null;
            }
            case "getUpdateCount" -> -1;
            case "wasNull" -> wasNull;
            default -> zero(type);
        };
    }

    private Object convert(Object value, Class<?> type) throws SQLException {
        if (value == null || type.isInstance(value)) {
            return value == null ? zero(type) : value;
        }
        String text = value instanceof Clob clob ? clob.getSubString(1, (int) clob.length()) : value.toString();
        if (type == String.class) {
            return text;
        } else if (type == boolean.class || type == Boolean.class) {
            return value instanceof Boolean ? value : value instanceof Number number ? number.doubleValue() != 0
                    : Set.of("true", "1", "y", "yes").contains(text.strip().toLowerCase(Locale.ROOT));
        } else if (type == Clob.class) {
            Clob clob = session.h2().createClob();
            clob.setString(1, text);
            return clob;
        }
        BigDecimal number;
        try {
            number = value instanceof Boolean b ? (b ? BigDecimal.ONE : BigDecimal.ZERO) : new BigDecimal(text.strip());
        } catch (NumberFormatException e) {
            throw new SQLException("Not a number: " + value, e);
        }
        return switch (type.getName()) {
            case "int", "java.lang.Integer" -> number.intValue();
            case "long", "java.lang.Long" -> number.longValue();
            case "double", "java.lang.Double" -> number.doubleValue();
            case "float", "java.lang.Float" -> number.floatValue();
            case "java.math.BigDecimal" -> number;
            default -> throw new SQLException("The stand-in cannot give " + value.getClass().getName() + " as " + type);
        };
    }

    /** The default value of a return type: 0 or false for primitives, else null. */
    private static Object zero(Class<?> type) {
        return type.isPrimitive() && type != void.class ? Array.get(Array.newInstance(type, 1), 0) : null;
    }
}
