package oracle.dbtools.common.locale;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

/**
 * The locale a response is written in.
 */
public final class Localization {
    private final Locale locale;

    private Localization(Locale locale) {
        this.locale = locale;
    }

    /**
     * @return the locale the request prefers (its Accept-Language), else the default one
     */
    public static Localization choose(HttpServletRequest request) {
        // Servlet containers give the server's default locale when the request has no
        // Accept-Language; a null still falls back to the default.
        Locale preferred = request.getLocale();
        return new Localization(preferred != null ? preferred : Locale.getDefault());
    }

    public Locale locale() {
        return locale;
    }
}
