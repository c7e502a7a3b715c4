/*
 * Encrypts and decrypts password strings with the ciphers of a SecretKeyHolder, marking each
 * encrypted value with a fixed prefix before its Base64 text. init stores the key in the holder,
 * and getInstance wraps whatever holder SecretKeyHolder.get returns at that call. Both ensure
 * methods are idempotent: ensureEncrypted returns prefixed text unchanged, and ensureDecrypted
 * returns unprefixed text unchanged.
 */
package com.torrotro.deployit.util;

import com.google.common.io.BaseEncoding;
import com.torrotro.deployit.security.SecretKeyHolder;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.SecretKey;

/**
 * Encrypts and decrypts passwords with the key held by {@link SecretKeyHolder}. Encrypted values carry a
 * prefix, so a value is encrypted or decrypted only once.
 */
public class PasswordEncrypter {

    private static final String ENCRYPTED_PREFIX = "{aes}";

    private final SecretKeyHolder keyHolder;

    /**
     * Private, so instances come only from getInstance.
     */
    private PasswordEncrypter(SecretKeyHolder keyHolder) {
        this.keyHolder = keyHolder;
    }

    public static void init(SecretKey key) {
        SecretKeyHolder.init(key);
    }

    public static PasswordEncrypter getInstance() {
        return new PasswordEncrypter(SecretKeyHolder.get());
    }

    public boolean isEncrypted(String value) {
        return value.startsWith(ENCRYPTED_PREFIX);
    }

    public String ensureEncrypted(String value) {
        if (isEncrypted(value)) {
            return value;
        }
        try {
            // The cipher gets the UTF-8 bytes of the value, and its output is Base64-encoded
            // behind the prefix.
            byte[] encrypted = keyHolder.getEncryption().doFinal(value.getBytes(StandardCharsets.UTF_8));
            return ENCRYPTED_PREFIX + BaseEncoding.base64().encode(encrypted);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Could not encrypt password", e);
        }
    }

    public String ensureDecrypted(String value) {
        if (!isEncrypted(value)) {
            return value;
        }
        try {
            // The prefix is cut off before Base64 decoding, and the decrypted bytes are read back
            // as UTF-8, mirroring ensureEncrypted.
            byte[] encrypted = BaseEncoding.base64().decode(value.substring(ENCRYPTED_PREFIX.length()));
            return new String(keyHolder.getDecryption().doFinal(encrypted), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Could not decrypt password", e);
        }
    }
}
