/*
 * Converts menu trees to and from JSON with spray-json: writing picks the format by runtime class,
 * reading picks it by which fields the object holds, and Menu's format reaches back through IMenu
 * for nested items.
 */
package com.torrotro.xlplatform.rest.script.ui

import spray.json._

/**
  * JSON marshalling for Menu domain object
  */
trait MenuJsonProtocol extends DefaultJsonProtocol {
  /**
   * lazyFormat defers the lookup, because menuFormat, used here, is only assigned further down.
   */
  implicit val iMenuFormat: JsonFormat[IMenu] = lazyFormat(new RootJsonFormat[IMenu] {
    def write(obj: IMenu): JsValue = obj match {
      case m: Menu => m.toJson(menuFormat)
      case mi: MenuItem => mi.toJson(menuItemFormat)
      case ms: MenuSeparator => ms.toJson(menuSeparatorFormat)
    }

    def read(json: JsValue): IMenu = json match  {
      // An object with neither key, such as {"weight":2}, becomes a MenuSeparator.
      case j: JsObject if j.fields.isDefinedAt("id") => j.convertTo[Menu](menuFormat)
      case j: JsObject if j.fields.isDefinedAt("label") => j.convertTo[MenuItem](menuItemFormat)
      case j: JsObject => j.convertTo[MenuSeparator](menuSeparatorFormat)
    }
  })
  implicit val menuItemFormat: RootJsonFormat[MenuItem] = jsonFormat3(MenuItem)
  implicit val menuSeparatorFormat: RootJsonFormat[MenuSeparator] = jsonFormat1(MenuSeparator)
  implicit val menuFormat: JsonFormat[Menu] = lazyFormat(jsonFormat5(Menu))
  implicit val menuListFormat = lazyFormat(new RootJsonFormat[List[Menu]] {
    override def write(obj: List[Menu]): JsValue = new JsArray(obj map( _.toJson(menuFormat) ))

    override def read(json: JsValue): List[Menu] = json match {
      // Non-array input matches no case and throws a MatchError.
      case JsArray(elems) => elems.toList map ( _.convertTo[Menu](menuFormat) )
    }
  })
}
