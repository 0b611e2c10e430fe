/*
 * Holds a triple plus five optional provenance fields: a second subject, predicate and object,
 * with the object's language and datatype. The companion apply copies the five core fields from a
 * TripleImpl and sets every provenance field to None, so any provenance has to be added
 * afterwards, for example with the case class copy method.
 */
package org.cyrelor.flexifusion.core.rdf

case class ProvenanceTripleImpl(
                                 subIRI: String,
                                 preIRI: String,
                                 objValue: String,
                                 objLang: Option[String],
                                 objDataType: Option[String],
                                 provSubIRI: Option[String],
                                 provPreIRI: Option[String],
                                 provObjValue: Option[String],
                                 provObjLang: Option[String],
                                 provObjDataType: Option[String]
                               ) extends Triple {
}

object ProvenanceTripleImpl {
  def apply(triple: TripleImpl): ProvenanceTripleImpl = {
    new ProvenanceTripleImpl(
      triple.subIRI,
      triple.preIRI,
      triple.objValue,
      triple.objLang,
      triple.objDataType,
      None,
      None,
      None,
      None,
      None
    )
  }
}
