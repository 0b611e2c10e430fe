/*
 * Holds an RDF triple as strings, with optional language tag and datatype for literal objects, and
 * builds one from a Jena triple.
 */
package org.cyrelor.flexifusion.core.rdf

case class TripleImpl(subIRI: String, preIRI: String, objValue: String, objLang: Option[String], objDataType: Option[String]) extends Triple {
  /**
   * Options print as written, e.g. "s, p, hello, Some(en), None".
   */
  override def toString = s"$subIRI, $preIRI, $objValue, $objLang, $objDataType"
}

object TripleImpl{

  /**
   * A URI object yields no language or datatype; any other object is read as a literal.
   */
  def apply(triple: org.apache.jena.graph.Triple):TripleImpl = {
    if(triple.getObject.isURI) TripleImpl(triple.getSubject.getURI, triple.getPredicate.getURI, triple.getObject.getURI, None, None)
    // literal object: an empty language tag or datatype URI means it is absent
    else TripleImpl(
      triple.getSubject.getURI,
      triple.getPredicate.getURI,
      triple.getObject.getLiteralLexicalForm,
      if(triple.getObject.getLiteralLanguage == "") None else Some(triple.getObject.getLiteralLanguage),
      if(triple.getObject.getLiteralDatatypeURI == "") None else Some(triple.getObject.getLiteralDatatypeURI)
    )
  }
}
