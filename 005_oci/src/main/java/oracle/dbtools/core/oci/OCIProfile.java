package oracle.dbtools.core.oci;

/**
 * Authentication by a profile of the cloud's configuration file. The cloud stand-in asks for no
 * credentials, so the profile's entries are not read.
 */
public class OCIProfile extends AuthenticationProvider {
    /**
     * Only the name is kept; authentication is the inherited one, the same as a plain
     * AuthenticationProvider.
     */
    private final String name;

    public OCIProfile(String name) {
        this.name = name;
    }

    public String name() {
        return name;
    }
}
