/*
 * Runs EvaluateCLI's classify and classify2 commands on PipelineTest's pre-fusion output. The
 * printed CSV rows, picked out by their number of commas, are compared against fixed counts.
 */
package org.cyrelor.flexifusion.launcher

import java.io.ByteArrayOutputStream

import org.junit.Assert._
import org.junit.Test

class EvaluateCLITest {

  /**
   * Captures what main prints to standard out and splits it into a set of lines.
   */
  private def printed(args: String*): Set[String] = {
    val out = new ByteArrayOutputStream()
    Console.withOut(out)(EvaluateCLI.main(args.toArray))
    out.toString("UTF-8").split("\n").toSet
  }

  // PipelineTest's pre-fusion output: country (both sources agree), name and populationTotal of Bonn
  // (one value per source), populationTotal of Paris (one source)
  @Test def classifyCountsTheCasesOfEverySource(): Unit = {
    // The command name appears as a line of its own; the rows with six commas are the per-source
    // case counts.
    val lines = printed("classify", PipelineTest.preFusion.getPath)
    assertTrue(lines.contains("classify"))
    assertEquals(Set(
      "wikidata,false,false,true,true,false,1",
      "wikipedia_en,false,false,true,true,false,1",
      "wikidata,true,true,false,false,true,2",
      "wikipedia_en,true,true,false,false,true,2",
      "wikipedia_en,true,false,false,false,true,1"),
      lines.filter(_.count(_ == ',') == 6))
  }

  @Test def classify2CountsAgreementOverItsOwnInput(): Unit = {
    val lines = printed("classify2", PipelineTest.preFusion.getPath)
    // Rows here have three commas, and their counts 1, 2 and 1 add up to the four subject-property
    // cases listed above the classify test.
    assertTrue(lines.contains("classify2"))
    assertEquals(Set("false,true,false,1", "false,false,true,2", "false,false,false,1"),
      lines.filter(_.count(_ == ',') == 3))
  }
}
