package com.torrotro.xlplatform.rest.script.ui

import spray.http.MediaTypes._
import spray.httpx.marshalling.Marshaller

/**
  * XML marshalling for Menu domain object
  */
trait MenuXmlProtocol {
  implicit def optStringToOptText(opt: Option[String]): Option[xml.Text] = opt.map(xml.Text(_))
  def menuItemToXml(m: MenuItem): xml.Elem = <menu-item label={m.label} uri={m.uri} weight={m.weight.toString}/>
  def menuSeparatorToXml(m: MenuSeparator): xml.Elem = <menu-separator weight={m.weight.toString}/>
  def menuToXml(m: Menu): xml.Elem = <menu id={m.id} label={m.label} uri={m.uri} weight={m.weight.toString}>{m.items map {
      case i:Menu => menuToXml(i)
      case i:MenuItem => menuItemToXml(i)
      case i:MenuSeparator => menuSeparatorToXml(i)
    }
    }</menu>
  implicit val XmlMenuMarshaller = Marshaller.delegate[Menu, xml.Elem](`text/xml`, `application/xml`)(menuToXml _)
  implicit val XmlMenuListMarshaller = Marshaller.delegate[List[Menu], xml.Elem](`text/xml`, `application/xml`) {
    hs => <list>
      {hs.map(menuToXml)}
    </list>
  }
}
