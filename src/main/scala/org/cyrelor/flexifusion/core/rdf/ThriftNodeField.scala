/*
 * Converts a Jena Node to and from Thrift RDF_Term bytes, and lets any class that holds those
 * bytes expose the decoded node.
 */
package org.cyrelor.flexifusion.core.rdf

import org.apache.jena.graph.Node
import org.apache.jena.riot.thrift.ThriftConvert
import org.apache.jena.riot.thrift.wire.RDF_Term
import org.apache.thrift.{TDeserializer, TSerializer}

/**
  * Helps to serialize the node into a thrift object.
  */
object ThriftNodeField {

  /**
   * This is a def, so each conversion builds its own serializer rather than reusing a shared one.
   */
  private def byteSerializer() = new TSerializer

  private def byteDeserializer() = new TDeserializer

  def nodeToThriftBytes(node: Node): Array[Byte] = {
    byteSerializer().serialize(ThriftConvert.convert(node, true))
  }

  def nodeFromThriftBytes(bytes: Array[Byte]): Node = {
    val thriftTerm = new RDF_Term
    byteDeserializer().deserialize(thriftTerm, bytes)
    ThriftConvert.convert(thriftTerm)
  }
}

trait ThriftNodeField {

  def bytes: Array[Byte]

  /**
   * The node is decoded on first access and then cached, so bytes must not change after that.
   */
  lazy val node = ThriftNodeField.nodeFromThriftBytes(bytes)
}
