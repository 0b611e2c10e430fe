/*
 * Checks that loading a property mapping TSV sends each IRI of a cluster (third column) to one
 * shown IRI: the member under the most preferred namespace if there is one, else the cluster's
 * global id.
 */
package org.cyrelor.flexifusion.core.io

import java.io.File

import org.cyrelor.flexifusion.TestSpark._
import org.junit.Assert._
import org.junit.Test

class SameSameTest {

  @Test def aPropertyClusterIsShownByItsMostPreferredNamespaceElseByItsGlobalIRI(): Unit = {
    val tsv = write(new File(tempDir(), "properties.tsv"),
      "http://cyrelor.org/external/height\tx\tP1",
      "http://cyrelor.org/ontology/height\tx\tP1",
      "http://www.wikidata.org/prop/direct/P2048\tx\tP1",
      "http://www.wikidata.org/prop/direct/P17\tx\tP2",
      "http://cyrelor.org/external/country\tx\tP3")
    val mapping = SameSame.sparkLoadSameSamePWithPreference(List(tsv.getPath))
    // Cluster P1 has a dbo and a dbe member; dbo comes first in Properties.preference, so the
    // Wikidata and dbe IRIs map to the dbo one. P2 has only a Wikidata IRI and gets the global id,
    // and P3's lone dbe IRI maps to itself.
    assertEquals("http://cyrelor.org/ontology/height", mapping("http://www.wikidata.org/prop/direct/P2048"))
    assertEquals("http://cyrelor.org/ontology/height", mapping("http://cyrelor.org/external/height"))
    assertEquals("https://global.cyrelor.org/id/P2", mapping("http://www.wikidata.org/prop/direct/P17"))
    assertEquals("http://cyrelor.org/external/country", mapping("http://cyrelor.org/external/country"))
  }
}
