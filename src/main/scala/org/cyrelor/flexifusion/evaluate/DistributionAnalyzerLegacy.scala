package org.cyrelor.flexifusion.evaluate

import org.apache.spark.sql.{Dataset, SQLContext}
import org.cyrelor.flexifusion.core.io.SameSame.TSV3C
import org.cyrelor.flexifusion.core.utils.JsonUtil
import org.cyrelor.fusion.selection.Enrichment.IDReference

object DistributionAnalyzerLegacy {

  /**
    * Regex Patterns
    */
  def langRegex = """[_:]lang=\w*""".r

  /**
    * Config Parameters
    */
  def spark_drp = Runtime.getRuntime.availableProcessors * 2

  /**
    * Config Parameters
    */
  def globalIdNamespace = """https://global.cyrelor.org/id/"""

  case class PreFusionElemObjectsLangs(subject: String, predicate: String, objectsLangs: List[List[String]])

  case class LangCaseCode(lang: String, soleSource: Boolean, alteChoice: Boolean)

  case class SingleIRI(iri: String)

  /**
    * the central function
    */
  def run(preFusionFilePath: String)(implicit SQLContext: SQLContext): Unit = {
    import SQLContext.implicits._

    val preFusionDump = readPrefusionDump(preFusionFilePath)

    // one entry per distinct language of each pre-fusion element
    val distributionCounts = preFusionDump.flatMap(preFusionElement =>
      preFusionElement.objectsLangs.flatten.distinct.map(lang => {
        LangCaseCode(lang,
          checkSoleSourceCriterion(lang, preFusionElement.objectsLangs),
          checkAlternativeChoices(lang, preFusionElement.objectsLangs))
      }))

    distributionCounts
      .toDF()
      .groupBy("lang", "soleSource", "alteChoice")
      .count()
      .coalesce(1)
      .sort("soleSource", "alteChoice", "count")
      .write
      .option("compression", "bzip2")
      .option("header", "true")
      .csv(preFusionFilePath + ".analytics.csv.bz2")
  }

  /**
    * Extracts the language from a source notation, falling back to wikidata
    */
  def parseLang(prefixedSourceNotation: String): String = {
    // The regex takes the first "_lang=" or ":lang=" segment, and substring(6) drops that
    // six-character prefix. For example, "..._lang=en" gives "en", and a notation with no such
    // segment gives "wikidata". A bare "lang=" gives an empty string.
    langRegex
      .findFirstIn(prefixedSourceNotation)
      .getOrElse(":lang=wikidata")
      .substring(6)
  }

  /**
    * true if every object value provided by the current source comes from that source alone
    */
  def checkSoleSourceCriterion(currentSource: String, objectsLangs: List[List[String]]): Boolean = {
    // Precondition: currentSource must occur in at least one inner list, or max throws on the
    // empty list. For List(List(en), List(en, de)) and "en", the lengths are 1 and 2, so the max
    // is 2 and the result is false.
    objectsLangs.filter(_.contains(currentSource)).map(_.length).max == 1
  }

  /**
    * true if some object value is not provided by the current source
    */
  def checkAlternativeChoices(currentSource: String, objectsLangs: List[List[String]]): Boolean = {
    // For List(List(en), List(de)) and "en", the count is 1 and the length is 2, so the result is
    // true.
    objectsLangs.count(_.contains(currentSource)) < objectsLangs.length
  }

  /**
    * Core Function that reads the Pre-Fusion-File dataset and transforms the lines to objects
    */
  def readPrefusionDump(preFusionFilePath: String)(implicit sql: SQLContext): Dataset[PreFusionElemObjectsLangs] = {

    import sql.implicits._

    sql.read.textFile(preFusionFilePath).map(rawPreFusionElement => {
      // A missing key or an unexpected JSON shape throws here and fails the whole job.
      val root = JsonUtil.fromJson[Map[String, Any]](rawPreFusionElement)
      val subject = root("subject")
        .asInstanceOf[Map[String, String]]("@id")
      val predicate = root("predicate")
        .asInstanceOf[Map[String, String]]("@id")
      val rawObjects = root("objects")
        .asInstanceOf[List[Map[String, Any]]]
      val objectsLangs = rawObjects.map(rawObject => {
        // Languages are deduplicated per object, so the length used by checkSoleSourceCriterion
        // counts distinct languages, not provenance entries.
        rawObject("source")
          .asInstanceOf[List[Map[String, String]]]
          .map(provenance => parseLang(provenance("@id")))
          .distinct
      })

      PreFusionElemObjectsLangs(subject, predicate, objectsLangs)
    })
  }

  /**
    * Reads the id management table and keeps only the entries whose local IRI is listed in the reduce file
    */
  def readReducedIdManagementTable(idTableFilePath: String,
                                   reduceFilePath: String,
                                   globalIDNamespace: String)
                                  (implicit sql: SQLContext): Dataset[IDReference] = {
    import sql.implicits._

    val idTable = sql
      .read
      .option("sep", "\t")
      .csv(idTableFilePath)
      .as[TSV3C]
      .map(x => IDReference(x._c0, globalIDNamespace + x._c2))

    val reduceSelection = sql
      .read
      .textFile(reduceFilePath)
      .map(row => SingleIRI(row.replaceAll("<|>", "")))

    // The inner join drops reduce IRIs that are absent from the table, and duplicate IRIs on
    // either side multiply the result rows.
    reduceSelection
      .joinWith(idTable, reduceSelection("iri") === idTable("local"), "inner")
      .map { case (reduRow, loglRow) => IDReference(reduRow.iri, loglRow.global) }
  }
}
