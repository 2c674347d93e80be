package oracle.dbtools.rest.versioning;

import java.util.Set;

import oracle.dbtools.http.versioning.APIVersion;

/**
 * Public interface APIVersions defines the API version numbers for the purposes of versioning the REST APIs.
 *
 */
public interface APIVersions {

    /**
     * Version number strings; they must match APIVersionsImpl's registered numbers exactly, since
     * lookups there compare whole strings.
     */
    String VERSION_19_1_0 = "19.1.0";
    String VERSION_19_2_0 = "19.2.0";
    String VERSION_19_3_0 = "19.3.0";
    String VERSION_19_4_0 = "19.4.0";
    String VERSION_20_1_0 = "20.1.0";
    String VERSION_20_2_0 = "20.2.0";
    String VERSION_20_3_0 = "20.3.0";
    String VERSION_21_4_3 = "21.4.3";
    String VERSION_22_1_0 = "22.1.0";
    String VERSION_22_2_0 = "22.2.0";
    String VERSION_22_3_0 = "22.3.0";
    String VERSION_23_1_0 = "23.1.0";
    String VERSION_23_2_0 = "23.2.0";
    String VERSION_24_1_0 = "24.1.0";
    String VERSION_24_2_0 = "24.2.0";
    String VERSION_25_3_0 = "25.3.0";
    String VERSION_25_4_0 = "25.4.0";
    String VERSION_26_1_0 = "26.1.0";

    /**
     * Gets the latest version
     *
     * @return the latest APIVersion, not null
     */
    APIVersion latest();

    /**
     * Gets the version matching the version number
     *
     * @param versionNumber - the version number to find the version for
     * @return the matching APIVersion, may be null
     */
    APIVersion version(CharSequence versionNumber);

    /**
     * Gets the APIVersions, ordered from latest to oldest. The returned set is a
     * new LinkedHashSet that will contain all versions.
     *
     * @return a new linked hash set containing all versions, never null or empty.
     */
    Set<APIVersion> versions();
}
