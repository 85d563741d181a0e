package com.daldatix.collector.helpers

object CommandExecutionHelper {
  // Builds every combination that picks one value per key.
  def calculateCombinations(map: Map[String, Set[String]]): Set[Map[String, String]] = {
    map.headOption match {
      case Some((key, set)) => {
        set.flatMap { current =>
          calculateCombinations(map.tail).map { combination =>
            combination ++ Map(key -> current)
          }
        }
      }
      // One empty combination, not none, lets each key multiply in; an empty value set yields
      // none. {a->{1,2}, b->{x}} gives 2 maps.
      case None => Set(Map())
    }
  }
}
