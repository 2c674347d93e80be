/*
 * Checks that Serve answers an unknown path in the error format set in global/settings.xml. The
 * test writes error.responseFormat=html, starts the server on a free port, requests hr/nothing,
 * and expects a 404 with an HTML content type and an <h1>404</h1> heading.
 */
package oracle.dbtools.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ServeTest {

    @Test
    void unknownPathIsAnsweredInTheConfiguredFormat(@TempDir Path config) throws Exception {
        // The global folder must exist before settings.xml can be written into it.
        Files.createDirectories(config.resolve("global"));
        Properties settings = new Properties();
        settings.setProperty("error.responseFormat", "html");
        try (OutputStream out = Files.newOutputStream(config.resolve("global/settings.xml"))) {
            settings.storeToXML(out, null);
        }
        Serve serve = Serve.start(config, 0);
        try {
            HttpResponse<String> response = HttpClient.newHttpClient().send(
                    HttpRequest.newBuilder(URI.create(serve.url() + "hr/nothing")).build(),
                    HttpResponse.BodyHandlers.ofString());
            assertEquals(404, response.statusCode());
            // orElse("") turns a missing Content-Type header into a failed assertion rather than
            // an exception.
            assertTrue(response.headers().firstValue("Content-Type").orElse("").startsWith("text/html"));
            // The body is passed as the failure message so that a mismatch shows what the server
            // sent.
            assertTrue(response.body().contains("<h1>404</h1>"), response.body());
        } finally {
            serve.stop();
        }
    }
}
