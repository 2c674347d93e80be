package oracle.dbtools.core.feature.flags;

/**
 * A feature that is off unless the system property {@code <namespace>.<name>} is "true", e.g.
 * {@code -Dsqldeveloper.apexlang-export=true}.
 */
public final class FeatureFlag {
    private final String property;

    private FeatureFlag(String property) {
        this.property = property;
    }

    public static FeatureFlag of(String namespace, String name) {
        return new FeatureFlag(namespace + "." + name);
    }

    public boolean isEnabled() {
        // The property is read on every call, so setting it later takes effect. Any value other
        // than "true", ignoring case, means off.
        return Boolean.getBoolean(property);
    }
}
