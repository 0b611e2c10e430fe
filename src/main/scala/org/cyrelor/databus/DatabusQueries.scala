/*
 * Builds SPARQL text selecting the greatest dataid:version among datasets whose artifact is in the
 * given list; the single-string overload wraps its argument in a list.
 */
package org.cyrelor.databus

object DatabusQueries {

  def PREFIX: String =
    """PREFIX dataid: <http://dataid.cyrelor.org/ns/core#>
      |PREFIX dcat: <http://www.w3.org/ns/dcat#>""".stripMargin

  def maxVersionArtifactQuery(artifacts: List[String]): String = {
    // Turns List(a, b) into "<a>, <b>" for the IN list.
    val artifactFilter = artifacts.map(artifact => s"<$artifact>").mkString(", ")

    s"""$PREFIX
       |SELECT ( MAX( ?version) as ?latest ) {
       |  ?dataset a dataid:Dataset ;
       |    dataid:artifact ?artifact ;
       |    dataid:version ?version
       |  FILTER( ?artifact in (
       |    $artifactFilter
       |  ))
       |}""".stripMargin
  }

  def maxVersionArtifactQuery(artifact: String): String =
    maxVersionArtifactQuery(List(artifact))

}
