/*
 * Compiles whole monitoring commands with an AWK, JSON or XML parser section and runs the first
 * step's parser on fixed output, checking the metrics, dynamic variables and compile failures each
 * DSL gives. Every parse uses time 1000 and an empty variables map, so expected metrics carry that
 * timestamp along with an im.name tag.
 */
package com.daldatix.collector.commands.dsl.parsing

import com.daldatix.apidata.metrics.{DoubleMetric, Metric}
import com.daldatix.collector.commands.dsl.CollectorCommandDslCompilerFactory
import com.daldatix.collector.commands.parsing.{MonitoringParser, MonitoringParserResult}
import org.junit.Assert._
import org.junit.Test

import scala.util.Try

class ParserDslCompilersTest {
  private val compiler = CollectorCommandDslCompilerFactory.createFullCompiler()
  private val time = 1000L

  /**
   * Wraps a parser body in a monitoring command whose SSH step runs cat input; the parser name
   * picks the section type after PARSER::.
   */
  private def command(name: String, parser: String, parserDsl: String): String =
    s"""#! META
       |name: $name
       |description: test
       |type: monitoring
       |#! REMOTE::SSH
       |cat input
       |#! PARSER::$parser
       |$parserDsl
       |""".stripMargin

  private def compileAndParse(ind: String, output: String): (MonitoringParser[String], Try[MonitoringParserResult]) = {
    // Takes the parser of the first step and casts it to a string parser, since the tests feed it
    // text directly.
    val parser = compiler.compile(ind).get.steps.head.parser.asInstanceOf[MonitoringParser[String]]
    (parser, parser.parse(output, time, Map.empty))
  }

  private def metric(name: String, tag: (String, String), value: Double): Metric =
    DoubleMetric(Map("im.name" -> name, tag), value, time)

  @Test
  def awkCommandWritesMetricsAndDynamicVariables(): Unit = {
    val awk =
      """NR > 2 {
        |  sub(":", "", $1)
        |  tags["im.name"] = "rx-bytes"
        |  tags["interface"] = $1
        |  writeDoubleMetric(tags, $2)
        |  setDynamicVariable("interfaces", $1)
        |}""".stripMargin
    // The two header lines are skipped by NR > 2, and sub strips the colon from lo: and eth0:,
    // giving interface tags lo and eth0 with values 1000 and 2500.
    val output = "Inter-| Receive\n face |bytes packets\n    lo: 1000 10\n  eth0: 2500 20\n"

    val (parser, result) = compileAndParse(command("rx-bytes", "AWK", awk), output)

    // The parser reports interfaces as a variable it sets; the values from both lines collect into
    // one set under that key.
    assertEquals(Set("interfaces"), parser.parsedVariablesKeys)
    assertEquals(Set(metric("rx-bytes", "interface" -> "lo", 1000), metric("rx-bytes", "interface" -> "eth0", 2500)), result.get.metrics)
    assertEquals(Map("interfaces" -> Set("lo", "eth0")), result.get.dynamicVariables)
  }

  @Test
  def jsonCommandOmitsLinesWalksGroupsAndTransforms(): Unit = {
    val dsl =
      """_omit:
        |  _top: 1
        |_metrics:
        |  - _tags:
        |      im.name:
        |        _constant: rx-bytes
        |    _groups:
        |      interfaces:
        |        _tags:
        |          interface:
        |            _value: name
        |        _value.double:
        |          _value: counters.rx
        |    _transform:
        |      _tags:
        |        interface: '{ print toupper(tag("interface")) }'""".stripMargin
    // _top: 1 omits the HTTP status line so the rest parses as JSON; each element of interfaces
    // becomes one metric tagged by its name with counters.rx as value, and the transform
    // uppercases that tag.
    val output = "HTTP/1.1 200 OK\n" +
      """{"interfaces": [{"name": "eth0", "counters": {"rx": 2500}}, {"name": "lo", "counters": {"rx": 1000}}]}"""

    val (_, result) = compileAndParse(command("json-rx", "JSON", dsl), output)

    assertEquals(Set(metric("rx-bytes", "interface" -> "LO", 1000), metric("rx-bytes", "interface" -> "ETH0", 2500)), result.get.metrics)
  }

  @Test
  def jsonCommandSumsTheValuesAtAPath(): Unit = {
    val dsl =
      """_metrics:
        |  - _tags:
        |      im.name:
        |        _constant: rx-total
        |    _value.double:
        |      _sum: interfaces.rx""".stripMargin
    val output = """{"interfaces": [{"rx": 2500}, {"rx": 1000}]}"""

    val (_, result) = compileAndParse(command("json-sum", "JSON", dsl), output)

    // _sum adds rx over every element of interfaces, 2500 + 1000 = 3500, in a metric whose only
    // tag is im.name.
    assertEquals(Set(DoubleMetric(Map("im.name" -> "rx-total"), 3500, time)), result.get.metrics)
  }

  @Test
  def omitEntryWithAnUnknownKeyOrANonStringRegexFailsWithItsReason(): Unit =
    // Both entries are rejected at compile time: _middle isn't an omitter key, and _regex takes a
    // string, not a number.
    for (entry <- Seq("_middle: 1", "_regex: 5")) {
      val dsl = s"_omit:\n  - $entry\n_metrics:\n  - _value.double:\n      _value: rx"

      val error = compiler.compile(command("json-omit", "JSON", dsl)).failed.get
      assertTrue(error.toString, error.getMessage.startsWith("Unknown omitter or a value of the wrong type"))
    }

  @Test
  def xmlCommandSumsTextsPerAttribute(): Unit = {
    val dsl =
      """_metrics:
        |  - _tags:
        |      im.name:
        |        _constant: disk-used
        |    _groups:
        |      disk:
        |        _tags:
        |          disk:
        |            _attribute:
        |              _name: id
        |        _value.double:
        |          _sum: partition/used""".stripMargin
    val output = """<disks><disk id="sda"><partition><used>10</used></partition><partition><used>10</used></partition></disk>""" +
      """<disk id="sdb"><partition><used>7</used></partition></disk></disks>"""

    val (_, result) = compileAndParse(command("xml-disks", "XML", dsl), output)

    // Each disk element gives a metric tagged by its id attribute, with the used texts under its
    // partitions summed: sda 10 + 10 = 20, sdb 7.
    assertEquals(Set(metric("disk-used", "disk" -> "sda", 20), metric("disk-used", "disk" -> "sdb", 7)), result.get.metrics)
  }

  @Test
  def xmlCommandReadsTextOutsideLatin1(): Unit = {
    val dsl =
      """_metrics:
        |  - _tags:
        |      im.name:
        |        _constant: disk-used
        |      disk:
        |        _attribute:
        |          _name: id
        |    _value.double:
        |      _sum: used""".stripMargin

    // The id mixes accented Latin and Cyrillic letters, which must come back unchanged in the tag.
    val (_, result) = compileAndParse(command("xml-names", "XML", dsl), """<disk id="données-диск"><used>10</used></disk>""")

    assertEquals(Set(metric("disk-used", "disk" -> "données-диск", 10)), result.get.metrics)
  }

  @Test
  def awkCodeReadingAnUnknownVariableDoesNotCompile(): Unit = {
    val dsl =
      """_metrics:
        |  - _value.double:
        |      _value: rx
        |    _transform:
        |      _tags:
        |        im.name: '{ print tag("name") }'""".stripMargin

    // The transform reads tag "name", which this metric definition never sets, and compiling the
    // command fails.
    assertTrue(compiler.compile(command("json-unknown", "JSON", dsl)).isFailure)
  }
}
