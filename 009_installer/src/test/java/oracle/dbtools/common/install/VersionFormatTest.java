package oracle.dbtools.common.install;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class VersionFormatTest {

    @Test
    void versionsCompareByNumberNotByText() {
        assertTrue(VersionFormat.isEarlierVersion("24.4.0.r345", "24.10.0.r12"));
        assertFalse(VersionFormat.isEarlierVersion("24.10.0", "24.4.0"));
        assertFalse(VersionFormat.isEarlierVersion("1.0-SNAPSHOT", "1.0"));
        assertTrue(VersionFormat.isEarlierVersion("0.9.1", "1.0-SNAPSHOT"));
    }

    @Test
    void releaseFormatLeavesOutTheBuild() {
        assertEquals(VersionFormat.getReleaseFormat("24.4.0.345.1601"), VersionFormat.getReleaseFormat("24.4.0.r345.2312"));
        assertNotEquals(VersionFormat.getReleaseFormat("24.4.0.345"), VersionFormat.getReleaseFormat("24.4.0.346"));
    }
}
