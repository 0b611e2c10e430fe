package org.cyrelor.flexifusion.launcher

import java.io.File
import java.net.{URLDecoder, URLEncoder}
import java.nio.charset.StandardCharsets
import java.nio.file.{Files, Paths}

import org.apache.commons.io.FileUtils
import org.apache.spark.sql.{Dataset, SQLContext, SparkSession}
import org.cyrelor.flexifusion.core.config.Properties
import org.cyrelor.flexifusion.core.utils.{HashSumUtil, JsonUtil}
import org.slf4j.LoggerFactory

import scala.collection.JavaConversions._
import scala.reflect.io.Path

/**
  * Merges the preFusion files of several directories, grouped by property.
  *
  */
object PreFusionMerge {
  final private val repartitionSize = Runtime.getRuntime.availableProcessors() * 2 // magic number
  private val log = LoggerFactory.getLogger(getClass)

  /**
    * Object value with the option of language or Type.
    *
    * @param value   json-ld: @value
    * @param lang    json-ld: @language
    * @param rdfType json-ld: @type
    */
  case class ObjectWrapper(
                            value: String
                            , lang: Option[String]
                            , rdfType: Option[String]
                          ) {

    /**
     * Equality compares value, language and type; equal wrappers share the hashCode below, so
     * groupBy in + joins exactly the equal objects.
     */
    override def equals(obj: Any): Boolean = {
      obj match {
        case other: ObjectWrapper => (other.value, other.lang, other.rdfType) == (value, lang, rdfType)
        case _ => false
      }
    }

    /**
     * For value "x" with language "en" this hashes the string "x en".
     */
    override def hashCode(): Int = (List(value) ++ lang ++ rdfType).mkString(" ").hashCode()

    def toMap: Map[String, String] = {
      // Language takes precedence over type, and with neither the value is written as an IRI.
      if (lang.isDefined) {
        Map("@value" -> value, "@language" -> lang.get)
      } else if (rdfType.isDefined) {
        Map("@value" -> value, "@type" -> rdfType.get)
      } else {
        Map("@id" -> value)
      }
    }
  }

  /**
    * @param source         Page from which the statement was extracted (mandatory)
    * @param localSubject   Source subject is different to global subject
    * @param localProperty  Source property is different to global property
    * @param localObject    Source object is different to global object
    */
  case class ObjectProvenance(
                               source: String
                               , localSubject: Option[String]
                               , localProperty: Option[String]
                               , localObject: Option[ObjectWrapper]
                             ) {
    /**
     * Only the provenance keys that are present are emitted, and src is always included.
     */
    def toMap: Map[String, Map[String, String]] = {
      (localSubject match {
        case None => Map()
        case Some(subjectIri) => Map("s_prov" -> Map("@id" -> subjectIri))
      }) ++
        (localProperty match {
          case None => Map()
          case Some(propertyIri) => Map("p_prov" -> Map("@id" -> propertyIri))
        }) ++
        (localObject match {
          case None => Map()
          case Some(objectWrapp) => Map("o_prov" -> objectWrapp.toMap)
        }) ++
        Map("src" -> Map("@id" -> source))
    }
  }

  /**
    * @param globalObject     Object value that was extracted
    * @param objectProvenance Provenance of the extracted Object value
    */
  case class ObjectDistribution(
                                 globalObject: ObjectWrapper
                                 , objectProvenance: List[ObjectProvenance]
                               ) {
    def toMap: Map[String, Object] = {
      Map(
        "object" -> globalObject.toMap,
        "prov" -> objectProvenance.map(_.toMap)
      )
    }
  }

  /**
    * @param subjectIri          DBpedia (global) subject to which the statement belongs to
    * @param propertyIri         DBpedia (global) property of the statement
    * @param objectDistributions Distribution of all extracted Objects (local and global) with Provenance
    */
  case class PreFusionElement(
                               subjectIri: String
                               , propertyIri: String
                               , objectDistributions: List[ObjectDistribution]
                               , meta: Option[String]
                             ) {
    def toJson(contextIri: String): String = {
      JsonUtil.toJson(Map(
        "@id" -> HashSumUtil.sha256Hash(JsonUtil.toJson(List(subjectIri, propertyIri))),
        "subject" -> Map("@id" -> subjectIri),
        "predicate" -> Map("@id" -> propertyIri),
        "@context" -> contextIri,
        "objects" -> objectDistributions.map(_.toMap)
      ))
    }

    /**
     * Keeps this element's subject, property and meta, and joins distributions with equal global
     * objects by concatenating their provenance lists. Distribution order is not kept, because it
     * comes from a Map.
     */
    def +(preFusionElement: PreFusionElement): PreFusionElement = {
      PreFusionElement(subjectIri, propertyIri, (objectDistributions ++ preFusionElement.objectDistributions)
        .groupBy(_.globalObject)
        .map(group => ObjectDistribution(group._1, group._2.flatMap(_.objectProvenance)))
        .toList,
        meta
      )
    }
  }

  case class ContextPreFusionTuple(
                                    propertyIri: String = ""
                                    , contextPath: String
                                    , preFusionPath: String
                                  ) {
    override def toString(): String = {
      s"""[CLASS] ${getClass.getName}
				 |\t- propertyIri: $propertyIri
				 |\t- contextPath: $contextPath
				 |\t- preFusionPath: $preFusionPath""".stripMargin
    }
  }

  /**
    * @param args target - the target directory for the merged prefusion files, preFusionDumpDir1 - ...
    */
  def main(args: Array[String]): Unit = {

    if (args.size < 2) {
      println("1 := target\n2+ := list of PreFusion dirs");
      System.exit(1);
    }

    val target: String = args.head
    val preFusionDumpDirs: Array[String] = args.drop(1)
    // The existence check below aborts when the old target could not be removed.
    FileUtils.deleteDirectory(new File(target));

    if (new File(target).exists()) {
      println(s"target: exists $target")
      System.exit(1)
    }

    val spark = SparkSession
      .builder()
      .master("local[*]")
      .appName("Pre-Fusion-Merge")
      .getOrCreate()

    implicit val sql: SQLContext = spark.sqlContext
    spark.sparkContext.setLogLevel("WARN")

    preFusionDumpDirs
      .flatMap(preFusionDumpDir => {
        findContextPreFusionTuple(new File(preFusionDumpDir))
      })
      .groupBy(_.propertyIri)
      .foreach { group =>
        println(s"using context for property ${group._1}")
        group._2.foreach(cppt => {
          println(s"using context file ${cppt.contextPath}")
        })
        // Every tuple in a group has the same propertyIri, so head stands for the whole group.
        val contextFileName = s"prefusion_${URLEncoder.encode(group._2.head.propertyIri, StandardCharsets.UTF_8.toString)}_context.jsonld"
        val prefusionFileName = s"prefusion_${URLEncoder.encode(group._2.head.propertyIri, StandardCharsets.UTF_8.toString)}.jsonld.bz2"

        val cppts = group._2.toArray
        val prefixOffsets: List[Int] = 0 :: cppts.map(cppt => {
          val jsonDump = Files.readAllLines(Paths.get(cppt.contextPath)).mkString
          val root = JsonUtil.fromJson[Map[String, Object]](jsonDump)

          root("@context").asInstanceOf[Map[String, String]]
            .keys
            .count(_.startsWith(Properties.namespace.provenance.dataIdProvenancePrefix))
        }).toList
        val prefixBase = Properties.namespace.provenance.dataIdProvenancePrefix
        val newContext = JsonUtil.toJson(Map("@context" ->
          (cppts.zipWithIndex.flatMap(cpptWithIndex => {
            // Offset for file i is the sum of the first i+1 entries, i.e. the prefix count of all
            // earlier files. With counts 3 and 2 the list is 0,3,2, so file 0 keeps its numbers
            // and file 1 shifts by 3 (label 2 becomes 5). sparkRead builds the same list from the
            // same array order, so sources and context stay aligned.
            val offset = prefixOffsets.take(cpptWithIndex._2 + 1).sum
            val jsonDump = Files.readAllLines(Paths.get(cpptWithIndex._1.contextPath)).mkString
            val root = JsonUtil.fromJson[Map[String, Object]](jsonDump)

            root("@context").asInstanceOf[Map[String, String]]
              .filter(x => x._1.startsWith(prefixBase))
              .map(x => (prefixBase + (offset + x._1.replace(prefixBase, "").toInt), x._2))
          }).toMap ++ Map(
            "@base" -> Properties.namespace.provenance.contextBase
            , "@vocab" -> Properties.namespace.provenance.contextVocab
          )
          )
        ))

        new File(s"$target/").mkdirs()
        Files.write(Paths.get(s"$target/$contextFileName"), newContext.getBytes(StandardCharsets.UTF_8))

        // The output references the context by its bare file name, which was written into target
        // just above. Spark's text writer creates a directory under that name.
        fuseType(group._1, cppts, contextFileName)
          .write.option("compression", "bzip2").text(new File(target, prefusionFileName).getAbsolutePath)
      }
  }

  /**
    * Fuses all available statements of one property by subject.
    *
    * @param propertyIRI IRI of the property
    * @param cppts       All available prefusion files with context for this property
    * @return fused
    */
  def fuseType(
                propertyIRI: String
                , cppts: Array[ContextPreFusionTuple]
                , contextIri: String
              )(implicit sql: SQLContext): Dataset[String] = {
    import sql.implicits._

    sparkRead(cppts)
      .groupByKey(_.subjectIri)
      .mapGroups((_, group) => group.reduce(_ + _))
      .map(_.toJson(contextIri))
  }

  /**
    * Reads the preFusion files and converts them into a Dataset
    *
    * @param cppts prefusion data
    * @return PreFusionElement DataSet
    */
  def sparkRead(
                 cppts: Array[ContextPreFusionTuple]
               )(implicit sql: SQLContext): Dataset[PreFusionElement] = {
    import sql.implicits._

    val prefixOffsets: List[Int] = 0 :: cppts.map(cppt => {
      val jsonDump = Files.readAllLines(Paths.get(cppt.contextPath)).mkString
      val root = JsonUtil.fromJson[Map[String, Object]](jsonDump)

      root("@context").asInstanceOf[Map[String, String]]
        .keys
        .count(_.startsWith(Properties.namespace.provenance.dataIdProvenancePrefix))
    }).toList

    (cppts.zipWithIndex.toList)
      .foldRight(
        sql.sparkSession
          .emptyDataset[PreFusionElement]
          .repartition($"subjectIri")
      )((cppt, dataset) => {
        val prefixOffset = prefixOffsets.take(cppt._2 + 1).sum
        sql.read.textFile(cppt._1.preFusionPath)
          .map(jsonDump => {
            val root = JsonUtil.fromJson[Map[String, Object]](jsonDump)
            val subject = root("subject").asInstanceOf[Map[String, String]]("@id")
            val predicate = root("predicate").asInstanceOf[Map[String, String]]("@id")
            val objectDistributions: List[ObjectDistribution] = root("objects").asInstanceOf[List[Map[String, Object]]]
              .map(objectDump => {
                val globalObject = {
                  val (objValue, objLang, objType) = getObj(objectDump("object").asInstanceOf[Map[String, String]])
                  // A global object without @value or @id throws here, whereas a provenance object
                  // without a value becomes None below.
                  ObjectWrapper(objValue.get, objLang, objType)
                }

                val objectProvenance = objectDump("prov").asInstanceOf[List[Map[String, Object]]]
                  .map(_prov => {
                    ObjectProvenance(
                      unifySourceId(_prov("src").asInstanceOf[Map[String, String]]("@id"), prefixOffset),
                      _prov.get("s_prov") match {
                        case None => None
                        case Some(s_prov) => s_prov.asInstanceOf[Map[String, String]].get("@id")
                      },
                      _prov.get("p_prov") match {
                        case None => None
                        case Some(p_prov) => p_prov.asInstanceOf[Map[String, String]].get("@id")
                      },
                      {
                        val (objValue, objLang, objType) = _prov.get("o_prov") match {
                          case None => (None, None, None)
                          case Some(o_prov) => getObj(o_prov.asInstanceOf[Map[String, String]])
                        }
                        objValue match {
                          case None => None
                          case Some(value) => Some(ObjectWrapper(value, objLang, objType))
                        }
                      }
                    )
                  })
                ObjectDistribution(globalObject, objectProvenance)
              })
            PreFusionElement(subject, predicate, objectDistributions, None)
          })
          .repartition(repartitionSize, $"subjectIri")
          .union(dataset)
      })
  }

  /**
    * Replaces the Ns-Prefix-Id in the source with unique Ns-Prefix-Id, consisting of a local
    * Ns-Prefix-Id and an offset of all known Ns-Prefixes in all context files for this file set.
    * This has to be done to avoid collision of Ns-Prefix-Ids.
    *
    * @param src    source which references the context Ns-Prefixes
    * @param offset Offset of all known Ns-Prefixes in context.jsonld files
    * @return update src String
    */
  def unifySourceId(src: String, offset: Int): String = {
    val prefixBase = Properties.namespace.provenance.dataIdProvenancePrefix
    // A source without a colon fails this match with a MatchError. Only the first colon splits, so
    // the local part may contain more.
    val (prefixLabel, prefixLocal) = src.split(":", 2) match {
      case Array(a, b) => (a, b)
    }

    // With offset 3, a label of the base followed by 2 and local part "abc" becomes the base
    // followed by 5, then ":abc".
    prefixBase + (offset + prefixLabel.replace(prefixBase, "").toInt) + ":" + prefixLocal
  }

  /**
    * Converts a json-ld Object Map of Strings into its value, language and type.
    *
    * @param objectMap Object representation Map
    * @return Object value with the option of language or Type.
    */
  def getObj(objectMap: Map[String, String]): (Option[String], Option[String], Option[String]) = {
    objectMap.get("@id") match {
      case None => {
        objectMap.get("@type") match {
          // A literal with neither @id nor @type must carry @language, otherwise the lookup
          // throws.
          case None => (objectMap.get("@value"), Some(objectMap("@language")), None)
          case Some(rdfType) => (objectMap.get("@value"), None, Some(rdfType))
        }
      }
      case Some(iri) => (Some(iri), None, None)
    }
  }

  /**
    * Searches in a directory for the cppt files.
    * Prefusion file and context file names has to match execpt the file suffix `_context`.
    * PropertyIRI is URL encode in file names.
    *
    * @param baseDir Directory to search in
    * @return all found cppt files
    */
  def findContextPreFusionTuple(
                                 baseDir: File
                               ): Array[ContextPreFusionTuple] = {
    val ContextCVPattern = "(.*)_context(.*)$".r

    val ret = Path(baseDir.getAbsolutePath)
      .toDirectory
      .deepFiles
      .map(_.path)
      .flatMap {
        // The greedy group splits at the last "_context". The data file is the same path up to
        // there plus ".jsonld.bz2", and context files without one are skipped.
        case filePath@ContextCVPattern(before, after) => {
          if (new File(before + ".jsonld.bz2").exists()) {
            val propertyIri = URLDecoder.decode(before.split("/").last
              .replace("prefusion_", ""), StandardCharsets.UTF_8.toString)
            Some(ContextPreFusionTuple(
              propertyIri
              , filePath
              , before + ".jsonld.bz2"
            ))
          } else {
            None
          }
        }
        case _ => None
      }.toArray[ContextPreFusionTuple]

    // "Expected" assumes every file belongs to a context/data pair.
    log.info(s"findContextPreFusionTuple - ${baseDir.getAbsolutePath}: expected ${Path(baseDir.getAbsolutePath).toDirectory.deepFiles.length / 2} found ${ret.length}")
    ret
  }

}
