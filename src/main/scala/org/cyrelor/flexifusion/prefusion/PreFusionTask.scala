package org.cyrelor.flexifusion.prefusion

import java.io.{File, FileWriter}
import java.net.{URLDecoder, URLEncoder}
import java.nio.file.Paths

import org.apache.spark.broadcast.Broadcast
import org.apache.spark.sql.{Dataset, SQLContext}
import org.cyrelor.flexifusion.core.config.Properties._
import org.cyrelor.flexifusion.core.io.SameSame._
import org.cyrelor.flexifusion.core.utils.HashSumUtil.sha256Hash
import org.cyrelor.flexifusion.core.utils.JsonUtil._
import org.cyrelor.flexifusion.core.utils.{FileSystemUtil, ProvenanceUtil}
import org.cyrelor.fusion.selection.Enrichment._

import scala.io.Codec
import scala.util.control.Breaks._

/**
  * This creates the prefusion process and output
  *
  */
object PreFusionTask{

  case class S_O_Provenance(subIRI: String, objValue: String, objLang: Option[String], objDataType: Option[String], provSubIRI: Option[String], provPreIRI: Option[String], provObjValue: Option[String], provObjLang: Option[String], provObjDataType: Option[String])
  case class S_O_FID_Provenance(subIRI: String, objValue: String, objLang: Option[String], objDataType: Option[String], provSubIRI: Option[String], provPreIRI: Option[String], provObjValue: Option[String], provObjLang: Option[String], provObjDataType: Option[String], fID: Int)
  case class O_FID_Provenance(objValue: String, objLang: Option[String], objDataType: Option[String], provSubIRI: Option[String], provPreIRI: Option[String], provObjValue: Option[String], provObjLang: Option[String], provObjDataType: Option[String], fID: Int)
  case class O_Tuple(objValue: String, objLang: Option[String], objDataType: Option[String])
  case class PreFusionElement(subjIri: String, predIri: String, values: List[O_FID_Provenance], meta: Option[String])

  /**
    * the entry point of the pre-fusion step
    *
    * @param baseDirectory      the base directory with the files per property
    * @param mapPropToFileName  a map with properties (keys) and a shortened string names that should be used for the subdirectory (values)
    * @param targetDirectory    the output directory. the results will be partitioned by properties
    * @param whiteList          a list of shortened properties (e.g. dbo:birthDate) that should be considered exclusively
    */
  def run(baseDirectory: File,
          mapPropToFileName: Map[IRIString, String],
          targetDirectory: File,
          whiteList: List[String])(implicit SQLContext: SQLContext): Unit = {
    import SQLContext.sparkContext
    import SQLContext.implicits._
    // Subdirectories with the same encoded property value are merged into one property with all
    // their paths.
    FileSystemUtil.manualPartitionDiscovery(baseDirectory,"preIRI")
      .toList
      .groupBy(_.encodedValue) // (encodedProperty, List[SubDirEncodedValueTuple])
      .map(x => (
        URLDecoder.decode(x._1, Codec.UTF8.toString()),
        x._2.map(
          y => Paths.get (baseDirectory.getAbsolutePath).relativize (Paths.get (y.path) ).toString)) ) // get only the last part of the name (name of the sub dir)
      .foreach(x => {
        breakable {
          // The white list is matched against this shortened form, e.g. the dbo namespace plus
          // "birthDate" becomes "dbo:birthDate".
          val shownProperty = mapPropToFileName.getOrElse(x._1, x._1)
            .replace(resolvePrefix("dbo"), "dbo:")
            .replace(resolvePrefix("dbe"),"dbe:")
            .replace(resolvePrefix("gp"),"gp:")
          // break() leaves only this property's breakable block, acting as a continue. An empty
          // white list lets every property through.
          if (whiteList.nonEmpty && !whiteList.contains(shownProperty) ) break()
          // The name is URL-encoded, so "dbo:birthDate" gives
          // "prefusion_dbo%3AbirthDate.jsonld.bz2".
          val sinkFile = new File(targetDirectory, "prefusion_" + URLEncoder.encode(shownProperty, Codec.UTF8.toString()) + ".jsonld.bz2")
          val metaData = new ProvenanceUtil.ProvData(x._2, shownProperty)
          // Spark writes a directory under this name; once it holds Spark's _SUCCESS marker and the
          // context file is written, the property counts as done and reruns skip it.
          if(new File(sinkFile, "_SUCCESS").exists() && new File(targetDirectory, metaData.contextIRI).exists()){
            println("skipping " + x._1)
          } else {
            println("processing " + x._1 + " (alias " + shownProperty + ") with " + x._2.size + " source datasets")
            val distributedLDContext: Broadcast[String] = sparkContext.broadcast(metaData.contextIRI)
            val distributedSourceList: Broadcast[List[String]] = sparkContext.broadcast(metaData.provenanceLinks)
            val distributedPropertyIRI: Broadcast[IRIString] = sparkContext.broadcast(x._1)
            processProperty(baseDirectory.getAbsolutePath, x._2, distributedLDContext, distributedSourceList, distributedPropertyIRI)
              .repartition(spark.writePartitions)
              .write
              .mode("overwrite")
              .option("compression", "bzip2")
              .text(sinkFile.getAbsolutePath)
            // The context file is named by the context IRI and written next to the data output.
            val contextWriter = new FileWriter(new File(targetDirectory, metaData.contextIRI))
            contextWriter.write(generateContext(metaData.contextDefinition))
            contextWriter.flush()
            contextWriter.close()
            // The broadcasts are only released after the write action has finished with them.
            distributedLDContext.destroy()
            distributedSourceList.destroy()
            distributedPropertyIRI.destroy()
          }
        }
      })
  }

  /**
    *
    * @param prefixes any prefixes that are used in the property, subject and object IRIs/values
    */
  def generateContext(prefixes: Map[String, String]): String = {
    // Prefixes are added after @base and @vocab, so a prefix with either key replaces it.
    toJson(Map(
      "@context" -> (Map(
        "@base" -> namespace.provenance.contextBase,
        "@vocab" -> namespace.provenance.contextVocab
      ) ++ prefixes)
    ))
  }

  def processProperty(baseDirectory: String, subFiles: List[String], distributedLDContext: Broadcast[String], distributedSourceList: Broadcast[List[String]], distributedPropertyIRI: Broadcast[IRIString])(implicit SQLContext: SQLContext): Dataset[String] = {
    import SQLContext.implicits._

    sparkRead(baseDirectory, subFiles)
      .groupByKey(_.subIRI)
      .mapGroups {(subIRI, group) =>
        // meta is always None here.
        toPreFusionJSONObject(PreFusionElement(subIRI,
          distributedPropertyIRI.value,
          // we aggregate here all those attributes that are defined by the groupy by key, namely predicate, subject and metadata
          // the rest is just put into the O_FID_Provenance case class
          group.map(x => O_FID_Provenance(x.objValue, x.objLang, x.objDataType, x.provSubIRI, x.provPreIRI, x.provObjValue, x.provObjLang, x.provObjDataType, x.fID)).toList,
          None
        ), distributedSourceList, distributedLDContext
        )}
  }

  /**
    * This function builds the output json objects
    *
    * @param preFusionElement    case class that combines the values that go together into a json object
    * @param prefixedSourceList  the source links, indexed by file id
    * @param jsonLDContextIRI    the IRI of the JSON-LD context
    * @return                    String in json format (the output)
    */
  def toPreFusionJSONObject(preFusionElement:PreFusionElement, prefixedSourceList: Broadcast[List[String]], jsonLDContextIRI: Broadcast[String]): String ={
    // The id is the hash of the JSON array [subject, predicate], so it stays the same for that
    // pair across runs and sources.
    val json = Map(
      "@id" -> sha256Hash(toJson(List(preFusionElement.subjIri, preFusionElement.predIri))),
      "subject" -> Map("@id" -> preFusionElement.subjIri),
      "predicate" -> Map("@id" -> preFusionElement.predIri),
      "@context" -> jsonLDContextIRI.value,
      "objects" -> toProvenanceObject(preFusionElement.values, prefixedSourceList))
    toJson(json)
  }

  /** This function creates a list of all unique objects with their provenance
    *
    * @param objects             list of O_FID_Provenance case class objects
    * @param prefixedSourceList  the source links, indexed by file id
    * @return                    a generalised map per unique object for Json Formatting
    */
  def toProvenanceObject(objects: List[O_FID_Provenance], prefixedSourceList: Broadcast[List[String]]): List[Map[String, AnyRef]] = {
    // Objects are grouped by value, language and datatype, so the same text with another language
    // stays separate; each source row adds one "prov" entry.
    objects
      .groupBy(o => O_Tuple(o.objValue, o.objLang, o.objDataType))
      .map(group =>
        Map("object" ->
          mapObjectFields(group._1),
          "prov"  -> group._2.map(sourceProvenance => {
            val s_prov: Map[String, Map[String, String]] = if(sourceProvenance.provSubIRI.isDefined) Map("s_prov"  -> Map("@id" -> sourceProvenance.provSubIRI.get)) else Map()
            val p_prov: Map[String, Map[String, String]] = if(sourceProvenance.provPreIRI.isDefined) Map("p_prov"  -> Map("@id" -> sourceProvenance.provPreIRI.get)) else Map()
            val o_prov: Map[String, Map[String, String]] =
              // Provenance objects are linked only when they carry no datatype; a typed provenance
              // literal is left out of the output.
              if (sourceProvenance.provObjDataType.isEmpty && sourceProvenance.provObjValue.isDefined) Map("o_prov"  -> Map("@id" -> sourceProvenance.provObjValue.get))
              else Map()

            // fID picks the source link by position, so an fID beyond the end of the broadcast
            // list throws.
            Map("src"  -> Map("@id" -> prefixedSourceList.value(sourceProvenance.fID))) ++ s_prov ++ p_prov ++ o_prov

          })
        ))
      .toList
  }

  /** Builds the json format for object and datatype or language
    *
    * @param parts an object value tuple with type or language, if any
    * @return
    */
  def mapObjectFields(parts: O_Tuple): Map[String,String] ={
    // A language tag wins over a datatype, and a value with neither is written as an IRI
    // reference.
    if(parts.objLang.isDefined) {
      Map("@value" -> parts.objValue, "@language" -> parts.objLang.get)
    } else if (parts.objDataType.isDefined) {
      Map("@value" -> parts.objValue, "@type" -> parts.objDataType.get)
    } else {
      Map("@id" -> parts.objValue)
    }
  }

  private def sparkRead(baseDirectory: String,
                        subFiles: List[String])(implicit sql: SQLContext): Dataset[S_O_FID_Provenance] = {
    import sql.implicits._
    // Each file's position in subFiles becomes its fID, which later indexes the source list, so
    // that list must be in the same order as subFiles. distinct() only drops rows equal in every
    // field including fID, so the same triple from two files is kept once per file.
    subFiles
      .zipWithIndex
      .map(_.swap)
      .toMap
      .foldRight(
        sql.sparkSession.emptyDataset[S_O_FID_Provenance]
          .repartition(spark.processPartitions, $"subIRI")) { (index_file, dataset) =>
      // Each file is partitioned by subject before the union, and the result is partitioned again
      // after distinct so groupByKey sees co-located subjects.
      sql.read.orc(baseDirectory + "/" + index_file._2)
        .repartition(spark.processPartitions, $"subIRI")
        .as[S_O_Provenance]
        .map(x => S_O_FID_Provenance(x.subIRI, x.objValue, x.objLang, x.objDataType, x.provSubIRI, x.provPreIRI, x.provObjValue, x.provObjLang, x.provObjDataType, index_file._1)
        ).union(dataset)
    }.distinct().repartition(spark.processPartitions, $"subIRI")

  }
}
