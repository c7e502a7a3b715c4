/*
 * Makes a ScalaTest suite's JCR support use a Modeshape-backed helper by overriding the inherited
 * jcrHelper.
 */
package com.torrotro.xlplatform.test.jcr

import com.torrotro.xlplatform.test.modeshape.{TestModeshapeRepositoryBooter, TestModeshapeRepositoryConfig}
import org.scalatest.Suite

trait ModeshapeSupport extends JcrSupport {
  // Only ScalaTest suites can mix this trait in.
  this: Suite =>

  override val jcrHelper = new JcrTestHelper(new TestModeshapeRepositoryBooter, new TestModeshapeRepositoryConfig)
}
