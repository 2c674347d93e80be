package oracle.dbtools.raptor.newscriptrunner.restricted;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The restriction level from which a command is no longer allowed.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Restricted {
    Level level();

    /** NONE is never restricted; a session at level n disallows everything marked 1 to n. */
    enum Level {
        NONE, LEVEL_1, LEVEL_2, LEVEL_3, LEVEL_4;

        /** Whether something marked {@code level} is disallowed in a session at this level. */
        public boolean isRestricted(Level level) {
            // The constants' order is the scale: a LEVEL_2 session disallows LEVEL_1 and LEVEL_2
            // but allows LEVEL_3. A NONE session disallows nothing.
            return level != NONE && level.ordinal() <= ordinal();
        }
    }
}
