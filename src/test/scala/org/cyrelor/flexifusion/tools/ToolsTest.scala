/*
 * Runs three command-line tools on small files. Distinct drops repeated lines, and Filter keeps,
 * per source file, the documents whose subject is listed. Select maps linked IRIs to global ids.
 */
package org.cyrelor.flexifusion.tools

import java.io.File

import org.cyrelor.flexifusion.TestSpark._
import org.cyrelor.flexifusion.tools.filter.{Distinct, Filter}
import org.cyrelor.flexifusion.tools.select.Select
import org.junit.Assert._
import org.junit.Test

class ToolsTest {

  /**
   * A minimal pre-fusion JSON document with a subject and no objects.
   */
  private def doc(subject: String) = s"""{"subject":{"@id":"$subject"},"objects":[]}"""

  @Test def distinctWritesEachLineOnce(): Unit = {
    val dir = tempDir()
    val in = write(new File(dir, "in.txt"), "a", "b", "a", "c", "b")
    Distinct.main(Array(in.getPath, new File(dir, "out").getPath))
    // The order of the lines Spark writes is not fixed, so they are sorted before comparing.
    assertEquals(List("a", "b", "c"), readLines(new File(dir, "out")).sorted)
  }

  @Test def filterKeepsTheDocumentsOfListedSubjectsPerSourceFile(): Unit = {
    val dir = tempDir()
    write(new File(dir, "src/a.json"), doc("http://s1"), doc("http://s2"))
    write(new File(dir, "src/b.json"), doc("http://s3"))
    val subjects = write(new File(dir, "subjects.txt"), "http://s2", "http://s3", "http://s9")
    // Each input file gets an output of the same name; s9 is listed but in no file and produces
    // nothing.
    Filter.main(Array(new File(dir, "src").getPath, subjects.getPath, new File(dir, "out").getPath))
    assertEquals(List(doc("http://s2")), readLines(new File(dir, "out/a.json")))
    assertEquals(List(doc("http://s3")), readLines(new File(dir, "out/b.json")))
  }

  @Test def selectMapsLinkedIRIsToGlobalIdsAndKeepsUnknownOnes(): Unit = {
    val dir = tempDir()
    val links = write(new File(dir, "links.txt"), "+http://en/Bonn", "+http://en/Nowhere")
    val ids = write(new File(dir, "ids.tsv"), "http://en/Bonn\tx\tB1", "http://en/Paris\tx\tP1")
    Select.main(Array(links.getPath, ids.getPath, new File(dir, "out").getPath))
    // Link lines start with "+". Bonn is in the id table and becomes B1 under the global prefix,
    // Nowhere is kept as given, and Paris, which is not linked, is absent.
    assertEquals(List("http://en/Nowhere", "https://global.cyrelor.org/id/B1"), readLines(new File(dir, "out")).sorted)
  }
}
