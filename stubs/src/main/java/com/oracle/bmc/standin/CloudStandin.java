// Stand-in for the cloud's services: their answers come from the JSON file named by the system property oci.standin.file.
package com.oracle.bmc.standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.oracle.bmc.model.BmcException;

import java.io.File;
import java.io.IOException;

/**
 * Reads the stand-in file anew at each call. Its objects hold the cloud's resources by their OCID:
 * <pre>
 * {"databaseToolsConnections": {"ocid1.databasetoolsconnection...": {"userName": "HR",
 *      "userPasswordSecretId": "ocid1.vaultsecret...", "connectionString": "localhost:1521/hr",
 *      "advancedProperties": {...}, "relatedResource": {"entityType": "AUTONOMOUSDATABASE",
 *      "identifier": "ocid1.autonomousdatabase..."}, "privateEndpointId": ..., "compartmentId": ...}},
 *  "databaseToolsPrivateEndpoints": {"ocid1...": {"lifecycleState": "ACTIVE", "subnetId": ..., "privateEndpointIp": ...}},
 *  "secrets": {"ocid1.vaultsecret...": "the secret's text"},
 *  "autonomousDatabases": {"ocid1.autonomousdatabase...": {"privateEndpointIp": ...,
 *      "tnsnames": {"alias": "connect string", ...}}},
 *  "bastions": {"ocid1.bastion...": {"compartmentId": ..., "targetSubnetId": ..., "lifecycleState": "ACTIVE"}}}
 * </pre>
 */
public final class CloudStandin {
    public static final String FILE_PROPERTY = "oci.standin.file";
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private CloudStandin() {
    }

    /**
     * @return the resource of the OCID in the file's object of the kind
     * @throws BmcException 404 when the file holds no such resource, or, with the cause, when the
     *         file cannot be read
     */
    public static JsonNode find(String kind, String ocid) {
        // A null OCID gets a 404 here, whereas the SDK's clients reject a blank id before making
        // any call.
        JsonNode resource = ocid == null ? null : all(kind).get(ocid);
        if (resource == null) {
            throw new BmcException(404, "NotAuthorizedOrNotFound", "No " + kind + " " + ocid + " in "
                    + System.getProperty(FILE_PROPERTY), null);
        }
        return resource;
    }

    /**
     * @return the file's object of the kind, its members the resources by OCID (empty when it has none)
     * @throws BmcException with the cause, when the file cannot be read
     */
    public static JsonNode all(String kind) {
        String file = System.getProperty(FILE_PROPERTY);
        try {
            if (file == null) {
                throw new IOException("No cloud stand-in file: the system property " + FILE_PROPERTY + " is not set");
            }
            return MAPPER.readTree(new File(file)).path(kind);
        } catch (IOException e) {
            throw new BmcException(0, "StandinFileUnreadable", e.getMessage(), e);
        }
    }

    /**
     * @return the text of the member, or null when it is missing or null
     */
    public static String text(JsonNode resource, String member) {
        JsonNode value = resource.get(member);
        return value == null || value.isNull() ? null : value.asText();
    }
}
