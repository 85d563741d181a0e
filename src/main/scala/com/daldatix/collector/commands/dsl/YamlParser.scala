package com.daldatix.collector.commands.dsl

import com.daldatix.collector.GenericFailure
import net.jcazevedo.moultingyaml._

import scala.util.control.NonFatal
import scala.util._

class YamlParser {

  /**
   * Loads the given string as a Yaml value
   * @param rawYaml Yaml to parse
   * @return If valid yaml, then Success with the parsed raw yaml (i.e. no implicit conversions).
   *         otherwise, a failure.
   */
  def parse(rawYaml: String): Try[YamlValue] = try {
    Success(rawYaml.parseYaml)
  } catch {
    // NonFatal lets fatal errors propagate; only ordinary parse errors become a Failure, with the
    // cause kept.
    case NonFatal(e) =>
      Failure(new GenericFailure("Failed to parse DSL as YAML", Some(e)))
  }
}
