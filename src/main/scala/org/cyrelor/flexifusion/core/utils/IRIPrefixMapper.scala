package org.cyrelor.flexifusion.core.utils

import java.lang.reflect.Method
import java.util.Map.Entry
import org.apache.commons.collections4.trie.PatriciaTrie

import scala.collection.JavaConverters._
import scala.io.Source

class IRIPrefixMapper(map: Map[String, String]) extends PatriciaTrie[String] {
  // Trie keyed by prefix IRI, holding the prefix label
  private val trie: PatriciaTrie[String] = {
    val trie = new PatriciaTrie[String]()
    // The input maps label to IRI; swapping keys the trie by IRI, and duplicate IRIs keep one
    // label.
    trie.putAll(map.map(_.swap).asJava)
    trie
  }
  /**
   * floorEntry is declared on the superclass and not public, so it is reached by reflection.
   */
  private val floorEntryMethod: Method = trie.getClass.getSuperclass
    .getDeclaredMethod("floorEntry", classOf[Object])

  floorEntryMethod.setAccessible(true)

  def getPrefix(iri: String): Entry[String, String] = {
    // Gives the entry whose key is the longest prefix of iri, or null if no key is one. A floor key
    // that is no prefix shares only its common part with iri, and any prefix key sorts below that.
    val entry = floorEntryMethod.invoke(trie, iri).asInstanceOf[Entry[String, String]]
    if (entry == null || iri.startsWith(entry.getKey)) entry
    else getPrefix(iri.substring(0, iri.zip(entry.getKey).takeWhile(pair => pair._1 == pair._2).size))
  }

  def getPrefixIRI(iri: String): String = getPrefix(iri).getKey

  def getPrefixLabel(iri: String): String = getPrefix(iri).getValue

  def gerPrefixedName(iri: String): String = {
    val prefix = getPrefix(iri)
    // An IRI under no known namespace stays as it is.
    if (prefix == null) return iri
    val prefixIRI = prefix.getKey
    prefix.getValue + ":" + iri.substring(prefixIRI.length)
  }

  def getIRI(prefixedName: String): String = {
    // Limit 2 keeps later colons in the local name: "ex:a:b" gives "ex" and "a:b".
    val prefixedNameParts: Array[String] = prefixedName.split(":", 2)
    if (prefixedNameParts.length == 2 && map.contains(prefixedNameParts(0)))
      map(prefixedNameParts(0)) + prefixedNameParts(1)
    else
      prefixedName
  }
}

object IRIPrefixMapper extends Serializable {
  def prefixCC(): IRIPrefixMapper = {
    // Load context from prefix.cc
    val source = Source.fromURL("http://prefix.cc/context")
    val context = source.mkString
    source.close()

    // Transform to Map and deconstruct Json-LD context
    val map = JsonUtil.fromJson[Map[String, Map[String, String]]](context)

    // A context without "@context" throws NoSuchElementException.
    new IRIPrefixMapper(map("@context"))
  }

  def jsonLDContext(context: String): IRIPrefixMapper = {
    // Transform to Map and deconstruct Json-LD context
    val map = JsonUtil.fromJson[Map[String, Map[String, String]]](context)

    new IRIPrefixMapper(map("@context"))
  }
}
