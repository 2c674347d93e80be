/*
 * Lets the tests call a procedure named standin_test_note. handles claims any SQL that contains
 * that name, and call inserts the call's arguments into NOTES as one row.
 */
package oracle.dbtools.raptor.newscriptrunner;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;

import oracle.jdbc.standin.PlsqlHandler;

/**
 * Stands in for a PL/SQL procedure of the tests: standin_test_note(2, 'two') inserts that row into NOTES.
 */
public class NoteHandler implements PlsqlHandler {
    @Override
    public boolean handles(String sql) {
        return sql.contains("standin_test_note");
    }

    @Override
    public void call(String sql, Connection connection, String user, Map<Integer, Object> in, Map<Integer, Object> out)
            throws SQLException {
        try (Statement statement = connection.createStatement()) {
            // Greedy matching keeps the parenthesised list after the last occurrence of the name,
            // so "begin standin_test_note(2, 'two'); end;" yields (2, 'two').
            String values = sql.replaceAll("(?s).*standin_test_note(\\([^)]*\\)).*", "$1");
            statement.execute("insert into notes values " + values);
        }
    }
}
