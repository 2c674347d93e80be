/*
 * Prepares the settings of a BAAS install or uninstall. baasParameters adds the product name,
 * abbreviation, version and schema name to the caller's settings and hands them to the inherited
 * processParameters, while SchemaSetup reads the installed version from the baas_version view of
 * that schema.
 */
package oracle.dbtools.installer.container;

import oracle.dbtools.cmdline.io.CommandConsole;
import oracle.dbtools.common.SecureConfiguration;
import oracle.dbtools.common.version.Version;
import oracle.dbtools.conf.ConfigurationMap;
import oracle.dbtools.installer.cli.BAASMessages;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * The setup of an install, upgrade (INSTALL_BAAS) or uninstall (UNINSTALL_BAAS) of the BAAS
 * feature's schema, BAASSYS, whose BAAS_VERSION view tells the installed version.
 */
public class BAASSetup extends SchemaSetup {
    /**
     * The schema whose baas_version view holds the installed version; it goes to processParameters
     * as schema.name.
     */
    public static final String SCHEMA = "BAASSYS";

    private BAASSetup(Builder builder) {
        // Unlike the other setups here, the install type comes from the builder, so this one class
        // serves both install and uninstall.
        super(builder.console, builder.log, builder.installType, builder.enableCDBRoot, "baas_version");
    }

    public static Builder builder(CommandConsole console, Log log) {
        return new Builder(console, log);
    }

    public SecureConfiguration baasParameters(SecureConfiguration params) throws Exception {
        // The product values are added after the caller's settings; the version is the running
        // build's own Version.
        return processParameters(ConfigurationMap.builder().add(params)
                .add("product.name", BAASMessages.getString("PRODUCT_NAME"))
                .add("product.abbreviation", "BAAS")
                .add("product.version", Version.INSTANCE.getVersion())
                .add("schema.name", SCHEMA)
                .build());
    }

    public static class Builder extends GenericSetup.Builder<Builder, BAASSetup> {
        Builder(CommandConsole console, Log log) {
            super(console, log);
        }

        @Override
        public BAASSetup build() {
            return new BAASSetup(this);
        }
    }
}
