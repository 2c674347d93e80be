/*
 * Builds every lookup, copy and comparison of a configuration from the subclass's
 * getTextOrTextSecret and propertyNames. Reads fall back to a default when a name is absent or has
 * no text. getPassword decrypts secrets through SecretsUtil. Equality and hashing are static so
 * any SecureConfiguration can share them; both compare names and values, never name order.
 */
package oracle.dbtools.conf;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import oracle.dbtools.common.SecureConfiguration;
import oracle.dbtools.common.TextOrTextSecret;
import oracle.dbtools.common.util.SecretsUtil;
import oracle.dbtools.core.secrets.TextSecret;

/**
 * A base for configurations: subclasses give the names and values, the rest follows from them.
 * Two configurations are equal when they hold the same names with the same texts and secrets.
 */
public abstract class ConfigurationBase implements SecureConfiguration {

    @Override
    public String get(String name) {
        return get(name, null);
    }

    @Override
    public String get(String name, String defaultValue) {
        TextOrTextSecret value = getTextOrTextSecret(name);
        // A name that is missing or has null text gives the default.
        return value == null || value.getText() == null ? defaultValue : value.getText();
    }

    @Override
    public String getPassword(String name) {
        TextOrTextSecret value = getTextOrTextSecret(name);
        if (value == null) {
            return null;
        }
        // A secret setting is decrypted; a plain setting gives its text as it stands.
        return value.isSecret() ? SecretsUtil.decryptSecret(value.getSecret()) : value.getText();
    }

    @Override
    public TextSecret getSecret(String name) {
        TextOrTextSecret value = getTextOrTextSecret(name);
        return value == null ? null : value.getSecret();
    }

    @Override
    public Map<String, TextOrTextSecret> toMap() {
        Map<String, TextOrTextSecret> map = new LinkedHashMap<>();
        // The map keeps propertyNames order, and a name without a value maps to null.
        for (String name : propertyNames()) {
            map.put(name, getTextOrTextSecret(name));
        }
        return map;
    }

    @Override
    public int size() {
        int size = 0;
        // Counts by walking every name, so each call costs one pass over the names.
        for (Iterator<String> names = iterator(); names.hasNext(); names.next()) {
            size++;
        }
        return size;
    }

    @Override
    public Iterator<String> iterator() {
        return propertyNames().iterator();
    }

    @Override
    public boolean equals(Object other) {
        return equals(this, other);
    }

    @Override
    public int hashCode() {
        return hashCode(this);
    }

    public static boolean equals(SecureConfiguration conf, Object other) {
        if (conf == other) {
            return true;
        }
        if (!(other instanceof SecureConfiguration)) {
            return false;
        }
        Map<String, TextOrTextSecret> mine = conf.toMap();
        Map<String, TextOrTextSecret> theirs = ((SecureConfiguration) other).toMap();
        // Differing name sets end the check before any value is compared.
        if (!mine.keySet().equals(theirs.keySet())) {
            return false;
        }
        for (Map.Entry<String, TextOrTextSecret> entry : mine.entrySet()) {
            TextOrTextSecret a = entry.getValue();
            TextOrTextSecret b = theirs.get(entry.getKey());
            // Null on one side only differs and both null match; otherwise the secret flag and the
            // text must agree, and two secrets must also pass SecretsUtil's comparison.
            if (a == null || b == null ? a != b
                    : a.isSecret() != b.isSecret() || !Objects.equals(a.getText(), b.getText())
                      || a.isSecret() && !SecretsUtil.areSecretsEqual(a.getSecret(), b.getSecret())) {
                return false;
            }
        }
        return true;
    }

    public static int hashCode(SecureConfiguration conf) {
        int hash = 0;
        for (Map.Entry<String, TextOrTextSecret> entry : conf.toMap().entrySet()) {
            TextOrTextSecret value = entry.getValue();
            // Summing gives the same hash in any name order; secrets are left out, which keeps
            // equal configurations at equal hashes. For one name "a" with text "x" the hash is 97
            // ^ 120 = 25.
            hash += entry.getKey().hashCode() ^ (value == null ? 0 : Objects.hashCode(value.getText()));
        }
        return hash;
    }
}
