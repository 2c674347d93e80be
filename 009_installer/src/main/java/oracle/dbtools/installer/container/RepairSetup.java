/*
 * Prepares repair settings: repairParameters runs the inherited processParameters, and the repair
 * override lists each container that has a version installed, marking it for repair at its own
 * version. A run where no container has the schema fails instead of returning settings.
 */
package oracle.dbtools.installer.container;

import java.sql.Connection;
import java.util.Map;

import oracle.dbtools.cmdline.io.CommandConsole;
import oracle.dbtools.common.SecureConfiguration;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.conf.ConfigurationMap;
import oracle.dbtools.installer.api.InstallType;
import oracle.dbtools.installer.config.SetupMessages;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * The setup of a repair of an installed schema: its objects are made again at the installed version.
 */
public class RepairSetup extends SchemaSetup {

    private RepairSetup(Builder builder) {
        // The install type is fixed to INSTALL_REPAIR, and the version is read from ords_version.
        super(builder.console, builder.log, InstallType.INSTALL_REPAIR, builder.enableCDBRoot, "ords_version");
    }

    public static Builder builder(CommandConsole console, Log log) {
        return new Builder(console, log);
    }

    public SecureConfiguration repairParameters(SecureConfiguration params) throws Exception {
        return processParameters(params);
    }

    /**
     * @return the settings with installer=repair (cdb.repair for several containers), the installed
     *     version and the containers to repair
     * @throws IllegalStateException when no container has the schema installed
     */
    @Override
    protected SecureConfiguration repair(Connection conn, SecureConfiguration installParams, Map<String, SecureConfiguration> containers) {
        StringBuilder conInfo = new StringBuilder();
        // Stays null until a container with a version is found, which is how the check below knows
        // that nothing is installed.
        String version = null;
        for (Map.Entry<String, SecureConfiguration> container : containers.entrySet()) {
            String containerVersion = container.getValue().get("schema.version");
            // Containers with no version are left out of containers.info, since there is nothing
            // in them to repair.
            if (!NullOrEmpty.nullOrEmpty(containerVersion)) {
                conInfo.append(conInfo.length() == 0 ? "" : "|").append(formatContainerInfo(container.getKey(), "repair", containerVersion));
                // With several installed containers, the last one visited sets schema.version: A
                // at one version and B at another give B's version.
                version = containerVersion;
            }
        }
        if (version == null) {
            throw new IllegalStateException(SetupMessages.format("ERR_NOT_INSTALLED", installParams.get("product.name")));
        }
        // The choice goes by the size of containers, not by the count repaired: two containers
        // with only one installed still give cdb.repair.
        return ConfigurationMap.builder().add(installParams).add("installer", containers.size() > 1 ? "cdb.repair" : "repair")
                .add("schema.version", version).add("containers.info", conInfo.toString()).build();
    }

    public static class Builder extends GenericSetup.Builder<Builder, RepairSetup> {
        Builder(CommandConsole console, Log log) {
            super(console, log);
        }

        @Override
        public RepairSetup build() {
            return new RepairSetup(this);
        }
    }
}
