/*
 * Reads text lines from the path in the first argument, removes duplicate lines across all input
 * files, and writes the unique lines as text to the path in the second argument.
 */
package org.cyrelor.flexifusion.tools.filter

import org.apache.spark.SparkContext
import org.apache.spark.sql.{SQLContext, SparkSession}

/**
  * Distinct lines in a set of files
  */
object Distinct extends App {

  /**
   * Three partitions per core, e.g. 24 on 8 processors; this sets the shuffle partition count that
   * distinct() uses.
   */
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

  sql.read.textFile(args(0)).distinct().write.text(args(1))
}
