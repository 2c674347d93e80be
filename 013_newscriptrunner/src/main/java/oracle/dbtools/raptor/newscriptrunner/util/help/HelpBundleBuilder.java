package oracle.dbtools.raptor.newscriptrunner.util.help;

import java.util.MissingResourceException;
import java.util.Optional;
import java.util.ResourceBundle;

/**
 * Builds a {@link HelpContainer} over a resource bundle, read in the environment's locale. A missing
 * bundle or key gives no text.
 */
public final class HelpBundleBuilder {
    private final String bundleName;

    public HelpBundleBuilder(String bundleName) {
        this.bundleName = bundleName;
    }

    public HelpContainer build() {
        return (id, environment) -> {
            try {
                // The bundle is looked up on each call in the environment's locale at that time. A
                // missing bundle and a missing key both give empty.
                return Optional.of(ResourceBundle.getBundle(bundleName, environment.getLocale(),
                        HelpBundleBuilder.class.getClassLoader()).getString(id));
            } catch (MissingResourceException e) {
                return Optional.empty();
            }
        };
    }
}
