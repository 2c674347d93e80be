/*
 * Runs scripts over a database connection in two ways. The prompt helper from PromptTest checks
 * what is written. ScriptExecutor, used directly, checks the error properties its context keeps
 * and how WHENEVER SQLERROR ends a script.
 */
package oracle.dbtools.raptor.newscriptrunner;

import static oracle.dbtools.raptor.newscriptrunner.PromptTest.assertContains;
import static oracle.dbtools.raptor.newscriptrunner.PromptTest.run;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.sql.Connection;
import java.sql.DriverManager;

import org.junit.jupiter.api.Test;

/**
 * Statements and PL/SQL blocks over a connection to the database stand-in.
 */
class ScriptExecutorTest {

    private static Connection connect() throws Exception {
        // The URL ends in System.nanoTime, so each call asks for a different URL.
        return DriverManager.getConnection("jdbc:oracle:thin:scott/tiger@localhost:1521/runner" + System.nanoTime());
    }

    @Test
    void statementsAndBlocksRunOverTheConnection() throws Exception {
        try (Connection conn = connect()) {
            // Statements span lines: the insert's second line gets the 2 continuation prompt, the
            // block ends with a slash, and the last select has no semicolon, so it runs on the
            // slash after it.
            String out = run(conn, "create table notes (id number, text varchar2(20));",
                    "insert into notes", "values (1, 'one');",
                    "begin", "  standin_test_note(2, 'two');", "end;", "/",
                    "select id, text from notes order by id;",
                    "set feedback 2", "select text from notes order by id", "/");
            // After feedback 2 the two-row select reports its count, while the earlier select
            // printed none.
            assertContains(out, "Statement processed.", "SQL>   2  1 row inserted.",
                    "PL/SQL procedure successfully completed.",
                    "ID TEXT\n-- ----\n1  one\n2  two\nSQL> ", "TEXT\n----\none\ntwo\n2 rows selected.");
        }
    }

    @Test
    void failedStatementSetsTheErrorProperties() throws Exception {
        try (Connection conn = connect()) {
            ScriptExecutor executor = new ScriptExecutor("select * from missing;\n", conn);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            executor.setOut(out);
            executor.run();
            ScriptRunnerContext ctx = executor.getScriptRunnerContext();
            // A failed statement sets sqldev.error to true and keeps the message with its ORA
            // code.
            assertEquals(true, ctx.getProperty("sqldev.error"));
            assertContains((String) ctx.getProperty("sqldev.last.err.message.forsqlcode"), "ORA-00942");

            executor = new ScriptExecutor("select 1 from dual;\n", conn);
            // Reusing the same context shows that a successful run resets sqldev.error to false.
            executor.setScriptRunnerContext(ctx);
            executor.run();
            assertEquals(false, ctx.getProperty("sqldev.error"));
        }
        // Without a connection the statement is not run, and "Not connected." is reported.
        assertContains(run(null, "select 1 from dual;"), "Not connected.");
    }

    @Test
    void wheneverSqlerrorExitRollbackEndsTheScriptAtItsFirstFailure() throws Exception {
        try (Connection conn = connect()) {
            conn.createStatement().execute("create table steps (n number)");
            // Autocommit is off so that the rollback on error can undo the first insert.
            conn.setAutoCommit(false);
            ScriptExecutor executor = new ScriptExecutor(String.join("\n", "set define off verify off feedback off",
                    "whenever sqlerror exit sql.sqlcode rollback", "insert into steps values (1);",
                    "insert into missing values (2);", "insert into steps values (3);",
                    "set verify on feedback on define on"), conn);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            executor.setOut(out);
            executor.run();
            // The error is the first line of output because feedback was turned off before the
            // inserts.
            assertEquals("ORA-00942: table or view does not exist", out.toString().lines().findFirst().orElse(""));
            // The count is zero: the rollback undid row 1, and row 3 was never inserted.
            assertContains(run(conn, "select count(*) from steps;"), "--------\n0\nSQL> ");

            executor = new ScriptExecutor(String.join("\n", "whenever sqlerror exit rollback",
                    "insert into steps values (4);", "insert into missing values (5)"), conn);
            executor.setOut(out);
            executor.run();
            // The count is still zero, so row 4 was undone as well.
            assertContains(run(conn, "select count(*) from steps;"), "--------\n0\nSQL> ");
        }
    }
}
