package oracle.dbtools.plugin.api.http.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a servlet the dispatcher sends the requests to whose paths match one of its templates.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Dispatches {
    /**
     * A request matching any one template goes to the servlet, and each template sets its own
     * transport.
     */
    PathTemplate[] value();
}
