package org.cyrelor.flexifusion.core.utils

import java.io.File
import java.net.URLDecoder

import org.cyrelor.flexifusion.core.config.Properties
import org.cyrelor.flexifusion.core.utils.JsonUtil._

import scala.io.{Codec, Source}
import scala.reflect.io.Path

// todo rename
object FileSystemUtil {

  case class SubDirEncodedValueTuple(path: String, encodedValue: String) {
    /**
     * Decoded only on first access, as UTF-8 URL encoding, so "%20" and "+" both become a space.
     */
    lazy val value: String = URLDecoder.decode(encodedValue, Codec.UTF8.toString())
  }

  // todo rename this function is not so bad as the privous (findContextPreFusionTuple) but also not so good
  def manualPartitionDiscovery(baseDir: File, key: String): Iterator[SubDirEncodedValueTuple] = {
    // The greedy prefix matches the last "key=" in the path, and because the value may not contain
    // '/', only paths ending in that key=value segment match, not files beneath it.
    val keyValuePattern = s"(.*)$key=([^/]*)".r
    Path(baseDir.getAbsolutePath).toDirectory.deepList().map(f => f.path)
      .flatMap {
        case path @ keyValuePattern(_, encodedValue) => Some(SubDirEncodedValueTuple(path, encodedValue))
        case _ => None
      }
  }

  //todo create just one case class
  case class ContextPreFusionTuple(contextPath: String, preFusionPath: String) {
    override def toString: String = {
      s"""[CLASS] ${this.getClass.getName}
         |\t- contextPath: $contextPath
         |\t- preFusionPath: $preFusionPath""".stripMargin
    }
  }

  //todo probably it would be enough to go throw all files once and group them by partitions, maybe even create a case class PartitionedFile
  //todo this function does not rely on any partition strucutre so rename it to getPartitonedFiles(baseDir: File)
  //todo the ContextPreFusionTuple case class is only needed no becuase we have this partition specific hardcodet
  def findContextPreFusionTuple(baseDir: File): Array[ContextPreFusionTuple] = {
    // The greedy prefix splits at the last "_context", so "/a/x_context.json" gives the candidate
    // "/a/x.jsonld.bz2".
    val contextCVPattern = """(.*)_context(.*)$""".r

    val ret = Path(baseDir.getAbsolutePath).toDirectory.deepFiles.map(f => f.path)
      .flatMap { context =>
        context match {
          case contextCVPattern(before, after) =>
            val candidate = before + ".jsonld.bz2"
            // Context files without a matching data file are dropped.
            if (new File(candidate).exists()) {
              Some(ContextPreFusionTuple(context, candidate))
            } else None
          case _ => None
        }
      }.toArray
    // Assumes every file is half of a context/data pair: 10 files give "expected: 5".
    println(s"expected: ${Path(baseDir.getAbsolutePath).toDirectory.deepFiles.length / 2} found ${ret.length}")
    ret
  }

  /**
    * extracts the mapping between the provenance uris and the dbpedia grpoup names mentioned in the context and the databus
    *
    * @param contextPath path of the context json file
    * @return map from provenance uri to group name
    */
  def getContext(contextPath: String): Map[String, String] = {
    // todo this info should be extracted for the databus file
    val groupAlias = Map(
      "https://databus.cyrelor.org/dbpedia/mappings" -> "wikipedia",
      "https://databus.cyrelor.org/dbpedia/generic" -> "wikipedia",
      "https://databus.cyrelor.org/dbpedia/wikidata" -> "wikidata",
      "https://databus.cyrelor.org/user1/dnb" -> "dnb",
      "https://databus.cyrelor.org/user1/kb" -> "kb",
      "https://databus.cyrelor.org/user2/musicbrainz" -> "musicbrainz",
      "https://databus.cyrelor.org/dbpedia/generic" -> "wikipedia",
      "https://databus.cyrelor.org/dbpedia/mappings" -> "wikipedia",
      "https://databus.cyrelor.org/dbpedia/wikidata" -> "wikidata",
      "https://databus.cyrelor.org/user2/dnb" -> "dnb",
      "https://databus.cyrelor.org/user2/musicbrainz" -> "musicbrainz",
      "https://databus.cyrelor.org/user3/cleaned-data" -> "geonames"
    )
    val groupUris = groupAlias.keys.toArray
    val source = Source.fromFile(contextPath, Codec.UTF8.toString())
    val contextJSON = try fromJson[Map[String, AnyRef]](source.mkString) finally source.close()
    // The group of each value is looked up here, so a value matching no known group URI throws.
    // The result is a strict Map, so it can be broadcast.
    contextJSON("@context").asInstanceOf[Map[String, String]]
      .filter(_._1.startsWith(Properties.namespace.provenance.dataIdProvenancePrefix))
      .map(kv => kv._1 -> groupAlias(groupUris.filter(kv._2.startsWith(_)).head))
  }
}
