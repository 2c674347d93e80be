// Stand-in for the PL/SQL engine of an Oracle database: answers a block H2 cannot run.
package oracle.jdbc.standin;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;

/**
 * Answers PL/SQL blocks ({@code begin ... end;}, {@code declare ... begin ... end;}) and calls
 * ({@code call ...}, <code>{call ...}</code>, <code>{? = call ...}</code>) that H2 cannot run.
 * The stand-in driver asks each handler found by {@link java.util.ServiceLoader} (list the class in
 * {@code META-INF/services/oracle.jdbc.standin.PlsqlHandler}) whether it handles the block's text;
 * the first that does computes the OUT values from the IN values and the stand-in's tables.
 * A handler needs a public no-argument constructor.
 */
public interface PlsqlHandler {

    /** Whether this handler answers the block, judged by its own text (as the caller wrote it). */
    boolean handles(String sql);

    /**
     * Runs the block.
     *
     * @param sql the block's text
     * @param connection the session's H2 connection (plain H2 SQL, same transaction as the caller)
     * @param user the logged-in user, upper-case as Oracle reports it
     * @param in the values bound with setXxx, by 1-based position (a null value for setNull)
     * @param out holds the registered OUT positions (1-based) with null values; fill in the OUT values
     *     (getXxx converts them as needed: numbers, strings, booleans, Clob)
     */
    void call(String sql, Connection connection, String user, Map<Integer, Object> in, Map<Integer, Object> out)
            throws SQLException;
}
