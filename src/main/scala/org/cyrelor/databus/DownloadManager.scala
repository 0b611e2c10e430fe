/*
 * Downloads each file URL to a path under the repository root, skipping targets that already exist
 * or resolve outside that root, then prints how many were fetched. downloadURLs builds each
 * target, isWithin checks containment, and downloadFileFromURL copies the URL into the file
 * through scala.sys.process.
 */
package org.cyrelor.databus

import java.util.Calendar

import better.files.File
import scala.language.postfixOps
import scala.sys.process._

object DownloadManager {

  def downloadURLs(ls_version_url: List[VersionPath_SingleFileUrl], repoDirectory: File): Unit = {
    var c_down = 0
    ls_version_url.foreach { version_url =>
      // getFile keeps any query string as part of the file name; its leading "/" is dropped so the
      // target lies below the version path.
      val target = repoDirectory / version_url.versionPath / version_url.singleFileUrl.getFile.stripPrefix("/")
      // A path with ".." segments can normalize to a place above repoDirectory; such entries are
      // reported and not counted.
      if (!isWithin(repoDirectory, target)) {
        System.err.println(
          s"[WARN] | ${Calendar.getInstance().getTime} | skipping : ${version_url.singleFileUrl} resolves outside of ${repoDirectory.path}")
      } else if (downloadFileFromURL(version_url.singleFileUrl, target)) c_down += 1
    }
    println(toConclusion(s"downloaded: $c_down/${ls_version_url.length}"))
  }

  private def isWithin(base: File, target: File): Boolean = {
    val basePath = base.path.toAbsolutePath.normalize
    target.path.toAbsolutePath.normalize.startsWith(basePath)
  }

  def downloadFileFromURL(url: java.net.URL, file: File): Boolean = {
    if (!file.exists) {
      System.err.println(
        s"[INFO] | ${Calendar.getInstance().getTime} | download : ${file.path.getFileName}")
      file.parent.createDirectories()
      // Blocks until the URL's content has been written to the file.
      url #> file.toJava !!

      true
    } else {
      System.err.println(
        s"[INFO] | ${Calendar.getInstance().getTime} | skipping : ${file.path.getFileName}"
      )

      false
    }
  }

  def toConclusion(text: String): String = {
    var conclusion: StringBuilder = new StringBuilder()
    conclusion.append("#")
    // Lines are joined with no newline between them, e.g. "a\nb" gives "## a# b#".
    text.split("\n").toSeq.map(line => conclusion.append(s"# $line"))
    conclusion.append("#")

    conclusion.toString
  }
}
