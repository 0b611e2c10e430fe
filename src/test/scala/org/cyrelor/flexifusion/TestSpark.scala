package org.cyrelor.flexifusion

import java.io.File
import java.nio.charset.StandardCharsets
import java.nio.file.Files

import org.apache.spark.sql.{SQLContext, SparkSession}

/**
  * One local SparkSession for all tests of the JVM, and small file helpers.
  */
object TestSpark {

  lazy val session: SparkSession = SparkSession.builder()
    .master("local[2]")
    .config("spark.sql.shuffle.partitions", "4")
    .config("spark.ui.enabled", "false")
    .getOrCreate()

  implicit lazy val sql: SQLContext = session.sqlContext

  def tempDir(): File = Files.createTempDirectory("rdf-fusion-test").toFile

  def write(file: File, lines: String*): File = {
    file.getParentFile.mkdirs()
    Files.write(file.toPath, lines.mkString("", "\n", "\n").getBytes(StandardCharsets.UTF_8))
    file
  }

  /** the lines of a text file or of a directory that Spark wrote */
  def readLines(path: File): List[String] = session.read.textFile(path.getAbsolutePath).collect().toList
}
