/*
 * Renders an ISSAMENODE constraint from the selector's name and the bracketed value.
 */
package com.torrotro.xlplatform.repository.jcrsql2

case class SameNode(selector: Selector, value: String) extends ConstraintItem {
  override def build(params: QueryParameters): String = s"ISSAMENODE(${selector.name}, [$value])"
}
