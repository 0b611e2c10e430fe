package org.cyrelor.flexifusion.fusion

import org.apache.spark.broadcast.Broadcast
import org.apache.spark.sql.{Dataset, SQLContext}
import org.cyrelor.flexifusion.core.{SubjectPredicateKey, _}

/**
  * Perform fusion for different FusionStrategy:
  * - union: every value of every source is kept
  * - preferenced: values are grouped per subject and predicate
  *
  */
object Fusion {

  case class Triple(s: String, p: String, o: String)

  /**
    * Perform a fusion function, based on the fusionFunction argument
    *
    * @param dataset        the dataset to run the fusion for
    * @param fusionFunction the name of the fusion function
    * @param medianMap      map indicating the property category, based on median per understanding
    * @return dataset of N-Triples lines, or null for an unknown fusion function
    */
  def fuseDatasets(dataset: Dataset[InputRow], fusionFunction: String, medianMap: Map[String, Int])(implicit sql: SQLContext): Dataset[String] = {

    val brdMedianMap: Broadcast[Map[String, Int]] = sql.sparkContext.broadcast(medianMap)

    fusionFunction match {
      case "UNION" => this.union(dataset)
      case "PREFERENCED" => this.preferenced(dataset, brdMedianMap)
      case "NONE" => this.none(dataset)
      // Callers must check for null, as with NONE.
      case _ => null
    }

  }

  /**
    * Fusion Union variant, turning every row into an N-Triples line
    *
    * @param dataset The dataset to be fused
    * @return the fused dataset
    */
  def union(dataset: Dataset[InputRow])(implicit sql: SQLContext): Dataset[String] = {
    import sql.implicits._

    println("fusion-by-union")

    dataset.map(inputRow => {
      // The object is written unchanged, so it must already be a complete N-Triples term, unlike
      // subject and predicate, which get angle brackets.
      f"<${inputRow.s}> <${inputRow.p}> ${inputRow.o}"
    })

  }

  /**
    * Fusion variant using Dataset.groupByKey and flatMapGroups
    *
    * @param dataset The dataset to be fused
    * @return the fused dataset
    */
  def preferenced(dataset: Dataset[InputRow], medianMap: Broadcast[Map[String, Int]])(implicit sql: SQLContext): Dataset[String] = {
    import sql.implicits._

    println("fusion-by-preference")

    dataset
      .groupByKey((row: InputRow) => SubjectPredicateKey(row.s, row.p))
      .flatMapGroups { case (sp: SubjectPredicateKey, rows) =>
        // rows is an iterator that can be read only once; toList holds the whole group in memory.
        mapByPreference(FusionGroup(sp.subjectIri, sp.predicateIri, rows.map(x => ValueSourcePair(x.o, x.g)).toList, None), medianMap)
      }

  }

  /**
    * Map by preference - decide how to treat values of defined properties
    *
    * @param group     FusionGroup
    * @param medianMap Broadcast[Map[String,Int]] that classifies the properties in one-value or multi-value
    * @return List of N-Triples lines
    */
  def mapByPreference(group: FusionGroup, medianMap: Broadcast[Map[String, Int]]): List[String] = {
      // Map.apply throws NoSuchElementException when the predicate is not a key, so medianMap must
      // cover every predicate in the dataset. Only the value 1 keeps a single value; any other
      // number keeps all values.
      medianMap.value(group.predIri) match {
        case 1 => selectOneValue(group.subjIri, group.predIri, group.values)
        // Sorting before distinct gives the same output order whatever order the group's rows
        // arrive in.
        case _ => selectAllValues(group.subjIri, group.predIri, group.values.sortBy(_.s))
      }
  }

  /**
    * Select all distinct values for <S,P> pair
    *
    * @param subjIri        Subject IRI
    * @param predIri        Predicate IRI
    * @param valueSourcePairs      List[ValueSourcePair] all values and the source graphs
    * @return List of NTriple formated Strings
    */
  def selectAllValues(subjIri: String, predIri: String, valueSourcePairs: List[ValueSourcePair]): List[String] = {
     valueSourcePairs.map(vS => {
        f"<$subjIri> <$predIri> ${vS.o}"
      }).distinct
    }

  /**
    * Select one value for <S,P> pair: the first of the given values
    *
    * @param subjIri   Subject IRI
    * @param predIri   Predicate IRI
    * @param valueSourcePairs List[ValueSourcePair] all values and the source graphs
    * @return List containing only one NTriple formated String
    */
  def selectOneValue(subjIri: String, predIri: String, valueSourcePairs: List[ValueSourcePair]): List[String] = {
    // Spark does not order rows within a group, so which value comes first can vary between runs.
    // The list is never empty because every group holds at least one row.
    List(f"<${subjIri}> <${predIri}> ${valueSourcePairs.head.o}")
  }

  /**
    * Data is not fused, conflicting data is kept.
    *
    * @param dataset The dataset to be fused
    * @return null, no fused dataset is produced
    */
  def none(dataset: Dataset[InputRow])(implicit sql: SQLContext) : Dataset[String] = {
    println("skip-fusion")

    null
  }

}
