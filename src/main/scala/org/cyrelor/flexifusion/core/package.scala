package org.cyrelor.flexifusion

package object core {

  /**
   * Both are plain String aliases, so the compiler cannot stop a GlobalId from being passed as an
   * IRIString.
   */
  type GlobalId = String
  type IRIString = String

  //generic row
  case class InputRow(s: String, p: String, o: String, g: Int)

  //deduplicate row
  case class IhashInputRow(iHash: String, s: String, p: String, o: String, g: Int)

  //generic out from fusion stage
  case class ValueSourcePair(o: String, s: Int)

  case class ValueSourceIhashPair(o: String, s: Int, iHash: String)

  //generic fusion input
  case class FusionGroup(subjIri: String, predIri: String, values: List[ValueSourcePair], meta: Option[Object])

  case class FusionIhashGroup(subjIri: String, predIri: String, values: List[ValueSourceIhashPair], meta: Option[Object])

  //distinct values mapping
  case class SubjectPredicateKey(subjectIri: String, predicateIri: String)

  //used for measuring distinct objects per subject with predicate
  case class PredicateCountRow(s: String, p: String, o: Int, g: Int)

  /**
   * Because g is part of the key, rows with the same s and p are grouped separately for each g.
   */
  case class MedianGroupKey(s: String, p: String, g: Int)

  case class PredicateCardinallity(p: String, c: Int)

  case class PredicateMedian(p: String, m: Int)

  /**
   * Each suffix ends in .bz2, so these files are bzip2-compressed.
   */
  def medianFileSuffix = "_median.tsv.bz2"

  def provenanceSuffix = "_provenance.json.bz2"

  def fusionFileSuffix = ".nt.bz2"

}
