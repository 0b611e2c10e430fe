/*
 * Computes, per predicate, the median count of rows sharing a subject, predicate and graph: rows
 * are counted per (s, p, g) group, then these counts are regrouped by predicate and sorted.
 */
package org.cyrelor.fusion.core

import org.apache.spark.sql.{Dataset, SQLContext}
import org.cyrelor.flexifusion.core.{IhashInputRow, MedianGroupKey, PredicateCardinallity, PredicateCountRow, PredicateMedian}

object PropertyCardinalityMedian {

  case class PropertyMedianTuple(property: String, median: Int)

  def compute(dataset: Dataset[IhashInputRow])(implicit sql: SQLContext): Dataset[PredicateMedian] = {

    import sql.implicits._

    dataset.map(x => PredicateCountRow(x.s, x.p, 1, x.g))
      .groupByKey(x => MedianGroupKey(x.s, x.p, x.g))
      .flatMapGroups { case (medianGroupKey, values) =>
        List(PredicateCardinallity(medianGroupKey.p, values.size))
      }
      .groupByKey(_.p)
      .mapGroups { case (p, values) =>
        val medianList = values.map(x => x.c).toList.sorted
        val size = medianList.size
        // An odd-sized list takes its middle entry; an even-sized one averages the two middle
        // counts and rounds up, e.g. 2 and 5 give 4.
        val median = if ((size & 0x1) == 1)
          medianList((size - 1) / 2)
        else {
          Math.ceil((medianList(size / 2) + medianList(size / 2 - 1)) / 2.0).toInt
        }

        PredicateMedian(p, median)
      }
  }

  def write(): Unit = {

  }

  def read(): Unit = {

  }

}
