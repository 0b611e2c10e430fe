/*
 * Keeps only the JSON records whose subject id appears in a given subject list, for each
 * pre-fusion dump found under the input folder. The list is loaded once and joined against each
 * dump in turn, and matching lines are written bzip2-compressed to an output folder named after
 * the dump file.
 */
package org.cyrelor.flexifusion.launcher

import java.io.File

import org.apache.spark.sql.SparkSession
import org.cyrelor.flexifusion.core.utils.JsonUtil

case class SubjectPairsJSON(s: String, json: String)

case class Subject(s: String)

object FilterByList {
  def main(args: Array[String]): Unit = {
    val spark = SparkSession.builder
      .master("local[*]")
      .appName("Pre-Fusion-FilterByList")
      .getOrCreate()
    val sql = spark.sqlContext
    import sql.implicits._

    val in = new File(args(0)) // folder files: label_en.tql.bz2 Dataid.ttl
    val list = new File(args(1)) // 'SUBJ \n SUBJ \n SUBJ'
    val out = new File(args(2)) // out folder

    val dataset = spark.read.textFile(list.getAbsolutePath)
    // Both sides are hash-partitioned into 64 parts on s, and the filter is cached because every
    // dump reuses it.
    val filter = dataset.map(iri => Subject(iri)).repartition(64, 's).cache

    PreFusionMerge.findContextPreFusionTuple(in).foreach { tuple =>
      val dump = tuple.preFusionPath
      val dumpFile = new File(dump)

      val dataset = spark.read.textFile(dump)
      val pairDS = dataset
        .map { jsonStr =>
          val root = JsonUtil.fromJson[Map[String, Object]](jsonStr)
          // Each line must be a JSON object whose subject map holds a string "@id", or the lookup
          // or cast throws.
          SubjectPairsJSON(root("subject").asInstanceOf[Map[String, Any]]("@id").asInstanceOf[String], jsonStr)
        }
        .repartition(64, 's)

      // The inner join drops unlisted subjects, and a subject listed twice emits its record twice.
      pairDS
        .joinWith(filter, filter("s") === pairDS("s"), "inner")
        .map(pair => pair._1.json)
        .write
        .option("compression", "bzip2")
        .text(new File(out, dumpFile.getName).getAbsolutePath)
    }
  }
}
