package org.cyrelor.fusion.utils

import org.apache.jena.query.{QueryExecutionFactory, QueryFactory}

object SPARQLFactory {

  // the endpoint is the first argument, the databus when none is given
  def main(args: Array[String]): Unit = {
    querySingleFiles(args.headOption.getOrElse("https://databus.cyrelor.org/repo/sparql"))
  }

  def querySingleFiles(endpoint: String): Unit = {
    val queryString =
      """
        | PREFIX dataid: <http://dataid.cyrelor.org/ns/core#>
        | PREFIX dcat: <http://www.w3.org/ns/dcat#>
        | SELECT ?file {
        |   ?s a dataid:SingleFile ;
        |     dcat:downloadURL ?file .
        | }
      """.stripMargin

    val query = QueryFactory.create(queryString)

    val qexec = QueryExecutionFactory.sparqlService(endpoint, query)
    try {
      val result = qexec.execSelect()

      var i = 0
      // Prints at most the first 10 rows and leaves the rest unread; closing ends the request.
      while (result.hasNext && i < 10) {
        // "file" must match ?file in the query, or null is printed.
        println(result.next().get("file"))
        i += 1
      }
    } finally qexec.close()
  }
}
