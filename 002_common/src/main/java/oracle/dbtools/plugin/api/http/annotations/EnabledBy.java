package oracle.dbtools.plugin.api.http.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names the boolean setting that must be true for the dispatcher to serve the annotated servlet.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface EnabledBy {
    /**
     * While this setting is false, the dispatcher does not send requests to the servlet.
     */
    String value();
}
