package org.cyrelor.flexifusion.prefusion

import java.io.File

import org.apache.commons.io.FileUtils
import org.apache.jena.riot.{RDFDataMgr, RDFLanguages}
import org.apache.spark.broadcast.Broadcast
import org.apache.spark.sql.{Dataset, SQLContext}
import org.cyrelor.flexifusion.core.IRIString
import org.cyrelor.flexifusion.core.config.Properties
import org.cyrelor.flexifusion.core.io.SameSame.SameSameR
import org.cyrelor.flexifusion.core.rdf.{ProvenanceTripleImpl, TripleImpl}
import org.cyrelor.flexifusion.core.io._
import org.cyrelor.flexifusion.core.utils._
import scala.collection.JavaConversions._


object IdResolutionTask {

  // names of Turtle files, also with further suffixes such as ".ttl.bz2"
  private val TurtleName = """.*\.ttl(\..*|$)"""

  /**
    * Internal recursive method to run the resolution method on a folder containing the files to be resolved
    *
    * @param source             a file path leading to a folder or an nt file inside
    * @param targetDirectory    the folder to which the output should be sent
    * @param mappingsBC         a broadcast of the ontology mappings map
    * @param sameSameResourceDF the sameAs dataset
    */
  def run(
           source: File,
           targetDirectory: File,
           mappingsBC: Broadcast[Map[String, String]],
           sameSameResourceDF: Dataset[SameSameR]
         )(implicit SQLContext: SQLContext): Unit = {

    // Matches names with ".ttl" or ".nt" at the end or followed by further suffixes, e.g. "a.nt"
    // and "a.ttl.bz2", but not "a.ntx".
    val Pattern = (TurtleName + """|.*\.nt(\..*|$)""").r

    source match {

      case file if file.isFile =>
        val target = new File(targetDirectory, source.getName)
        file.getName match {
          // Files whose output under the target folder holds Spark's _SUCCESS marker are skipped, so
          // an interrupted run can be restarted without redoing finished files; a partial output is
          // removed and written again.
          case Pattern(_*) if !new File(target, "_SUCCESS").exists =>
            println(s"processing ${file.getAbsolutePath}")
            val res = resolveSingleFile(file, sameSameResourceDF, mappingsBC)
            FileUtils.deleteDirectory(target)
            sparkWriteProvenanceTripleImplORC(res, target.getAbsolutePath, Some("preIRI"))
          case _ => println(s"skipping ${file.getAbsolutePath}")
        }

      case dir if dir.isDirectory =>
        dir.listFiles.foreach {
          case f if f.isFile => run(f, targetDirectory, mappingsBC, sameSameResourceDF)
          // Subfolders are mirrored under the target folder so output keeps the source layout.
          case d if d.isDirectory => run(d, new File(targetDirectory, d.getName), mappingsBC, sameSameResourceDF)
        }
    }
  }

  /**
    * Resolves a single file.
    *
    * @param file               the nt file to resolve
    * @param sameSameResourceDF the sameas Dataset
    * @param mappingsBC         the broadcast of the property mappings map
    */
  private def resolveSingleFile(
                                 file: File,
                                 sameSameResourceDF: Dataset[SameSameR],
                                 mappingsBC: Broadcast[Map[IRIString, IRIString]]
                               )(implicit SQLContext: SQLContext): Dataset[ProvenanceTripleImpl] =
    resolveGlobalResources(
      resolveGlobalProperties(
        sparkReadNTriplesFromPaths(List(file.getAbsolutePath), file.getName.matches(TurtleName)), mappingsBC),
      sameSameResourceDF)

  private def sparkReadNTriplesFromPaths(
                                          paths: Seq[String],
                                          turtle: Boolean
                                        )(implicit SQLContext: SQLContext): Dataset[TripleImpl] = {
    import SQLContext.implicits._
    // Turtle statements may span lines and rely on prefixes, so a Turtle file is read as one text.
    SQLContext.read.option("wholetext", turtle).textFile(paths: _*)
      .repartition(Properties.spark.processPartitions)
        .mapPartitions { partitionIterator =>
          // N-Triples holds one triple per line, so each partition of lines can be parsed on its
          // own. Triples with a blank subject or object are dropped.
          asScalaIterator(
            RDFDataMgr.createIteratorTriples(
              stringIterToInputStream(partitionIterator),
              if (turtle) RDFLanguages.TURTLE else RDFLanguages.NTRIPLES,
              "urn:base"))
            .filter(triple => !triple.getSubject.isBlank && !triple.getMatchObject.isBlank)
            .map(TripleImpl.apply)
        }
  }

  private def resolveGlobalProperties(
                                       dataset: Dataset[TripleImpl],
                                       mappingsBC: Broadcast[Map[IRIString, IRIString]]
                                     )(implicit SQLContext: SQLContext): Dataset[ProvenanceTripleImpl] = {

    import SQLContext.implicits._
    dataset.map { x =>
      // Predicates without a mapping keep their IRI.
      val newPreIRI = mappingsBC.value.getOrElse(x.preIRI, x.preIRI)
      // The old predicate is recorded as provenance only when the mapping actually changed it.
      if (newPreIRI != x.preIRI) {
        ProvenanceTripleImpl(x).copy(preIRI = newPreIRI, provPreIRI = Some(x.preIRI))
      } else {
        ProvenanceTripleImpl(x)
      }
    }
  }

  private def resolveGlobalResources(
                                      df: Dataset[ProvenanceTripleImpl],
                                      sameSameResourceDF: Dataset[SameSameR]
                                    )(implicit SQLContext: SQLContext): Dataset[ProvenanceTripleImpl] = {
    import SQLContext.implicits._
    // process subjects

    val subReplaced = df
      .joinWith(sameSameResourceDF, df("subIRI") === sameSameResourceDF("localIRI"), "leftouter")
      .map { case (original, sameSame) =>
        // With a left outer join, the sameAs side is null when the subject has no entry, and the
        // triple is kept unchanged. Several entries for one local IRI yield one copy of the triple
        // per entry.
        if (sameSame != null) {
          original.copy(subIRI = sameSame.globalIRI, provSubIRI = Some(original.subIRI))
        } else {
          original
        }
      }

    // process objects
    // 1. partition dataset into triples with iri and literal objects
    val nonIRIObjects = subReplaced.filter(t => t.objDataType.isDefined)
    // 2. then process the iri objects, which are repartitioned first

    val iriObjects = subReplaced.filter(t => t.objDataType.isEmpty)
      .repartition(Properties.spark.processPartitions)

    // Only IRI objects are joined, because literal values must never be rewritten to global IRIs.
    val iriObjReplaced = iriObjects.joinWith(sameSameResourceDF, iriObjects("objValue") === sameSameResourceDF("localIRI"), "leftouter")
      .map { case (original, sameSame) =>
        if (sameSame != null) {
          original.copy(objValue = sameSame.globalIRI, provObjValue = Some(original.objValue))

        } else {
          original
        }
      }

    // 3. merge the objects again
    nonIRIObjects.union(iriObjReplaced).repartition(Properties.spark.processPartitions)

  }

}
