/*
 * Looks up a string key in a YAML mapping; other YAML values give None.
 */
package com.daldatix.collector.helpers

import net.jcazevedo.moultingyaml._

object YamlHelper {
  def getYamlValue(yaml: YamlValue, key: String): Option[YamlValue] = {
    yaml match {
        case YamlObject(fields) => fields.get(YamlString(key))
        case _ => None
    }
  }
}
