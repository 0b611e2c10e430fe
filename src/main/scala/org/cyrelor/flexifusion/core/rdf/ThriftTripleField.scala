/*
 * Converts a Jena triple to and from Thrift RDF_Triple bytes, and gives any class that holds those
 * bytes a lazily decoded triple.
 */
package org.cyrelor.flexifusion.core.rdf

import org.apache.jena.graph.{Triple => JenaTriple}
import org.apache.jena.riot.thrift.ThriftConvert
import org.apache.jena.riot.thrift.wire.RDF_Triple
import org.apache.thrift.{TDeserializer, TSerializer}

/**
  * Helps to serialize the triple into a thrift object.
  */
object ThriftTripleField {

  private def byteSerializer() = new TSerializer

  private def byteDeserializer() = new TDeserializer

  def tripleToThriftBytes(triple: JenaTriple): Array[Byte] = {
    byteSerializer().serialize(ThriftConvert.convert(triple, true))
  }

  def tripleFromThriftBytes(bytes: Array[Byte]): JenaTriple = {
    val thriftTriple = new RDF_Triple
    // Deserialization fills this empty RDF_Triple in place before it is converted back into a Jena
    // triple.
    byteDeserializer().deserialize(thriftTriple, bytes)
    ThriftConvert.convert(thriftTriple)
  }
}

trait ThriftTripleField {

  def bytes: Array[Byte]

  /**
   * The triple is decoded once on first use, and later reads return the cached result.
   */
  lazy val triple = ThriftTripleField.tripleFromThriftBytes(bytes)
}
