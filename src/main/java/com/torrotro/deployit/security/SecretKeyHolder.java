/*
 * Holds the process-wide secret key in an atomically swapped static reference and hands out
 * ciphers built from it. init must run before get, which otherwise fails with
 * IllegalStateException; reset clears the holder again. Each getEncryption or getDecryption call
 * builds a new Cipher for the key's own algorithm, so callers never share cipher state.
 */
package com.torrotro.deployit.security;

import com.google.common.base.Preconditions;
import com.google.common.io.BaseEncoding;
import com.torrotro.deployit.util.JavaCryptoUtils;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.atomic.AtomicReference;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

/**
 * Provides access to the encryption/decryption key. Singleton, access via SecretKeyHolder.get().
 */
public class SecretKeyHolder {

	private static final AtomicReference<SecretKeyHolder> instance = new AtomicReference<SecretKeyHolder>();
	private final SecretKey secretKey;

	public static void init(SecretKey key) {
		instance.set(new SecretKeyHolder(key));
	}

	public static void reset() {
		instance.set(null);
	}

	public static SecretKeyHolder get() {
		SecretKeyHolder encryptionKeyHolder = instance.get();
		Preconditions.checkState(encryptionKeyHolder != null, "EncryptionKeyHolder not yet set, please construct one.");
		return encryptionKeyHolder;
	}

	public SecretKeyHolder(SecretKey secretKey) {
		Preconditions.checkNotNull(secretKey, "secretKey cannot be null");
		this.secretKey = secretKey;
	}

	/**
	 * @return The fingerprint of the configured key
	 */
	public String getKeyFingerprint() {
		// SHA-1 of the key's encoded bytes, written as lowercase hex: a 20-byte digest becomes 40
		// characters.
		byte[] bytes = JavaCryptoUtils.getSha1().digest(secretKey.getEncoded());
		return BaseEncoding.base16().lowerCase().encode(bytes);
	}

	public Cipher getEncryption() throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException {
		return getCipher(Cipher.ENCRYPT_MODE);
	}

	public Cipher getDecryption() throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException {
		return getCipher(Cipher.DECRYPT_MODE);
	}

	private Cipher getCipher(int mode) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException {
		// Only the key's algorithm name is passed, so mode and padding are left to the JCA
		// provider's defaults for that name.
		Cipher aes = Cipher.getInstance(secretKey.getAlgorithm());
		aes.init(mode, secretKey);
		return aes;
	}
}
