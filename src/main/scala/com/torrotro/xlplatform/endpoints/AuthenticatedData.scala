package com.torrotro.xlplatform.endpoints

import scala.collection.JavaConverters._

import org.springframework.security.authentication.UsernamePasswordAuthenticationToken
import org.springframework.security.core.Authentication
import org.springframework.security.core.authority.SimpleGrantedAuthority

/**
 * The user a route serves, already authenticated, with the authorities granted to him.
 */
case class AuthenticatedData(username: String, authorities: Seq[String]) {
  def toAuthentication: Authentication =
    new UsernamePasswordAuthenticationToken(username, null, authorities.map(new SimpleGrantedAuthority(_)).asJava)
}
