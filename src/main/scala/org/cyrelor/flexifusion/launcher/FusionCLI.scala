/*
 * Command-line entry point for the fusion step. It reads a pre-fusion directory as the trailing
 * argument and a required target directory option with Scallop, then opens a Spark session set up
 * from Properties.spark.config. Both absolute paths and the session's SQLContext go to
 * FusionTask.run.
 */
package org.cyrelor.flexifusion.launcher

import java.io.File

import org.apache.spark.sql.SparkSession
import org.cyrelor.flexifusion.core.config.Properties
import org.cyrelor.flexifusion.fusion.FusionTask
import org.rogach.scallop._

/**
 * Fuses the pre-fusion files of a directory into N-Triples, one output per property.
 */
object FusionCLI {
  def main(args: Array[String]): Unit = {

    // With no arguments the parser is given --help instead, so it prints usage rather than failing
    // on the missing required options.
    val cmdOpts = new ScallopConf(if (args.isEmpty) Seq("--help") else args) {
      version("Fusion v1.0")
      banner("\nusage:")
      val preFusionDirectory = trailArg[File](descr = "Directory of pre-fusion files with their contexts", required = true)
      val targetDirectory = opt[File](descr = "Target directory", required = true)
      verify()
    }

    val spark = SparkSession.builder()
      .appName("Fusion")
      .config(Properties.spark.config)
      .getOrCreate()
    spark.sparkContext.setLogLevel("WARN")

    FusionTask.run(cmdOpts.preFusionDirectory.toOption.get.getAbsolutePath,
      cmdOpts.targetDirectory.toOption.get.getAbsolutePath)(spark.sqlContext)
  }
}
