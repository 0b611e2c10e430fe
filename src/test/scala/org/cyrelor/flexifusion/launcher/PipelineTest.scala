/*
 * Drives the whole pipeline end to end in one temporary work directory. ResolveIdsCLI rewrites two
 * small sources to global ids, then PreFusionCLI groups their values per property into JSON-LD
 * files with contexts. FusionCLI, PreFusionMerge and FilterByList then run on that output. The
 * companion object holds the inputs and the lazily built stages, each of which forces the one
 * before it, so each stage runs at most once per JVM and is shared by all tests, EvaluateCLITest
 * included.
 */
package org.cyrelor.flexifusion.launcher

import java.io.File

import org.cyrelor.flexifusion.TestSpark._
import org.cyrelor.flexifusion.core.io.sparkReadProvenanceTripleImplORC
import org.cyrelor.flexifusion.core.utils.{FileSystemUtil, JsonUtil}
import org.cyrelor.flexifusion.fusion.FusionTask
import org.junit.Assert._
import org.junit.Test

/**
  * Runs the pipeline programs one after another on two small sources, as a user would.
  */
object PipelineTest {
  val dbo = "http://cyrelor.org/ontology/"
  val gid = "https://global.cyrelor.org/id/"
  /**
   * The datatype IRI is already in angle brackets so it can be pasted after a literal in N-Triples
   * and Turtle lines.
   */
  val xsdInt = "<http://www.w3.org/2001/XMLSchema#nonNegativeInteger>"
  /**
   * Created once when the object is first used; each stage writes its own subdirectory of it.
   */
  val work: File = tempDir()
  val enFile = "mappingbased-literals_lang=en.nt"
  val enDir = "dbpedia/mappings/mappingbased-literals/2022.12.01"
  val wikidataFile = "mappingbased-literals.ttl"
  val wikidataDir = "dbpedia/wikidata/mappingbased-literals/2022.12.01"

  /**
   * Writes an English N-Triples file and a Wikidata Turtle file under databus-style version paths
   * and maps Bonn and Germany from both sources to the global ids B1 and G1. It then runs
   * ResolveIdsCLI with the property table, and Paris stays unmapped.
   */
  lazy val resolved: File = {
    val in = new File(work, "in")
    write(new File(in, s"$enDir/$enFile"),
      s"""<http://en.cyrelor.org/resource/Bonn> <${dbo}populationTotal> "327258"^^$xsdInt .""",
      s"<http://en.cyrelor.org/resource/Bonn> <${dbo}country> <http://en.cyrelor.org/resource/Germany> .",
      s"""<http://en.cyrelor.org/resource/Bonn> <${dbo}name> "Bonn"@en .""",
      s"""<http://en.cyrelor.org/resource/Bonn> <${dbo}name> "Bonn am Rhein"@en .""",
      s"""<http://en.cyrelor.org/resource/Paris> <${dbo}populationTotal> "2100000"^^$xsdInt .""")
    write(new File(in, s"$wikidataDir/$wikidataFile"), // Turtle: prefixes, one statement over several lines
      "@prefix wd: <http://wikidata.cyrelor.org/resource/> .", "@prefix wdt: <http://www.wikidata.org/prop/direct/> .",
      s"""wd:Q586 wdt:P1082 "330579"^^$xsdInt ;""", s"""  <${dbo}name> "Bonn"@de ;""", "  wdt:P17 wd:Q183 .")
    val resources = write(new File(work, "resources.tsv"),
      "http://en.cyrelor.org/resource/Bonn\tx\tB1", "http://www.wikidata.org/entity/Q586\tx\tB1",
      "http://en.cyrelor.org/resource/Germany\tx\tG1", "http://www.wikidata.org/entity/Q183\tx\tG1")
    val target = new File(work, "resolved")
    // The tests later read this path as ORC, so the run has to write over the leftover directory.
    new File(target, s"$enDir/$enFile/preIRI=x").mkdirs() // left by an interrupted run
    ResolveIdsCLI.main(Array("--target", target.getPath, "--resource-management-tsv", resources.getPath,
      "--property-mappings-tsv", properties.getPath, in.getPath))
    target
  }

  /**
   * populationTotal and Wikidata's P1082 share cluster P1, and country and P17 share P2; name is
   * in no cluster. The same table drives both id resolution and pre-fusion.
   */
  lazy val properties: File = write(new File(work, "properties.tsv"),
    s"${dbo}populationTotal\tx\tP1", "http://www.wikidata.org/prop/direct/P1082\tx\tP1",
    s"${dbo}country\tx\tP2", "http://www.wikidata.org/prop/direct/P17\tx\tP2")

  lazy val preFusion: File = preFusionOf(resolved, "prefusion")

  /**
   * Runs PreFusionCLI on a resolved directory into work/name; extra options go before the input
   * directory, which stays last.
   */
  def preFusionOf(resolvedDir: File, name: String, options: String*): File = {
    val target = new File(work, name)
    PreFusionCLI.main(Array("--target-directory", target.getPath, "--mappings-management-tsv", properties.getPath) ++
      options :+ resolvedDir.getPath)
    target
  }

  /**
   * File names carry the shown property URL-encoded, so "dbo:name" appears as "dbo%3Aname".
   */
  def dataOf(dir: File, property: String): File = new File(dir, s"prefusion_dbo%3A$property.jsonld.bz2")

  /**
   * The context file of a property, named with the same encoding as its data file.
   */
  def contextOf(dir: File, property: String): File = new File(dir, s"prefusion_dbo%3A${property}_context.jsonld")

  def sources(line: String): List[String] =
    for (obj <- JsonUtil.fromJson[Map[String, Any]](line).apply("objects").asInstanceOf[List[Map[String, Any]]];
         prov <- obj("prov").asInstanceOf[List[Map[String, Map[String, String]]]]) yield prov("src")("@id")
}

class PipelineTest {

  import PipelineTest._

  @Test def resolveIdsRewritesToGlobalIdsAndKeepsLocalOnesAsProvenance(): Unit = {
    // The resolved English file is a provenance ORC directory under the same relative path as its
    // input.
    val triples = sparkReadProvenanceTripleImplORC(List(new File(resolved, s"$enDir/$enFile").getPath)).collect()
    val population = triples.find(t => t.preIRI == s"${dbo}populationTotal" && t.objValue == "327258").get
    // Bonn's subject becomes the global B1 while the English IRI is kept in provSubIRI; the
    // Germany object likewise becomes G1, with its local IRI in provObjValue.
    assertEquals(s"${gid}B1", population.subIRI)
    assertEquals(Some("http://en.cyrelor.org/resource/Bonn"), population.provSubIRI)
    val country = triples.find(_.preIRI == s"${dbo}country").get
    assertEquals(s"${gid}G1", country.objValue)
    assertEquals(Some("http://en.cyrelor.org/resource/Germany"), country.provObjValue)
    assertEquals("unmapped subjects stay", 1, triples.count(_.subIRI == "http://en.cyrelor.org/resource/Paris"))

    val wikidata = sparkReadProvenanceTripleImplORC(List(new File(resolved, s"$wikidataDir/$wikidataFile").getPath)).collect()
    // The three Turtle statements share one subject across lines and still give three triples.
    assertEquals(3, wikidata.length)
    val mapped = wikidata.find(_.objValue == "330579").get
    // P1082 shares cluster P1 with populationTotal, so the predicate is rewritten to the dbo IRI,
    // the preferred namespace, and the Wikidata one is kept as provenance.
    assertEquals(s"${dbo}populationTotal", mapped.preIRI)
    assertEquals(Some("http://www.wikidata.org/prop/direct/P1082"), mapped.provPreIRI)
    assertEquals(s"${gid}B1", mapped.subIRI)
  }

  @Test def preFusionGroupsValuesPerPropertyWithSourcesResolvingToTheirGroup(): Unit = {
    // The property's context is broadcast as FusionTask.resolveSource expects, so labels like src0
    // expand to their databus directory.
    val context = session.sparkContext.broadcast(FileSystemUtil.getContext(contextOf(preFusion, "populationTotal").getPath))
    val bonn = readLines(dataOf(preFusion, "populationTotal")).find(_.contains(s"${gid}B1")).get
    // Bonn's populationTotal line carries one value from each source, and the labels resolve to
    // wikipedia_en and wikidata.
    assertEquals(Set("wikipedia_en", "wikidata"), sources(bonn).map(FusionTask.resolveSource(_, context)).toSet)
    // Each line refers to its context file by name rather than embedding it.
    assertTrue(bonn.contains("\"@context\":\"prefusion_dbo%3ApopulationTotal_context.jsonld\""))
    // name is in no property cluster and still gathers Bonn's three values: two English and one
    // German.
    assertEquals(3, readLines(dataOf(preFusion, "name")).flatMap(sources).size)
  }

  @Test def whiteListCommaSeparatedSelectsExactlyTheListedProperties(): Unit = {
    dataOf(new File(work, "whitelisted"), "country").mkdirs() // left by an interrupted run
    // The white list is one comma-separated argument; the target then holds the data file and
    // context of exactly the two listed properties, and nothing for name.
    val target = preFusionOf(resolved, "whitelisted", "--white-list", "dbo:populationTotal,dbo:country")
    assertEquals(Set("populationTotal", "country").flatMap(p => Set(dataOf(target, p), contextOf(target, p)).map(_.getName)),
      target.list().toSet)
  }

  @Test def fusionTakesThePreferredValueOfFunctionalPropertiesAndAllOthers(): Unit = {
    val target = new File(work, "fused")
    new File(target, "fusion_dbo%3Aname.jsonld.bz2.ttl.bz2").mkdirs() // left by an interrupted run
    // The pre-fusion directory is the trailing argument and the target comes by option, as a user
    // would give them.
    FusionCLI.main(Array("--target-directory", target.getPath, preFusion.getPath))
    // Each source gives Bonn one population value, so the property is functional and only the
    // English 327258 is kept, since wikipedia_en ranks above wikidata. Paris has one source and
    // keeps its value under its local IRI.
    assertEquals(Set(
      s"""<${gid}B1> <${dbo}populationTotal> "327258"^^$xsdInt .""",
      s"""<http://en.cyrelor.org/resource/Paris> <${dbo}populationTotal> "2100000"^^$xsdInt ."""),
      readLines(new File(target, "fusion_dbo%3ApopulationTotal.jsonld.bz2.ttl.bz2")).toSet)
    // For name the counts per source and subject are 2 and 1, so the median is 2 and all three of
    // Bonn's values are kept.
    assertEquals(Set(
      s"""<${gid}B1> <${dbo}name> "Bonn"@en .""",
      s"""<${gid}B1> <${dbo}name> "Bonn am Rhein"@en .""",
      s"""<${gid}B1> <${dbo}name> "Bonn"@de ."""),
      readLines(new File(target, "fusion_dbo%3Aname.jsonld.bz2.ttl.bz2")).toSet)
  }

  @Test def mergeRenumbersTheSourceLabelsOfTheSecondDirectory(): Unit = {
    val target = new File(work, "merged")
    // The same resolved data is pre-fused twice and both directories are merged; each uses src0
    // and src1, so the second directory's labels move to src2 and src3.
    PreFusionMerge.main(Array(target.getPath, preFusion.getPath, preFusionOf(resolved, "prefusion2").getPath))
    val context = JsonUtil.fromJson[Map[String, Map[String, String]]](
      scala.io.Source.fromFile(contextOf(target, "populationTotal")).mkString).apply("@context")
    assertEquals(Set("src0", "src1", "src2", "src3"), context.keySet.filter(_.startsWith("src")))
    val bonn = readLines(dataOf(target, "populationTotal")).find(_.contains(s"${gid}B1")).get
    // Bonn's merged line cites all four labels, so the values from both inputs are kept side by
    // side.
    assertEquals(Set("src0", "src1", "src2", "src3"), sources(bonn).map(_.split(":").head).toSet)
  }

  @Test def filterByListKeepsOnlyTheListedSubjects(): Unit = {
    val target = new File(work, "filtered")
    // The list names Paris's local IRI, which stayed unmapped; Bonn's lines, now under B1, are
    // filtered out.
    FilterByList.main(Array(preFusion.getPath, write(new File(work, "list.txt"), "http://en.cyrelor.org/resource/Paris").getPath,
      target.getPath))
    val kept = readLines(dataOf(target, "populationTotal"))
    assertEquals(1, kept.size)
    assertTrue(kept.head.contains("\"@id\":\"http://en.cyrelor.org/resource/Paris\""))
    // name only has Bonn, so its filtered output reads back empty.
    assertTrue(readLines(dataOf(target, "name")).isEmpty)
  }
}
