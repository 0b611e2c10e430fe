/*
 * An object that declares no members, state or methods.
 */
package org.cyrelor.flexifusion.core.rdf

object RDFMappingsFactory {

}
