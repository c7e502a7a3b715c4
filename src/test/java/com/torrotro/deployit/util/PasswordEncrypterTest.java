/*
 * Checks that encrypting an already encrypted value returns it unchanged, and that decrypting
 * plain text returns it as is. It also checks that two random keys give different ciphertexts, and
 * that getInstance refuses to work before a key is set.
 */
package com.torrotro.deployit.util;

import com.torrotro.deployit.security.SecretKeyHolder;
import com.torrotro.xlplatform.test.RandomPasswordEncrypterProvider;

import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.*;

public class PasswordEncrypterTest {

    @After
    public void resetKey() {
        // SecretKeyHolder keeps its key statically, so it is cleared after every test to keep one
        // test's key out of the next.
        SecretKeyHolder.reset();
    }

    @Test
    public void encryptsAndDecryptsWithKeyLeavingEncryptedValueAsItIs() {
        PasswordEncrypter encrypter = new RandomPasswordEncrypterProvider().randomPassword();
        String encrypted = encrypter.ensureEncrypted("s3cret");
        assertNotEquals("s3cret", encrypted);
        assertEquals(encrypted, encrypter.ensureEncrypted(encrypted));
        assertEquals("s3cret", encrypter.ensureDecrypted(encrypted));
        assertEquals("s3cret", encrypter.ensureDecrypted("s3cret"));

        // This second provider class sits in the jcr test package. Its key differs, so its
        // ciphertext of the same text differs too.
        PasswordEncrypter other = new com.torrotro.xlplatform.test.jcr.RandomPasswordEncrypterProvider().randomPassword();
        assertNotEquals(encrypted, other.ensureEncrypted("s3cret"));
        assertEquals("s3cret", other.ensureDecrypted(other.ensureEncrypted("s3cret")));
    }

    @Test(expected = IllegalStateException.class)
    public void noInstanceBeforeKeyIsSet() {
        // The reset is repeated here so the expected IllegalStateException does not depend on
        // which test ran first.
        SecretKeyHolder.reset();
        PasswordEncrypter.getInstance();
    }
}
