/*
 * Reads a JSON menu list from the class path and rejects it when any menu id, nested menus
 * included, occurs more than once.
 */
package com.torrotro.xlplatform.rest.script.ui

import spray.json._

import scala.io.Source

/**
  * Loads the UI menus from a JSON file on the class path.
  */
object UiMenus extends MenuJsonProtocol {
  def apply(file: String): List[Menu] = {
    val url = Option(getClass.getClassLoader.getResource(file)).getOrElse(throw new NotFoundException(s"UI menu file $file not found"))
    val source = Source.fromURL(url, "UTF-8")
    val menus = try source.mkString.parseJson.convertTo[List[Menu]](menuListFormat) finally source.close()
    val ids = menuIds(menus)
    // diff removes one occurrence of each distinct id, so only the repeats remain: List(a, b, a)
    // leaves List(a), and the first repeat is reported.
    ids.diff(ids.distinct).headOption.foreach { id =>
      throw new DuplicationException(s"Menu id $id is defined more than once in UI menu file $file")
    }
    menus
  }

  private def menuIds(menus: List[IMenu]): List[String] = menus flatMap {
    case m: Menu => m.id :: menuIds(m.items)
    case _ => Nil
  }
}
