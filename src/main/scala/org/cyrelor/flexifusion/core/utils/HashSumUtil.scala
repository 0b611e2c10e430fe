/*
 * Builds SHA-256 fingerprints of Jena triples: the subject IRI, predicate IRI, object value and,
 * for a literal, its language tag or else datatype are joined with commas and hashed to hex, and
 * the shortened form keeps a prefix of that hash.
 */
package org.cyrelor.flexifusion.core.utils

import java.math.BigInteger
import java.security.MessageDigest
import org.apache.jena.graph.{Node, Triple}

object HashSumUtil {
  // Hashes a string using the SHA-256 hash algorithm
  def sha256Hash(text: String): String = {
    // Signum 1 reads the digest as unsigned and %064x zero-pads it, so the result is always 64 hex
    // digits.
    String.format("%064x", new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(text.getBytes("UTF-8"))))
  }

  def globalFactHash(triple: Triple): String = {
    val subject = if (triple.getSubject.isURI) triple.getSubject.getURI else null
    val predicate = triple.getPredicate.getURI
    val (value, lada) =
      if (triple.getObject.isLiteral)
        (triple.getObject.getLiteralLexicalForm, getLada(triple.getObject))
      else if (triple.getObject.isURI)
        (triple.getObject.getURI, null)
      else
        (null, null)

    sha256Hash(
      List(subject, predicate, value, lada)
        .flatMap(Option(_)) // turn nulls into None
        .mkString(",")
    )
  }

  def shortenedGlobalFactHash(triple: Triple, length: Int = 5): String = {
    globalFactHash(triple).take(length)
  }

  private def getLada(literal: Node): String = {
    if (literal.getLiteralLanguage == "")
      literal.getLiteralDatatypeURI
    else
      literal.getLiteralLanguage
  }
}
