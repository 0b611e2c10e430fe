/*
 * Round-trips the triple storage formats. Plain, provenance and global-fact-hash triples are
 * written as ORC partitioned by preIRI and read back one partition at a time. It also checks the
 * SHA-256 global fact hash built from a triple's parts and turns JSON-LD value maps into
 * Thrift-encoded triples and nodes. Last, it checks prefix shortening and expansion with an
 * IRIPrefixMapper built from a JSON-LD context.
 */
package org.cyrelor.flexifusion.core

import java.io.File
import java.net.URLEncoder

import org.apache.jena.graph.{NodeFactory, Triple => JenaTriple}
import org.apache.jena.datatypes.xsd.XSDDatatype
import org.cyrelor.flexifusion.TestSpark._
import org.cyrelor.flexifusion.core.io._
import org.cyrelor.flexifusion.core.rdf._
import org.cyrelor.flexifusion.core.utils.{HashSumUtil, IRIPrefixMapper}
import org.cyrelor.fusion.selection.valueMappingToTripleBytes
import org.junit.Assert._
import org.junit.Test

import scala.io.Source

class TripleStorageTest {

  import sql.implicits._

  private val s = NodeFactory.createURI("http://s")
  private val p = NodeFactory.createURI("http://p/a")

  /**
   * The directory is preIRI= followed by the URL-encoded IRI, which for these IRIs matches the
   * partition directory the write produces.
   */
  private def partition(dir: File, preIRI: String) = s"$dir/preIRI=${URLEncoder.encode(preIRI, "UTF-8")}"

  @Test def triplesAreWrittenAsORCPartitionedByPropertyAndReadBackWithTheirPartition(): Unit = {
    val dir = tempDir()
    val triples = List(TripleImpl("http://s", "http://p/a", "v", Some("en"), None),
      TripleImpl("http://s", "http://p/b", "http://o", None, None))
    sparkWriteTripleImplORC(triples.toDS(), s"$dir/plain", Some("preIRI"))
    assertEquals(List(triples.head), sparkReadTripleImplORC(List(partition(new File(dir, "plain"), "http://p/a")), Some(s"$dir/plain")).collect().toList)

    // Each plain triple becomes a provenance triple with a local subject IRI set, so the optional
    // provenance column is written and read back too.
    val provenance = triples.map(ProvenanceTripleImpl(_).copy(provSubIRI = Some("http://local")))
    sparkWriteProvenanceTripleImplORC(provenance.toDS(), s"$dir/prov", Some("preIRI"))
    assertEquals(List(provenance(1)), sparkReadProvenanceTripleImplORC(List(partition(new File(dir, "prov"), "http://p/b")), Some(s"$dir/prov")).collect().toList)

    // A typed literal checks that the datatype survives the ORC round trip of a GFH triple.
    val gfh = List(GFHTripleImpl(JenaTriple.create(s, p, NodeFactory.createLiteral("5", XSDDatatype.XSDinteger))))
    sparkWriteGFHTripleImplORC(gfh.toDS(), s"$dir/gfh", Some("preIRI"))
    assertEquals(gfh, sparkReadGFHTripleImplORC(List(partition(new File(dir, "gfh"), "http://p/a")), Some(s"$dir/gfh")).collect().toList)
  }

  @Test def theGlobalFactHashJoinsSubjectPredicateValueAndLanguageOrDatatype(): Unit = {
    val tagged = JenaTriple.create(s, p, NodeFactory.createLiteral("v", "en"))
    assertEquals(HashSumUtil.sha256Hash("http://s,http://p/a,v,en"), HashSumUtil.globalFactHash(tagged))
    val typed = JenaTriple.create(s, p, NodeFactory.createLiteral("5", XSDDatatype.XSDinteger))
    // For a typed literal the datatype URI takes the place of the language.
    assertEquals(HashSumUtil.sha256Hash(s"http://s,http://p/a,5,${XSDDatatype.XSDinteger.getURI}"), HashSumUtil.globalFactHash(typed))
    val iri = JenaTriple.create(s, p, NodeFactory.createURI("http://o"))
    // For an IRI object nothing follows the object's value.
    assertEquals(HashSumUtil.sha256Hash("http://s,http://p/a,http://o"), HashSumUtil.globalFactHash(iri))
    // GFHTripleImpl keeps only the first five characters of that hash, and still rebuilds the full
    // Jena triple.
    assertEquals(HashSumUtil.globalFactHash(iri).take(5), GFHTripleImpl(iri).gfh)
    assertEquals(iri, GFHTripleImpl(iri).jenaTriple)
  }

  @Test def jsonLDValuesBecomeThriftTriplesAndNodesThatReadBack(): Unit = {
    def read(mapped: Map[String, String]) =
      // The JSON-LD style map becomes Thrift bytes, which ThriftTripleField decodes back into a
      // Jena triple.
      new ThriftTripleField { val bytes = valueMappingToTripleBytes("http://s", "http://p/a", mapped) }.triple
    // @id gives an IRI object, @value with @language a tagged literal, and @value with @type a
    // typed literal.
    assertEquals(JenaTriple.create(s, p, NodeFactory.createURI("http://o")), read(Map("@id" -> "http://o")))
    assertEquals(JenaTriple.create(s, p, NodeFactory.createLiteral("v", "en")), read(Map("@value" -> "v", "@language" -> "en")))
    assertEquals("http://t", read(Map("@value" -> "v", "@type" -> "http://t")).getObject.getLiteralDatatypeURI)

    val literal = NodeFactory.createLiteral("v", "de")
    // A single node also survives the encode and decode through ThriftNodeField.
    assertEquals(literal, new ThriftNodeField { val bytes = ThriftNodeField.nodeToThriftBytes(literal) }.node)
  }

  @Test def prefixesOfAJsonLDContextShortenAndExpandIRIs(): Unit = {
    val mapper = IRIPrefixMapper.jsonLDContext(Source.fromResource("prefix.jsonld").mkString)
    assertEquals("http://cyrelor.org/ontology/", mapper.getPrefixIRI("http://cyrelor.org/ontology/birthDate"))
    assertEquals("dbe:height", mapper.gerPrefixedName("http://cyrelor.org/external/height"))
    // Only the text before the first colon is taken as the prefix, so "dbo:a:b" expands to the
    // ontology namespace plus "a:b"; the unknown prefix "xx" is left as it is.
    assertEquals("http://cyrelor.org/ontology/a:b", mapper.getIRI("dbo:a:b"))
    assertEquals("xx:name", mapper.getIRI("xx:name"))
    // the longest namespace that starts the IRI, not the one sorting just before it
    val nested = IRIPrefixMapper.jsonLDContext("""{"@context":{"x":"http://x/","xb":"http://x/b/"}}""")
    assertEquals("x:c", nested.gerPrefixedName("http://x/c"))
    assertEquals("xb:c", nested.gerPrefixedName("http://x/b/c"))
    assertEquals("http://y/c", nested.gerPrefixedName("http://y/c"))
    assertEquals("http://a/c", nested.gerPrefixedName("http://a/c"))
  }
}
