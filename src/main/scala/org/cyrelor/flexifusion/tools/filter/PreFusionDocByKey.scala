/*
 * Holds a subject IRI together with a document kept as a JSON string.
 */
package org.cyrelor.flexifusion.tools.filter

case class PreFusionDocByKey(subject: IRI, json: String) {}
