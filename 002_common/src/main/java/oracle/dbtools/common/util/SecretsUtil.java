package oracle.dbtools.common.util;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import oracle.dbtools.common.SecretImpl;
import oracle.dbtools.common.SensitiveCredentials;
import oracle.dbtools.common.TextImpl;
import oracle.dbtools.common.TextOrTextSecret;
import oracle.dbtools.core.secrets.Secrets;
import oracle.dbtools.core.secrets.TextSecret;

/**
 * Helper class to convert between TextOrTextSecret, Secret and TextSecret objects.
 */
public class SecretsUtil
{
    /**
     * Uses Secrets.instance() directly instead of SECRETS. Static fields initialize from top to
     * bottom, so SECRETS, declared last, is still null at this point.
     */
    public static final TextSecret ENCRYPTED_ME_PASSWORD_INDICATOR =
            Secrets.instance().of("!".toCharArray(), true);

    /**
     * If both arguments are null, the result is null. If only one side is null or absent, the
     * other side is returned as the same object, so an absent original plus a null toAppend yields
     * null. For example, "ab" plus "cd" gives "abcd".
     */
    public static TextSecret appendToTextSecret(TextSecret original, TextSecret toAppend) {

        if (original == null && toAppend == null) {
            return null;
        }

        if (isNullOrEmpty(original)) {
            return toAppend;
        }

        if (isNullOrEmpty(toAppend)) {
            return original;
        }

        char[] originalContent = toChar(original);
        char[] appendChar = toChar(toAppend);

        // Sizes the result to the combined length, for example 2 + 2 = 4, leaving room for both
        // parts.
        char[] appendedContent = java.util.Arrays.copyOf(originalContent, originalContent.length + appendChar.length);

        System.arraycopy(originalContent, 0, appendedContent, 0, originalContent.length);
        System.arraycopy(appendChar, 0, appendedContent, originalContent.length, appendChar.length);

        // Both working copies came from toChar, so they are owned here and are wiped once they
        // have been copied.
        TextSecret.erase(originalContent);
        TextSecret.erase(appendChar);

        return SECRETS.of(appendedContent, true);
    }

    /**
     * Returns false for a null or absent secret, and also whenever the character asked for is a
     * space, so a leading space can never be matched.
     */
    public static boolean startWith(TextSecret secret, char startWith) {
        if (secret == null || !secret.isPresent() || startWith == ' ') {
            return false;
        }

        char[] originalSecret = toChar(secret);

        try {
            return originalSecret[0] == startWith;
        } finally {
            // erase the original secret
            TextSecret.erase(originalSecret);
        }
    }

    public static TextSecret subTextSecret(TextSecret secret, int beginIndex) {
        if (secret == null) {
            return null;
        }

        if (!secret.isPresent()) {
            return TextSecret.none();
        }

        char[] originalSecret = toChar(secret);

        if (beginIndex < 0 || beginIndex >= originalSecret.length) {
            throw new IndexOutOfBoundsException("Position is out of range.");
        }

        char[] subTextSecret = java.util.Arrays.copyOfRange(originalSecret, beginIndex, originalSecret.length);
        // erase the original secret
        TextSecret.erase(originalSecret);

        return SECRETS.of(subTextSecret, true);

    }
    
    /**
     * Returns a fresh copy made through map, which the caller owns and should erase. A null secret
     * gives null, and an absent one gives an empty array.
     */
    public static char[] toChar(TextSecret secret) {
        if (secret == null) {
            return null;
        }
        
        if (!secret.isPresent()) {
            return new char[0];
        }

        return secret.map(plainChar -> java.util.Arrays.copyOf(plainChar, plainChar.length));
    }
    
    /**
     * The plain text comes back as a String: null for a null secret and "" for an absent one.
     */
    public static String decryptSecret(TextSecret secret) {
        if (secret == null) {
            return null;
        }

        if (!secret.isPresent()) {
            return "";
        }
        
        return secret.map(String::copyValueOf);
    }
    
    /**
     * If either argument is null the result is false, so two nulls do not count as equal. Two
     * absent secrets both become empty arrays and therefore compare equal.
     */
    public static boolean areSecretsEqual(TextSecret firstSecret, TextSecret secondSecret) {
        if (firstSecret == null || secondSecret == null) {
            return false;
        }

        char[] firstSecretCopy = toChar(firstSecret);
        char[] secondSecretCopy = toChar(secondSecret);

        try {
            return java.util.Arrays.equals(firstSecretCopy, secondSecretCopy);
        } finally {
            TextSecret.erase(firstSecretCopy);
            TextSecret.erase(secondSecretCopy);
        }
    }
    
    public static TextSecret toTextSecret(char[] secret, boolean erase) {
        return SECRETS.of(secret, erase);
    }
    
    /**
     * Builds a byte-based secret and then views it as text through asText.
     */
    public static TextSecret toTextSecret(byte[] secret, boolean erase) {
        return SECRETS.of(secret, erase).asText();
    }

    public static void erase(char[] chars) {
        TextSecret.erase(chars);
    }

    /**
     * Returns true when the secret has no characters or only whitespace, for example "  \t".
     */
    public static boolean isEmptyOrWhitespace(TextSecret secret) {
        char[] text = toChar(secret);

        boolean isWhitespace = true;
        for (int i = 0; i < text.length; i++) {
            if (!Character.isWhitespace(text[i])) {
                isWhitespace = false;
                break;
            }
        }

        return isWhitespace;
    }

    /**
     * @param name - setting name 
     * @return Return true if setting is secure, false otherwise
     */
    public static boolean isSecureSetting(String name) {
        return SensitiveCredentials.isSecureSetting(name);
    }
    
    public static boolean isNullOrEmpty(TextSecret secret) {
        return secret == null || !secret.isPresent();
    }

    public static TextSecret stripEncryptionPrefix(TextSecret value) {
        if (!isNullOrEmpty(value) && SecretsUtil.startWith(value, '@')) {
            return subTextSecret(value, 1);
        }
        return value;
    }
    /**
     * Uses two indexes that move inward past whitespace. For "  ab ", start stops at 2 and end at
     * 3, giving newLength 2 and the result "ab". For "   ", start reaches 3 and end stays at 2, so
     * newLength is 0 and the result is an empty secret.
     */
    public static TextSecret trimSecret(TextSecret secret) {

        char[] secretAsCharArray = toChar(secret);

        try {
            int start = 0;
            int end = secretAsCharArray.length - 1;

            // Find the start index of the first non-whitespace character
            while (start <= end && Character.isWhitespace(secretAsCharArray[start])) {
                start++;
            }

            // Find the end index of the last non-whitespace character
            while (end >= start && Character.isWhitespace(secretAsCharArray[end])) {
                end--;
            }

            int newLength = end - start + 1;
            char[] trimmedArray = new char[newLength];

            System.arraycopy(secretAsCharArray, start, trimmedArray, 0, newLength);

            // The trimmed array is handed over with the erase flag set, and the finally block
            // wipes the full copy.
            return SecretsUtil.toTextSecret(trimmedArray, true);
        } finally {
            SecretsUtil.erase(secretAsCharArray);
        }
    }

    /**
     * Counts characters on an erased copy, so the length is found without leaving plain text
     * behind.
     */
    public static int secretLength(TextSecret secret) {
        char[] secretAsCharArray = SecretsUtil.toChar(secret);

        try {
            return secretAsCharArray.length;
        } finally {
            SecretsUtil.erase(secretAsCharArray);
        }
    }

    /**
     * An absent secret gives an empty array. Otherwise the secret is encoded as UTF-8 and then as
     * Base64, so "ab" becomes bytes 0x61 0x62, which becomes "YWI=". The copy from toChar is wiped
     * inside charToBytes, and the caller owns the returned chars.
     */
    public static char[] secretToBase64(TextSecret secret) {
        if (secret == null || !secret.isPresent()) {
            return new char[0];
        }

        byte[] plainBytes = charToBytes(SecretsUtil.toChar(secret));

        try {
            byte[] base64Bytes = Base64.getEncoder().encode(plainBytes);
            char[] base64Chars = bytesToChar(base64Bytes);

            Arrays.fill(base64Bytes, (byte) 0);

            return base64Chars;
        } finally {
            Arrays.fill(plainBytes, (byte) 0);
        }
    }

    /**
     * An empty array fails in charToBytes with IllegalArgumentException, and so does invalid
     * Base64 in the decoder. The decoded bytes are handed to the new secret with the erase flag
     * set.
     */
    public static TextSecret base64ToSecret(char[] base64, boolean erase) {
        if (base64 == null) {
            return null;
        }
        // charToBytes erases what it is given, so it gets a copy: the caller's array is erased
        // only when asked to.
        byte[] base64Bytes = charToBytes(Arrays.copyOf(base64, base64.length));
        byte[] plainBytes = java.util.Base64.getDecoder().decode(base64Bytes);
        try {
            return SecretsUtil.toTextSecret(plainBytes, true);
        } finally {
            if (erase) {
                SecretsUtil.erase(base64);
            }
        }
    }
    
    /**
     * The input array is always wiped. An empty or null input is rejected instead of returning an
     * empty result.
     */
    public static byte[] charToBytes(char[] value) {
        if (value == null || value.length == 0) {
            throw new IllegalArgumentException("Character array cannot be null or empty.");
        }

        CharBuffer charBuffer = CharBuffer.wrap(value);
        ByteBuffer utf8 = StandardCharsets.UTF_8.encode(charBuffer);

        try {
            // The encoder's buffer can be larger than the encoded text, so only the range from
            // position to limit is copied.
            return java.util.Arrays.copyOfRange(utf8.array(), utf8.position(), utf8.limit());
        } finally {
            Arrays.fill(value, '\0');
            // CharBuffer.wrap shares the caller's array, and the full backing array of the encoded
            // buffer is cleared as well.
            Arrays.fill(charBuffer.array(), '\0');
            Arrays.fill(utf8.array(), (byte) 0);
        }
    }
    
    /**
     * Mirrors charToBytes: the input bytes are always wiped, empty input is rejected, and only
     * position to limit of the decoded buffer is returned.
     */
    public static char[] bytesToChar(byte[] bytes) {
        if (bytes == null || bytes.length == 0) {
            throw new IllegalArgumentException("Byte array cannot be null or empty.");
        }
       
        ByteBuffer byteBuffer = ByteBuffer.wrap(bytes);
        CharBuffer charBuffer = StandardCharsets.UTF_8.decode(byteBuffer);

        try {
            return Arrays.copyOfRange(charBuffer.array(), charBuffer.position(), charBuffer.limit());
        } finally {
            Arrays.fill(bytes, (byte) 0);
            Arrays.fill(charBuffer.array(), '\0');
        }
    }
    
    /**
     * A null or absent secret throws IllegalArgumentException instead of returning false.
     */
    public static boolean contains(TextSecret secret, char character) {
        if (secret == null || !secret.isPresent()) {
            throw new IllegalArgumentException("Secret cannot be null or empty.");
        }

        char[] secretAsCharArray = SecretsUtil.toChar(secret);

        try {
            for (char c : secretAsCharArray) {
                if (c == character) {
                    return true;
                }
            }

            return false;
        } finally {
            SecretsUtil.erase(secretAsCharArray);
        }
    }
    
   
    /**
     * Splitting "user:pa:ss" on ':' gives "user" and "pa:ss". "user:" gives "user" and an empty
     * password. ":pw" gives only "pw" because the empty first part is skipped, and input with no
     * delimiter gives a single part, so both of those throw. The name becomes plain text and the
     * rest becomes a secret.
     */
    public static TextOrTextSecret[] splitBasicCredentials(TextSecret secret, char delimiter) {
        if (secret == null || !secret.isPresent()) {
            throw new IllegalArgumentException("Secret cannot be null or empty.");
        }

        char[] secretAsCharArray = SecretsUtil.toChar(secret);
        List<char[]> parts = new ArrayList<>();
        int start = 0;

        // Split at the first delimiter only; the part after it may contain the delimiter or be empty
        for (int i = 0; i <= secretAsCharArray.length; i++) {
            if (i == secretAsCharArray.length || (start == 0 && secretAsCharArray[i] == delimiter)) {
                if (i > start || start > 0) {
                    // Copy the substring from start to i (the detected part)
                    parts.add(Arrays.copyOfRange(secretAsCharArray, start, i));
                }
                // Move start to the next part after the delimiter
                start = i + 1;
            }
        }

        if (parts.size() != 2) {
            throw new IllegalArgumentException("Input must contain exactly one delimiter with two parts.");
        }

        return new TextOrTextSecret[]{new TextImpl(new String(parts.get(0))), new SecretImpl(SecretsUtil.toTextSecret(parts.get(1), false))};
    }

    /**
     * Generates a new encryption key from a UUID.
     */
    public static TextSecret generateBAASEncryptionKey() {
        // Wraps the value returned by UUIDs.uuid() with the erase flag set.
        return SecretsUtil.toTextSecret(UUIDs.uuid(), true);
    }

    /**
     * The hex decodes to a layout of one type byte, then an 8-byte DES key, then the ciphertext.
     * For example, 34 hex characters give 17 bytes, leaving 8 bytes of ciphertext.
     */
    public static TextSecret obfuscatedPasswordToTextSecret(TextSecret obfuscatedSecret) throws GeneralSecurityException {
        // Transforms the obfuscated secret to plain text
        byte[] result = hexToBytes(SecretsUtil.toChar(obfuscatedSecret));

        byte encryptionType = result[0];

        // The expected encryption type is 0x5 (DES)
        if (encryptionType != 0x5) {
            throw new IllegalArgumentException();
        }

        byte[] secretKey = new byte[8];
        System.arraycopy(result, 1, secretKey, 0, 8);

        byte[] encryptedPassword = new byte[result.length - 9];
        System.arraycopy(result, 9, encryptedPassword, 0, encryptedPassword.length);

        // CBC is run with an IV of eight zero bytes.
        byte[] iv = new byte[8];
        for (int i = 0; i < iv.length; i++) {
            iv[i] = 0;
        }

        Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(secretKey, "DES"), new IvParameterSpec(iv));

        // PKCS5 padding is removed by doFinal, and the plain bytes are wrapped as text with the
        // erase flag set.
        return SecretsUtil.toTextSecret(cipher.doFinal(encryptedPassword), true);
    }

    /**
     * Each pair of hex characters becomes one byte, so "4F" gives hi 4 and lo 15, which is 79.
     * Odd-length input and non-hex characters are rejected.
     */
    private static byte[] hexToBytes(char[] hex) {
        int len = hex.length;
        if (len % 2 != 0) {
            throw new IllegalArgumentException("Hex input length must be even");
        }

        byte[] out = new byte[len / 2];

        for (int i = 0; i < len; i += 2) {
            int hi = Character.digit(hex[i], 16);
            int lo = Character.digit(hex[i + 1], 16);

            if (hi == -1 || lo == -1) {
                throw new IllegalArgumentException("Invalid hex character");
            }

            out[i/2] = (byte) ((hi << 4) + lo);
        }

        return out;
    }

    /**
     * The factory behind every secret built in this class after initialization.
     */
    private static final Secrets SECRETS = Secrets.instance();
}
