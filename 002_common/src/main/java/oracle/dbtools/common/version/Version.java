package oracle.dbtools.common.version;

/**
 * The program's name and version; the version is the one the jar's manifest names.
 */
public final class Version {
    public static final Version INSTANCE = new Version();

    private Version() {
    }

    public String getProductName() {
        return "Database Tools";
    }

    public String getProductAbbreviation() {
        return "dbtools";
    }

    public String getVersion() {
        String version = Version.class.getPackage().getImplementationVersion();
        // The manifest gives no version when it lacks Implementation-Version, for example when
        // running from unpacked classes.
        return version == null ? "1.0-SNAPSHOT" : version;
    }
}
