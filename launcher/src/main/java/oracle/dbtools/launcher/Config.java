/*
 * Parses the config command's arguments, builds the program's services for the config folder, and
 * applies one command to the pool folder databases/<pool> through LocalPoolSettings, or lists the
 * known settings. Options may appear anywhere among the command words. Wrong arguments give exit
 * status 2, an IllegalArgumentException from a command gives 1 with its message, and success gives
 * 0. Secrets come from a console prompt when reading the real standard input, otherwise from the
 * first line of the input.
 */
package oracle.dbtools.launcher;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import oracle.dbtools.common.SecureConfiguration;
import oracle.dbtools.common.TextOrTextSecret;
import oracle.dbtools.common.di.Services;
import oracle.dbtools.common.util.SecretsUtil;
import oracle.dbtools.common.util.Validator;
import oracle.dbtools.core.secrets.TextSecret;
import oracle.dbtools.jdbc.pools.local.LocalPoolConfigDependencies;
import oracle.dbtools.jdbc.pools.local.LocalPoolLocator;
import oracle.dbtools.jdbc.pools.local.LocalPoolSettings;
import oracle.dbtools.plugin.api.conf.ConfigurationSetting;

/**
 * The config command: changes the settings of a config folder, those of a pool (--db-pool, else
 * the pool default) or, with --global or for a global setting, those of global/settings.xml. Names
 * and values are checked against the settings the program's components declare.
 */
public final class Config {
    static final String USAGE = String.join(System.lineSeparator(),
            "Usage: config --config DIR [--db-pool NAME] [--global] <command>",
            "  set KEY VALUE  sets a setting",
            "  secret KEY     sets a secret, its value read from the prompt or standard input",
            "  delete KEY     deletes a secret",
            "  info           lists the known settings and their values");

    private Config() {
    }

    /** Runs the command of the arguments; returns the exit status. */
    static int run(String[] args, InputStream in, PrintStream out) throws Exception {
        Path config = null;
        String pool = null;
        boolean global = false;
        List<String> command = new ArrayList<>();
        for (int i = 0; i < args.length; i++) {
            // An option missing its value at the end of the arguments, such as a trailing
            // --config, is not consumed here and lands among the command words instead. Example:
            // --config /c set k v gives config /c and command [set, k, v].
            if (args[i].equals("--config") && i + 1 < args.length) {
                config = Path.of(args[++i]);
            } else if (args[i].equals("--db-pool") && i + 1 < args.length) {
                pool = args[++i];
            } else if (args[i].equals("--global")) {
                global = true;
            } else {
                command.add(args[i]);
            }
        }
        if (config == null || command.isEmpty()) {
            System.err.println(USAGE);
            return 2;
        }
        // The pool name is validated before a folder is resolved from it, since it becomes a path
        // segment.
        if (pool != null && !Validator.isValidDBPool(pool).isValid()) {
            System.err.println(Validator.isValidDBPool(pool).getMessage() + ": " + pool);
            return 2;
        }
        Services services = Serve.services(config, null);
        LocalPoolConfigDependencies deps = services.acquire(LocalPoolConfigDependencies.class);
        // Example: --config /c --db-pool p1 gives /c/databases/p1; without --db-pool the folder is
        // /c/databases/default.
        Path poolFolder = config.resolve("databases").resolve(pool == null ? "default" : pool);
        LocalPoolSettings settings = LocalPoolSettings.builder(deps, services.settings()).poolFolder(poolFolder)
                .global(global).out(out::println).build();
        // The key, and for set the value, are null when their words are missing; secret then fails
        // with the usage, which run reports as exit status 1.
        String key = command.size() > 1 ? command.get(1) : null;
        try {
            switch (command.get(0)) {
                case "set" -> settings.updateSetting(key, command.size() > 2 ? command.get(2) : null, true);
                case "secret" -> settings.updateSecret(key, secret(key, in));
                case "delete" -> settings.removeSecret(key);
                case "info" -> info(services.settings(), new LocalPoolLocator(deps.configurationContext(),
                        deps.wallets(), null, poolFolder).conf(), deps.globalSettings(), out);
                default -> {
                    System.err.println(USAGE);
                    return 2;
                }
            }
        } catch (IllegalArgumentException e) {
            System.err.println(e.getMessage());
            return 1;
        }
        return 0;
    }

    /**
     * @return the secret typed at the prompt, or else the first line of the input
     */
    private static TextSecret secret(String key, InputStream in) throws Exception {
        if (key == null) {
            throw new IllegalArgumentException(USAGE);
        }
        char[] value;
        // The hidden prompt is used only when reading the process's own standard input with a
        // console attached; piped or supplied input gives its first line instead. End of input
        // leaves value null, which fails below.
        if (in == System.in && System.console() != null) {
            value = System.console().readPassword("Value of %s: ", key);
        } else {
            String line = new BufferedReader(new InputStreamReader(in)).readLine();
            value = line == null ? null : line.toCharArray();
        }
        if (value == null) {
            throw new IllegalArgumentException("No value given for " + key);
        }
        return SecretsUtil.toTextSecret(value, true);
    }

    /**
     * Prints each known setting with its value in the pool, else in the global settings, else its
     * default; secrets as asterisks.
     */
    private static void info(Map<String, ConfigurationSetting> known, SecureConfiguration pool,
            SecureConfiguration global, PrintStream out) {
        // The TreeMap sorts the settings by name for the listing.
        for (Map.Entry<String, ConfigurationSetting> setting : new TreeMap<>(known).entrySet()) {
            String name = setting.getKey();
            TextOrTextSecret value = pool.containsKey(name) ? pool.getTextOrTextSecret(name)
                    : global.getTextOrTextSecret(name);
            Object shown = value == null ? setting.getValue().defaultValue()
                    : value.isSecret() ? "******" : value.getText();
            // Example: a setting set only in the global settings to 10 prints name=10  (global).
            // One set nowhere prints only its name when it has no default, or name=default without
            // a source when it has one.
            out.println(name + (shown == null ? "" : "=" + shown) + (value == null ? "" : pool.containsKey(name)
                    ? "  (pool)" : "  (global)"));
        }
    }
}
