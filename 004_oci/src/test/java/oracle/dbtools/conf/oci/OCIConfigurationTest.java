/*
 * Checks reading the JSON instance configuration into settings, and the errors for failed requests
 * to the configuration service. The first test turns a missing file into null and a valid one into
 * global and per-pool settings; the second tells authentication failures from others by exception
 * type and message.
 */
package oracle.dbtools.conf.oci;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class OCIConfigurationTest {
    @TempDir
    Path folder;

    @Test
    void readsAValidConfiguration() throws IOException {
        Path file = folder.resolve(OCIConfiguration.CONFIG_FOLDER_FILE);
        // No file yet, so read() returns null instead of throwing.
        assertNull(OCIConfiguration.read(file));

        Files.writeString(file, "{\"global\":{\"httpPort\":8181},\"pools\":[{\"poolRouteValue\":\"hr\","
                + "\"databaseToolsConnectionId\":\"ocid1.databasetoolsconnection.oc1..hr\"},{\"poolRouteValue\":\"sales\","
                + "\"databaseToolsConnectionId\":\"ocid1.databasetoolsconnection.oc1..sales\",\"maxPoolSize\":3}]}");
        OCIConfiguration cloud = OCIConfiguration.read(file);
        assertEquals("8181", cloud.globalSettings().get("standalone.http.port"));
        // Pools keep the order of the JSON array, as poolSettings() fills a LinkedHashMap.
        assertEquals(List.of("hr", "sales"), List.copyOf(cloud.poolSettings().keySet()));
        // The pool's maxPoolSize maps to jdbc.MaxLimit, as a string.
        assertEquals("3", cloud.poolSettings().get("sales").get("jdbc.MaxLimit"));
    }

    @Test
    void dataPlaneFailuresTellAuthenticationProblemsApart() {
        URI uri = URI.create("https://dataplane/configs/c1");
        // A 403 status yields the authentication subtype.
        IOException denied = OCIConfigurationErrors.dataPlaneRequestFailed(uri, "c1", 403, "req-1", "{\"code\":\"Forbidden\"}");
        assertInstanceOf(OCIConfigurationErrors.OCIConfigurationAuthenticationException.class, denied);
        IOException missing = OCIConfigurationErrors.dataPlaneRequestFailed(uri, "c1", 404, null,
                "{\"code\":\"NotFound\",\"message\":\"no such configuration\"}");
        // A 404 gives the generic failure, its message carrying the status, the OCI error code and
        // message from the body, and advice.
        assertEquals("OCI configuration service request failed from " + uri + " (config OCID: c1) with HTTP 404 Not Found."
                + " OCI error code: NotFound. OCI message: no such configuration."
                + " Verify the configuration OCID and the OCI Database Tools endpoint.", missing.getMessage());
        // A load failure whose cause mentions an expired instance principal also counts as an
        // authentication failure.
        assertInstanceOf(OCIConfigurationErrors.OCIConfigurationAuthenticationException.class,
                OCIConfigurationErrors.cannotLoadConfiguration(uri, "c1", new IOException("instance principal expired")));
    }
}
