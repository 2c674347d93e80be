package oracle.dbtools.common;

import oracle.dbtools.core.secrets.TextSecret;

/**
 * A setting's value: plain text, or a secret.
 */
public interface TextOrTextSecret {
    /**
     * Null for a secret; read getSecret when isSecret is true.
     */
    String getText();

    TextSecret getSecret();

    boolean isSecret();
}
