package oracle.dbtools.rest.versioning;

import static oracle.dbtools.http.versioning.APIVersionLifecycle.ACTIVE;
import static oracle.dbtools.http.versioning.APIVersionLifecycle.DEPRECATED;

import java.time.Instant;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import oracle.dbtools.http.versioning.APIVersion;
import oracle.dbtools.http.versioning.APIVersionLifecycle;

/**
 * Utility class holding known actual and deprecated API versions, with the goal of managing the
 * repeated operations frequently done on the versions.
 */
public class APIVersionsImpl implements APIVersions {

    /**
     * Cache used to quickly lookup an API Version from a specific version number.
     */
    private final Map<String, APIVersion> versionLookup;

    /**
     * Constructs a new APIVersionsImpl instance, initializing the known versions as a sorted set
     * and populating any utility structures
     */
    public APIVersionsImpl() {
        // Add known versions and populate the cache
        addVersion(VERSION_19_1_0, DEPRECATED, Instant.parse("2021-06-01T00:00:00.00Z"));
        // Versions must be added oldest first: each call links the new entry to versions.last() as
        // its previous version.
        addVersion(VERSION_19_2_0, DEPRECATED, Instant.parse("2021-09-01T00:00:00.00Z"));
        addVersion(VERSION_19_3_0, DEPRECATED, Instant.parse("2021-12-01T00:00:00.00Z"));
        addVersion(VERSION_19_4_0, DEPRECATED, Instant.parse("2022-03-01T00:00:00.00Z"));
        addVersion(VERSION_20_1_0, DEPRECATED, Instant.parse("2022-06-01T00:00:00.00Z"));
        addVersion(VERSION_20_2_0, DEPRECATED, Instant.parse("2022-09-01T00:00:00.00Z"));
        addVersion(VERSION_20_3_0, DEPRECATED, Instant.parse("2022-12-01T00:00:00.00Z"));
        addVersion("20.4.0", DEPRECATED, Instant.parse("2023-03-01T00:00:00.00Z"));
        addVersion("21.1.0", DEPRECATED, Instant.parse("2023-06-01T00:00:00.00Z"));
        addVersion("21.2.0", DEPRECATED, Instant.parse("2023-09-01T00:00:00.00Z"));
        addVersion("21.3.0", DEPRECATED, Instant.parse("2023-12-01T00:00:00.00Z"));
        addVersion(VERSION_21_4_3, DEPRECATED, Instant.parse("2024-03-01T00:00:00.00Z"));
        addVersion(VERSION_22_1_0, DEPRECATED, Instant.parse("2024-06-01T00:00:00.00Z"));
        addVersion(VERSION_22_2_0, DEPRECATED, Instant.parse("2024-09-01T00:00:00.00Z"));
        addVersion(VERSION_22_3_0, DEPRECATED, Instant.parse("2024-12-01T00:00:00.00Z"));
        addVersion("22.4.0", DEPRECATED, Instant.parse("2025-03-01T00:00:00.00Z"));
        addVersion(VERSION_23_1_0, DEPRECATED, Instant.parse("2025-06-01T00:00:00.00Z"));
        addVersion(VERSION_23_2_0, DEPRECATED, Instant.parse("2025-09-01T00:00:00.00Z"));
        addVersion("23.3.0", DEPRECATED, Instant.parse("2025-12-01T00:00:00.00Z"));
        addVersion("23.4.0", DEPRECATED, Instant.parse("2026-03-01T00:00:00.00Z"));
        addVersion(VERSION_24_1_0, DEPRECATED, Instant.parse("2026-06-01T00:00:00.00Z"));
        addVersion(VERSION_24_2_0, DEPRECATED, Instant.parse("2026-09-01T00:00:00.00Z"));
        addVersion("24.3.0", DEPRECATED, Instant.parse("2026-12-01T00:00:00.00Z"));
        addVersion("24.4.0", DEPRECATED, Instant.parse("2027-03-01T00:00:00.00Z"));
        addVersion("25.1.0", DEPRECATED, Instant.parse("2027-06-01T00:00:00.00Z"));
        addVersion("25.2.0", DEPRECATED, Instant.parse("2027-09-01T00:00:00.00Z"));
        addVersion(VERSION_25_3_0, DEPRECATED, Instant.parse("2027-12-01T00:00:00.00Z"));
        addVersion(VERSION_25_4_0, DEPRECATED, Instant.parse("2028-03-01T00:00:00.00Z"));
        // The active version takes no termination date and must be added last, so that latest()
        // returns it.
        addVersion(VERSION_26_1_0, ACTIVE,null);
        // Populate the lookup table from the versions as the versions is guaranteed to be already initialized
        versionLookup = new HashMap<>();
        for (APIVersion version : versions) {
            versionLookup.put(version.versionNumber(), version);
        }
    }
  
    @Override
    public APIVersion latest() {
        // The TreeSet keeps APIVersion's natural ordering, so the last element is the highest
        // version.
        return versions.last();
    }

    @Override
    public APIVersion version(CharSequence versionNumber) {
        if (versionNumber == null) {
            return null;
        }

        // And find the version
        // Matching is on the exact text, so "26.1" does not find "26.1.0"; an unknown number
        // returns null.
        return versionLookup.get(versionNumber.toString());
    }

    @Override
    public Set<APIVersion> versions() {
        // A fresh copy in descending order, so callers can change it without touching the internal
        // set.
        Set<APIVersion> copyVersions = new LinkedHashSet<>();
        copyVersions.addAll(versions.descendingSet());
        return copyVersions;
    }

    /**
     * Creates an apiVersion instance from the provided parameters and sets up the links between previously added version
     * and the new version.
     *
     * @param versionNumber
     * @param lifecycle
     * @param terminationDate
     */
    private void addVersion(String versionNumber, APIVersionLifecycle lifecycle, Instant terminationDate) {
        // Null only for the first version added, which then has no previous link.
        final APIVersion previous = versions.isEmpty() ? null : versions.last();

        // Either lifecycle links the new version and the previous one both ways (an ACTIVE one gets no
        // termination date).
        if (lifecycle == ACTIVE || lifecycle == DEPRECATED) {
            final APIVersion newVersion = APIVersion.valueOf(versionNumber).modify()
                    .lifecycle(lifecycle)
                    .terminationDate(terminationDate)
                    .previous(previous)
                    .build();

            versions.add(newVersion);

            if (null != previous) {
                final APIVersion modifiedPrevious = previous.modify().next(newVersion).build();
                // APIVersion is rebuilt rather than updated in place, so the old entry is removed
                // and its copy with the next link is added in its place.
                versions.remove(previous);
                versions.add(modifiedPrevious);
            }
        }
    }

    /**
     * Field initialisers run before the constructor body, so this set exists before the first
     * addVersion call even though it is declared last.
     */
    private final TreeSet<APIVersion> versions = new TreeSet<>();
}
