/*
 * Tests SecretsUtil on text secrets: the Base64 round trip and who owns its input array; joining,
 * trimming, prefix stripping, comparing and splitting secrets; and reading a password given as
 * hex.
 */
package oracle.dbtools.common.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HexFormat;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import oracle.dbtools.common.TextOrTextSecret;
import oracle.dbtools.core.secrets.TextSecret;

import org.junit.jupiter.api.Test;

class SecretsUtilTest {

    /**
     * Every test builds its secrets here, so they all pass through toTextSecret with the same
     * flag.
     */
    static TextSecret secret(String text) {
        return SecretsUtil.toTextSecret(text.toCharArray(), true);
    }

    @Test
    void base64RoundTripKeepsTheCallersArrayUnlessAskedToErase() {
        // The non-ASCII character checks that text beyond ASCII survives the round trip.
        char[] base64 = SecretsUtil.secretToBase64(secret("pässword"));
        // The copy shows whether decoding wrote into the caller's array: with false it stays as it
        // was, with true every char is set to zero.
        char[] kept = base64.clone();

        assertEquals("pässword", SecretsUtil.decryptSecret(SecretsUtil.base64ToSecret(base64, false)));
        assertArrayEquals(kept, base64);
        SecretsUtil.base64ToSecret(base64, true);
        assertArrayEquals(new char[kept.length], base64);
    }

    @Test
    void editsSecrets() {
        assertEquals("abcdef", SecretsUtil.decryptSecret(SecretsUtil.appendToTextSecret(secret("abc"), secret("def"))));
        assertEquals("pw", SecretsUtil.decryptSecret(SecretsUtil.stripEncryptionPrefix(secret("@pw"))));
        assertEquals("a b", SecretsUtil.decryptSecret(SecretsUtil.trimSecret(secret("  a b \t"))));
        assertTrue(SecretsUtil.areSecretsEqual(secret("x"), secret("x")));

        TextOrTextSecret[] credentials = SecretsUtil.splitBasicCredentials(secret("scott:tiger"), ':');
        assertEquals("scott", credentials[0].getText());
        assertEquals("tiger", SecretsUtil.decryptSecret(credentials[1].getSecret()));
        // Only the first separator splits, so a password may hold the separator itself; text with
        // none throws IllegalArgumentException.
        assertEquals("ti:ger", SecretsUtil.decryptSecret(SecretsUtil.splitBasicCredentials(secret("scott:ti:ger"), ':')[1].getSecret()));
        assertThrows(IllegalArgumentException.class, () -> SecretsUtil.splitBasicCredentials(secret("scott"), ':'));
    }

    @Test
    void decodesAnObfuscatedPassword() throws Exception {
        byte[] key = {1, 2, 3, 4, 5, 6, 7, 8};
        Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "DES"), new IvParameterSpec(new byte[8]));
        byte[] encrypted = cipher.doFinal("tiger".getBytes());
        // The hex text is a leading byte 05, then the eight DES key bytes, then the DES/CBC
        // ciphertext of tiger.
        String hex = "05" + HexFormat.of().formatHex(key) + HexFormat.of().formatHex(encrypted);

        assertEquals("tiger", SecretsUtil.decryptSecret(SecretsUtil.obfuscatedPasswordToTextSecret(secret(hex))));
        // Changing only the leading byte to 06 must be rejected with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> SecretsUtil.obfuscatedPasswordToTextSecret(secret("06" + hex.substring(2))));
    }
}
