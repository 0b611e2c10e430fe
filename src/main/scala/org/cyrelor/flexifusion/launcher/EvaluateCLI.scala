/*
 * Parses the command line into one of three subcommands, starts or reuses a Spark session
 * configured from Properties.spark.config, then dispatches. classify2 and classify run
 * DistributionAnalyzer on the first input path, and count only prints its name. An empty argument
 * list is turned into --help.
 */
package org.cyrelor.flexifusion.launcher

import org.apache.spark.sql.SparkSession
import org.cyrelor.flexifusion.core.config.Properties
import org.cyrelor.flexifusion.evaluate.DistributionAnalyzer
import org.rogach.scallop.{ScallopConf, Subcommand, stringListConverter}

/**
  * Commandline Interface for various evaluation methods
  */
object EvaluateCLI {
  def main(args: Array[String]) = {

    // COMMAND LINE OPTIONS
    val cmdOpts = new ScallopConf(
      if (args.isEmpty)
        Seq("--help")
      else
        args)
    {
      version("FlexiFusion - Evaluate v1.0")
      banner("\nusage:")
      footer("\n(c) 2019 Alex Sample on behalf of DBpedia")

      // Mixed into every subcommand so each gets its own required trailing "input" list.
      trait SharedOptions {
        self: ScallopConf =>
        val input = trailArg[List[String]]("input")
      }

      val classify = new Subcommand("classify") with SharedOptions
      val classify2 = new Subcommand("classify2") with SharedOptions
      val count = new Subcommand("count") with SharedOptions
      addSubcommand(classify)
      addSubcommand(classify2)
      addSubcommand(count)
      // Runs after all subcommands are added, so arguments are checked against all of them.
      verify()
    }

    val spark = SparkSession.builder
      .appName("FlexiFusion - Eval")
      .config(Properties.spark.config)
      .getOrCreate()
    spark.sparkContext.setLogLevel("WARN")

    implicit val sqlContext = spark.sqlContext

    cmdOpts.subcommand match {
      case Some(cmdOpts.classify2) =>
        println("classify2")
        // Only the first input path is used, and any further paths are ignored.
        DistributionAnalyzer.run2(cmdOpts.classify2.input.toOption.get.head)
      case Some(cmdOpts.classify) =>
        println("classify")
        DistributionAnalyzer.run(cmdOpts.classify.input.toOption.get.head)
      case Some(cmdOpts.count) =>
        println("count")
      // Reached when no subcommand was given.
      case _ =>
        println("default")
    }

  }
}
