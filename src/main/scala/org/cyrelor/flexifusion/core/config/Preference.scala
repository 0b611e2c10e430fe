package org.cyrelor.flexifusion.core.config

/**
  * Sources in order of preference, named as FusionTask.resolveSource names them.
  */
object Preference {

  val ofSources = List(
    "wikipedia_en",
    "wikipedia_de",
    "wikipedia_fr",
    "wikidata",
    "wikipedia",
    "dnb",
    "kb",
    "musicbrainz",
    "geonames"
  )
}
