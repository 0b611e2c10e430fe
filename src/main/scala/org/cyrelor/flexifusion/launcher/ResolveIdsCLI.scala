/*
 * Parses the command line, starts a local Spark session, loads the property and resource ID
 * mapping TSVs once, and then runs ID resolution on each source with those shared mappings.
 */
package org.cyrelor.flexifusion.launcher

import java.io.File

import org.apache.spark.sql.SparkSession
import org.apache.spark.storage.StorageLevel
import org.cyrelor.flexifusion.core.io.SameSame
import org.cyrelor.flexifusion.prefusion.IdResolutionTask
import org.rogach.scallop._

object ResolveIdsCLI {
def main(args: Array[String]): Unit = {
    // With no arguments, the parser is given "--help" instead, so usage is printed rather than an
    // error about the missing required options.
    val cmdOptions = new ScallopConf(args.nonEmpty match {
      case true => args
      case false => List("--help")
    }) {
      version("FlexiFusion - ID Resolution v1.0")
      banner("\nusage:")
      footer("\n(c) Alex Example on behalf of DBpedia")

      val sources = trailArg[List[File]](descr = "Folders or files", required = true)
      val target = opt[File](descr = "target folder or file", required = true)
      val resourceManagementTsv = opt[File](descr = "global RESOURCE id tsv", required = true)
      val propertyMappingsTsv = opt[File](descr = "global PROPERTY id tsv", required = true)
      // Checks the options once all of them are declared, so the toOption.get calls below find
      // their required values.
      verify()
    }

    //spark context
    val spark =  SparkSession.builder
      .master("local[*]")
      .appName("Thrift Spark Test")
      .config("spark.local.dir","spark-tmp/")
      .getOrCreate()
    spark.sparkContext.setLogLevel("WARN")
    val sqlContext = spark.sqlContext
    val context = spark.sparkContext

    //mappings - ID management
    val mappingsBC = context.broadcast(SameSame.sparkLoadSameSamePWithPreference(
      List(cmdOptions.propertyMappingsTsv.toOption.get.getAbsolutePath))(sqlContext
    ))
    // Persisted to memory and disk so every source run reuses one loaded table instead of
    // reloading the TSV.
    val sameSameResourceDF = SameSame.sparkLoadSameSameR(
      List(cmdOptions.resourceManagementTsv.toOption.get.getAbsolutePath))(sqlContext).persist(StorageLevel.MEMORY_AND_DISK)

    // Sources are processed one after another, and each writes to the same target.
    cmdOptions.sources.toOption.get.foreach { source =>
      IdResolutionTask.run(source, cmdOptions.target.toOption.get, mappingsBC, sameSameResourceDF)(sqlContext)
    }
  }
}
