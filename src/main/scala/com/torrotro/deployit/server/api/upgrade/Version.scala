package com.torrotro.deployit.server.api.upgrade

/**
 * The version of a component, as stored in the repository.
 */
class Version private (component: String, version: String) {
  def getComponent: String = component
  def getVersion: String = version
}

object Version {
  def valueOf(component: String, version: String): Version = new Version(component, version)
}
