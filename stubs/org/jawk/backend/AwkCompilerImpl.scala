// Stand-in for org.jawk.backend.AwkCompilerImpl of the Jawk fork that no registry serves. Instead of
// generating a class, it parses the script with org.sentrysoftware:jawk into intermediate code that
// AwkScript interprets.
package org.jawk.backend

import java.io.{ByteArrayInputStream, OutputStream, PrintStream, StringReader}
import java.nio.charset.StandardCharsets
import java.util.Locale

import org.jawk.ext.JawkExtension
import org.sentrysoftware.jawk.ext.{JawkExtension => InterpreterExtension}
import org.sentrysoftware.jawk.ExitException
import org.sentrysoftware.jawk.backend.AVM
import org.sentrysoftware.jawk.frontend.AwkParser
import org.sentrysoftware.jawk.intermediate.AwkTuples
import org.sentrysoftware.jawk.util.{AwkSettings, ScriptSource}

import scala.collection.JavaConverters._

class AwkCompilerImpl(baseExtensions: java.util.List[JawkExtension]) {

  /**
    * Compiles the script with the base extensions and the given ones; a given keyword replaces a base one.
    */
  def compile(name: String, script: String, extensions: java.util.Map[String, JawkExtension]): AwkScript = {
    val byKeyword: Map[String, JawkExtension] =
      baseExtensions.asScala.flatMap(e => e.extensionKeywords.map(_ -> e)).toMap ++ extensions.asScala
    val interpreterExtensions: java.util.Map[String, InterpreterExtension] =
      new java.util.HashMap[String, InterpreterExtension](byKeyword.asJava)

    val parser = new AwkParser(false, false, interpreterExtensions)
    val tree = parser.parse(java.util.Collections.singletonList(new ScriptSource(name, new StringReader(script), false)))
    // Same passes as the command-line interpreter of the served Jawk
    tree.semanticAnalysis()
    tree.semanticAnalysis()
    val tuples = new AwkTuples
    tree.populateTuples(tuples)
    tuples.postProcess()
    parser.populateGlobalVariableNameToOffsetMappings(tuples)

    extensionCalls(tree).foreach { case (keyword, literalArgument) => byKeyword(keyword).compiling(keyword, literalArgument) }

    new AwkScript(tuples, interpreterExtensions)
  }

  /**
    * The extension calls of the syntax tree, each with its first argument when that is a string literal.
    * The served Jawk keeps its tree private, so it is read by reflection.
    */
  private def extensionCalls(tree: AnyRef): Seq[(String, Option[String])] = {
    def field(className: String, name: String) = {
      val f = Class.forName(s"org.sentrysoftware.jawk.frontend.AwkParser$$$className").getDeclaredField(name)
      f.setAccessible(true)
      f
    }
    val children = Seq("ast1", "ast2", "ast3", "ast4").map(field("AST", _))
    val keyword = field("Extension_AST", "extension_keyword")
    val literal = field("String_AST", "S")
    def child(node: AnyRef, index: Int): Option[AnyRef] = Option(node).flatMap(n => Option(children(index).get(n)))

    def walk(node: AnyRef): Seq[(String, Option[String])] = {
      val call =
        if (keyword.getDeclaringClass.isInstance(node)) {
          val firstArgument = child(child(node, 0).orNull, 0).filter(literal.getDeclaringClass.isInstance)
          Seq(keyword.get(node).toString -> firstArgument.map(literal.get(_).toString))
        } else Seq.empty
      call ++ children.flatMap(f => Option(f.get(node))).flatMap(walk)
    }
    walk(tree)
  }

  /**
    * The intermediate code is kept by each AwkScript, so the compiler itself holds nothing between compiles.
    */
  def clearResources(): Unit = ()
}

/**
  * A compiled script. Each run gets its own interpreter, so runs do not share AWK state.
  */
class AwkScript private[backend](tuples: AwkTuples, extensions: java.util.Map[String, InterpreterExtension]) {
  def run(input: String, output: OutputStream): Unit = {
    val printStream = new PrintStream(output, true, StandardCharsets.UTF_8.name())
    val settings = new AwkSettings
    settings.setInput(new ByteArrayInputStream(input.getBytes(StandardCharsets.UTF_8)))
    settings.setOutputStream(printStream)
    settings.setLocale(Locale.US)
    try new AVM(settings, extensions).interpret(tuples)
    catch {
      // `exit` and `exit 0` end the script normally
      case e: ExitException if e.getCode == ExitException.EXIT_CODE_OK =>
    }
    printStream.flush()
  }
}
