/*
 * Tests that TNSNames.parse lists the aliases of a tnsnames text in order, skipping comment lines
 * and equals signs nested in parentheses.
 */
package oracle.dbtools.core.jdbc.tns;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

class TNSNamesTest {

    @Test
    void aliasesAreTheNamesBeforeTopLevelEquals() {
        // One entry may name several aliases separated by commas.
        TNSNames names = TNSNames.parse("# a = (not an entry)\n"
                + "db_high, db_alias =\n  (description = (address = (protocol = tcps)(host = h)(port = 1522))\n"
                + "    (connect_data = (service_name = x_high)))\n"
                + "db_low=(description=(connect_data=(service_name=x_low)))\n");
        assertEquals(List.of("db_high", "db_alias", "db_low"), names.aliases());
    }
}
