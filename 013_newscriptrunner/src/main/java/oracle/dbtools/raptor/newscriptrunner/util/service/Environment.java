package oracle.dbtools.raptor.newscriptrunner.util.service;

import java.util.Locale;

/**
 * What parsing and help depend on beyond their input: the locale of help texts.
 */
public final class Environment {
    /**
     * The default locale is read once, when the environment is created; later changes to the
     * default do not affect it.
     */
    private final Locale locale = Locale.getDefault();

    public Locale getLocale() {
        return locale;
    }
}
