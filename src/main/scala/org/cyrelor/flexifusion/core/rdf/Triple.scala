/*
 * Declares the string fields of a triple and lazily rebuilds a Jena triple from them.
 */
package org.cyrelor.flexifusion.core.rdf

import org.apache.jena.datatypes.BaseDatatype
import org.apache.jena.graph.NodeFactory

trait Triple {

  def subIRI : String

  def preIRI : String

  def objValue : String

  def objLang : Option[String]

  def objDataType : Option[String]

  lazy val jenaTriple = {
    // A language tag takes precedence over a datatype; when neither is set, the object value
    // becomes a URI node.
    val obj =
      if(objLang.isDefined)
        NodeFactory.createLiteral(objValue, objLang.get)
      else if(objDataType.isDefined)
        NodeFactory.createLiteral(objValue, new BaseDatatype(objDataType.get))
      else
        NodeFactory.createURI(objValue)

    org.apache.jena.graph.Triple.create(
      NodeFactory.createURI(subIRI),
      NodeFactory.createURI(preIRI),
      obj
    )
  }

}
