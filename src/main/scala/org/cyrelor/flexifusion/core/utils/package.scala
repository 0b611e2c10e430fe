package org.cyrelor.flexifusion.core

import java.io.{ByteArrayInputStream, SequenceInputStream}

import org.apache.spark.sql.{Dataset, SQLContext}
import org.cyrelor.flexifusion.core.config.Properties

import scala.collection.JavaConverters._

package object utils {

  /**
    * converts an [[Iterator]] of [[String]] s to an [[SequenceInputStream]]
    *
    * @param stringIter the iterator of string
    * @return the joined input stream
    */
  def stringIterToInputStream(stringIter: Iterator[String]): SequenceInputStream = {
    // Strings are joined with no separator in between, so each string must already end with its
    // own newline if lines are to stay apart.
    val inputStreamIter = stringIter
      .map(s => new ByteArrayInputStream(checkAndReplaceWikidataIriTriple(s).getBytes("UTF-8")))
    new SequenceInputStream(inputStreamIter.asJavaEnumeration)
  }

  /**
    * replaces the wikidata.cyrelor.org namespace with www.wikidata.org
    *
    * @param str the origin string
    * @return the string with the replaced namespace
    */
  private def checkAndReplaceWikidataIriTriple(str: String): String = {
    str.replace("http://wikidata.cyrelor.org/resource/", "http://www.wikidata.org/entity/")
  }

  /**
    * loads data from singlefiles (mappingbased literals, mapping based object and generic)
    *
    * @param superFolder the folder which holds the single files
    * @param singleFiles a list of all files (should be only from one type like mappingbased literals and from all languages)
    * @param sql         implicit SQLContext
    * @return a distinct and repartitioned Dataset of the n-triple statements from the source files
    */
  def loadSingleFiles(superFolder: String, singleFiles: List[String])(implicit sql: SQLContext): Dataset[InputRow] = {
    import sql.implicits._
    // Each file's position in the list becomes its g value, e.g. the second file gets 1.
    val map: Map[Int, String] = singleFiles.zipWithIndex.map(_.swap).toMap

    val session = sql.sparkSession
    // An empty file list yields the empty Dataset.
    map.foldRight(session.emptyDataset[InputRow])((x: (Int, String), dataset: Dataset[InputRow]) => {
      sql.read.textFile(superFolder + "/" + x._2).map((nTripleRowString: String) => {
        val tripleParts: Array[String] = nTripleRowString.split(" ", 3)
        // Splitting into at most three parts keeps spaces inside the object and its trailing " ."
        // in the third part. A line with fewer than two spaces throws here.
        InputRow(tripleParts(0).replaceAll("[<|>]", ""), tripleParts(1).replaceAll("[<|>]", ""), tripleParts(2), x._1)
      }).union(dataset)
    })
      .distinct()
      .repartition(Properties.spark.processPartitions)
  }

  def calculateMedian(dataset: Dataset[InputRow])(implicit sql: SQLContext): Dataset[PredicateMedian] = {
    import sql.implicits._
    val predicateCounts = dataset.map(x => PredicateCountRow(x.s, x.p, 1, x.g))

    val predicateCardinallities = predicateCounts
      .groupByKey(x => MedianGroupKey(x.s, x.p, x.g))
      .flatMapGroups((x: MedianGroupKey, y: Iterator[PredicateCountRow]) => {
        // The number of rows sharing one subject, predicate and g value.
        List(PredicateCardinallity(x.p, y.size))
      })

    predicateCardinallities
      .groupByKey(predicateCardinallity => predicateCardinallity.p)
      .mapGroups((x: String, y: Iterator[PredicateCardinallity]) => {
        val medianList = y.map(pC => pC.c).toList.sorted
        val size = medianList.size
        val median = if ((size & 1) == 1) { //ungerade
          // Odd size: the middle value, e.g. [1, 4, 9] gives 4.
          medianList((size - 1) / 2)
        } else {
          // Even size: the mean of the two middle values, rounded up, e.g. [2, 3] gives 3.
          Math.ceil((medianList(size / 2) + medianList(size / 2 - 1)) / 2.0).toInt
        }
        PredicateMedian(x, median)
      })
  }
}
