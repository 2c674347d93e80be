/*
 * Runs one command per invocation: run() takes the first argument as the command, hands the
 * remaining arguments to that command's handler and returns its exit status, which main passes to
 * System.exit. Statuses follow one scheme: 0 for success, 1 when the sql command meets a
 * SQLException, and 2 for usage errors and serve failures. Errors go to standard error, while
 * normal output goes to the stream passed in.
 */
package oracle.dbtools.launcher;

import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Arrays;

import oracle.dbtools.raptor.newscriptrunner.Prompt;

/**
 * The program's start: the first argument names the command, the others are its arguments.
 */
public final class Main {
    /**
     * The lines are joined with the platform's line separator; the text goes to standard output
     * when there are no arguments and to standard error after an unknown command.
     */
    private static final String USAGE = String.join(System.lineSeparator(),
            "Usage: java -jar dbtools.jar <command> [arguments]",
            "",
            "Commands:",
            "  sql [connect string]  the script runner's prompt, reading commands from standard input;",
            "                        the connect string is a jdbc:oracle: URL with user and password,",
            "                        or user/password@host:port/service",
            "  install [adb] | repair | uninstall | baas install|uninstall [options]",
            "                        the installer: install, repair or remove the server's schema in a database",
            "                        and save the pool's settings in the config folder:",
            "                        --config DIR [--db-pool NAME] [--admin-user USER --password-stdin] ...",
            "  config --config DIR [--db-pool NAME] [--global] set KEY VALUE | secret KEY | delete KEY | info",
            "                        the settings of the config folder: of a pool (default: default) or global",
            "  serve --config DIR [--port N]",
            "                        the HTTP server, on 127.0.0.1, with the settings of the config folder");

    private Main() {
    }

    public static void main(String[] args) throws Exception {
        // System.exit ends the JVM even if non-daemon threads are still running, so the status
        // from run is the process's exit code.
        System.exit(run(args, System.in, System.out));
    }

    /** Runs the command of the arguments; returns the exit status. */
    static int run(String[] args, InputStream in, PrintStream out) throws Exception {
        if (args.length == 0) {
            out.println(USAGE);
            return 0;
        }
        // The command word is dropped, so for ["serve", "--port", "8080"] the handler sees
        // ["--port", "8080"]; args has at least one element here, so the copy may be empty but
        // never fails.
        String[] arguments = Arrays.copyOfRange(args, 1, args.length);
        switch (args[0]) {
            case "sql":
                return sql(arguments, in, out);
            case "install":
            case "repair":
            case "uninstall":
            case "baas":
                // Install.run gets the whole array, command word included, because install,
                // repair, uninstall and baas share one handler that must tell them apart.
                return Install.run(args, in, out);
            case "config":
                return Config.run(arguments, in, out);
            case "serve":
                return serve(arguments, out);
            default:
                System.err.println("Unknown command: " + args[0]);
                System.err.println(USAGE);
                return 2;
        }
    }

    private static int sql(String[] args, InputStream in, PrintStream out) throws Exception {
        if (args.length == 0) {
            // With no connect string the prompt runs with a null connection.
            new Prompt(null).run(in, out);
            return 0;
        }
        // A bare connect string gets the thin-driver prefix, so "hr/pw@localhost:1521/svc" becomes
        // "jdbc:oracle:thin:hr/pw@localhost:1521/svc".
        String url = args[0].startsWith("jdbc:") ? args[0] : "jdbc:oracle:thin:" + args[0];
        try (Connection conn = DriverManager.getConnection(url)) {
            // Work is committed once, after the prompt returns normally; if any exception escapes,
            // try-with-resources closes the connection without that commit.
            conn.setAutoCommit(false);
            new Prompt(conn).run(in, out);
            conn.commit();
            return 0;
        } catch (SQLException e) {
            System.err.println(e.getMessage());
            return 1;
        }
    }

    private static int serve(String[] args, PrintStream out) throws Exception {
        String config = null;
        Integer port = null;
        try {
            // Options are read in pairs, and a later occurrence of an option replaces an earlier
            // one.
            for (int i = 0; i < args.length; i += 2) {
                if (!args[i].equals("--config") && !args[i].equals("--port")) {
                    throw new IllegalArgumentException("Unknown option of serve: " + args[i]);
                } else if (i + 1 == args.length) {
                    throw new IllegalArgumentException("The option " + args[i] + " needs a value");
                } else if (args[i].equals("--config")) {
                    config = args[i + 1];
                } else {
                    port = Serve.port("--port", args[i + 1]);
                }
            }
            // A missing --config reaches Serve as null, and Serve rejects it with an
            // IllegalArgumentException, which is caught below with status 2.
            return Serve.run(config == null ? null : Path.of(config), port, out);
        } catch (IllegalArgumentException e) {
            System.err.println(e.getMessage());
            return 2;
        } catch (IllegalStateException e) {
            String cause = e.getCause() == null ? "" : ": " + e.getCause().getMessage();
            // Line breaks in the message and its cause, together with the whitespace around them,
            // collapse to a single space, so the error prints as one line.
            System.err.println((e.getMessage() + cause).replaceAll("\\s*\\R\\s*", " "));
            return 2;
        }
    }
}
