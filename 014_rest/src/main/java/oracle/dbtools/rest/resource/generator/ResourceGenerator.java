package oracle.dbtools.rest.resource.generator;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Answers the requests of one kind of resource, as its metadata describes it. Each is registered
 * under the name (jakarta.inject.Named) a resource's metadata uses for it.
 */
public interface ResourceGenerator {
    /**
     * Called on a generator that ResourceGeneratorsProvider built for this one request, so its
     * state is never shared between requests.
     */
    void service(ResourceGeneratorMetadata metadata, HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException;
}
