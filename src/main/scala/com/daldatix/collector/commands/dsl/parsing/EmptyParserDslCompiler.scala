/*
 * Supplies parser compilers that ignore their DSL text and always succeed, building parsers whose
 * results hold nothing except, for backups, the unchanged input. The factory object caches one
 * compiler per type tag, so repeated requests for the same type return a shared instance.
 */
package com.daldatix.collector.commands.dsl.parsing

import com.daldatix.collector.commands.parsing.{BackupParser, BackupParserResult, InterrogationParser, InterrogationParserResult, MonitoringParser, MonitoringParserResult}

import scala.collection.mutable
import scala.reflect.runtime.universe.{TypeTag, typeTag}
import scala.util.{Success, Try}

/**
 * Compiler of an empty parser-dsl, supporting all sections. This means all lists will be empty, and maps will map to
 * nothing.
 * @tparam A input type which the empty parser can parse, which will be essentially ignored.
 */
class EmptyParserDslCompiler[A : TypeTag] extends CollectorParserDslCompiler[A] {
  /**
   * The command name, DSL and preceding variables are all ignored; each parse returns an empty set
   * and map, and no variable keys are declared.
   */
  override def compileMonitoringParser(commandName: String, dsl: String,
                                       precedingDynamicVariables: Set[String]): Try[MonitoringParser[A]] =
    Success(new MonitoringParser[A] {
      override def parse(data: A, time: Long,
                         dynamicVariables: Map[String, String]): Try[MonitoringParserResult] =
        Success(new MonitoringParserResult(Set(), Map()))

      override def parsedVariablesKeys: Set[String] = Set()
    })

  override def compileInterrogationParser(commandName: String, dsl: String,
                                          precedingDynamicVariables: Set[String]): Try[InterrogationParser[A]] =
    Success(new InterrogationParser[A] {

      override def parse(data: A, time: Long,
                         dynamicVariables: Map[String, String]): Try[InterrogationParserResult] =
        Success(new InterrogationParserResult(Map(), Map()))

      override def parsedVariablesKeys: Set[String] = Set()
    })

  override def compileBackupParser(commandName: String, dsl: String,
                                   precedingDynamicVariables: Set[String]): Try[BackupParser[A]] =
    // Unlike the other two, the backup result wraps the input data itself, so the raw payload
    // passes through untouched.
    Success(new BackupParser[A] {

      override def parse(data: A, time: Long,
                         dynamicVariables: Map[String, String]): Try[BackupParserResult[A]] =
        Success(new BackupParserResult[A](data))

      override def parsedVariablesKeys: Set[String] = Set()
    })

  /**
   * Returns the tag captured by the context bound when the compiler was built.
   */
  override def inputType: TypeTag[A] = typeTag[A]
}

object EmptyParserDslCompiler {
  val PARSER_NAME = "NONE"
}

object EmptyParserDslCompilerFactory {
  /**
   * Values lose their type parameter once stored, which is why lookups need a cast.
   */
  private val parsers = mutable.Map[TypeTag[_], EmptyParserDslCompiler[_]]()

  /**
   * Returns a CollectorParserDslCompiler for the given type, which can parse empty parser-dsl.
   */
  def instanceOf[A](implicit tt: TypeTag[A]): EmptyParserDslCompiler[A]  = {
    // createInstance runs only when the tag is absent, and the cast holds because each stored
    // compiler was built for its own key's type.
    parsers.getOrElseUpdate(tt, createInstance[A]).asInstanceOf[EmptyParserDslCompiler[A]]
  }

  private def createInstance[A](implicit tt: TypeTag[A]): EmptyParserDslCompiler[A] =
    new EmptyParserDslCompiler[A]()

}
