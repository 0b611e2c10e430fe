/*
 * Left-joins IRIs read one per line against a tab-separated mapping, then writes every IRI, mapped
 * or unchanged, as bzip2 text.
 */
package org.cyrelor.flexifusion.tools.select

import org.apache.spark.sql.SparkSession
import org.cyrelor.flexifusion.tools.filter.IRI

/**
  * Takes the lhs of a linkfile and a tab-separated mapping file and transforms existing LHS links to their global RHS ids
  */
object Select extends App {

  val parallelism = 3 * Runtime.getRuntime.availableProcessors

  val spark = SparkSession.builder
    .master("local[*]")
    .config("spark.local.dir", "./tmp/")
    .getOrCreate()
  val context = spark.sparkContext
  context.setLogLevel("WARN")

  val sql = spark.sqlContext
  sql.setConf("spark.sql.shuffle.partitions", parallelism.toString)
  sql.setConf("spark.default.parallelism", parallelism.toString)
  import sql.implicits._

  /**
   * The first character of each input line is dropped before wrapping.
   */
  val sourceDS = sql.read.textFile(args(0)).map(row => {
    new IRI(row.drop(1))
  })
  val mapDS = sql.read.textFile(args(1)).map(row => {
    // Limit 3 leaves extra tabs inside the third field; lines with fewer than three fields throw
    // MatchError.
    row.split("\t", 3) match {
      case Array(local, _, global) =>
        Link(new IRI(local), new IRI(global))
    }
  })
  // A source IRI matching several mapping rows yields one output per match.
  sourceDS.joinWith(mapDS, sourceDS("iri") === mapDS("source.iri"), "leftouter")
  .map{case(iri, link) =>
      if(link != null) {
        new IRI("https://global.cyrelor.org/id/" + link.target.iri)
      } else {
        iri
      }
  }.write.option("compression", "bzip2").text(args(2))

}
