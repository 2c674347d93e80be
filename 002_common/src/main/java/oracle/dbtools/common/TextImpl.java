/*
 * Wraps plain text as a TextOrTextSecret; getSecret is null and isSecret is false, the mirror of
 * SecretImpl.
 */
package oracle.dbtools.common;

import oracle.dbtools.core.secrets.TextSecret;

/**
 * A plain text value.
 */
public class TextImpl implements TextOrTextSecret {
    private final String text;

    public TextImpl(String text) {
        this.text = text;
    }

    @Override
    public String getText() {
        return text;
    }

    @Override
    public TextSecret getSecret() {
        return null;
    }

    @Override
    public boolean isSecret() {
        return false;
    }

    @Override
    public String toString() {
        // Returns the text itself, so the value can be printed directly.
        return text;
    }
}
