package org.cyrelor.flexifusion.fusion

import java.io.{ ByteArrayOutputStream, File }

import org.apache.jena.riot.RDFFormat
import org.apache.jena.riot.system.StreamRDFWriter
import org.apache.spark.broadcast.Broadcast
import org.apache.spark.sql.SQLContext
import org.cyrelor.flexifusion.core.config.{ Preference, Properties }
import org.cyrelor.flexifusion.core.rdf.TripleImpl
import org.cyrelor.flexifusion.core.utils.{ FileSystemUtil, JsonUtil }

import scala.io.{ Codec, Source }

/**
  * Fuses pre-fusion files
  */
object FusionTask {

  /**
    * main processor
    */
  def run(input: String, sinkPath: String)(implicit SQLContext: SQLContext): Unit = {

    import SQLContext.implicits._

    FileSystemUtil.findContextPreFusionTuple(new File(input)).foreach(tuple => {

      // Drops the text up to the first underscore. "prefusion_gp_69Xo.jsonld.bz2" gives the sink
      // "fusion_gp_69Xo.jsonld.bz2.ttl.bz2".
      val fileName = new File(tuple.preFusionPath).getName.split("_", 2).last
      val sinkFilePath = s"${sinkPath}/fusion_${fileName}.ttl.bz2"

      // Outputs that Spark finished with its _SUCCESS marker are skipped, so a rerun resumes after
      // the last finished file and writes a partial one again.
      if (new File(sinkFilePath, "_SUCCESS").exists()) {
        println(s"skip ${sinkFilePath}")
      }
      else {
        println(s"process ${sinkFilePath}")

        val context = SQLContext.sparkContext.broadcast(FileSystemUtil.getContext(tuple.contextPath))
        processProperty(tuple.preFusionPath, context, sinkFilePath)
        context.destroy()
      }
    })
  }

  // Functional Processor
  //---------------------------------------------------------------

  /**
    * Fuse the selected property file based on the context and configuration
    */
  def processProperty(preFusionFilePath: String, context: Broadcast[Map[String, String]], sinkFilePath: String)(implicit SQLContext: SQLContext): Unit = {

    import SQLContext.implicits._
    // is functional
    val isFuncProp = isFunctionalProperty(preFusionFilePath)

    // Rank is the position in Preference.ofSources, so lower numbers win. Unlisted sources get
    // maxRank, which never passes the strict check below. If every source of a subject is
    // unlisted, the subject produces no triple.
    val rankMap = SQLContext.sparkContext.broadcast(Preference.ofSources.zipWithIndex.map(x => x._1 -> x._2) toMap)
    val maxRank = SQLContext.sparkContext.broadcast(Preference.ofSources.length)

    val dataset = SQLContext.read.textFile(preFusionFilePath).repartition(Properties.spark.processPartitions)

    val selectedTriples = dataset.flatMap(line => {

      val json = JsonUtil.fromJson[Map[String, Any]](line)

      val subject    = json("subject").asInstanceOf[Map[String, String]]
      val predicate  = json("predicate").asInstanceOf[Map[String, String]]
      val objects    = json("objects").asInstanceOf[List[Map[String, Any]]]
      // handle property based on cardinality
      if (isFuncProp) {
        // only one object is selected
        var currentRank = maxRank.value
        var triple: Option[TripleImpl] = None

        for (provObj <- objects) {

          val prov         = provObj("prov").asInstanceOf[List[Map[String, Any]]]
          // min throws if an object has an empty prov list.
          val minSourceRank = prov.map(source => {
            val alias = resolveSource(source("src").asInstanceOf[Map[String, Any]]("@id").asInstanceOf[String], context)
            rankMap.value.getOrElse(alias, maxRank.value)
          }).min
          // if we find a source with higher rank (=lower rank number) we take it.
          if(minSourceRank < currentRank){
            currentRank = minSourceRank
            val partialObject = provObj("object").asInstanceOf[Map[String, String]]
            triple = Some(buildTriple(subject("@id"), predicate("@id"), partialObject))
          }
        }
        // None is dropped by flatMap, so the subject is left out of the output.
        triple
      }
      else {
        // all objects are selected
        val partialObjects = for (provObj <- objects) yield provObj("object").asInstanceOf[Map[String, String]]
        buildTriple(subject("@id"), predicate("@id"), partialObjects)
      }
    })

    // write to disk
    selectedTriples.repartition(Properties.spark.writePartitions).mapPartitions(_.grouped(50000).flatMap(triplesChunk => {

      // Each chunk of at most 50000 triples is serialized in memory, which bounds the buffer size.
      val bufferingOS    = new ByteArrayOutputStream()
      val streamWriter   = StreamRDFWriter.getWriterStream(bufferingOS, RDFFormat.NTRIPLES_UTF8)
      streamWriter.start()
      triplesChunk.map(t => t.jenaTriple).foreach(streamWriter.triple)
      streamWriter.finish()

      Source.fromBytes(bufferingOS.toByteArray)(Codec.UTF8).getLines() // returns lazy iterator over lines
    }))
      .write.mode("overwrite").option("compression", "bzip2").text(s"${sinkFilePath}")

    rankMap.destroy()
    maxRank.destroy()
  }

  /**
    * Build a triple from object with additional information like datatype or language tag
    */
  def buildTriple(subIRI: String, preIRI: String, partialObject: Map[String, String]): TripleImpl = {

    // @id takes precedence over @language. Without either, @type must be present or the lookup
    // throws.
    if(partialObject.contains("@id")){
      TripleImpl(subIRI, preIRI, partialObject("@id"), None, None)
    }
    else if(partialObject.contains("@language")){
      TripleImpl(subIRI, preIRI, partialObject("@value"), Some(partialObject("@language")), None)
    }
    else {
      TripleImpl(subIRI, preIRI, partialObject("@value"), None, Some(partialObject("@type")))
    }
  }

  /**
    * Build a triple from object with additional information like datatype or language tag
    */
  def buildTriple(subIRI: String, preIRI: String, partialObjects: List[Map[String, String]]): List[TripleImpl] = {

    for(partialObject <- partialObjects)yield {
      buildTriple(subIRI, preIRI, partialObject)
    }
  }

  // Helpers
  //---------------------------------------------------------------

  // files treated as non-functional without computing the median
  val propertyExceptions = List[String](
    "prefusion_gp_69Xo.jsonld.bz2",
    "prefusion_gp_699A.jsonld.bz2"
  )
  /**
    * Check cardinality of triple's property
    * if > 1 false
    * if = 1 true
    */
  def isFunctionalProperty(preFusionPath: String)(implicit SQLContext: SQLContext): Boolean = {

    import SQLContext.implicits._

    val fileName = new File(preFusionPath).getName
    // Listed files skip the full cardinality scan.
    if(propertyExceptions.contains(fileName)){
      println(s"median(${fileName}) > 1")
      return false
    }

    // number of objects per source, for every subject
    val sortedCardinality = SQLContext.read.textFile(preFusionPath).repartition(Properties.spark.processPartitions)
      .flatMap(line ⇒ {

        val json = JsonUtil.fromJson[Map[String, Any]](line)

        (for (
          provObj <- json("objects").asInstanceOf[List[Map[String, Any]]];
          provenance <- provObj("prov").asInstanceOf[List[Map[String, Any]]]
        )
          yield provenance("src").asInstanceOf[Map[String, Any]]("@id").asInstanceOf[String])
          .groupBy(identity).map(_._2.size)
      })
      .sort("value").collect()

    val medianValue = median(sortedCardinality)
    println(s"median(${fileName}) = ${medianValue}")

    // Functional only when the typical subject gets exactly one object from each source.
    medianValue == 1
  }

  /**
   * Expects an ascending array. For an even size it rounds the mean up: [1,1,2,2] gives ceil(1.5)
   * = 2, so the property counts as non-functional. An empty array throws.
   */
  def median(list: Array[Int]): Int = {
    val size = list.length

    if((size & 1) == 1){
      list((size - 1) / 2)
    }
    else Math.ceil((list(size/2) + list(size / 2 - 1)) / 2.toDouble).toInt
  }
  /**
    * Resolve source IRI based on dump location to distinguish data from different dumps
    */
  def resolveSource(id: String, context: Broadcast[Map[String, String]]) = {

    // At least one colon is required, or idParts(1) throws. With a lang= parameter, "x:...lang=de"
    // resolves to context(x) + "_de". A prefix missing from the context becomes "unknown".
    val idParts = id.split(":")

    // language dependant datasets
    val langPattern = """.*lang=([a-z]*).*""".r
    idParts(1) match {
      case langPattern(lang) => s"${context.value.getOrElse(idParts(0), "unknown")}_${lang}"
      case _ => context.value.getOrElse(idParts(0), "unknown")
    }
  }
}
