package com.torrotro.deployit.repository

import com.torrotro.deployit.plugin.api.reflect.Type
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem
import com.torrotro.deployit.util.Tuple

import scala.collection.JavaConversions._

class RepositoryUtils(repositoryService: RepositoryService) {

  /**
   * The types of the CIs that copying would create: each source CI (the first of each pair) and
   * every CI under it.
   */
  def readTree(cis: java.util.List[Tuple[String, String]]): Seq[Type] = cis.toSeq.flatMap { ci =>
    val root = repositoryService.read[ConfigurationItem](ci.getA, 0, null, false, false).getType
    root +: repositoryService.list(new SearchParameters().setAncestor(ci.getA)).map(_.getType)
  }
}
