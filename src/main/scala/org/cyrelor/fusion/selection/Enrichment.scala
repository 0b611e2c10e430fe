package org.cyrelor.fusion.selection

import org.apache.spark.broadcast.Broadcast
import org.apache.spark.sql.{Dataset, SQLContext, SparkSession}

object Enrichment {

  type NT_Subject = String
  type NT_Predicate = String
  type NT_Object = String
  type IHash = String

  case class NT_Row(s: NT_Subject, p: NT_Predicate, o: NT_Object) {
    /**
     * Subject and predicate get angle brackets here, but the object is written as stored, so it
     * must already hold its own N-Triples form.
     */
    override def toString : String = {
      "<" + s + "> <" + p + "> " + o + " ."
    }
  }
  case class IHash_NT_Row(i:IHash, s: NT_Subject, p: NT_Predicate, o: NT_Object)

  var fused:Dataset[NT_Row] = _
  var original:Dataset[IHash_NT_Row] = _

  type IRIString = String
  case class IDReference(local: IRIString, global: IRIString)

  def main(args: Array[String]): Unit = {

    val spark = SparkSession.builder.master("local[*]").appName("FlexiFusion-Enrichment").getOrCreate()
    implicit val sql: SQLContext = spark.sqlContext

    //TODO read fused mappings as dataset
    //TODO read originals as Dataset of quad(Triple, graph)
    //TODO read fusion input with enrichments
    //TODO compute features for enrichments
    //TODO rank/select
    //TODO generate output with metadata embeddings

  }

  def enrich(original: Dataset[IHash_NT_Row], fused: Dataset[NT_Row], idManagement: Dataset[IDReference], pmod: Map[IRIString, Int])(implicit sql: SQLContext): Unit = {

    import sql.implicits._

    // Broadcasting sends each executor one read-only copy of the map.
    val pmodBC = sql.sparkContext.broadcast(pmod)

    /**
      * join the fused triples with the id management on their global subject
      * and rewrite the subject to the local entity
      * the enrichment triples will be grouped by their subject
      * Enrichment Triple: s2, p2,o2 where s2 is local and has (r, s2) in idManagement
      */
    val enrichmentCands_SubjectGroup = idManagement
                                      .joinWith(fused, idManagement("global") === fused("s"), "leftOuter")
                          .flatMap{localGlobal_fusedTriple => localGlobal_fusedTriple match {
                                    // A left outer join yields a null fused side for ids whose
                                    // global IRI matches no fused subject; those pairs are
                                    // dropped, so only matched triples survive, with the subject
                                    // rewritten to the local IRI.
                                    case (localGlobal, fused) => if(fused != null) Some(NT_Row(localGlobal.local, fused.p, fused.o)) else None
                          } }
                          .groupByKey(_.s)
                          .mapGroups(toSubjGroup_Predicates_Values)

    /**
      * group the original data by subject,
      * and within each subject group the triples by their ID hash value
      */
    val originalCands = original
      .groupByKey(_.s)
      .mapGroups(toSubjGroup_IHash_Predicates_Values)

  }

  case class SubjGroup_Predicates_NtValues(val subjectIRI:NT_Subject, predicateValues:Map[NT_Predicate, List[NT_Object]])

  /**
   * Duplicate objects under a predicate are kept, in input order; groupByKey only yields keys that
   * occur, so no group is empty.
   */
  def toSubjGroup_Predicates_Values(subject:NT_Subject, rows:Iterator[NT_Row]) = {
      new SubjGroup_Predicates_NtValues(
          subject,
          rows
          .toList
          .groupBy(_.p)
          .map(predicate_rows => (predicate_rows._1, predicate_rows._2.map(_.o)))
      )
  }

  case class SubjGroup_IHash_Predicates_NtValues(val subjectIRI:NT_Subject, iHashPredicateValues:Map[IHash, Map[NT_Predicate, List[NT_Object]]])
  /**
   * Nests triples by ID hash, then by predicate, e.g. rows (h1,p,a),(h1,p,b),(h2,p,a) give h1 -> p
   * -> [a,b] and h2 -> p -> [a].
   */
  def toSubjGroup_IHash_Predicates_Values(subject:NT_Subject, rows:Iterator[IHash_NT_Row]) = {
     new SubjGroup_IHash_Predicates_NtValues(
       subject,
       rows
       .toList
       .groupBy(_.i)
       .map(iHash_iHashGroup => {
            val iHashGroup = iHash_iHashGroup._2
            (iHash_iHashGroup._1, iHashGroup.groupBy(_.p).map(predicate_iHashSubGroup => (predicate_iHashSubGroup._1, predicate_iHashSubGroup._2.map(_.o))))
            } )
     )
  }

  def selectEnrichment(fusionGroup:SubjGroup_Predicates_NtValues, variantGroup:SubjGroup_IHash_Predicates_NtValues, medianMap:Broadcast[Map[String, Int]]): List[String] = {
    //TODO
    null
  }

  def subjGroup_Predicates_Values_toIHash_NT_Row(subject:NT_Subject, predicatesValues:Map[NT_Predicate, List[NT_Object]]):List[IHash_NT_Row] = {
    predicatesValues.flatMap(predicateValues => {
        val predicate = predicateValues._1
        val values= predicateValues._2
        // Rows built from fused values carry an empty ID hash, since the grouped fused form holds
        // none.
        values.map(value => IHash_NT_Row("", subject, predicate, value))
    } ).toList
  }

  def subjGroup_Ihash_Predicates_Values_toIHash_NT_Row(subject:NT_Subject, iHash: IHash, predicate:NT_Predicate, values:List[NT_Object]):List[IHash_NT_Row] = {
    values.map(value => IHash_NT_Row(iHash, subject, predicate, value))
  }

}
