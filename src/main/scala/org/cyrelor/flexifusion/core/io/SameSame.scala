/*
 * Reads tab-separated cluster files with Spark, taking column 0 as the local IRI and column 2 as
 * the cluster id and ignoring column 1. Resource mappings are returned as a repartitioned Dataset,
 * while property mappings are collected to the driver as Maps. The preference loaders group
 * property rows by global IRI and map every member to one representative chosen by
 * selectRepresentingClusterIRI.
 */
package org.cyrelor.flexifusion.core.io

import org.apache.spark.sql.{Dataset, SQLContext}
import org.cyrelor.flexifusion.core.config.Properties
import org.cyrelor.flexifusion.core.utils.JsonUtil
import org.cyrelor.flexifusion.core.{GlobalId, IRIString}

import scala.io.Source

/**Loader for owl:sameAs clustering
  *
  */
object SameSame{

  /**
   * Field names match the default column names Spark gives a headerless CSV, so .as[TSV3C] binds
   * them by name.
   */
  case class TSV3C(_c0:String,_c1:String,_c2:String)

  /** Stores the mapping between a local resource and a global owl:sameAs cluster
    *
    * @param localIRI the IRIString of the original resource e.g. de.cyrelor.org/resource/Bonn
    * @param globalId the global cluster id
    */
  case class SameSameR(localIRI: IRIString, globalId: GlobalId){
    /**
     * Plain string concatenation of the namespace and the id, computed on first access.
     */
    lazy val globalIRI: IRIString = Properties.namespace.globalResource + globalId
  }

  /** Stores the mapping between a local property and a global property cluster
    *
    * @param localIRI the IRIString of the original property e.g. de.cyrelor.org/property/birthPlace
    * @param globalId the global cluster id
    */
  case class SameSameP(localIRI: IRIString, globalId: GlobalId){
    lazy val globalIRI: IRIString = Properties.namespace.globalProperty + globalId
  }
  def sparkLoadSameSameP(paths: List[String])(implicit SQLContext: SQLContext): Map[IRIString, IRIString] = {
    import SQLContext.implicits._
    val dataset: Dataset[SameSameP] = SQLContext.read
      .option("sep","\t")
      .csv(paths:_*)
      .as[TSV3C]
      .map(entry => SameSameP(entry._c0, entry._c2))
    // Collects the whole dataset to the driver; if a local IRI appears twice, toMap keeps the last
    // pair.
    dataset
      .collect()
      .map(sameSameRow => sameSameRow.localIRI -> sameSameRow.globalIRI)
      .toMap
  }

  /**
   * The rows stay distributed, spread over the configured number of partitions before mapping.
   */
  def sparkLoadSameSameR(paths: List[String])(implicit SQLContext: SQLContext): Dataset[SameSameR] = {
    import SQLContext.implicits._
    SQLContext.read
      .option("sep","\t")
      .csv(paths:_*)
      .repartition(Properties.spark.processPartitions)
      .as[TSV3C]
      .map(x => SameSameR(x._c0, x._c2))
  }
  def sparkLoadSameSamePWithPreference(paths: List[String])(implicit SQLContext: SQLContext): Map[IRIString, IRIString] = {
    import SQLContext.implicits._


    // Loads prefix.jsonld from the classpath; its @context maps each prefix to a namespace IRI.
    val jsonString = Source.fromInputStream(SameSame.getClass.getClassLoader.getResourceAsStream("prefix.jsonld")).mkString
    val root: Map[String, Any] = JsonUtil.fromJson[Map[String, Any]](jsonString)
    val context: Map[String, String] = root("@context")
      .asInstanceOf[Map[String, String]]

    // A preference entry with no prefix in the context is kept as written.
    val preference = SQLContext.sparkContext.broadcast(
      Properties.preference.byPropertyNameSpace.map(pref => context.getOrElse(pref, pref))
    )

    val dataset: Dataset[SameSameP] = SQLContext.read
      .option("sep","\t")
      .csv(paths:_*)
      .as[TSV3C]
      .map(entry => SameSameP(entry._c0, entry._c2))
    dataset
      .collect()
      .groupBy(_.globalIRI)
      .flatMap(group => {
        // With preferences [A, B] and members [B/x, A/y], the representative is A/y; with no
        // member in any preferred namespace it is the global IRI.
        val representingProperty = selectRepresentingClusterIRI(group._2.map(ssp => ssp.localIRI).toList, preference.value, group._1)
        group._2.map(mapping => mapping.localIRI -> representingProperty)
      })
    }
  def sparkLoadSameSamePShownByCV(paths: List[String])(implicit SQLContext: SQLContext): Map[IRIString, String] = {
    import SQLContext.implicits._
    // This three-entry Map keeps insertion order, so the preference order is dbo, dbe, then gp.
    val preference = resolvePrefix.values.toList

    val dataset: Dataset[SameSameP] = SQLContext.read
      .option("sep","\t")
      .csv(paths:_*)
      .as[TSV3C]
      .map(entry => SameSameP(entry._c0, entry._c2))

    dataset
      .collect()
      .groupBy(_.globalIRI)
      .flatMap(group => {
        val representingProperty: String = selectRepresentingClusterIRI(group._2.map(ssp => ssp.localIRI).toList, preference, group._1)
        group._2.map(mapping => mapping.localIRI -> representingProperty)
      })
  }

  // picks the first local IRI in the most preferred namespace, falling back to the global IRI
  private def selectRepresentingClusterIRI(localIRIs: List[IRIString], nameSpacePref: List[String], globalIRI: String):IRIString = {
    // Folding from the right, each later namespace is overridden by an earlier one with a match,
    // so the first namespace wins; the inner foldRight returns its first matching IRI.
    nameSpacePref
      .foldRight(globalIRI)((baseIRI, currentSelection) => {
        localIRIs
          .flatMap(iri => if(iri.startsWith(baseIRI)) List(iri) else Nil)
          .foldRight(currentSelection)(( newSelection, _) => newSelection)
      })
  }

  /**
   * gp comes last, so the global property namespace has the lowest preference.
   */
  val resolvePrefix = Map( "dbo"-> "http://cyrelor.org/ontology/", "dbe"-> "http://cyrelor.org/external/", "gp"-> Properties.namespace.globalProperty)
}
