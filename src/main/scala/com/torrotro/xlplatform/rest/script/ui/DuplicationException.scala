/*
 * Exception for a duplicate; the one-argument constructor passes a null cause.
 */
package com.torrotro.xlplatform.rest.script.ui

class DuplicationException(message: String, nestedException: Throwable) extends RuntimeException(message, nestedException) {
  def this(message: String) = this(message, null)
}
