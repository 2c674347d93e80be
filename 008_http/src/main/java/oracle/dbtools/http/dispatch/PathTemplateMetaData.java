package oracle.dbtools.http.dispatch;

import oracle.dbtools.plugin.api.security.annotations.TransportPolicy;

/**
 * What is known of a resource reached through a path template.
 */
public interface PathTemplateMetaData {
    /** The name of the template, e.g. "resources" */
    String name();

    /** The path template below the context path, e.g. "/{schema}/items/{id}" */
    String pathTemplate();

    /** The transport the resource's requests must use */
    TransportPolicy transport();
}
