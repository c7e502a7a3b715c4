/*
 * A UI menu tree: a menu holds items, separators and nested menus, each weighted.
 */
package com.torrotro.xlplatform.rest.script.ui

sealed trait IMenu

case class Menu(id: String, label: String, uri: Option[String], weight: Int, items: List[IMenu]) extends IMenu

case class MenuItem(label: String, uri: String, weight: Int) extends IMenu

case class MenuSeparator(weight: Int) extends IMenu
