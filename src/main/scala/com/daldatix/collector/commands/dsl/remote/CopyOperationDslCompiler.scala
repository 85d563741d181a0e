/*
 * Turns a YAML copy script into an UndesignatedCopyOperation. compile parses the text with the
 * given YamlParser and requires a top-level mapping. It passes the value under the "content" key
 * to parseContent, which turns each string in that sequence into a CopyOperationEntry. Parse
 * errors come back as a Failure rather than being thrown.
 */
package com.daldatix.collector.commands.dsl.remote

import com.daldatix.collector.GenericFailure
import com.daldatix.collector.commands.dsl.remote.CopyOperationDslCompiler.DSL_KEY_CONTENT
import com.daldatix.collector.commands.dsl.YamlParser
import com.daldatix.collector.commands.remote.{CopyOperationEntry, UndesignatedCopyOperation}
import net.jcazevedo.moultingyaml._

import scala.reflect.runtime.universe.{TypeTag, typeTag}
import scala.util.{Failure, Success, Try}
import scala.util.control.NonFatal

class CopyOperationDslCompiler(parser: YamlParser) extends RemoteOperationDslCompiler[Map[String, java.net.URI]] {

  def parseContent(maybeValue: Option[YamlValue]): Try[Seq[CopyOperationEntry]] = {
    maybeValue match {
      case Some(value: YamlArray) =>
        Try {
          value.elements.map { x =>
            // Each line is a path followed by optional flags
            val splittedLine: Array[String] = x.asInstanceOf[YamlString].value.split(' ')
            val path = splittedLine.head
            val parametersSet = splittedLine.toSet -- path
            val deleteOnCopy = parametersSet.contains("-D") || parametersSet.contains("-delete")
            val mandatory = parametersSet.contains("-M") || parametersSet.contains("-mandatory")
            val isDirectory = path.last == '/'
            // Recursion needs a trailing slash: "logs/ -R" gives recursive true, while "logs -R"
            // gives false.
            val recursive = isDirectory && (parametersSet.contains("-R") || parametersSet.contains("-recursive"))
            CopyOperationEntry(
              source = path,
              mandatory = mandatory,
              deleteOnCopy = deleteOnCopy,
              recursive = recursive)
          }
        } recover {
          case NonFatal(e) => throw GenericFailure("failed parsing copy script content", Some(e))
        }
      // A missing key, or a scalar or mapping value in its place, lands here.
      case x => Failure(GenericFailure(s"unable to parse script content, got:='$x'", None))
    }
  }

  override def compile(dsl: String): Try[UndesignatedCopyOperation] = {
    parser.parse(dsl) match {
      case Success(x: YamlObject) => for {
        // The key is looked up as a YamlString because mapping keys are YAML values, not plain
        // strings.
        content <- parseContent(x.fields.get(YamlString(DSL_KEY_CONTENT)))
      } yield {
        UndesignatedCopyOperation(
          entries = content,
          copyProtocol = None
        )
      }
      case Failure(x) => Failure(x)
      case Success(other) => Failure(GenericFailure(s"The copy operation isn't in a key/value format: $other"))
    }
  }

  override def outputType: TypeTag[Map[String, java.net.URI]] = typeTag[Map[String, java.net.URI]]
}

object CopyOperationDslCompiler {
  val OPERATION_NAME = "COPY"

  private object Operators {
    val DELETE_ON_COPY = "D"
    val SKIP_IF_FAILS = "S"
  }

  private val DSL_KEY_CONTENT = "content"

}
