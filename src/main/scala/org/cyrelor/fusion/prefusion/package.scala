/*
 * Defines the pre-fusion record types and the helpers that pick, hash and load triple files into
 * Spark. getSelectedFiles turns each selection pattern into a version directory, using findFiles
 * when the version is {LATEST}, and lists the matching file paths. loadSingleFiles or
 * loadIhashSingleFiles then read those paths under a base folder and tag each row with the file's
 * list position as its source id. genIHash and generateRdfPrefix derive short identifiers.
 */
package org.cyrelor.fusion

import java.io.File
import java.math.BigInteger
import java.security.MessageDigest

import org.apache.spark.sql.{Dataset, SQLContext}
import org.apache.tools.ant.DirectoryScanner
import org.cyrelor.flexifusion.core.{IhashInputRow, InputRow}

package object prefusion {

  // PRE FUSION
  case class PreFusionObject(id: String, context: String, subject: String, predicate: String, values: List[PreFusionValue])

  case class PreFusionValue(value: String, provenance: SourceProvenance)

  case class SourceProvenance(sourceId: Long, iHash: String)

  // Helper


  object FusionFunction extends Enumeration {
    val NONE, UNION, PREFERENCED, MAJORITY, UNKNOWN = Value

    /**
     * Matching ignores case, and a name matching no value gives UNKNOWN.
     */
    def withNameWithDefault(name: String): Value = values.find(_.toString.toLowerCase() == name.toLowerCase()).getOrElse(UNKNOWN)

  }

  def genIHash(iri: String): String = {
    // Zero-padding to 64 hex digits keeps leading zero bytes, so the first five characters are
    // stable; distinct IRIs can still share them.
    String.format("%064x", new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(iri.getBytes("UTF-8")))).substring(0, 5)
  }

  def findFiles(baseDir: String, patterns: List[String]): List[String] = {
    val scanner = new DirectoryScanner();
    scanner.setBasedir(baseDir);
    scanner.setIncludes(patterns.toArray);
    scanner.setCaseSensitive(false);
    scanner.setFollowSymlinks(false);
    // Included paths come back relative to baseDir, matched case-insensitively and without
    // following symlinks.
    scanner.scan();
    return scanner.getIncludedFiles.toList
  }

  def findFiles(baseDir: String, pattern: String): List[String] = {
    findFiles(baseDir, List(pattern))
  }

  def generateRdfPrefix(dataidProvenancePrefix: String, iriList: List[String]) : Map[String, String] = {
    var prefixCount = -1
    // The prefix is the text before the first '#'. Numbers follow first appearance:
    // ["a#x","b#y","a#z"] with "p" gives a->p0, b->p1.
    iriList.map(iri => iri.split("#").head).distinct.map(prefix => {
      prefixCount += 1;
      prefix -> (dataidProvenancePrefix + prefixCount)
    }).toMap
  }

  def loadSingleFiles(superFolder: String, singleFiles: List[String], repartitionNumber: Integer)(implicit sql: SQLContext): Dataset[InputRow] = {

    // The source id is each file's index in singleFiles, so reordering the list changes the ids.
    val singleFilesWithId = singleFiles.zipWithIndex.map(_.swap).toMap
    val session = sql.sparkSession
    import sql.implicits._
    // distinct drops repeated rows only within a source, since the source id is part of each row.
    singleFilesWithId.foldRight(session.emptyDataset[InputRow])((indexFile, dataset) => {
      sql.read.textFile(superFolder + "/" + indexFile._2).map(nTripleRowString => {
        // With limit 3, the object keeps its inner spaces and trailing text. The class [<|>] also
        // strips '|' characters.
        val tripleParts = nTripleRowString.split(" ", 3)
        InputRow(
          tripleParts(0).replaceAll("[<|>]", ""),
          tripleParts(1).replaceAll("[<|>]", ""),
          tripleParts(2),
          indexFile._1)
      }).union(dataset)
    }).distinct().repartition(repartitionNumber)
  }

  def loadIhashSingleFiles(superFolder: String, singleFiles: List[String], repartitionNumber: Integer)(implicit sql: SQLContext): Dataset[IhashInputRow] = {

    val singleFilesWithId = singleFiles.zipWithIndex.map(_.swap).toMap
    val session = sql.sparkSession
    import sql.implicits._
    singleFilesWithId.foldRight(session.emptyDataset[IhashInputRow])((indexFile, dataset) => {
      sql.read.textFile(superFolder + "/" + indexFile._2).map(nTripleRowString => {
        // The leading field is the iHash, kept as is.
        val tripleParts = nTripleRowString.split(" ", 4)
        IhashInputRow(
          tripleParts(0),
          tripleParts(1).replaceAll("[<|>]", ""),
          tripleParts(2).replaceAll("[<|>]", ""),
          tripleParts(3),
          indexFile._1)
      }).union(dataset)
    })
      .distinct()
      .repartition(repartitionNumber)
  }

  def resolveVersionPlaceholder(pattern: String, localRepo : String): String = {
    // For "x/g/a/{LATEST}/f.nt", artifact is "x/g/a" and hasVersion is "{LATEST}".
    val artifact = pattern.split("/").dropRight(2).takeRight(3).mkString("/")
    val hasVersion = pattern.split("/").dropRight(1).last
    if ("{LATEST}".equals(hasVersion)) {
      // Each file's parent directory name counts as a version, and the greatest by string order
      // wins.
      val latest = findFiles(localRepo, "**/" + artifact + "/").map(file => file.split("/").dropRight(1).last).distinct.max
      s"$artifact/$latest"
    } else artifact + "/" + hasVersion
  }

  def getSelectedFiles(baseDir: String, selection: List[String]): List[String] = {
    selection.flatMap(fullpattern => {
      val version = resolveVersionPlaceholder(fullpattern, baseDir)
      // The pattern has to match a whole file name; a missing version directory selects nothing.
      val filePattern = fullpattern.split("/").last.r
      val fileNames = Option(new File(baseDir+"/"+version).listFiles()).getOrElse(Array.empty[File]).map(_.getName)
      // Paths are sorted within each pattern, and repeats across patterns are dropped.
      fileNames.filter(filePattern.pattern.matcher(_).matches).map(fileName => version + "/" + fileName).toList.sorted
    }).distinct
  }
}
