/*
 * Measures how the provenance sources behind each fused fact are spread, for a Spark job that
 * reads pre-fusion dumps. Each JSON line becomes a subject, predicate and, for every object value,
 * the distinct sources that supplied it. getStats classifies every source of every fact with six
 * flags, and getStats2 classifies every fact as a whole with three. Both count rows per flag
 * combination inside one dump. run and run2 then merge the counts from all dumps and print one
 * comma-separated line per combination.
 */
package org.cyrelor.flexifusion.evaluate

import java.io.File

import org.apache.spark.broadcast.Broadcast
import org.apache.spark.sql.{Dataset, SQLContext}
import org.cyrelor.flexifusion.core.utils.{FileSystemUtil, JsonUtil}

import scala.math._

object DistributionAnalyzer {

  case class PreFusionElemObjectsLangs(
                                        subject: String,
                                        predicate: String,
                                        objectsLangs: List[List[String]]
                                      )

  case class SourceCaseCode(source: String, soleSource: Boolean, alteChoice: Boolean,
                            covered: Boolean, strictContained: Boolean,soleValue:Boolean)

  /**
   * The Dataset produced by groupBy(...).count is cast to this type by column name, so every field
   * name here must equal a grouping column, and the field count must be named count to match the
   * column Spark adds.
   */
  case class ReduceSourceCaseCode(source: String, soleSource: Boolean, alteChoice: Boolean,
                                    covered: Boolean, strictContained: Boolean,soleValue:Boolean,count:Long){
    /**
     * Prints as a comma-separated row, so the output of run can be read as CSV without a header.
     */
    override def toString = source+","+soleSource+","+alteChoice+","+covered+","+strictContained+","+soleValue+","+count
  }

  case class SourceCaseCode2( agreement: Boolean,
                           totalAgreement: Boolean, totalDisjoint: Boolean)

  case class ReduceSourceCaseCode2( agreement: Boolean,
                                   totalAgreement: Boolean, totalDisjoint: Boolean,count:Long){
    override def toString = agreement+","+totalAgreement+","+totalDisjoint+","+count
  }

  case class SingleIRI(iri: String)

  def globalIdNamespace = "https://global.cyrelor.org/id/"

  /**
   * Each dump is already grouped by Spark, so several dumps can yield the same flag combination;
   * the driver-side groupBy sums their counts into one row.
   */
  def run(preFusionPath: String)(implicit SQLContext: SQLContext): Unit = {

    val dumps = FileSystemUtil.findContextPreFusionTuple(new File(preFusionPath))

    dumps.flatMap { tuple =>
      getStats(tuple.contextPath, tuple.preFusionPath)

    } //fusedDump => flattened cases
      .groupBy(x => SourceCaseCode(x.source, x.soleSource, x.alteChoice, x.covered, x.strictContained,x.soleValue)) //case => reduced cases with count
      .map {
      y => ReduceSourceCaseCode(
        y._1.source,
        y._1.soleSource,
        y._1.alteChoice,
        y._1.covered,
        y._1.strictContained,
        y._1.soleValue,
        y._2.map(z => z.count).sum
      )
    }.foreach(println)
  }

  def run2(preFusionPath: String)(implicit SQLContext: SQLContext): Unit = {

    val dumps = FileSystemUtil.findContextPreFusionTuple(new File(preFusionPath))

    dumps.flatMap { tuple =>
      getStats2(tuple.contextPath, tuple.preFusionPath)

    } //fusedDump => flattened cases
      .groupBy(x => SourceCaseCode2(x.agreement,x.totalAgreement,x.totalDisjoint)) //case => reduced cases with count
      .map {
      y => ReduceSourceCaseCode2(
        y._1.agreement,
        y._1.totalAgreement,
        y._1.totalDisjoint,
        y._2.map(z => z.count).sum
      )
    }.foreach(println)
  }

  private def getStats2(contextPath: String, preFusionPath: String)
                      (implicit SQLContext: SQLContext): Array[ReduceSourceCaseCode2] = {

    import SQLContext.implicits._
    // The context map is broadcast because resolveSource runs inside executor-side map closures.
    val context: Broadcast[Map[String, String]] =
      SQLContext.sparkContext.broadcast(FileSystemUtil.getContext(contextPath))

    val preFusionDump = readPrefusionDump(preFusionPath, context)

    val distributionCounts = preFusionDump.map(
      preFusionElement => {
        SourceCaseCode2(
          Agreement(preFusionElement.objectsLangs),
          totalAgreement(preFusionElement.objectsLangs),
          totalDisjoint(preFusionElement.objectsLangs)
        )
      }
    )

    val ret = distributionCounts.toDF().groupBy("agreement","totalAgreement","totalDisjoint").count.as[ReduceSourceCaseCode2]
      .collect()

    // Destroying the broadcast is safe only here: collect has already run the lazy job, and
    // destroying it earlier would break the tasks that still read context.value.
    context.destroy()
    ret
  }

  private def getStats(contextPath: String, preFusionPath: String)
                      (implicit SQLContext: SQLContext): Array[ReduceSourceCaseCode] = {

    import SQLContext.implicits._
    val context: Broadcast[Map[String, String]] = SQLContext.sparkContext.broadcast(FileSystemUtil.getContext(contextPath))
    val preFusionDump = readPrefusionDump(preFusionPath, context)

    val distributionCounts = preFusionDump.flatMap(
      preFusionElement => {
        // Each distinct source of the fact is flagged once, so a fact with sources a and b gives
        // two rows; none of the helper calls gets an empty filter, because the source comes from
        // the fact's own lists.
        preFusionElement.objectsLangs.flatten.distinct.map{ lang => {
          SourceCaseCode(
            lang,
            checkSoleSourceCriterion(lang,preFusionElement.objectsLangs),
            checkAlternativeChoices(lang,preFusionElement.objectsLangs),
            coveredSource(lang,preFusionElement.objectsLangs),
            strictlyContainedSource(lang,preFusionElement.objectsLangs),
            SoleValueSource(lang,preFusionElement.objectsLangs)
          )
        }}
      }
    )
    val ret = distributionCounts.toDF().groupBy("source","soleSource","alteChoice","covered","strictContained","soleValue").count.as[ReduceSourceCaseCode]
      .collect()

    context.destroy()
    ret
  }

  def checkSoleSourceCriterion(currentSource: String, objectsLangs: List[List[String]]): Boolean ={
    // True when every object carrying the source has it as the only provenance, e.g. [[a],[a,b]]
    // for a gives max 2, false.
    if(objectsLangs.filter(b=>b.contains(currentSource)).map(c=>c.length).max == 1)
      true
    else false
  }

  def checkAlternativeChoices(currentSource: String, objectsLangs: List[List[String]]): Boolean ={
    // True when at least one object value of the fact lacks this source.
    if(objectsLangs.count(a=> a.contains(currentSource)) < objectsLangs.length )true
    else false
  }

  def coveredSource(currentSource: String, objectsLangs: List[List[String]]): Boolean ={
    // True when the source never backs a value alone; for [[a],[a,b]], a gives min 1, false, while
    // b gives true.
    if(objectsLangs.filter(b=>b.contains(currentSource)).map(c=>c.length).min > 1 )true
    else false
  }

  def strictlyContainedSource(currentSource: String, objectsLangs: List[List[String]]): Boolean ={
    // Object lists are de-duplicated, so a length equal to the fact's distinct-source count means
    // the object holds every source; max(2, …) keeps a single-source fact from ever qualifying,
    // e.g. [[a,b],[a,b]] for a: min 2 equals 2, true.
    if(objectsLangs.filter(b=>b.contains(currentSource)).map(c=>c.length).min == max(2,objectsLangs.flatten.distinct.length) )true
    else false
  }

  def SoleValueSource(currentSource: String, objectsLangs: List[List[String]]): Boolean = {
    // True when at least one object value has this source as its only provenance, the opposite of
    // coveredSource.
    if(objectsLangs.filter(b=>b.contains(currentSource)).map(c=>c.length).min == 1)true
    else false
  }

  def Agreement(objectsLangs: List[List[String]]): Boolean = {
    // Every object has two or more sources but the objects do not all share one source set.
    if (objectsLangs.map(b=>b.length).min >1 && !totalAgreement(objectsLangs)) true
    else false
  }

  def totalAgreement(objectsLangs: List[List[String]]): Boolean = {
    // Each source list is sorted and joined, so [a,b] and [b,a] give the same key; a single
    // distinct key means all objects have the same sources.
    if (objectsLangs.map(b=>b.length).min >1  && objectsLangs.map(_.sorted.mkString).distinct.length == 1) true
    else false
  }

  def totalDisjoint(objectsLangs: List[List[String]]): Boolean = {
    // Every object has exactly one source and at least two sources appear overall, e.g. [[a],[b]]
    // is true and [[a],[a]] is false.
    if (objectsLangs.map(_.length).max == 1 && objectsLangs.flatten.distinct.length > 1) true
    else false
  }

  def readPrefusionDump(preFusionFilePath: String, context: Broadcast[Map[String, String]])
                       (implicit sql: SQLContext): Dataset[PreFusionElemObjectsLangs] = {
    import sql.implicits._
    val dataset: Dataset[String] = sql.read.textFile(preFusionFilePath)
        // Each text line must be one JSON object; a missing key or an unexpected shape makes the
        // casts below throw and fails the job.
        dataset.map(rawPreFusionElement => {
          val root = JsonUtil.fromJson[Map[String, Any]](rawPreFusionElement)

          val subject = root("subject")
            .asInstanceOf[Map[String, Any]]("@id")
            .asInstanceOf[String]

          val predicate = root("predicate")
            .asInstanceOf[Map[String, Any]]("@id")
            .asInstanceOf[String]

          val rawObjects = root("objects").asInstanceOf[List[Map[String, Any]]]

          val objectsLangs = rawObjects.map{ rawObject =>

            rawObject("prov").asInstanceOf[List[Map[String, Any]]].map{ provenance =>

              val id = provenance("src")
                .asInstanceOf[Map[String, Any]]("@id")
                .asInstanceOf[String]
              // The same source can occur in several provenance entries of one object, so the
              // distinct call keeps each source once per object.
              resolveSource(id, context)
            }.distinct
          }
          PreFusionElemObjectsLangs(subject, predicate, objectsLangs)
        })
  }

  def resolveSource(id: String, context: Broadcast[Map[String, String]]): String = {
    // The id needs at least one colon: the part before it is the context key, and only the part
    // after it is checked for a lang parameter.
    val idParts = id.split(":")

    // The leading greedy .* makes the match use the last lang= in that part; for the id x:…lang=de
    // the result is the context value for x followed by _de.
    val langPattern = ".*lang=([a-z]*).*".r
    idParts(1) match {
      case langPattern(lang) => context.value.getOrElse(idParts(0), "unknown") + "_" + lang
      // A prefix that is not in the context resolves to unknown, so sources that are not mapped
      // are counted together.
      case _ => context.value.getOrElse(idParts(0), "unknown")
    }
  }
}
