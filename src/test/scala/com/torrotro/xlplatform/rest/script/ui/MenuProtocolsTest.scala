package com.torrotro.xlplatform.rest.script.ui

import org.junit.Assert._
import org.junit.Test
import spray.http.MediaTypes._
import spray.httpx.marshalling.marshal
import spray.json._

import scala.xml.{Utility, XML}

class MenuProtocolsTest extends MenuJsonProtocol with MenuXmlProtocol {

  private val menu = Menu("deploy", "Deploy", Some("deploy.html"), 10,
    List(MenuItem("Run", "run.html", 1), MenuSeparator(2), Menu("more", "More", None, 3, Nil)))

  private val menuXml = <menu id="deploy" label="Deploy" uri="deploy.html" weight="10"><menu-item label="Run" uri="run.html" weight="1"/><menu-separator weight="2"/><menu id="more" label="More" weight="3"></menu></menu>

  @Test
  def menusRoundTripThroughJson(): Unit = {
    val json = List(menu, menu.copy(id = "other", items = Nil)).toJson(menuListFormat).compactPrint
    assertEquals(List(menu, menu.copy(id = "other", items = Nil)), json.parseJson.convertTo[List[Menu]](menuListFormat))
  }

  @Test
  def menuAndMenuListMarshalToXml(): Unit = {
    val single = marshal(menu)(XmlMenuMarshaller).right.get
    assertEquals(`text/xml`, single.asInstanceOf[spray.http.HttpEntity.NonEmpty].contentType.mediaType)
    assertEquals(menuXml, Utility.trim(XML.loadString(single.asString)))

    val list = marshal(List(menu, menu))(XmlMenuListMarshaller).right.get
    assertEquals(<list>{menuXml}{menuXml}</list>, Utility.trim(XML.loadString(list.asString)))
  }
}
