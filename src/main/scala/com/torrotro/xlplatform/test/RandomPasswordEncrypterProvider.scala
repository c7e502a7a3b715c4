/*
 * Each call generates a fresh random AES key, initialises PasswordEncrypter with it and returns
 * the resulting instance.
 */
package com.torrotro.xlplatform.test

import java.security.SecureRandom
import javax.crypto.spec.SecretKeySpec

import com.torrotro.deployit.util.PasswordEncrypter

class RandomPasswordEncrypterProvider {
  def randomPassword(): PasswordEncrypter = {
    // Sixteen random bytes give a 128-bit AES key.
    val bytes = new Array[Byte](16)
    new SecureRandom().nextBytes(bytes)
    val secretKey = new SecretKeySpec(bytes, "AES")

    PasswordEncrypter.init(secretKey)
    PasswordEncrypter.getInstance()
  }
}
