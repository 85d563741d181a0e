/*
 * Creates the CollectorAwkCompiler used for AWK parsers. It reads a shared AWK header script from
 * the classpath and pairs it with a Jawk compiler that has the tag, double-metric and
 * complex-metric extensions registered.
 */
package com.daldatix.collector.commands.dsl.parsing.awk

import com.daldatix.collector.commands.parsing.awk.CollectorAwkCompiler
import com.daldatix.collector.commands.parsing.awk.extension.{ComplexMetricJawkExtension, DoubleMetricJawkExtension, TagJawkExtension}
import org.jawk.backend.AwkCompilerFactory
import org.jawk.ext.JawkExtension

import scala.collection.JavaConverters._
import scala.io.Source

object DaldatixAwkCompilerFactory {

  private val DALDATIX_AWK_EXTENSIONS: Seq[JawkExtension] = Seq(
    new TagJawkExtension,
    new DoubleMetricJawkExtension,
    new ComplexMetricJawkExtension
  )

  private val AWK_HEADER_PATH = "/commands.awk/daldatix.hawk"

  def create(): CollectorAwkCompiler = {
    val stream = getClass.getResourceAsStream(AWK_HEADER_PATH)
    // getResourceAsStream returns null instead of throwing when the resource is absent, so this
    // check is needed to fail with a clear message.
    if (stream == null) {
      throw new IllegalArgumentException(s"Header file not found: $AWK_HEADER_PATH")
    }
    // The finally block closes the stream even if reading fails.
    val awkHeader = try Source.fromInputStream(stream).mkString finally stream.close()
    new CollectorAwkCompiler(awkHeader, new AwkCompilerFactory().create(DALDATIX_AWK_EXTENSIONS.asJava))
  }
}
