/*
 * Initialises PasswordEncrypter with a freshly generated random AES key on each call, then returns
 * its instance.
 */
package com.torrotro.xlplatform.test.jcr

import java.security.SecureRandom
import javax.crypto.spec.SecretKeySpec

import com.torrotro.deployit.util.PasswordEncrypter

class RandomPasswordEncrypterProvider {

  def randomPassword() = {
    // Sixteen random bytes make a 128-bit AES key.
    val bytes = new Array[Byte](16)
    new SecureRandom().nextBytes(bytes)
    PasswordEncrypter.init(new SecretKeySpec(bytes, "AES"))
    PasswordEncrypter.getInstance()
  }
}
