/*
 * Expects versions to compare by numbers: 24.2 is earlier than 24.10, a missing trailing part is
 * earlier than .0, and "-" separates like ".".
 */
package oracle.dbtools.http.versioning;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class APIVersionTest {

    @Test
    void versionsCompareByNumberNotByText() {
        APIVersion v24_2 = APIVersion.valueOf("24.2.0");
        APIVersion v24_10 = APIVersion.valueOf("24.10.0");
        assertEquals("24.2.0", v24_2.versionNumber());
        assertTrue(v24_2.isEarlierThan(v24_10));
        assertFalse(v24_10.isEarlierThan(v24_2));
        assertTrue(APIVersion.valueOf("24.2").isEarlierThan(v24_2));
        assertEquals(APIVersion.valueOf("24-2.0"), v24_2);
        // Leading zeros in a part still compare by value.
        assertTrue(APIVersion.valueOf("1.2.3.5.0930").isEarlierThan(APIVersion.valueOf("1.2.3.5.1746")));
        // A non-numeric part still lets the version sort before a later release.
        assertTrue(APIVersion.valueOf("1.2.3.beta.4").isEarlierThan(APIVersion.valueOf("1.2.4")));
    }
}
