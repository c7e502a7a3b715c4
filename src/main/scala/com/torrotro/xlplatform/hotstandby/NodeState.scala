package com.torrotro.xlplatform.hotstandby

/**
 * Trivial global singleton to hold active node state.
 */
object NodeState {
  /**
   * Starts false, so a node is inactive until setActive(true) is called.
   */
  private[this] var active: Boolean = false

  def isActive: Boolean = active

  def setActive(isActive: Boolean): Unit = {
    active = isActive
  }
}
