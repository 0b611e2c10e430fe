/*
 * Holds selection helpers built on Spark datasets and Jena RDF. One computes, for each predicate,
 * the median number of times a subject uses it within one graph. Another turns a JSON-LD style
 * value map into a Thrift-serialized triple.
 */
package org.cyrelor.fusion

import org.apache.jena.datatypes.BaseDatatype
import org.apache.jena.rdf.model.ResourceFactory
import org.apache.spark.sql.{Dataset, SQLContext}
import org.cyrelor.flexifusion.core.rdf.ThriftTripleField
import org.cyrelor.flexifusion.core._

package object selection {

  def prefixResolutionMap(prefixArtifactMap: Map[String,String], singleFileList: List[String]): Map[String,Int] = {
    null
  }

  def propertyCardinalityMedian(dataset: Dataset[IhashInputRow])(implicit sql: SQLContext): Dataset[PredicateMedian] = {
    import sql.implicits._
    // Each row counts as 1, so the size of each (s, p, g) group is how often that subject uses
    // that predicate in that graph.
    dataset
      .map(row => PredicateCountRow(row.s, row.p, 1, row.g))
      .groupByKey(count => MedianGroupKey(count.s, count.p, count.g))
      .flatMapGroups{ case (key, values) => List(PredicateCardinallity(key.p, values.size))}
      .groupByKey(property => property.p)
      .mapGroups{
        case (p, values) =>
          val medianList = values.map(_.c).toList.sorted
          val size = medianList.size
          val median = {
            // An odd size takes the middle element; an even size averages the two middle ones and
            // rounds up, so counts 1,2,3,4 give ceil(2.5) = 3.
            if ((size & 1) == 1)
              medianList((size - 1) / 2)
            else {
              Math.ceil((medianList(size/2) + medianList((size/2) - 1)) / 2.0).toInt
            }
          }
          PredicateMedian(p, median)
      }
  }

  case class JsonValueProvMapping(iHash: String, sourceId: Int, jsonLdRDFObject: Map[String, String])

  def valueMappingToTripleBytes(subject: String, predicate: String, mapped: Map[String, String]): Array[Byte] = {
    val rdfSubject = ResourceFactory.createResource(subject)
    val rdfPredicate = ResourceFactory.createProperty(predicate)

    // Key precedence: @id gives an IRI object, else @language gives a language literal, else a
    // typed literal; a missing @value or @type throws NoSuchElementException.
    if (mapped.contains("@id"))
      ThriftTripleField.tripleToThriftBytes(
        ResourceFactory.createStatement(rdfSubject, rdfPredicate, ResourceFactory.createResource(mapped("@id")))
          .asTriple()
      )
    else if (mapped.contains("@language"))
      ThriftTripleField.tripleToThriftBytes(
        ResourceFactory.createStatement(rdfSubject, rdfPredicate, ResourceFactory.createLangLiteral(mapped("@value"), mapped("@language")))
          .asTriple()
      )
    else
      ThriftTripleField.tripleToThriftBytes(
        ResourceFactory.createStatement(rdfSubject, rdfPredicate, ResourceFactory.createTypedLiteral(mapped("@value"), new BaseDatatype(mapped("@type"))))
          .asTriple()
      )
  }

}
