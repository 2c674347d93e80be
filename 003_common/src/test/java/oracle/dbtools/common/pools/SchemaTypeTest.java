package oracle.dbtools.common.pools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Set;

import org.junit.jupiter.api.Test;

class SchemaTypeTest {

    @Test
    void parsesTheTypesAndTheirConnections() {
        assertEquals(SchemaType.ORDS_AND_APEX, SchemaType.value("BOTH"));
        assertEquals(SchemaType.ORDS_AND_APEX, SchemaType.value("ORDS_AND_APEX"));
        assertEquals("BOTH", SchemaType.ORDS_AND_APEX.value());
        assertEquals(SchemaType.UNKNOWN, SchemaType.value(null));
        assertThrows(IllegalArgumentException.class, () -> SchemaType.value("ords"));
        assertThrows(IllegalStateException.class, SchemaType.UNKNOWN::value);

        assertEquals(Set.of(NamedConnections.NAMED_APEX_SCHEMA), SchemaType.APEX.injectionConstraints());
        assertTrue(SchemaType.APEX.requiresCryptoKeys() && !SchemaType.APEX.hasOwnCryptoKeys());
        assertFalse(SchemaType.UNKNOWN.injectsConnection());
        assertTrue(SchemaType.DIRECT.injectionConstraints().contains(NamedConnections.CONNECTION));
    }
}
