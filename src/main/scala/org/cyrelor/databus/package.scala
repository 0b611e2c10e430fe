/*
 * Pair types: artifact with version, and version path with file URL.
 */
package org.cyrelor

import java.net.URL

package object databus {

  case class Artifact_Version(
    artifact: String,
    version: String
  )

  case class VersionPath_SingleFileUrl(
    versionPath: String,
    singleFileUrl: URL)

}
