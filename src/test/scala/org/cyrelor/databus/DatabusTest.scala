/*
 * Checks three databus helpers. The SPARQL query for the highest version of the listed artifacts
 * runs with Jena over a small in-memory model, and a path is split into artifact and version.
 * DownloadManager copies file URLs below a version path inside a repository directory, and the
 * test reads its outcome from the summary it prints.
 */
package org.cyrelor.databus

import java.io.{ByteArrayOutputStream, File => JFile}
import java.net.URL

import better.files.File
import org.apache.jena.query.QueryExecutionFactory
import org.apache.jena.rdf.model.ModelFactory
import org.cyrelor.flexifusion.TestSpark.{tempDir, write}
import org.junit.Assert._
import org.junit.Test

class DatabusTest {

  @Test def theMaxVersionQueryGivesTheLatestVersionOfTheListedArtifacts(): Unit = {
    val model = ModelFactory.createDefaultModel()
    val ns = "http://dataid.cyrelor.org/ns/core#"
    // Four datasets, two of them for art1; each is typed as a Dataset and gets an artifact and a
    // version in the dataid core namespace.
    for (((artifact, version), i) <- List("art1" -> "2020.01.01", "art1" -> "2021.06.01", "art2" -> "2022.01.01",
      "art3" -> "2023.01.01").zipWithIndex)
      model.createResource(s"http://d/$i")
        .addProperty(org.apache.jena.vocabulary.RDF.`type`, model.createResource(ns + "Dataset"))
        .addProperty(model.createProperty(ns + "artifact"), model.createResource(s"http://d/$artifact"))
        .addProperty(model.createProperty(ns + "version"), version)
    def latest(query: String) =
      QueryExecutionFactory.create(query, model).execSelect().next().getLiteral("latest").getString
    // Over art1 alone the later of 2020.01.01 and 2021.06.01 wins; over art1 and art2 the answer
    // is 2022.01.01, so art3's newer 2023.01.01 counts only when art3 is listed.
    assertEquals("2021.06.01", latest(DatabusQueries.maxVersionArtifactQuery("http://d/art1")))
    assertEquals("2022.01.01", latest(DatabusQueries.maxVersionArtifactQuery(List("http://d/art1", "http://d/art2"))))
  }

  @Test def artifactAndVersionAreTheLastTwoSegments(): Unit = {
    // From "x/art/v1" the last two segments give artifact "art" and version "v1", and the leading
    // segments are dropped.
    assertEquals(List(Artifact_Version("art", "v1")), DatabusQueryFactory.artifactVersionSplit(List("x/art/v1")))
  }

  @Test def downloadsBelowTheVersionPathOnceAndRefusesPathsOutsideTheRepository(): Unit = {
    val dir = tempDir()
    val a = write(new JFile(dir, "src/a.txt"), "A")
    val b = write(new JFile(dir, "src/sub/b.txt"), "B")
    val repo = File(dir.getPath) / "repo"
    val urls = List(a, b).map(f => VersionPath_SingleFileUrl("pub/group/art/v1", f.toURI.toURL))
    def run(list: List[VersionPath_SingleFileUrl]): String = {
      val out = new ByteArrayOutputStream()
      // Console.withOut captures the printed summary so run can return it as text.
      Console.withOut(out)(DownloadManager.downloadURLs(list, repo))
      out.toString("UTF-8")
    }
    assertTrue(run(urls).contains("downloaded: 2/2"))
    // A file lands under the version path followed by its own absolute source path with the
    // leading slash stripped.
    assertEquals("B", (repo / "pub/group/art/v1" / b.getPath.stripPrefix("/")).contentAsString.trim)
    // A second run over the same URLs reports 0/2, so files already present are not fetched again.
    assertTrue(run(urls).contains("downloaded: 0/2"))
    val climbing = VersionPath_SingleFileUrl("pub/group/art/v1", new URL("file:/../../../../../" + a.getPath))
    // A URL whose path climbs with ".." above the repository is not downloaded.
    assertTrue(run(List(climbing)).contains("downloaded: 0/1"))
  }
}
