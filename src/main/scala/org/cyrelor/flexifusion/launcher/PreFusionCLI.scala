/*
 * Parses command-line options with Scallop, starts a Spark session with the configured settings,
 * loads the mappings management TSV into a property-to-CV lookup, and passes the base directory,
 * target directory, that lookup and a property whitelist to the PreFusion run.
 */
package org.cyrelor.flexifusion.launcher

import java.io.File

import org.apache.spark.sql.SparkSession
import org.cyrelor.flexifusion.core.config.Properties
import org.cyrelor.flexifusion.core.io.SameSame.sparkLoadSameSamePShownByCV
import org.cyrelor.flexifusion.prefusion.PreFusionTask.run
import org.rogach.scallop._

object PreFusionCLI {
  def main(args: Array[String]): Unit = {

    // handle parameters -------------------------------------------------------------------------------------------

    val cmdOpts = new ScallopConf(if (args.isEmpty) Seq("--help") else args) {
      version("FlexiFusion - PreFusion v1.0")
      banner("\nusage:")
      footer("\n(c) 2019 Jane Doe on behalf of DBpedia")
      val baseDirectory = trailArg[File](descr = "Base directory", required = true)
      val targetDirectory = opt[File](descr = "Target directory", required = true)
      val mappingsManagementTsv = opt[File](descr = "Mappings management global id tsv", required = true)
      val whiteList = opt[List[String]](descr = "Property whitelist comma separated prefixed names", required=false)
      // verify() must follow all option declarations, since Scallop validates required options
      // here.
      verify()
    }

    // - SPARK LOADING ------------------------------------------------------------------------------------------

    // create spark context
    val spark = SparkSession.builder()
      .appName(s"FlexiFusion - PreFusion")
      .config(Properties.spark.config)
      .getOrCreate()
    spark.sparkContext.setLogLevel("WARN")

    // create sql context
    val sqlContext = spark.sqlContext

    // load mappings management tsv as propToCV map
    val propToCV = sparkLoadSameSamePShownByCV(List(cmdOpts.mappingsManagementTsv.toOption.get.getAbsolutePath))(sqlContext)

    // run prefusion task
    if (cmdOpts.whiteList.toOption.isDefined) {
      run(cmdOpts.baseDirectory.toOption.get,
        propToCV,
        cmdOpts.targetDirectory.toOption.get,
        cmdOpts.whiteList.toOption.get.flatMap(_.split(",")))(sqlContext)
    } else {
      // Without a whitelist, an empty list is passed.
      run(cmdOpts.baseDirectory.toOption.get,
        propToCV,
        cmdOpts.targetDirectory.toOption.get,
        List())(sqlContext)
    }
  }
}
