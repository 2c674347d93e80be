package oracle.dbtools.conf;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;

import oracle.dbtools.common.SecretImpl;
import oracle.dbtools.common.SecureConfiguration;
import oracle.dbtools.common.SensitiveCredentials;
import oracle.dbtools.common.TextImpl;
import oracle.dbtools.common.TextOrTextSecret;
import oracle.dbtools.common.util.SecretsUtil;
import oracle.dbtools.core.secrets.TextSecret;

/**
 * Settings held in memory in the order they were first added, such as the settings of a config
 * folder file ({@code global/settings.xml}, {@code databases/<pool>/pool.xml}).
 */
public final class ConfigurationMap extends ConfigurationBase {
    /**
     * Shared by every call to empty(); the map it wraps cannot be changed.
     */
    private static final ConfigurationMap EMPTY = new ConfigurationMap(Collections.emptyMap());

    private final Map<String, TextOrTextSecret> values;

    private ConfigurationMap(Map<String, TextOrTextSecret> values) {
        // Only the builder and EMPTY create instances, each with its own map, so values do not
        // change after build.
        this.values = values;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static ConfigurationMap empty() {
        return EMPTY;
    }

    /**
     * @return the settings of a java.util.Properties XML file, by name; none when the file does
     *     not exist. Settings naming credentials are read as secrets.
     */
    public static ConfigurationMap read(Path file) throws IOException {
        Builder builder = builder();
        // A missing file, or a folder at that path, gives an empty map rather than an error.
        if (Files.isRegularFile(file)) {
            Properties properties = new Properties();
            try (InputStream in = Files.newInputStream(file)) {
                properties.loadFromXML(in);
            }
            // Names are added in sorted order because Properties keeps no order; this makes the
            // map's order the same on every read.
            for (String name : new TreeSet<>(properties.stringPropertyNames())) {
                String value = properties.getProperty(name);
                // Credential settings are held as secrets instead of text.
                if (SensitiveCredentials.isSecureSetting(name)) {
                    builder.add(name, SecretsUtil.toTextSecret(value.toCharArray(), true));
                } else {
                    builder.add(name, value);
                }
            }
        }
        return builder.build();
    }

    /**
     * @return a builder holding these settings
     */
    public Builder modify() {
        // Changes go to the new builder; this map stays as it is.
        return builder().add(this);
    }

    @Override
    public TextOrTextSecret getTextOrTextSecret(String name) {
        return values.get(name);
    }

    @Override
    public Iterable<String> propertyNames() {
        // A read-only view, so names cannot be removed through it.
        return Collections.unmodifiableSet(values.keySet());
    }

    @Override
    public int size() {
        // Uses the map's own count instead of walking the names.
        return values.size();
    }

    /**
     * Adds settings; a later value replaces an earlier one of the same name, a null value (or
     * configuration) adds nothing.
     */
    public static final class Builder {
        private final Map<String, TextOrTextSecret> values = new LinkedHashMap<>();

        private Builder() {
        }

        public Builder add(String name, String value) {
            return put(name, value == null ? null : new TextImpl(value));
        }

        public Builder add(String name, TextSecret value) {
            return put(name, value == null ? null : new SecretImpl(value));
        }

        public Builder add(SecureConfiguration conf) {
            if (conf != null) {
                for (String name : conf) {
                    // Copies the stored value as it is, so a secret stays a secret.
                    put(name, conf.getTextOrTextSecret(name));
                }
            }
            return this;
        }

        public Builder remove(String name) {
            values.remove(name);
            return this;
        }

        public ConfigurationMap build() {
            // Copied, so later use of the builder leaves the built map unchanged.
            return new ConfigurationMap(new LinkedHashMap<>(values));
        }

        private Builder put(String name, TextOrTextSecret value) {
            // Null is skipped rather than stored, so adding null never clears an earlier value;
            // use remove for that.
            if (value != null) {
                values.put(name, value);
            }
            return this;
        }
    }
}
