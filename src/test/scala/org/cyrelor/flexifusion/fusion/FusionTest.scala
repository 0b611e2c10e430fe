/*
 * Loads two N-Triples files into one dataset and computes, per property, the median number of
 * values a subject has. It then checks the UNION and PREFERENCED strategies of Fusion.fuseDatasets
 * and what an unknown strategy name gives.
 */
package org.cyrelor.flexifusion.fusion

import java.io.File

import org.cyrelor.flexifusion.TestSpark._
import org.cyrelor.flexifusion.core.utils.{calculateMedian, loadSingleFiles}
import org.junit.Assert._
import org.junit.Test

class FusionTest {

  @Test def unionKeepsEveryRowAndPreferencedDecidesByTheMedianPerProperty(): Unit = {
    val dir = tempDir()
    write(new File(dir, "a.nt"), """<http://s1> <http://p/name> "A"@en .""", """<http://s1> <http://p/name> "B"@en .""",
      """<http://s1> <http://p/pop> "1" .""", """<http://s2> <http://p/pop> "2" .""")
    write(new File(dir, "b.nt"), """<http://s1> <http://p/pop> "3" .""", """<http://s1> <http://p/name> "A"@en .""")
    val dataset = loadSingleFiles(dir.getPath, List("a.nt", "b.nt"))
    val medians = calculateMedian(dataset).collect().map(m => m.p -> m.m).toMap
    // The values fit counts per file: s1 has two names in a.nt and one in b.nt, whose upper middle
    // is 2, and each subject has one pop value per file, giving 1.
    assertEquals(Map("http://p/name" -> 2, "http://p/pop" -> 1), medians)

    val union = Fusion.fuseDatasets(dataset, "UNION", medians).collect().toList
    assertEquals(6, union.size)
    // UNION keeps all six rows, duplicates included, so s1's name A appears once from each file.
    assertEquals(2, union.count(_ == """<http://s1> <http://p/name> "A"@en ."""))

    // PREFERENCED keeps every name value, since that median exceeds 1, but only one pop value per
    // subject. Which of s1's two pops wins is not fixed, so either is accepted.
    val preferenced = Fusion.fuseDatasets(dataset, "PREFERENCED", medians).collect().toList
    assertEquals(Set("""<http://s1> <http://p/name> "A"@en .""", """<http://s1> <http://p/name> "B"@en ."""),
      preferenced.filter(_.contains("name")).toSet)
    assertEquals(List("""<http://s2> <http://p/pop> "2" ."""), preferenced.filter(_.startsWith("<http://s2>")))
    val s1Pop = preferenced.filter(_.startsWith("<http://s1> <http://p/pop>"))
    assertEquals(1, s1Pop.size)
    assertTrue(Set("""<http://s1> <http://p/pop> "1" .""", """<http://s1> <http://p/pop> "3" .""").contains(s1Pop.head))

    // An unrecognised strategy name gives null rather than a dataset.
    assertNull(Fusion.fuseDatasets(dataset, "MAJORITY", medians))
  }
}
