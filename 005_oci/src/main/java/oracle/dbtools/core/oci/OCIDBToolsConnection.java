/*
 * Pairs a Database Tools connection model with the OCID it was looked up by, built through a
 * fluent builder whose setters may be called in any order.
 */
package oracle.dbtools.core.oci;

import com.oracle.bmc.databasetools.model.DatabaseToolsConnection;

/**
 * A Database Tools connection with its OCID.
 */
public final class OCIDBToolsConnection {
    private final String ocid;
    private final DatabaseToolsConnection dbtoolsConnection;

    private OCIDBToolsConnection(String ocid, DatabaseToolsConnection dbtoolsConnection) {
        this.ocid = ocid;
        this.dbtoolsConnection = dbtoolsConnection;
    }

    public static Builder builder() {
        return new Builder();
    }

    public String getOCID() {
        return ocid;
    }

    public DatabaseToolsConnection getDbtoolsConnection() {
        return dbtoolsConnection;
    }

    /**
     * build passes the builder's current fields to the private constructor and does not reset
     * them; a field never set stays null, and the same builder can build again.
     */
    public static final class Builder {
        private String ocid;
        private DatabaseToolsConnection dbtoolsConnection;

        public Builder ocid(String ocid) {
            this.ocid = ocid;
            return this;
        }

        public Builder dbtoolsConnection(DatabaseToolsConnection dbtoolsConnection) {
            this.dbtoolsConnection = dbtoolsConnection;
            return this;
        }

        public OCIDBToolsConnection build() {
            return new OCIDBToolsConnection(ocid, dbtoolsConnection);
        }
    }
}
