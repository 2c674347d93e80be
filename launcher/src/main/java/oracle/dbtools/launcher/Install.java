/*
 * Turns the installer's command-line arguments into an install type and a configuration of
 * options, then runs InstallerCommand with a text console over the given streams. Parsing splits
 * the arguments into command words and --options, which are checked against fixed sets of flags
 * and value options. The joined words pick the install type. Unknown words or options give exit
 * status 2, any exception from the installer gives 1 and prints its most telling message, and
 * success gives 0.
 */
package oracle.dbtools.launcher;

import java.io.InputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.dbtools.cmdline.io.TextCommandConsole;
import oracle.dbtools.common.SecureConfiguration;
import oracle.dbtools.common.version.Version;
import oracle.dbtools.conf.ConfigurationMap;
import oracle.dbtools.installer.api.InstallType;
import oracle.dbtools.installer.cli.BAASMessages;
import oracle.dbtools.installer.cli.InstallerCommand;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * The installer's commands: {@code install}, {@code install adb}, {@code repair}, {@code uninstall},
 * {@code baas install} and {@code baas uninstall}. They ask their questions on standard input,
 * unless --admin-user is given: then the options name everything and the passwords are read from
 * the terminal, or with --password-stdin from standard input, one a line.
 */
public final class Install {
    static final String USAGE = String.join(System.lineSeparator(),
            "Usage: install [adb] | repair | uninstall | baas install | baas uninstall [options]",
            "  --config DIR             the config folder, where the pool's settings are kept",
            "  --db-pool NAME           the pool (default: default)",
            "  --admin-user USER        the administrator (no prompts); its password is read",
            "  --password-stdin         read the passwords from standard input, one a line",
            "  --db-hostname H --db-port P --db-servicename S | --db-sid S | --db-custom-url URL",
            "                           the database, for a new pool",
            "  --db-user U --gateway-user G --gateway-mode M --proxy-user",
            "                           the runtime and gateway users (their passwords are read)",
            "  --wallet ZIP --prompt-password   a cloud database's wallet; ask its users' passwords",
            "  --log-folder DIR --bequeath-connect",
            "  --pdb-exclude L --pdb-open-readwrite L --pdb-open-asneeded --pdb-skip-readonly --pdb-skip-closed",
            "  baas: " + BAASMessages.getString("BAAS_COMMAND_DESCRIPTION"));
    /**
     * Flags take no following argument: a bare flag is stored as true, and --flag=text stores the
     * text.
     */
    private static final Set<String> FLAGS = Set.of("password-stdin", "prompt-password", "bequeath-connect", "proxy-user",
            "pdb-open-asneeded", "pdb-skip-readonly", "pdb-skip-closed");
    /**
     * Value options take their value after = or from the next argument.
     */
    private static final Set<String> VALUES = Set.of("config", "db-pool", "log-folder", "admin-user", "db-user", "gateway-user",
            "gateway-mode", "wallet", "db-hostname", "db-port", "db-servicename", "db-sid", "db-custom-url", "pdb-exclude",
            "pdb-open-readwrite");

    private Install() {
    }

    /**
     * Runs the command of the arguments: its words (such as install adb), then options --name value,
     * --name=value or --flag.
     *
     * @return the exit status: 0 done, 1 failed, 2 wrong arguments
     */
    public static int run(String[] args, InputStream in, PrintStream out) {
        List<String> words = new ArrayList<>();
        Map<String, String> options = new LinkedHashMap<>();
        // Example: install adb --db-pool p1 --wallet=w.zip gives words [install, adb] and options
        // {db-pool: p1, wallet: w.zip}. A repeated option keeps its last value, and words may also
        // follow options.
        for (int i = 0; i < args.length; i++) {
            if (!args[i].startsWith("--")) {
                words.add(args[i]);
                continue;
            }
            String[] option = args[i].substring(2).split("=", 2);
            if (FLAGS.contains(option[0])) {
                options.put(option[0], option.length > 1 ? option[1] : "true");
            } else if (VALUES.contains(option[0]) && (option.length > 1 || i + 1 < args.length)) {
                options.put(option[0], option.length > 1 ? option[1] : args[++i]);
            } else {
                System.err.println("Unknown option or missing value: " + args[i]);
                System.err.println(USAGE);
                return 2;
            }
        }
        return run(words, options, in, out);
    }

    /**
     * Runs the command the words name with the options (name without dashes to value; "true" for
     * a flag).
     */
    public static int run(List<String> words, Map<String, String> options, InputStream in, PrintStream out) {
        // Words are joined with single spaces and must match a command exactly, so baas install
        // works but install baas or an extra word gives status 2.
        InstallType type = type(String.join(" ", words));
        if (type == null) {
            System.err.println("Unknown command: " + String.join(" ", words));
            System.err.println(USAGE);
            return 2;
        }
        ConfigurationMap.Builder cmdOptions = ConfigurationMap.builder();
        options.forEach(cmdOptions::add);
        // BAAS commands get the BAAS product name in the configuration; every other command gets
        // the program's own.
        boolean baas = type == InstallType.INSTALL_BAAS || type == InstallType.UNINSTALL_BAAS;
        cmdOptions.add("product.name", baas ? BAASMessages.getString("PRODUCT_NAME") : Version.INSTANCE.getProductName());
        SecureConfiguration conf = cmdOptions.build();
        // A terminal is used only when the input is the process's own standard input.
        java.io.Console terminal = in == System.in ? System.console() : null;
        // Passwords come from the input stream when --password-stdin is given, or when there is no
        // terminal and InstallerCommand reports the command as interactive for these options; &&
        // binds before ||.
        boolean passwordsFromInput = options.containsKey("password-stdin") || terminal == null && InstallerCommand.isInteractive(type, conf);
        try {
            InstallerCommand.run(new TextCommandConsole(in, out, terminal, passwordsFromInput), Log.of("oracle.dbtools.installer"), type, conf);
            return 0;
        } catch (Exception e) {
            System.err.println(message(e));
            return 1;
        }
    }

    private static InstallType type(String command) {
        switch (command) {
            case "install":
                return InstallType.INSTALL;
            case "install adb":
                return InstallType.INSTALL_ADB;
            case "repair":
                return InstallType.INSTALL_REPAIR;
            case "uninstall":
                return InstallType.UNINSTALL;
            case "baas install":
                return InstallType.INSTALL_BAAS;
            case "baas uninstall":
                return InstallType.UNINSTALL_BAAS;
            default:
                return null;
        }
    }

    /** The message of the first exception in the chain that is not only a wrapper of its cause. */
    static String message(Throwable e) {
        Throwable t = e;
        // Walks down the causes while the current exception has no message of its own or only
        // repeats its cause's toString or message. Example: new RuntimeException(new
        // IOException("disk full")) carries the message java.io.IOException: disk full, so the
        // walk moves to the IOException and returns disk full.
        while (t.getCause() != null && (t.getMessage() == null || t.getMessage().equals(t.getCause().toString())
                || t.getMessage().equals(t.getCause().getMessage()))) {
            t = t.getCause();
        }
        // When the exception the walk ends on has no message, its toString still names at least
        // its class.
        return t.getMessage() == null ? t.toString() : t.getMessage();
    }
}
