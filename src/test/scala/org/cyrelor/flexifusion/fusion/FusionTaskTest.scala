/*
 * Tests the parts of the fusion step: the median of value counts and the functional-property check
 * over a pre-fusion file. A source label is mapped to a named source through a broadcast JSON-LD
 * context. processProperty keeps, per subject, the values of the most preferred source and writes
 * them as N-Triples.
 */
package org.cyrelor.flexifusion.fusion

import java.io.File

import org.cyrelor.flexifusion.TestSpark._
import org.cyrelor.flexifusion.core.utils.FileSystemUtil
import org.junit.Assert._
import org.junit.Test

class FusionTaskTest {

  private def line(subject: String, objects: (String, String)*): String =
    s"""{"subject":{"@id":"$subject"},"predicate":{"@id":"http://p"},"objects":[""" +
      objects.map { case (value, src) =>
        s"""{"object":{"@value":"$value","@language":"en"},"prov":[{"src":{"@id":"$src"}}]}"""
      }.mkString(",") + "]}"

  @Test def medianTakesTheMiddleValueAndRoundsUpBetweenTwo(): Unit = {
    assertEquals(4, FusionTask.median(Array(1, 4, 9)))
    // For an even count the upper of the two middle values is taken, so 1,1,2,2 gives 2.
    assertEquals(2, FusionTask.median(Array(1, 1, 2, 2)))
  }

  @Test def aPropertyIsFunctionalWhenTheMedianOfValuesPerSourceAndSubjectIsOne(): Unit = {
    val dir = tempDir()
    val functional = write(new File(dir, "one.jsonld"),
      line("http://a", "x" -> "src0:f", "y" -> "src1:f"), line("http://b", "x" -> "src0:f"),
      line("http://c", "x" -> "src0:f", "y" -> "src0:f"))
    val multi = write(new File(dir, "many.jsonld"),
      line("http://a", "x" -> "src0:f", "y" -> "src0:f"), line("http://b", "x" -> "src0:f"),
      line("http://c", "x" -> "src0:f", "y" -> "src0:f"))
    // Counting values per source and subject gives 1,1,1,2 in "one", median 1, and 2,1,2 in
    // "many", median 2.
    assertTrue(FusionTask.isFunctionalProperty(functional.getPath))
    assertFalse(FusionTask.isFunctionalProperty(multi.getPath))
    // listed files are never read
    assertFalse(FusionTask.isFunctionalProperty(new File(dir, "prefusion_gp_69Xo.jsonld.bz2").getPath))
  }

  @Test def sourcesResolveToTheirGroupAndLanguageAndRankByPreference(): Unit = {
    val dir = tempDir()
    val contextFile = write(new File(dir, "ctx.jsonld"),
      """{"@context":{"@base":"https://databus.cyrelor.org/",""" +
        """"src0":"https://databus.cyrelor.org/user1/dnb/persons/1#",""" +
        """"src1":"https://databus.cyrelor.org/dbpedia/mappings/literals/1#"}}""")
    val context = session.sparkContext.broadcast(FileSystemUtil.getContext(contextFile.getPath))
    // src1 expands to the mappings literals directory and the lang=es part of the file name gives
    // "wikipedia_es"; src0 expands to the dnb group; a label missing from the context gives
    // "unknown".
    assertEquals("wikipedia_es", FusionTask.resolveSource("src1:literals_lang=es.nt", context))
    assertEquals("dnb", FusionTask.resolveSource("src0:persons.nt", context))
    assertEquals("unknown", FusionTask.resolveSource("src7:persons.nt", context))

    // wikipedia_es is not in Preference.ofSources: dnb wins, and a subject with no listed source is left out
    val data = write(new File(dir, "data.jsonld"),
      line("http://a", "es" -> "src1:literals_lang=es.nt", "dnb" -> "src0:persons.nt"),
      line("http://b", "es" -> "src1:literals_lang=es.nt"),
      line("http://c", "en" -> "src1:literals_lang=en.nt", "dnb" -> "src0:persons.nt"))
    val sink = new File(dir, "fused")
    FusionTask.processProperty(data.getPath, context, sink.getPath)
    assertEquals(Set("""<http://a> <http://p> "dnb"@en .""", """<http://c> <http://p> "en"@en ."""),
      readLines(sink).toSet)
  }
}
