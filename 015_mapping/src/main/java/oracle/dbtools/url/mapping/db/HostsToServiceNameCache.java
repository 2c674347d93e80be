/*
 * Keeps the parsed hosts-to-service-name data from the config folder and reads it again whenever
 * the recorded modification time stops matching the file on disk. getData is synchronized, so
 * concurrent callers never read the file at the same time and all get the same data reference.
 */
package oracle.dbtools.url.mapping.db;

import jakarta.inject.Inject;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import oracle.dbtools.common.config.db.HostsToServiceName;
import oracle.dbtools.conf.ConfigurationContext;
import oracle.dbtools.plugin.api.di.annotations.ApplicationScoped;
import oracle.dbtools.plugin.api.di.annotations.Optional;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * The config folder's hosts-to-service-name file, read again when it changes.
 */
@Provides
@ApplicationScoped
public class HostsToServiceNameCache {
    private final Log log;
    private final Path configFolder;
    private HostsToServiceName data;

    @Inject
    HostsToServiceNameCache(Log log, @Optional ConfigurationContext context) {
        this.log = log;
        // Without a ConfigurationContext the folder stays null, and getData returns null on every
        // call.
        this.configFolder = context == null ? null : context.folder();
    }

    /**
     * @return the file's mapping, or null when there is no config folder or it cannot be read
     */
    public synchronized HostsToServiceName getData() {
        if (configFolder == null) {
            return null;
        }
        try {
            // A missing file yields FILE_NOT_EXIST, so creating, deleting or touching the file
            // each trigger a reread; an unchanged file costs only a file-time check.
            if (data == null || modified(data.path()) != data.lastModfiedTime()) {
                data = HostsToServiceName.read(configFolder);
            }
        } catch (IOException e) {
            // When a read fails, the last data read, possibly null, stays in place and is
            // returned.
            log.warning(e);
        }
        return data;
    }

    private static long modified(Path file) throws IOException {
        return Files.exists(file) ? Files.getLastModifiedTime(file).toMillis() : HostsToServiceName.FILE_NOT_EXIST;
    }
}
