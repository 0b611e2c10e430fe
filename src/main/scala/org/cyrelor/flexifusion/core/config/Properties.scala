package org.cyrelor.flexifusion.core.config

import org.apache.spark.SparkConf

/**
  * Settings shared by the pipeline steps.
  */
object Properties {

  object namespace {
    val globalResource = "https://global.cyrelor.org/id/"
    val globalProperty = "https://global.cyrelor.org/id/"

    object provenance {
      // source labels are this prefix followed by a number, e.g. "src0"
      val dataIdProvenancePrefix = "src"
      // source IRIs lie below the databus, so the context's base is the databus
      val contextBase = "https://databus.cyrelor.org/"
      val contextVocab = "https://global.cyrelor.org/prefusion#"
    }
  }

  object spark {
    val processPartitions: Int = Runtime.getRuntime.availableProcessors * 2
    val writePartitions: Int = Runtime.getRuntime.availableProcessors

    // runs locally unless a master is given from outside (-Dspark.master=...)
    def config: SparkConf = new SparkConf().setIfMissing("spark.master", "local[*]")
  }

  object preference {
    // prefix names from prefix.jsonld, most preferred first
    val byPropertyNameSpace = List("dbo", "dbe")
  }
}
