/*
 * An IllegalStateException raised when a new repository id differs from the current one.
 */
package com.torrotro.xlplatform.repository

/**
 * A null message, the default, selects generated text naming both ids.
 */
case class RepositoryIdOverwriteException(oldId: String, newId: String, message: String = null)
  extends IllegalStateException(
    if (message == null) {
      s"New repositoryId $newId is different from current repositoryId $oldId"
    } else {
      message
    }
  )
