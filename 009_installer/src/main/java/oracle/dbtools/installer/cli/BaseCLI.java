package oracle.dbtools.installer.cli;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Locale;
import java.util.Set;

import oracle.dbtools.common.SecureConfiguration;
import oracle.dbtools.common.install.InstallerException;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.common.util.SecretsUtil;
import oracle.dbtools.conf.ConfigurationContext;
import oracle.dbtools.conf.ConfigurationMap;
import oracle.dbtools.conf.wallets.Wallets;
import oracle.dbtools.core.secrets.TextSecret;
import oracle.dbtools.installer.utils.InstallUtils;
import oracle.dbtools.jdbc.pools.local.LocalPoolLocator;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * What the installer's commands share: the config and log folders, a pool's settings, the PDB
 * options, and the users of a cloud database.
 */
public abstract class BaseCLI {
    /** Users a cloud database keeps for itself; the installer does not make them its runtime or gateway user. */
    private static final Set<String> CLOUD_MANAGED_USERS = Set.of("ADMIN", "ORDS_PUBLIC_USER", "ORDS_METADATA", "SYS", "SYSTEM");

    /**
     * @return the folder's absolute path under key, and under folder.status whether it existed
     *     (folder.exists), was created (folder.created) or does not exist (folder.missing); nothing
     *     when no path is given
     * @throws IOException when the path names a file, or the folder cannot be created
     */
    public static SecureConfiguration getFolder(Log log, String path, String key, boolean create) throws IOException {
        // No path means no setting at all, not an error.
        if (NullOrEmpty.nullOrEmpty(path)) {
            return ConfigurationMap.empty();
        }
        // A relative path resolves against the working directory. Any . and .. parts are removed
        // before the path is logged and returned.
        Path folder = Paths.get(path).toAbsolutePath().normalize();
        String status = "folder.exists";
        // A file in place of the folder is refused, whether or not create is set.
        if (Files.exists(folder) && !Files.isDirectory(folder)) {
            throw new IOException(InstallCommandLineMessages.format("ERR_NOT_A_FOLDER", folder));
        } else if (!Files.exists(folder)) {
            // folder.missing is only reported; the caller decides whether that is an error.
            status = create ? "folder.created" : "folder.missing";
            if (create) {
                Files.createDirectories(folder);
            }
        }
        if (log != null) {
            log.fine(key + "=" + folder + " " + status);
        }
        return ConfigurationMap.builder().add(key, folder.toString()).add("folder.status", status).build();
    }

    /**
     * @return the settings of the pool in the config folder (global settings overridden by the
     *     pool's, with the secrets of its wallet), or null when the pool has no pool.xml
     */
    public static SecureConfiguration getConfiguration(Log log, String configDir, String pool) throws IOException {
        // Null rather than an empty map tells the caller there are no pool settings;
        // CommandLineInstall then falls back to the connection options.
        if (NullOrEmpty.nullOrEmpty(configDir) || NullOrEmpty.nullOrEmpty(pool)) {
            return null;
        }
        Path config = Paths.get(configDir);
        Path poolFile = config.resolve("databases").resolve(pool).resolve("pool.xml");
        if (!Files.isRegularFile(poolFile)) {
            return null;
        }
        // The pool's settings are added after the global ones so that they override them.
        return ConfigurationMap.builder().add(ConfigurationMap.read(config.resolve("global").resolve("settings.xml")))
                .add(new LocalPoolLocator(ConfigurationContext.of(config), new Wallets(), null, poolFile.getParent()).conf()).build();
    }

    /**
     * @return the PDB options given (pdb-exclude, pdb-open-readwrite, pdb-open-asneeded,
     *     pdb-skip-readonly, pdb-skip-closed) as the settings pdb.exclude, ...
     */
    public static SecureConfiguration pdbOptions(SecureConfiguration cmdOptions) {
        ConfigurationMap.Builder pdb = ConfigurationMap.builder();
        for (String option : new String[] {"pdb-exclude", "pdb-open-readwrite", "pdb-open-asneeded", "pdb-skip-readonly", "pdb-skip-closed"}) {
            // Each option name becomes a setting key with dots, e.g. pdb-open-readwrite becomes
            // pdb.open.readwrite.
            pdb.add(option.replace('-', '.'), cmdOptions.get(option));
        }
        return pdb.build();
    }

    /**
     * The request validation function is checked by the database install itself: nothing to add.
     */
    public static SecureConfiguration checkValidationFunction(Log log, SecureConfiguration schemaParams) {
        return ConfigurationMap.empty();
    }

    /**
     * @return db.serviceNameSuffix (the database domain, after a dot) when the database has a domain
     */
    public static SecureConfiguration checkDbDomain(SecureConfiguration schemaParams) {
        String domain = schemaParams.get("cdb.db.domain");
        // A domain such as example.com gives the suffix .example.com.
        return NullOrEmpty.nullOrEmpty(domain) ? ConfigurationMap.empty()
                : ConfigurationMap.builder().add("db.serviceNameSuffix", "." + domain).build();
    }

    /**
     * @return the longest password the database release takes: 1024 characters from release 23,
     *     else 30
     */
    public int getMaxPasswordLength(String releaseYear) {
        try {
            // A release year that is not a number, null included, falls back to the shorter limit
            // of 30.
            return Integer.parseInt(releaseYear) >= 23 ? 1024 : 30;
        } catch (NumberFormatException e) {
            return 30;
        }
    }

    /**
     * @return whether the user can be a runtime or gateway user of a cloud database: a simple SQL
     *     name that is not one of the users the cloud database keeps for itself
     */
    public boolean validCustManagedOrdsUser(String username) {
        // A name is a letter followed by up to 127 letters, digits, _, $ or #, so 128 characters
        // at most. Reserved names are matched in upper case, so admin is refused too.
        return username != null && username.matches("[A-Za-z][A-Za-z0-9_$#]{0,127}")
                && !CLOUD_MANAGED_USERS.contains(username.toUpperCase(Locale.ROOT));
    }

    /**
     * @return a new random password for the user
     */
    public TextSecret generateEncryptPassword(String username) {
        TextSecret password = InstallUtils.generatePassword();
        // Draws again while the password contains the user name, ignoring case. With no user name
        // the first password is kept.
        while (!NullOrEmpty.nullOrEmpty(username) && SecretsUtil.decryptSecret(password).toUpperCase(Locale.ROOT).contains(username.toUpperCase(Locale.ROOT))) {
            password = InstallUtils.generatePassword();
        }
        return password;
    }

    /**
     * @return the runtime (userType db.username) or gateway (gateway.user) user of a cloud database
     *     install, when given
     * @throws InstallerException when the user is one the cloud database keeps for itself
     */
    public SecureConfiguration verifyAdbDatabaseUser(Log log, SecureConfiguration schemaParams, String userType) throws InstallerException {
        String username = schemaParams.get(userType);
        if (NullOrEmpty.nullOrEmpty(username)) {
            return ConfigurationMap.empty();
        }
        if (!validCustManagedOrdsUser(username)) {
            throw new InstallerException(InstallCommandLineMessages.format("ERR_ADB_USER_INVALID", username));
        }
        // Stored in upper case, the way the database names an unquoted user.
        return ConfigurationMap.builder().add(userType, username.toUpperCase(Locale.ROOT)).build();
    }
}
