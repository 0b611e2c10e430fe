/*
 * Saves and loads Spark Datasets of three triple types as ORC files through the implicit
 * SQLContext. Each write can split its output into one subdirectory per value of an optional
 * column. Each read can take an optional base path so that those subdirectory values come back as
 * columns. Only the GFH writer reshuffles rows into a configured number of partitions first.
 */
package org.cyrelor.flexifusion.core

import org.apache.spark.sql.{Dataset, SQLContext}
import org.cyrelor.flexifusion.core.config.Properties
import org.cyrelor.flexifusion.core.rdf.{GFHTripleImpl, ProvenanceTripleImpl, TripleImpl}

package object io {
  /**
   * With partitionBy set, each distinct column value gets its own directory, e.g. a value a goes
   * under path/col=a. The write uses Spark's default save mode, so an existing path makes it fail.
   */
  def sparkWriteTripleImplORC(dataset: Dataset[TripleImpl], path: String, partitionBy: Option[String] = None)(implicit SQLContext: SQLContext): Unit = {

    if (partitionBy.isDefined) {
      dataset
        .write
        .partitionBy(partitionBy.get)
        .orc(path)
    }
    else {
      dataset
        .write
        .orc(path)
    }

  }

  def sparkReadTripleImplORC(path: List[String], basePath: Option[String] = None)(implicit SQLContext: SQLContext): Dataset[TripleImpl] = {

    import SQLContext.implicits._

    // basePath tells Spark where partition discovery starts, so that col=a directories below it
    // come back as columns even when path lists leaf directories.
    if (basePath.isDefined) {
      SQLContext.read
        .option("basePath", basePath.get)
        .orc(path: _*)
        .as[TripleImpl]
    }
    else {
      // The as conversion matches columns to TripleImpl fields by name and fails if one is
      // missing.
      SQLContext.read
        .orc(path: _*)
        .as[TripleImpl]
    }

  }

  /**
   * Same flow as the TripleImpl writer.
   */
  def sparkWriteProvenanceTripleImplORC(dataset: Dataset[ProvenanceTripleImpl], path: String, partitionBy: Option[String] = None)(implicit SQLContext: SQLContext): Unit = {

    if (partitionBy.isDefined) {
      dataset
        .write
        .partitionBy(partitionBy.get)
        .orc(path)
    }
    else {
      dataset
        .write
        .orc(path)
    }

  }

  /**
   * Mirrors the TripleImpl reader for ProvenanceTripleImpl.
   */
  def sparkReadProvenanceTripleImplORC(path: List[String], basePath: Option[String] = None)(implicit SQLContext: SQLContext): Dataset[ProvenanceTripleImpl] = {

    import SQLContext.implicits._

    if (basePath.isDefined) {
      SQLContext.read
        .option("basePath", basePath.get)
        .orc(path: _*)
        .as[ProvenanceTripleImpl]
    }
    else {
      SQLContext.read
        .orc(path: _*)
        .as[ProvenanceTripleImpl]
    }

  }

  def sparkWriteGFHTripleImplORC(dataset: Dataset[GFHTripleImpl], path: String, partitionBy: Option[String] = None)(implicit SQLContext: SQLContext): Unit = {

    // Repartitioning sets how many tasks write, and so bounds the files per output directory to
    // Properties.spark.writePartitions.
    if (partitionBy.isDefined) {
      dataset
        .repartition(Properties.spark.writePartitions)
        .write
        .partitionBy(partitionBy.get)
        .orc(path)
    }
    else {
      dataset
        .repartition(Properties.spark.writePartitions)
        .write
        .orc(path)
    }

  }

  /**
   * Mirrors the TripleImpl reader for GFHTripleImpl.
   */
  def sparkReadGFHTripleImplORC(path: List[String], basePath: Option[String] = None)(implicit SQLContext: SQLContext): Dataset[GFHTripleImpl] = {

    import SQLContext.implicits._

    if (basePath.isDefined) {
      SQLContext.read
        .option("basePath", basePath.get)
        .orc(path: _*)
        .as[GFHTripleImpl]
    }
    else {
      SQLContext.read
        .orc(path: _*)
        .as[GFHTripleImpl]
    }

  }
}
