package org.cyrelor.flexifusion.core.utils

import java.net.URLEncoder

import org.cyrelor.flexifusion.core.config.Properties
import org.cyrelor.fusion.prefusion.generateRdfPrefix

import scala.io.Codec

object ProvenanceUtil {

  /**
    * Source links and JSON-LD context of one property's pre-fusion output.
    *
    * @param subDirs       the property's partition directories, e.g.
    *                      "publisher/group/artifact/version/file/preIRI=...", relative to the base directory
    * @param shownProperty the property's shown name
    */
  class ProvData(subDirs: List[String], shownProperty: String) {

    // the source file's IRI: its version directory below the databus, then "#" and the file name
    private val sourceIRIs: List[String] = subDirs.map { subDir =>
      val path = subDir.split("/").dropRight(1)
      Properties.namespace.provenance.contextBase + path.dropRight(1).mkString("/") + "#" + path.last
    }

    // version directory IRI -> label
    private val labels: Map[String, String] =
      generateRdfPrefix(Properties.namespace.provenance.dataIdProvenancePrefix, sourceIRIs)

    val contextIRI: String = "prefusion_" + URLEncoder.encode(shownProperty, Codec.UTF8.toString()) + "_context.jsonld"

    val provenanceLinks: List[String] = sourceIRIs.map { iri =>
      val Array(prefix, file) = iri.split("#", 2)
      labels(prefix) + ":" + file
    }

    val contextDefinition: Map[String, String] = labels.map(label => label._2 -> (label._1 + "#"))
  }
}
