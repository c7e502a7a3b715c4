package com.torrotro.xlplatform.artifact.resolution.jcr

import java.io.InputStream
import java.nio.file.{Files, Path, StandardCopyOption}
import javax.jcr.Session

import com.torrotro.deployit.engine.spi.artifact.resolution.ResolvedArtifactFile
import com.torrotro.deployit.jcr.{JcrCallback, JcrTemplateHolder}
import com.torrotro.deployit.plugin.api.udm.artifact.SourceArtifact
import com.torrotro.deployit.repository.PathHelper

/**
 * Resolves artifacts whose data the repository holds, in the "$data" property of their node;
 * their file URI is "jcr:" and the file name.
 */
object JcrArtifactResolver {
  val Protocol = "jcr"

  def canHandle(fileUri: String): Boolean = fileUri != null && fileUri.startsWith(Protocol + ":")

  def validate(artifact: SourceArtifact): Boolean = withSession { session =>
    val path = PathHelper.getAbsolutePathFromId(artifact.getId)
    session.nodeExists(path) && session.getNode(path).hasProperty("$data")
  }

  /**
   * The data is copied out of the repository into a temporary file, deleted on close.
   */
  def resolve(artifact: SourceArtifact): ResolvedArtifactFile = {
    val copy = Files.createTempFile("artifact", null)
    withSession { session =>
      val binary = session.getNode(PathHelper.getAbsolutePathFromId(artifact.getId)).getProperty("$data").getBinary
      val in = binary.getStream
      try Files.copy(in, copy, StandardCopyOption.REPLACE_EXISTING) finally {
        in.close()
        binary.dispose()
      }
    }
    new ResolvedArtifactFile {
      override def openStream(): InputStream = Files.newInputStream(copy)

      override def close(): Unit = Files.deleteIfExists(copy)
    }
  }

  private def withSession[T](f: Session => T): T = JcrTemplateHolder.get().execute(new JcrCallback[T] {
    override def doInJcr(session: Session): T = f(session)
  })
}
