package oracle.dbtools.plugin.api.conf;

import java.nio.file.Path;

/**
 * Where a host's settings come from: the host, the file that maps it, and when that file changed.
 */
public interface HostContext {
    String host();

    Path hostPath();

    long lastModifiedTime();
}
