/*
 * Produces the singleton factory's TextSecret and Secret values. A text secret hands each map call
 * a fresh copy of its stored characters and zeroes that copy once the function returns or throws.
 * A byte secret decodes its bytes as UTF-8 only when asText is called, and each call yields a new
 * text secret.
 */
package oracle.dbtools.core.secrets;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.function.Function;

/**
 * Makes secrets from characters or bytes. Each secret holds its own copy; the caller's array is
 * erased when asked to.
 */
public final class Secrets {
    private static final Secrets INSTANCE = new Secrets();

    private Secrets() {
    }

    public static Secrets instance() {
        return INSTANCE;
    }

    public TextSecret of(char[] chars, boolean erase) {
        // The copy is taken before the caller's array is erased, so the secret keeps its
        // characters when erase is true.
        final char[] copy = Arrays.copyOf(chars, chars.length);
        if (erase) {
            TextSecret.erase(chars);
        }
        return new TextSecret() {
            @Override
            public boolean isPresent() {
                // An empty array gives a secret that reports itself absent, which is how
                // TextSecret.none is built.
                return copy.length > 0;
            }

            @Override
            public <R> R map(Function<char[], R> function) {
                // Each call works on its own copy, so a function that keeps or changes the array
                // cannot alter the stored characters.
                char[] chars = Arrays.copyOf(copy, copy.length);
                try {
                    return function.apply(chars);
                } finally {
                    TextSecret.erase(chars);
                }
            }
        };
    }

    public Secret of(byte[] bytes, boolean erase) {
        final byte[] copy = Arrays.copyOf(bytes, bytes.length);
        if (erase) {
            Arrays.fill(bytes, (byte) 0);
        }
        return () -> {
            CharBuffer decoded = StandardCharsets.UTF_8.decode(ByteBuffer.wrap(copy));
            // The decoder's array can be longer than the text; only position to limit holds
            // characters, and the whole array is zeroed afterwards.
            char[] chars = Arrays.copyOfRange(decoded.array(), decoded.position(), decoded.limit());
            TextSecret.erase(decoded.array());
            // Passing true makes the new secret copy these characters and zero this temporary
            // array.
            return of(chars, true);
        };
    }
}
