/*
 * Runs the launcher's Main.run in-process and checks what it prints. Commands go in as standard
 * input, and the output is captured in a buffer. The checks cover the command list shown without
 * arguments and how sql connections behave across runs. Each sql case puts System.nanoTime into
 * its service name, so its table t starts absent and does not clash with other runs.
 */
package oracle.dbtools.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.Charset;

import org.junit.jupiter.api.Test;

class MainTest {

    /**
     * Passes the text as standard input and requires exit status 0. It returns everything printed,
     * encoding and decoding with the default charset on both sides so the bytes match.
     */
    private static String main(String input, String... args) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        assertEquals(0, Main.run(args, new ByteArrayInputStream(input.getBytes(Charset.defaultCharset())),
                new PrintStream(out, true, Charset.defaultCharset())));
        return out.toString(Charset.defaultCharset());
    }

    @Test
    void withoutArgumentsPrintsTheCommands() throws Exception {
        assertTrue(main("").contains("sql [connect string]"));
    }

    @Test
    void sqlHoldsTheConnectionOfItsConnectString() throws Exception {
        String service = "launcher" + System.nanoTime();
        // The input goes on past exit with another select. The check that "Not connected." never
        // appears covers the whole output of this run.
        String out = main("create table t (n number);\ninsert into t values (42);\nexit\nselect 1 from dual;\n",
                "sql", "scott/tiger@localhost:1521/" + service);
        assertTrue(out.contains("1 row inserted.") && !out.contains("Not connected."), out);
        // The second run reaches the same service through a full thin JDBC URL. It must read the
        // 42 inserted by the first run, so the table outlives that run's connection.
        out = main("select n from t;\nquit\n", "sql", "jdbc:oracle:thin:scott/tiger@//localhost:1521/" + service);
        assertTrue(out.contains("N\n--\n42"), out);
    }

    @Test
    void rollbackUndoesTheInsertsSinceTheLastCommit() throws Exception {
        String out = main("create table t (n number);\ninsert into t values (1);\ncommit;\ninsert into t values (2);\n"
                + "rollback;\nselect count(*) from t;\n", "sql", "scott/tiger@localhost:1521/launcher" + System.nanoTime());
        assertTrue(out.contains("COUNT(*)\n--------\n1\n"), out);
    }
}
