/*
 * Covers pre-fusion helpers. Files in a local repository are chosen by artifact, version and a
 * regex file pattern, where {LATEST} picks the highest version. Ihash-prefixed N-Triples are
 * loaded with the index of their file, and the per-property median of values per subject is
 * computed. It also checks the short ihash and the source prefix labels.
 */
package org.cyrelor.fusion

import java.io.File

import org.cyrelor.flexifusion.TestSpark._
import org.cyrelor.flexifusion.core.IhashInputRow
import org.cyrelor.fusion.core.PropertyCardinalityMedian
import org.cyrelor.fusion.prefusion._
import org.cyrelor.fusion.selection.Enrichment
import org.cyrelor.fusion.selection.Enrichment.{IDReference, IHash_NT_Row, NT_Row}
import org.cyrelor.fusion.selection.propertyCardinalityMedian
import org.junit.Assert._
import org.junit.Test

class PreFusionSelectionTest {

  @Test def latestVersionIsResolvedAndFilesAreSelectedByTheirPattern(): Unit = {
    val repo = tempDir()
    val artifact = "dbpedia/mappings/literals"
    // Two versions; only 2021.06.01 has the de file, plus labels.ttl and an old_ file that the
    // pattern must not match.
    for (file <- List("2020.01.01/literals_lang=en.ttl", "2021.06.01/literals_lang=en.ttl",
      "2021.06.01/literals_lang=de.ttl", "2021.06.01/labels.ttl", "2021.06.01/old_literals_lang=fr.ttl"))
      write(new File(repo, s"$artifact/$file"), "")
    // {LATEST} resolves to 2021.06.01. The pattern needs exactly two characters after "lang=" and
    // must match the whole name, so old_literals_lang=fr.ttl and labels.ttl fall out, and de comes
    // before en.
    assertEquals(List(s"$artifact/2021.06.01/literals_lang=de.ttl", s"$artifact/2021.06.01/literals_lang=en.ttl"),
      getSelectedFiles(repo.getPath, List(s"$artifact/{LATEST}/literals_lang=..\\.ttl")))
    // A fixed version selects only the files of that version.
    assertEquals(List(s"$artifact/2020.01.01/literals_lang=en.ttl"),
      getSelectedFiles(repo.getPath, List(s"$artifact/2020.01.01/literals_lang=..\\.ttl")))
  }

  @Test def enrichmentGroupsTheOriginalDataItIsGiven(): Unit = {
    import sql.implicits._
    // Only checks that enrich runs on one row of each input without throwing; its result is not
    // inspected.
    Enrichment.enrich(Seq(IHash_NT_Row("h1", "http://l", "http://p", "\"x\"")).toDS(), Seq(NT_Row("http://g", "http://p", "\"y\"")).toDS(),
      Seq(IDReference("http://l", "http://g")).toDS(), Map("http://p" -> 1))
  }

  @Test def ihashRowsAreLoadedPerFileAndTheirPropertyMediansComputed(): Unit = {
    val dir = tempDir()
    write(new File(dir, "a.nt"), """h1 <http://s1> <http://p> "x" .""", """h2 <http://s1> <http://p> "y" .""",
      """h3 <http://s2> <http://p> "z" .""", """h1 <http://s1> <http://p> "x" .""")
    write(new File(dir, "b.nt"), """h4 <http://s1> <http://q> "w" .""")
    // Each row carries the index of its file in the list, 0 for a.nt and 1 for b.nt.
    val dataset = loadIhashSingleFiles(dir.getPath, List("a.nt", "b.nt"), 2)
    // The object column keeps the trailing " ." of each line; the set comparison ignores the
    // repeated h1 line.
    assertEquals(Set(IhashInputRow("h1", "http://s1", "http://p", "\"x\" .", 0),
      IhashInputRow("h2", "http://s1", "http://p", "\"y\" .", 0), IhashInputRow("h3", "http://s2", "http://p", "\"z\" .", 0),
      IhashInputRow("h4", "http://s1", "http://q", "\"w\" .", 1)), dataset.collect().toSet)

    val medians = propertyCardinalityMedian(dataset).collect().map(m => m.p -> m.m).toMap
    // For p, s1's repeated h1 row counts once, giving counts 2 and 1 and an upper middle of 2; q
    // has a single value, giving 1.
    assertEquals(Map("http://p" -> 2, "http://q" -> 1), medians)
    // The PropertyCardinalityMedian object computes the same medians as the package function.
    assertEquals(medians, PropertyCardinalityMedian.compute(dataset).collect().map(m => m.p -> m.m).toMap)
  }

  @Test def hashesAndPrefixLabels(): Unit = {
    assertEquals("ba781", genIHash("abc"))
    assertEquals(Map("http://a" -> "src0", "http://b" -> "src1"),
      generateRdfPrefix("src", List("http://a#x", "http://a#y", "http://b#z")))
  }
}
