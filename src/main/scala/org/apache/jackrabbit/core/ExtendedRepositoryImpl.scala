/*
 * Subclasses Jackrabbit's RepositoryImpl, making getSystemSession a public member and adding sync,
 * which refreshes the default workspace's system session and logs, rather than rethrows, a
 * RepositoryException.
 */
package org.apache.jackrabbit.core

import javax.jcr.RepositoryException

import grizzled.slf4j.Logging
import org.apache.jackrabbit.core.config.RepositoryConfig

class ExtendedRepositoryImpl(repConfig: RepositoryConfig) extends RepositoryImpl(repConfig) with Logging {

  @throws(classOf[RepositoryException])
  override def getSystemSession(workspaceName: String): SystemSession = {
    super.getSystemSession(workspaceName)
  }

  def sync() = {
    try {
      // Passing false discards unsaved changes in that session instead of keeping them.
      getSystemSession("default").refresh(false);
    } catch {
      case e:RepositoryException => logger.warn("Unable to sync JackRabbit repository cluster.", e)
    }
  }
}

object ExtendedRepositoryImpl {
  @throws(classOf[RepositoryException])
  def create(config: RepositoryConfig): ExtendedRepositoryImpl = {

    new ExtendedRepositoryImpl(config)
  }
}
