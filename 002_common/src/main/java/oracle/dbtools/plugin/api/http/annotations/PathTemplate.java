package oracle.dbtools.plugin.api.http.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import oracle.dbtools.plugin.api.security.annotations.TransportPolicy;

/**
 * A path template of a servlet, e.g. "/items/{id}": a {name} segment matches any one segment and a
 * final "*" matches the rest of the path. The name tells where the template starts: "resources"
 * below a schema's base path (the first segment after the context path), any other name at the
 * context path.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({})
public @interface PathTemplate {
    // Only the name "resources" anchors the template below the schema's base path; every other
    // name anchors it at the context path.
    String name();

    String value();

    /** The transport the requests must use */
    TransportPolicy transport() default TransportPolicy.ANY;
}
