/*
 * Compiles a YAML command description into command metadata. The injected parser reads the text,
 * then the name, description, tag requirements and command type are read in order, and the first
 * Failure ends the chain. The command type chooses which metadata case class is built and whether
 * an interval and a resource flag are read. Tag requirements form a tree: top-level entries are
 * ANDed, and each entry is an equality, a single operator map, or an "or"/"and" list of maps. The
 * companion object holds every key name and keyword.
 */
package com.daldatix.collector.commands.dsl

import com.daldatix.collector.commands._
import com.daldatix.collector.commands.dsl.CollectorCommandMetadataDslCompiler._
import com.daldatix.collector.GenericFailure
import com.daldatix.collector.helpers.YamlHelper
import com.daldatix.utils.common.TryHelper._
import com.typesafe.scalalogging.StrictLogging
import net.jcazevedo.moultingyaml._

import scala.concurrent.duration._
import scala.util.{Failure, Success, Try}

/**
 * The class keeps no mutable state, so one instance can compile any number of documents.
 */
class CollectorCommandMetadataDslCompiler(yamlParser: YamlParser) extends StrictLogging {
  /**
   * Each step short-circuits, so a document missing both name and type reports only the missing
   * name.
   */
  def compile(dsl: String): Try[CollectorCommandMetadata] = {
    for {
      yaml <- yamlParser.parse(dsl)
      name <- parseName(yaml)
      description <- parseDescription(yaml)
      tagRequirements <- parseTagsRequirements(yaml)
      commandType <- parseCommandType(yaml)
      metadata <- compile(yaml, name, description, tagRequirements, commandType)
    } yield metadata
  }

  private def parseName(yaml: YamlValue): Try[String] = {
    YamlHelper.getYamlValue(yaml, KEY_NAME) match {
      case Some(YamlString(name)) => Success(name)
      case Some(_) => Failure(GenericFailure("Name is not a string"))
      case None => Failure(GenericFailure("Name wasn't found"))
    }
  }

  private def parseDescription(yaml: YamlValue): Try[String] = {
    YamlHelper.getYamlValue(yaml, KEY_DESCRIPTION) match {
      case Some(YamlString(description)) => Success(description)
      case Some(_) => Failure(GenericFailure("Description is not a string"))
      case None => Failure(GenericFailure("Description wasn't found"))
    }
  }

  /**
   * When the key is absent this returns EmptyRequirement instead of failing. For example,
   * requires: {os: linux, arch: {neq: arm}} becomes
   * AndRequirement(Seq(EqualsRequirement("os","linux"), NotEqualsRequirement("arch","arm"))). The
   * per-entry results are combined with flattenAttempts before they are wrapped.
   */
  def parseTagsRequirements(yaml: YamlValue): Try[TagsRequirement] = {
    YamlHelper.getYamlValue(yaml, KEY_TAG_REQUIREMENTS) match {
      case Some(YamlObject(requiredTags)) =>
        val requirements = requiredTags.map { case (key: YamlValue, value: YamlValue) => parseTagsRequirementsBlock(key, value) }

        requirements.flattenAttempts.map(requirements => AndRequirement(requirements.toSeq))
      case Some(_) => Failure(GenericFailure("Tag requirements are not in a key/value format"))
      case None => Success(EmptyRequirement)
    }
  }

  /**
   * Case order matters. Scalar values become equality checks, so a number 8 becomes "8" and a
   * boolean becomes "true" or "false". A map with exactly one entry is read as operator to value
   * before the "or"/"and" cases are tried. A map with two or more entries falls through to the
   * error case.
   */
  private def parseTagsRequirementsBlock(key: YamlValue, value: YamlValue): Try[TagsRequirement] = {
    (key, value) match {
      case (YamlString(k), YamlString(v)) => Success(EqualsRequirement(k, v))
      case (YamlString(k), YamlBoolean(v)) => Success(EqualsRequirement(k, v.toString))
      case (YamlString(k), YamlNumber(v)) => Success(EqualsRequirement(k, v.toString()))
      case (YamlString(k), YamlObject(valueMap)) if valueMap.size == 1 =>
        parseTagsRequirements(k, valueMap.head)
      case (YamlString(OR_REQUIREMENT_KEYWORD), YamlArray(reqs)) =>
        parseTagsRequirementsArray(reqs, OrRequirement)
      case (YamlString(AND_REQUIREMENT_KEYWORD), YamlArray(reqs)) =>
        parseTagsRequirementsArray(reqs, AndRequirement)
      case _ =>
        Failure(GenericFailure(s"Unknown tag requirement key/value type: $key -> $value"))
    }
  }

  /**
   * Each list element is a map whose entries are ANDed, and the list of those results is then
   * given to operation. For example, or: [{os: linux}, {os: mac, arch: x86}] gives
   * OrRequirement(Seq(AndRequirement(Seq(Eq(os,linux))), AndRequirement(Seq(Eq(os,mac),
   * Eq(arch,x86))))).
   */
  private def parseTagsRequirementsArray(reqs: Seq[YamlValue], operation: Seq[TagsRequirement] => TagsRequirement) = {
    reqs.map {
      case YamlObject(values) =>
        values.map { case (k: YamlValue, v: YamlValue) => parseTagsRequirementsBlock(k, v) }.flattenAttempts.map(values => AndRequirement(values.toSeq))
    }.flattenAttempts
      .map(operation)
  }

  /**
   * This overload differs from the public one: key is the tag name, and opValue is the single
   * operator entry, such as ("neq", "arm"). Scalar values are turned into strings in the same way
   * as in parseTagsRequirementsBlock.
   */
  private def parseTagsRequirements(key: String, opValue: (YamlValue, YamlValue)): Try[TagsRequirement] = {
    opValue match {
      case (YamlString(op), YamlString(v)) => parseOperation(op, key, v)
      case (YamlString(op), YamlBoolean(v)) => parseOperation(op, key, v.toString)
      case (YamlString(op), YamlNumber(v)) => parseOperation(op, key, v.toString())
      case _ =>
        Failure(GenericFailure(s"Unknown tag requirement key/value type: ${opValue._1} -> ${opValue._2}"))
    }
  }

  /**
   * Type names must match exactly, so "Monitoring" fails with Unknown type.
   */
  private def parseCommandType(yaml: YamlValue): Try[CollectorCommandType] = {
    YamlHelper.getYamlValue(yaml, KEY_COMMAND_TYPE) match {
      case Some(YamlString(rawType)) => rawType match {
        case TYPE_INTERROGATION => Success(CollectorCommandType.Interrogation)
        case TYPE_MONITORING => Success(CollectorCommandType.Monitoring)
        case TYPE_BACKUP => Success(CollectorCommandType.Backup)
        case _ => Failure(GenericFailure(s"Unknown type: $rawType"))
      }
      case Some(_) => Failure(GenericFailure("Type is not a string"))
      case None => Failure(GenericFailure("Type wasn't found"))
    }
  }

  /**
   * Interrogation reads no further keys. Monitoring and backup both read the interval and then the
   * resource flag, in that order.
   */
  private def compile(yaml: YamlValue, name: String, description: String, tagRequirements: TagsRequirement, commandType: CollectorCommandType): Try[CollectorCommandMetadata] = commandType match {
    case CollectorCommandType.Interrogation =>
      Success(CollectorInterrogationCommandMetadata(
        name,
        description,
        tagRequirements))
    case CollectorCommandType.Monitoring =>

      for {
        interval <- parseInterval(yaml)
        resourceCommand <- parseResourceCommand(yaml)
      } yield CollectorMonitoringCommandMetadata(
        name,
        description,
        tagRequirements,
        interval,
        resourceCommand)
    case CollectorCommandType.Backup =>

      for {
        interval <- parseInterval(yaml)
        resourceCommand <- parseResourceCommand(yaml)
      } yield CollectorBackupCommandMetadata(
        name,
        description,
        tagRequirements,
        interval,
        resourceCommand)
  }

  /**
   * A missing key gives Success(None), so the interval is optional. A bare YAML number such as 30
   * is not a string and fails; "30 seconds" parses to a FiniteDuration, and "Inf" parses but is
   * rejected as not finite.
   */
  private def parseInterval(yaml: YamlValue): Try[Option[FiniteDuration]] = {
    YamlHelper.getYamlValue(yaml, KEY_INTERVAL) match {
      case Some(YamlString(rawInterval)) =>
        try {
          Duration(rawInterval) match {
            case fd: FiniteDuration => Success(Some(fd))
            case _ => Failure(GenericFailure(s"Monitoring interval isn't finite: $rawInterval"))
          }
        } catch {
          case _: NumberFormatException => Failure(GenericFailure(s"Monitoring interval can't be parsed as number: $rawInterval"))
        }
      case Some(_) => Failure(GenericFailure("Monitoring interval is not a 'duration'"))
      case None => Success(None)
    }
  }

  private def parseResourceCommand(yaml: YamlValue): Try[Boolean] = {
    // A quoted string goes through toBoolean, which accepts true or false in any case; any other
    // text, such as "yes", throws and is turned into a Failure.
    def parseResourceCheckKey(option: Option[YamlValue]) = option match {
      case Some(YamlString(rawResource)) =>
        try {
          Success(rawResource.toBoolean)
        } catch {
          case _: IllegalArgumentException => Failure(GenericFailure(s"Resource command value is not a boolean value (true/false): $rawResource"))
        }
      case Some(YamlBoolean(res)) => Success(res)
      case Some(_) => Failure(GenericFailure("Resource command is not a 'boolean'"))
      case None => Success(false) // the default value is 'false'
    }

    // The primary key takes precedence, and the older key is read only when the primary one is
    // absent.
    parseResourceCheckKey(YamlHelper.getYamlValue(yaml, KEY_RESOURCE_COMMAND).orElse(YamlHelper.getYamlValue(yaml, OLD_KEY_RESOURCE_COMMAND)))
  }

  /**
   * The exists operator needs a true/false value, so {gpu: {exists: "yes"}} fails and keeps the
   * parse error as its cause.
   */
  private def parseOperation(op: String, key: String, value: String): Try[TagsRequirement] = op match {
    case EQUALS_REQUIREMENT_KEYWORD => Success(EqualsRequirement(key, value))
    case NOT_EQUALS_REQUIREMENT_KEYWORD => Success(NotEqualsRequirement(key, value))
    case EXISTS_REQUIREMENT_KEYWORD =>
      Try(value.toBoolean) match {
        case Success(v) => Success(ExistsRequirement(key, v))
        case Failure(t) => Failure(GenericFailure(s"Wrong value in Exists operator. Should be true/false. Found: '$value'", Some(t)))
      }
    case _ => Failure(GenericFailure(s"Tag requirement operation not exists: op: '$op' value: '$value'"))
  }
}

/**
 * These are the YAML keys and keywords recognised by the compiler.
 */
object CollectorCommandMetadataDslCompiler {
  private val KEY_NAME = "name"
  private val KEY_DESCRIPTION = "description"
  private val KEY_TAG_REQUIREMENTS = "requires"
  private val KEY_COMMAND_TYPE = "type"
  private val KEY_INTERVAL = "monitoring_interval"
  private val KEY_RESOURCE_COMMAND = "includes_resource_data"
  /**
   * A second key name for the same setting, read only when the primary key is absent.
   */
  private val OLD_KEY_RESOURCE_COMMAND = "resource_check"
  private val TYPE_INTERROGATION = "interrogation"
  private val TYPE_MONITORING = "monitoring"
  private val TYPE_BACKUP = "backup"
  private val EQUALS_REQUIREMENT_KEYWORD = "eq"
  private val EXISTS_REQUIREMENT_KEYWORD = "exists"
  private val NOT_EQUALS_REQUIREMENT_KEYWORD = "neq"
  private val OR_REQUIREMENT_KEYWORD = "or"
  private val AND_REQUIREMENT_KEYWORD = "and"
}
