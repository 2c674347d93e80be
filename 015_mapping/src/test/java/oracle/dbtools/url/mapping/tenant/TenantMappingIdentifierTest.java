/*
 * Checks equality of tenant mapping identifiers: host names compare regardless of case, and
 * identifiers that differ in resource differ. A host-only identifier never equals a resource
 * identifier of the same host, checked in both orders.
 */
package oracle.dbtools.url.mapping.tenant;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import org.junit.jupiter.api.Test;

class TenantMappingIdentifierTest {

    @Test
    void identifiersOfDifferentResourcesDiffer() {
        assertEquals(TenantMappingIdentifier.ofResource("Host", "a"), TenantMappingIdentifier.ofResource("host", "a"));
        assertNotEquals(TenantMappingIdentifier.ofResource("host", "a"), TenantMappingIdentifier.ofResource("host", "b"));
        assertNotEquals(TenantMappingIdentifier.ofHost("host"), TenantMappingIdentifier.ofResource("host", "a"));
        assertNotEquals(TenantMappingIdentifier.ofResource("host", "a"), TenantMappingIdentifier.ofHost("host"));
    }
}
