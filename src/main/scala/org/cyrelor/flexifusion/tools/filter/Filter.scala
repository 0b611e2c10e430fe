/*
 * Keeps only the JSON lines whose subject "@id" appears as a line in a filter file. Each file in
 * sourceDir is handled in turn: its lines are parsed for the subject IRI and left-outer-joined
 * with the filter IRIs. Unmatched lines are dropped, and the rest are written bzip2-compressed
 * into targetDir under the source file's name.
 */
package org.cyrelor.flexifusion.tools.filter

import java.io.File

import org.apache.spark.SparkContext
import org.apache.spark.sql.{SQLContext, SparkSession}
import org.cyrelor.flexifusion.core.utils.JsonUtil.fromJson

/**
  * filter source dir by subjects in filter file and write result to target dir
  */
object Filter extends App {

  // Prints a usage message and exits with status 1 unless exactly three arguments are given.
  if (args.length != 3) {
    println("1: sourceDir 2: filterFile 3: targetDir")
    System.exit(1)
  }

  val sourceDir = args(0)
  val filterFile = args(1)
  val targetDir = args(2)

  val parallelism = 3 * Runtime.getRuntime.availableProcessors

  val spark: SparkSession = SparkSession.builder()
    .master("local[*]")
    .config("spark.local.dir", "./tmp/")
    .getOrCreate()

  val context: SparkContext = spark.sparkContext
  context.setLogLevel("WARN")

  val sql: SQLContext = spark.sqlContext

  // re-partition
  sql.setConf("spark.sql.shuffle.partitions", parallelism.toString)
  sql.setConf("spark.default.parallelism", parallelism.toString)

  import sql.implicits._

  /**
   * Each filter line becomes one IRI, whose field "iri" is the right-hand join column.
   */
  val filterDS = sql.read.textFile(filterFile).map(IRI)

  var processId = 1

  for (sourceFile <- new File(sourceDir).listFiles()) {

    println(s"$processId\t$sourceFile")

    val dataset = sql.read.textFile(sourceFile.getAbsolutePath)

    val preFusDS = dataset.map { json =>
      val root = fromJson[Map[String, AnyRef]](json)
      // Each line must have a "subject" object with "@id", or the lookup throws and fails the job.
      val sIRI = IRI(root("subject").asInstanceOf[Map[String, String]]("@id"))
      PreFusionDocByKey(sIRI, json)
    }

    // keep only documents whose subject occurs in the filter file
    preFusDS
      .joinWith(filterDS, preFusDS("subject.iri") === filterDS("iri"), "leftouter")
      .flatMap {
        // Unmatched documents get a null right side and are dropped; a duplicated filter line
        // emits a matching document twice.
        case (_, null) => None
        case (pfdoc, _) => Some(pfdoc.json)
      }
      .repartition(parallelism)
      .write
      .option("compression", "bzip2")
      .text(new File(targetDir, sourceFile.getName).getAbsolutePath)

    processId += 1
  }
}
