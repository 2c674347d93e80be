package oracle.dbtools.plugin.api.di.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a class the container can build. It provides the types listed, or, when none are listed,
 * itself and every class and interface it extends.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Provides {
    /**
     * Listing any type replaces the default, so the class and its supertypes are provided only
     * where listed.
     */
    Class<?>[] value() default {};
}
