/*
 * Takes the containers info string from an earlier step and the map of container settings, keeping
 * only the containers named in both. retrieveTablespaceParameters reads their details through the
 * inherited containersORDSVersion for the session user and the runtime user, then packs each
 * container's four tablespace names into one string. Both inputs come from the Builder and default
 * to empty.
 */
package oracle.dbtools.installer.container;

import java.sql.Connection;
import java.util.Map;

import oracle.dbtools.cmdline.io.CommandConsole;
import oracle.dbtools.common.SecureConfiguration;
import oracle.dbtools.common.immutables.ImmutableMap;
import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.conf.ConfigurationMap;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * Reads the tablespaces of the schema and its runtime user in the containers to process.
 */
public class TablespaceSetup extends CdbPdbInfo {
    /**
     * Read as |-separated entries whose first ^-separated field is a container name.
     */
    private final String containersInfo;
    private final Map<String, SecureConfiguration> containers;

    private TablespaceSetup(Builder builder) {
        this.containersInfo = builder.containersInfo;
        this.containers = builder.containers;
    }

    public static Builder builder(CommandConsole console, Log log) {
        return new Builder();
    }

    /**
     * @return containers.tablespace.info: per container named in the containers info,
     *     "name^schema default^schema temporary^user default^user temporary" (entries joined by |)
     */
    public SecureConfiguration retrieveTablespaceParameters(Connection conn, SecureConfiguration installParams) throws Exception {
        ImmutableMap.Builder<String, SecureConfiguration> named = Immutables.maps().builder();
        // With the default empty string, split gives one empty entry, and its empty name matches
        // no container in the default empty map.
        for (String entry : containersInfo.split("\\|")) {
            String name = entry.split("\\^")[0];
            // Names missing from the map are dropped, so only containers that are both listed and
            // known are queried.
            if (containers.containsKey(name)) {
                named.add(name, containers.get(name));
            }
        }
        // The lookup uses the session user from the settings and the runtime user that the
        // inherited getRuntimeUser picks.
        Map<String, SecureConfiguration> infos = containersORDSVersion(conn, named.build(), installParams,
                installParams.get(SESSION_USER_KEY), getRuntimeUser(installParams));
        StringBuilder tablespaces = new StringBuilder();
        for (Map.Entry<String, SecureConfiguration> info : infos.entrySet()) {
            SecureConfiguration values = info.getValue();
            // Example: container A yields A^schema default^schema temporary^user default^user
            // temporary, and the next container's entry follows after a |.
            tablespaces.append(tablespaces.length() == 0 ? "" : "|").append(formatTablespaceInfo(info.getKey(),
                    values.get(CON_SCHEMA_DEF_TBS), values.get(CON_SCHEMA_TMP_TBS), values.get(CON_PUB_USER_DEF_TBS),
                    values.get(CON_PUB_USER_TMP_TBS)));
        }
        // The result holds only this key, not the settings passed in.
        return ConfigurationMap.builder().add("containers.tablespace.info", tablespaces.toString()).build();
    }

    public static class Builder {
        private String containersInfo = "";
        private Map<String, SecureConfiguration> containers = Map.of();

        Builder() {
        }

        public Builder containersInfo(String containersInfo) {
            this.containersInfo = containersInfo;
            return this;
        }

        public Builder containers(Map<String, SecureConfiguration> containers) {
            this.containers = containers;
            return this;
        }

        public TablespaceSetup build() {
            return new TablespaceSetup(this);
        }
    }
}
