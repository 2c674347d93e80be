package oracle.dbtools.core.secrets;

/**
 * Secret bytes, such as a key.
 */
public interface Secret {

    /**
     * @return the bytes read as UTF-8 text
     */
    TextSecret asText();
}
