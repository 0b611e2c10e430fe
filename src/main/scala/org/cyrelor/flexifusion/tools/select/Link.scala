/*
 * Directed pairing of a source IRI with a target IRI.
 */
package org.cyrelor.flexifusion.tools.select

import org.cyrelor.flexifusion.tools.filter.IRI

case class Link(source : IRI, target : IRI) {}
