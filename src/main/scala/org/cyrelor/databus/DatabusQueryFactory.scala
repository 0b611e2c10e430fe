package org.cyrelor.databus

import java.net.URL

object DatabusQueryFactory {

  /**
   * Takes the last two path segments, e.g. "x/art/v1" gives ("art","v1"); a string without "/"
   * makes last throw.
   */
  def artifactVersionSplit(version: List[String]): List[Artifact_Version] = {
    version.map(
      version =>
        Artifact_Version(
          version.split("/").dropRight(1).last,
          version.split("/").last
        )
    )
  }

  // returns a fixed single-URL list; the given artifact versions are not used
  def getFileUrlsFrom(ls_artifact_version: List[Artifact_Version]): List[URL] = {
    List(new URL("http://cyrelor.org"))
  }

}
