/*
 * Wraps a TextSecret as a TextOrTextSecret: isSecret is true, getSecret returns the wrapped secret
 * and getText is null, so callers check isSecret to choose which one to read.
 */
package oracle.dbtools.common;

import oracle.dbtools.core.secrets.TextSecret;

/**
 * A secret value; it has no plain text.
 */
public class SecretImpl implements TextOrTextSecret {
    private final TextSecret secret;

    public SecretImpl(TextSecret secret) {
        this.secret = secret;
    }

    @Override
    public String getText() {
        return null;
    }

    @Override
    public TextSecret getSecret() {
        return secret;
    }

    @Override
    public boolean isSecret() {
        return true;
    }
}
