/*
 * Runs the legacy distribution analysis over a small pre-fusion JSON file and reads back the bz2
 * CSV it writes beside the input. It also checks that the id table is cut down to the local IRIs
 * listed in a reduce file.
 */
package org.cyrelor.flexifusion.evaluate

import java.io.File

import org.cyrelor.flexifusion.TestSpark._
import org.cyrelor.fusion.selection.Enrichment.IDReference
import org.junit.Assert._
import org.junit.Test

class DistributionAnalyzerLegacyTest {

  @Test def runWritesTheCountOfEveryLanguageCase(): Unit = {
    val file = write(new File(tempDir(), "pre.json"),
      """{"subject":{"@id":"s1"},"predicate":{"@id":"p"},"objects":[{"source":[{"@id":"x_lang=en"}]},""" +
        """{"source":[{"@id":"y"},{"@id":"z_lang=en"}]}]}""",
      """{"subject":{"@id":"s2"},"predicate":{"@id":"p"},"objects":[{"source":[{"@id":"a:lang=de"},{"@id":"b:lang=de"}]}]}""",
      """{"subject":{"@id":"s3"},"predicate":{"@id":"p"},"objects":[{"source":[{"@id":"a:lang=de"}]}]}""")
    DistributionAnalyzerLegacy.run(file.getPath)
    val rows = session.read.option("header", "true").csv(file.getPath + ".analytics.csv.bz2").collect()
      .map(r => (0 until 4).map(r.getString).mkString(",")).toSet
    // Each row is compared on its first four columns. "y", with no lang part, is counted under
    // wikidata, and the two subjects whose sources are all lang=de share one row with count 2.
    assertEquals(Set("en,false,false,1", "wikidata,false,true,1", "de,true,false,2"), rows)
  }

  @Test def theIdTableIsReducedToTheListedLocalIRIs(): Unit = {
    val dir = tempDir()
    val ids = write(new File(dir, "ids.tsv"), "http://en/Bonn\tx\tB1", "http://en/Paris\tx\tP1")
    val reduce = write(new File(dir, "reduce.txt"), "<http://en/Bonn>", "<http://en/Nowhere>")
    // Only Bonn is both in the id table and in the reduce list, where IRIs are written in angle
    // brackets; its id B1 gets the global prefix, while Paris and Nowhere drop out.
    assertEquals(List(IDReference("http://en/Bonn", "https://global.cyrelor.org/id/B1")),
      DistributionAnalyzerLegacy.readReducedIdManagementTable(ids.getPath, reduce.getPath, "https://global.cyrelor.org/id/").collect().toList)
  }
}
