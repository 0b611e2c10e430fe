/*
 * Turns a Jena triple into a string-based record that also carries a hash of the whole Jena
 * triple. The companion apply stores a URI object with no language or datatype, and stores any
 * other object as its literal lexical form with optional language and datatype tags.
 */
package org.cyrelor.flexifusion.core.rdf

import org.cyrelor.flexifusion.core.utils.HashSumUtil

case class GFHTripleImpl(
                          subIRI: String,
                          preIRI: String,
                          objValue: String,
                          objLang: Option[String],
                          objDataType: Option[String],
                          gfh: String
                        ) extends Triple {
}

object GFHTripleImpl {

  def apply(triple: org.apache.jena.graph.Triple): GFHTripleImpl = {

    triple match {
      case triple if triple.getObject.isURI =>
        new GFHTripleImpl(
          triple.getSubject.getURI,
          triple.getPredicate.getURI,
          triple.getObject.getURI,
          None,
          None,
          HashSumUtil.shortenedGlobalFactHash(triple,5)
        )
      case _ =>
        new GFHTripleImpl(
          triple.getSubject.getURI,
          triple.getPredicate.getURI,
          triple.getObject.getLiteralLexicalForm,
          if (triple.getObject.getLiteralLanguage == "") None else Some(triple.getObject.getLiteralLanguage),
          if (triple.getObject.getLiteralDatatypeURI == "") None else Some(triple.getObject.getLiteralDatatypeURI),
          HashSumUtil.shortenedGlobalFactHash(triple,5)
        )
    }
  }

}
