/*
 * Checks two PreFusionMerge helpers. One shifts the number of a source label by an offset, and the
 * other pairs each context file with its data directory. The pairing must agree with the one in
 * FileSystemUtil.
 */
package org.cyrelor.flexifusion.launcher

import java.io.File

import org.cyrelor.flexifusion.TestSpark._
import org.cyrelor.flexifusion.core.utils.FileSystemUtil
import org.junit.Assert._
import org.junit.Test

class PreFusionMergeTest {

  @Test def sourceLabelsAreShiftedByTheOffsetAndKeepTheirLocalPart(): Unit = {
    // src2 with offset 3 becomes src5; only the label before the first colon changes, so "x:y"
    // after it survives whole.
    assertEquals("src5:a/b_lang=en.nt", PreFusionMerge.unifySourceId("src2:a/b_lang=en.nt", 3))
    assertEquals("src0:x:y", PreFusionMerge.unifySourceId("src0:x:y", 0))
  }

  @Test def contextsArePairedWithTheirDataFileAndOrphansAreDropped(): Unit = {
    val dir = tempDir()
    write(new File(dir, "prefusion_dbo%3Aname_context.jsonld"), "{}")
    write(new File(dir, "prefusion_dbo%3Aname.jsonld.bz2/part-0"), "{}")
    write(new File(dir, "prefusion_dbo%3Aheight_context.jsonld"), "{}")

    // The height context has no data file and is left out; the property IRI is decoded from the
    // file name, %3A back to a colon.
    val tuples = PreFusionMerge.findContextPreFusionTuple(dir)
    assertEquals(List("dbo:name"), tuples.map(_.propertyIri).toList)
    assertEquals(new File(dir, "prefusion_dbo%3Aname.jsonld.bz2").getPath, tuples.head.preFusionPath)

    val plain = FileSystemUtil.findContextPreFusionTuple(dir)
    assertEquals(List(tuples.head.contextPath), plain.map(_.contextPath).toList)
    assertEquals(List(tuples.head.preFusionPath), plain.map(_.preFusionPath).toList)
  }
}
