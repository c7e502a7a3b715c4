/*
 * Keeps one version string per component as a property on a single repository node at
 * /$configuration/versions, named after the component. Writing and reading both run inside
 * JcrTemplate callbacks and share getVersionsNode, which creates that node on first access.
 */
package com.torrotro.xlplatform.upgrade

import javax.jcr.{Node, PathNotFoundException, RepositoryException, Session}
import com.torrotro.deployit.jcr.{JcrCallback, JcrTemplate}
import com.torrotro.deployit.server.api.upgrade.Version
import org.slf4j.LoggerFactory
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Component

@Component
class RepositoryVersionService @Autowired() (jcrTemplate: JcrTemplate) {
  private val logger = LoggerFactory.getLogger(classOf[RepositoryVersionService])

  def storeVersionOfComponent(version: Version): Unit = {
    jcrTemplate.execute(new JcrCallback[Unit] {
      override def doInJcr(session: Session) = {
        val node = getVersionsNode(session)
        // The property is keyed by component name, so storing a second version for the same
        // component replaces the first.
        node.setProperty(version.getComponent, version.getVersion)
        // Saving persists the new property and, on first use, the versions node that
        // getVersionsNode just added.
        session.save()
      }
    })
  }

  def readVersionOfComponent(component: String): Version =
    jcrTemplate.execute(new JcrCallback[Version] {
      override def doInJcr(session: Session): Version = {
        val node = getVersionsNode(session)
        // A component with no recorded version yields null rather than an exception, so callers
        // must check for null.
        if (node.hasProperty(component)) {
          Version.valueOf(component, node.getProperty(component).getString)
        } else null
      }
    })

  // Returns the versions node, creating it when it does not exist yet
  @throws(classOf[RepositoryException])
  private def getVersionsNode(session: Session): Node = {
    try {
      session.getNode("/$configuration/versions")
    } catch {
      case _: PathNotFoundException =>
        logger.debug("Creating a version node: {}", "/$configuration/versions")
        // The relative path from the root gives the same absolute location that the failed lookup
        // tried.
        session.getRootNode.addNode("$configuration/versions")
    }
  }
}
