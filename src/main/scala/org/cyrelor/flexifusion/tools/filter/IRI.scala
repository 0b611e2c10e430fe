/*
 * Wraps one IRI string as a single "iri" column for joins.
 */
package org.cyrelor.flexifusion.tools.filter

case class IRI(iri: String)
