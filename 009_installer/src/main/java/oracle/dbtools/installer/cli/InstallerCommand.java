package oracle.dbtools.installer.cli;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import oracle.dbtools.cmdline.io.CommandConsole;
import oracle.dbtools.common.SecureConfiguration;
import oracle.dbtools.common.install.InstallerException;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.installer.api.InstallType;
import oracle.dbtools.installer.cli.install.CommandLineInstall;
import oracle.dbtools.installer.cli.install.InteractiveAdb;
import oracle.dbtools.installer.cli.install.InteractiveInstall;
import oracle.dbtools.installer.runner.InstallRunner;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * Runs an installer command: gathers its settings, by prompts or (when the options name the admin
 * user, admin-user) from the options alone, then acts on them. A cloud database install always
 * prompts; its options give the defaults. With log-folder, the installer's log, fine messages
 * included, goes to a file install_<date-time>.log in that folder.
 */
public final class InstallerCommand {
    /** The installer's logger, held so that its handler stays. */
    private static final Logger LOGGER = Logger.getLogger("oracle.dbtools.installer");

    private InstallerCommand() {
    }

    public static void run(CommandConsole console, Log log, InstallType installType, SecureConfiguration cmdOptions)
            throws InstallerException {
        FileHandler logFile = null;
        try {
            if (!NullOrEmpty.nullOrEmpty(cmdOptions.get("log-folder"))) {
                // createDirectories returns the folder and also succeeds when it already exists. A
                // relative log-folder resolves against the working directory.
                Path folder = Files.createDirectories(Paths.get(cmdOptions.get("log-folder")));
                // Each run gets its own file, named by local time to the second.
                logFile = new FileHandler(folder.resolve("install_" + LocalDateTime.now().format(
                        DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss")) + ".log").toString());
                logFile.setFormatter(new SimpleFormatter());
                LOGGER.addHandler(logFile);
                // FINE lets the fine messages reach the file. The finally block resets the level.
                LOGGER.setLevel(Level.FINE);
            }
            gatherAndRun(console, log, installType, cmdOptions);
        } catch (IOException e) {
            // Only setting up the log folder or file throws IOException here; it is wrapped so the
            // method throws one type.
            throw new InstallerException(e);
        } finally {
            // Always undone, failures included, so a later run in the same JVM neither writes to
            // this file nor keeps FINE. setLevel(null) makes the logger inherit its parent's level
            // again.
            if (logFile != null) {
                LOGGER.removeHandler(logFile);
                LOGGER.setLevel(null);
                logFile.close();
            }
        }
    }

    private static void gatherAndRun(CommandConsole console, Log log, InstallType installType, SecureConfiguration cmdOptions)
            throws InstallerException {
        SecureConfiguration params;
        // Checked first, so a cloud database install prompts even when admin-user is given.
        if (installType == InstallType.INSTALL_ADB) {
            try {
                params = InteractiveAdb.builder(console, log).cmdOptions(cmdOptions).installType(installType).build().adbPrompts();
            } catch (InstallerException e) {
                // An InstallerException passes through unchanged; anything else is wrapped, so
                // callers see one type.
                throw e;
            } catch (Exception e) {
                throw new InstallerException(e);
            }
        } else if (isInteractive(installType, cmdOptions)) {
            params = InteractiveInstall.builder(console, log).cmdOptions(cmdOptions).installType(installType)
                    .showDBPools(true).showMultipleOptions(installType == InstallType.INSTALL_BAAS).build().gatherPrompts();
        } else {
            params = new CommandLineInstall(console, log, cmdOptions, installType).gatherOptions();
        }
        new InstallRunner(console, installType).run(params);
    }

    /**
     * @return whether the command asks its questions: always for a cloud database, else unless
     *     the options name the admin user
     */
    public static boolean isInteractive(InstallType installType, SecureConfiguration cmdOptions) {
        return installType == InstallType.INSTALL_ADB || !cmdOptions.containsKey("admin-user");
    }
}
