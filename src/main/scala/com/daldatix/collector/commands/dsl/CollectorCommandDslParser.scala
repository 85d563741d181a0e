package com.daldatix.collector.commands.dsl

import com.daldatix.collector.GenericFailure
import com.daldatix.collector.commands.dsl.parsing.EmptyParserDslCompiler

import scala.util.matching.Regex
import scala.util.{Failure, Success, Try}

/**
  * Parses the dsl string into a [[ParsedCollectorCommandDsl]]
  */
class CollectorCommandDslParser {

	/**
	  * Parses the dsl collector command and returns a [[Try[ParsedCollectorCommandDsl]]]
	  * @param dsl The dsl collector command
	  * @return The parsed [[ParsedCollectorCommandDsl]] object
	  */
	def parse(dsl: String): Try[ParsedCollectorCommandDsl] = {
		val sections = parseSections(dsl)

		parseMetadata(sections = sections)
			.flatMap(metadataDsl => {
				parseSteps(sections = sections)
					.map(stepsDsl => {
						ParsedCollectorCommandDsl(metadataDsl = metadataDsl, stepsDsl = stepsDsl)
					})
			})
	}

	private def parseSections(dsl: String): Seq[DslSection] = {
		val lines: Seq[String] = dsl.split("\n")
		val headerIndices = findHeaders(lines = lines)
		toSections(lines = lines, headerIndices = headerIndices)
	}

	private def findHeaders(lines: Seq[String]): Seq[Int] = {
		// a line is a header if it matches the regex of any section type
		def isHeader(line: String): Boolean = {
			DslSectionType.values
				.exists(v => {
					val regex: Regex = v.regex
					val optionalMatch: Option[String] = regex.findFirstIn(line)
					optionalMatch.nonEmpty
				})
		}

		lines.zipWithIndex.collect {
			case (line, index) if isHeader(line = line) => index
		}
	}

	private def toSections(lines: Seq[String], headerIndices: Seq[Int]): Seq[DslSection] = {
		// Only ever called with lines that findHeaders matched, so head always finds a type. The
		// first matching type, in declaration order, wins.
		def sectionTypeOf(line: String): DslSectionType.DslSectionType = {
			DslSectionType.values
				.filter(v => {
					val regex: Regex = v.regex
					val optionalMatch: Option[String] = regex.findFirstIn(line)
					optionalMatch.nonEmpty
				})
				.head
		}

		// Each header is paired with the next header's index, and the last one with the line
		// count, so a section runs up to the next header or the end. Headers at 0, 3 and 7 in 10
		// lines give (0,3), (3,7) and (7,10). Lines before the first header are dropped, and no
		// header at all gives no section.
		headerIndices.zip(headerIndices.drop(1) :+ lines.length)
    			.map {
    				case (from, to) => {
    					val header = lines(from)
    					val body = lines.slice(from = from + 1, until = to).mkString(sep = "\n").trim
    					DslSection(header = header, body = body, sectionType = sectionTypeOf(line = header))
    				}
    			}
	}

	private def parseMetadata(sections: Seq[DslSection]): Try[String] = {
		val metaSections = sections.filter(_.sectionType == DslSectionType.Metadata)

		if (metaSections.isEmpty) {
			Failure(GenericFailure(reason = "No metadata section found"))
		} else if (metaSections.size > 1) {
			Failure(GenericFailure(reason = "More than one metadata section was found"))
		} else {
			Success(metaSections.head.body)
		}
	}

	private def parseSteps(sections: Seq[DslSection]): Try[Seq[StepDsl]] = {
		// Only the first remote and the first parser are looked at. Everything through the paired
		// parser is cut off before recursing, and each later pair is handled on that remainder.
		val remoteIndex: Int = sections.indexWhere(_.sectionType == DslSectionType.Remote)
		val parserIndex: Int = sections.indexWhere(_.sectionType == DslSectionType.Parser)

		if (remoteIndex == -1 && parserIndex == -1) {		// There are no remaining remote/parser sections
			Success(Seq())
		}
		else if (remoteIndex > -1 && parserIndex < 0 && remoteIndex == sections.size - 1) {		// it is possible to have only a remote section at the end of the dsl
			Success(Seq(parseStep(remoteSection = sections(remoteIndex), parserSection = None)))
		}
		else if (remoteIndex > -1 && parserIndex < 0) {		// if there is a remote section but no parser and it is not the last section then fail
			Failure(GenericFailure(reason = "Found an orphan remote section without a parser"))
		}
		else if (remoteIndex != -1 && (remoteIndex <= parserIndex || parserIndex <= -1)) {
			val step = parseStep(remoteSection = sections(remoteIndex), parserSection = Some(sections(parserIndex)))

			parseSteps(sections = sections.slice(parserIndex + 1, sections.size))
				.map(steps => Seq(step) ++ steps)
		}
		else {
			Failure(GenericFailure(reason = "Found an orphan parser section"))
		}
	}

	private def parseStep(remoteSection: DslSection, parserSection: Option[DslSection]): StepDsl = {
		// the name is the first group of the header regex; a missing section means the empty parser
		def parseName(section: Option[DslSection], sectionType: DslSectionType.DslSectionType): String = {
			section match {
				case Some(s) =>
					val regex = sectionType.regex
					// get cannot fail here, because the header was typed by this same regex. Group
					// 1 is the word after the "::".
					val matched = regex.findFirstMatchIn(s.header).get
					matched.group(1)
				case None => EmptyParserDslCompiler.PARSER_NAME
			}
		}

		StepDsl(
			remoteOperationName = parseName(section = Some(remoteSection), sectionType = DslSectionType.Remote),
			remoteOperationDsl = remoteSection.body,
			parserName = parseName(section = parserSection, sectionType = DslSectionType.Parser),
			parserDsl =  parserSection.map(_.body).getOrElse("")
		)
	}

}

private case class DslSection(header: String, body: String, sectionType: DslSectionType.DslSectionType)

/**
  * A not-so-nice way to declare an enum with internal values inside scala.
  * It is used to hold the types of the sections of the collector dsl and the regex for each type.
  */
private object DslSectionType extends Enumeration {

	protected case class Val(regex: Regex) extends super.Val
	/**
	 * Every value is built through Val, so this cast holds and lets .regex be called on plain
	 * enumeration values.
	 */
	implicit def valueToDslHeaderTypeVal(x: Value): Val = x.asInstanceOf[Val]
	type DslSectionType = Val

	private val HEADER_SIGN = "#!"

	/**
	 * (?m) lets ^ match at any line start, and \s* allows indentation. The end is not anchored, so
	 * any header beginning with META also counts.
	 */
	val Metadata = Val(s"(?m)^\\s*$HEADER_SIGN\\s*META".r)
	val Comments = Val(s"(?m)^\\s*$HEADER_SIGN\\s*COMMENTS".r)
	val Remote = Val(s"(?m)^\\s*$HEADER_SIGN\\s*REMOTE::(\\w+)".r)
	val Parser = Val(s"(?m)^\\s*$HEADER_SIGN\\s*PARSER::(\\w+)".r)

}
