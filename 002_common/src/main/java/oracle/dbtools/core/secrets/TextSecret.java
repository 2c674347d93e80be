package oracle.dbtools.core.secrets;

import java.util.Arrays;
import java.util.function.Function;

/**
 * A secret text, such as a password, kept as characters that callers see only through map and
 * can erase.
 */
public interface TextSecret {

    /**
     * @return false for the empty secret
     */
    boolean isPresent();

    /**
     * @return what the function makes of the secret's characters; the array is erased afterwards
     */
    <R> R map(Function<char[], R> function);

    static TextSecret none() {
        // A new empty secret on each call; its isPresent is false.
        return Secrets.instance().of(new char[0], false);
    }

    static void erase(char[] chars) {
        // Null is ignored, so callers need not check before erasing.
        if (chars != null) {
            Arrays.fill(chars, '\0');
        }
    }
}
