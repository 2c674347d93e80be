/*
 * Checks that RequestPathSegments finds the first segment of a request path, alone or after a
 * context path, and replaces it.
 */
package oracle.dbtools.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.net.URI;

import org.junit.jupiter.api.Test;

class RequestPathSegmentsTest {

    @Test
    void findsAndReplacesTheFirstSegment() {
        assertEquals("hr", RequestPathSegments.firstSegment("/hr/employees/"));
        // Only a segment closed by a slash counts: "/hr" has none and "//x" starts with an empty
        // one, so both give null.
        assertNull(RequestPathSegments.firstSegment("/hr"));
        assertNull(RequestPathSegments.firstSegment("//x"));
        assertEquals("hr", RequestPathSegments.firstSegmentAfterContextPath(URI.create("http://h/ords/hr/emp"), "ords/"));
        assertEquals("", RequestPathSegments.firstSegmentAfterContextPath(URI.create("http://h/ords/"), "/ords"));
        assertNull(RequestPathSegments.firstSegmentAfterContextPath(URI.create("http://h/other/hr"), "/ords"));
        assertEquals("/sales/emp/", RequestPathSegments.replaceFirstSegment("/hr/emp/", "sales"));
    }
}
