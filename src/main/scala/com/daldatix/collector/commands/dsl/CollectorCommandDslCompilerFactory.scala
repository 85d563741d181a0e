/*
 * Builds a fully wired CollectorCommandDslCompiler from a command parser, a YAML-backed metadata
 * compiler and two name-keyed registries: remote-operation compilers (ssh, http, copy) and parser
 * compilers (awk, xml, json). Every call to createFullCompiler builds new collaborators, so
 * separate compilers share no state.
 */
package com.daldatix.collector.commands.dsl

import com.daldatix.collector.commands.dsl.parsing.CollectorParserDslCompiler
import com.daldatix.collector.commands.dsl.parsing.awk.{AwkParserDslCompiler, DaldatixAwkCompilerFactory}
import com.daldatix.collector.commands.dsl.parsing.datatree.types.json.{JsonParserDslCompiler, JsonParserDslCompilerFactory}
import com.daldatix.collector.commands.dsl.parsing.datatree.types.xml.{XmlParserDslCompiler, XmlParserDslCompilerFactory}
import com.daldatix.collector.commands.dsl.remote.{CopyOperationDslCompiler, HttpOperationDslCompiler, RemoteOperationDslCompiler}
import com.daldatix.collector.commands.remote.SshOperation

import scala.reflect.runtime.{universe => ru}
import scala.util.Success

/**
  * Factory for creating [[CollectorCommandDslCompiler]] instances.
  */
object CollectorCommandDslCompilerFactory {

  /**
    * @return [[CollectorCommandDslCompiler]] instance pre-configured with all required collaborators.
    */
  def createFullCompiler() : CollectorCommandDslCompiler = {
    // The metadata compiler gets its own YamlParser, separate from the one the http and copy
    // compilers share.
    new CollectorCommandDslCompiler(
      new CollectorCommandDslParser,
      new CollectorCommandMetadataDslCompiler(new YamlParser),
      createRemoteOperationCompilers,
      createParserCompilers)
  }

  private def createRemoteOperationCompilers() : Map[String, RemoteOperationDslCompiler[_]] = {
    // The ssh entry does no parsing: compile wraps the raw DSL text in an SshOperation and always
    // returns scala.util.Success, not the task-status object.
    val sshCompiler : RemoteOperationDslCompiler[String] = new RemoteOperationDslCompiler[String] {
      override def compile(dsl: String) = Success(SshOperation(dsl))
      override def outputType : ru.TypeTag[String] = ru.typeTag[String]
    }

    // Built once per registry and shared by the http and copy compilers.
    val yamlParser = new YamlParser()

    def httpCompiler : HttpOperationDslCompiler = {
      new HttpOperationDslCompiler(yamlParser)
    }

    def copyCompiler : CopyOperationDslCompiler = {
      new CopyOperationDslCompiler(yamlParser)
    }

    // Keys are the compilers' own name constants; if two names were equal, the later entry would
    // replace the earlier one.
    Map(
      RemoteOperationDslCompiler.SSH_OPERATION_NAME -> sshCompiler,
      HttpOperationDslCompiler.OPERATION_NAME -> httpCompiler,
      CopyOperationDslCompiler.OPERATION_NAME -> copyCompiler
    )
  }

  private def createParserCompilers() : Map[String, CollectorParserDslCompiler[_]] = {
    // Each parser compiler is created fresh from its factory, so no instance is reused between
    // compilers.
    Map(
      AwkParserDslCompiler.PARSER_NAME -> new AwkParserDslCompiler(DaldatixAwkCompilerFactory.create()),
      XmlParserDslCompiler.PARSER_NAME -> new XmlParserDslCompilerFactory().create(),
      JsonParserDslCompiler.PARSER_NAME -> new JsonParserDslCompilerFactory().create())
  }
}
