/*
 * Holds a pair of keys, one for encryption and one for message authentication, created once
 * through Builder. The builder keeps the arrays it is given, and build clones them. Each getter
 * then returns a fresh copy, so no caller shares the arrays held here.
 */
package oracle.dbtools.auth.crypto;

import java.util.Arrays;

/**
 * The keys a schema encrypts and signs with.
 */
public final class CryptoKeys {
    private final byte[] encryptionKey;
    private final byte[] macKey;

    private CryptoKeys(byte[] encryptionKey, byte[] macKey) {
        this.encryptionKey = encryptionKey;
        this.macKey = macKey;
    }

    public static Builder builder() {
        return new Builder();
    }

    public byte[] encryptionKey() {
        return Arrays.copyOf(encryptionKey, encryptionKey.length);
    }

    public byte[] macKey() {
        return Arrays.copyOf(macKey, macKey.length);
    }

    public static final class Builder {
        private byte[] encryptionKey;
        private byte[] macKey;

        private Builder() {
        }

        public Builder encryptionKey(byte[] encryptionKey) {
            this.encryptionKey = encryptionKey;
            return this;
        }

        public Builder macKey(byte[] macKey) {
            this.macKey = macKey;
            return this;
        }

        /**
         * Cloning dereferences both arrays, so build throws NullPointerException when either key
         * was never set.
         */
        public CryptoKeys build() {
            return new CryptoKeys(encryptionKey.clone(), macKey.clone());
        }
    }
}
