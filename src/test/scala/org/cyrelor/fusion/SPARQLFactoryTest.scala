/*
 * Serves a stub Turtle dataset from an in-process Fuseki server, runs SPARQLFactory.main against
 * its SPARQL endpoint with stdout captured, and checks that the printed lines are the expected
 * download URLs.
 */
package org.cyrelor.fusion

import java.io.ByteArrayOutputStream

import org.apache.jena.fuseki.main.FusekiServer
import org.apache.jena.riot.RDFDataMgr
import org.cyrelor.fusion.utils.SPARQLFactory
import org.junit.Assert._
import org.junit.Test

class SPARQLFactoryTest {

  @Test def listsTheDownloadURLsOfTheSingleFilesAtTheGivenEndpoint(): Unit = {
    // Port 0 lets the server take any free loopback port, which is read back through getPort.
    val server = FusekiServer.create().port(0).loopback(true)
      .add("/repo", RDFDataMgr.loadDataset("stubs/dataid.ttl")).build().start()
    val out = new ByteArrayOutputStream()
    try Console.withOut(out)(SPARQLFactory.main(Array(s"http://localhost:${server.getPort}/repo/sparql")))
    finally server.stop()
    // Sorting the split output makes the check independent of result order.
    assertEquals(List(
      "https://downloads.cyrelor.org/dbpedia/mappings/mappingbased-literals_lang=de.ttl.bz2",
      "https://downloads.cyrelor.org/dbpedia/mappings/mappingbased-literals_lang=en.ttl.bz2",
      "https://downloads.cyrelor.org/dbpedia/wikidata/mappingbased-literals.ttl.bz2"),
      out.toString("UTF-8").split("\n").toList.sorted)
  }
}
