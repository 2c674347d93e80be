/*
 * Checks that two versions of the same release, differing only in what follows the third part,
 * give the same release format, while different fourth parts do not.
 */
package oracle.dbtools.common.install;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import org.junit.jupiter.api.Test;

class VersionFormatTest {

    @Test
    void releaseFormatLeavesOutTheBuild() {
        assertEquals(VersionFormat.getReleaseFormat("24.4.0.345.1601"), VersionFormat.getReleaseFormat("24.4.0.r345.2312"));
        assertNotEquals(VersionFormat.getReleaseFormat("24.4.0.345"), VersionFormat.getReleaseFormat("24.4.0.346"));
    }
}
