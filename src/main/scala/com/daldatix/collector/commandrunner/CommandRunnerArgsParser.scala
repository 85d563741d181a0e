/*
 * Turns command-line arguments into a CommandRunnerConfig for one of four actions: compile-only,
 * parse-only, test or full-command. CommandRunnerAction lists the actions with their command names
 * and help texts. Each action's options fill their own case class inside CommandRunnerConfig,
 * beside the shared logging options. A scopt OptionParser starts from the default config and folds
 * each option into it with copy, and its checks run once all arguments are read. parseArgs is the
 * only public method and returns None when reading or a check fails.
 */
package com.daldatix.collector.commandrunner

import java.io.File
import java.net.InetAddress

import scala.concurrent.duration.{Duration, DurationInt, FiniteDuration}

import com.daldatix.apidata.collector.clients.{ApiKey, Credentials, HttpBasicAuthentication, SshKeyCredentials, SshUsernamePasswordCredentials}
import com.daldatix.collector.commands.connectors.ConnectorProtocol
import com.daldatix.collector.commands.connectors.http.HttpActor.HttpProtocol
import com.daldatix.collector.commands.connectors.ssh.SshActor.SshProtocol
import org.apache.commons.io.FileUtils
import scopt.Read

object CommandRunnerAction extends Enumeration {
  type CommandRunnerAction = Val

  /**
   * Extending super.Val registers each instance as a value of this Enumeration, so it appears in
   * values and withName; argName and description are extra fields and are not the value's name.
   */
  protected case class Val(argName: String, description: String) extends super.Val

  /**
   * Lets a plain Value, as returned by values or withName, be used where argName or description is
   * needed; the cast holds because every value defined here is a Val.
   */
  implicit def valueToCommandRunnerActionVal(x: Value): CommandRunnerAction = x.asInstanceOf[CommandRunnerAction]

  val ParseOnly = Val("parse-only", " parse input without executing a remote operation.")

  val FullCommand = Val(
    "full-command",
    """ execute a full command (both remote operations and parsers) on a remote device.
 either executes a single command or a full directory of commands.
 can use multiple credentials""")

  val Test = Val("test", " test a command with pre-defined inputs and expected outputs")

  val CompileOnly = Val("compile-only", " compile only command")

  /**
   * Looks an action up by its enumeration name through withName, which throws
   * NoSuchElementException for an unknown name; the parser below picks actions with cmd and
   * argName rather than with this reader.
   */
  implicit val actionRead: Read[CommandRunnerAction.Value] = Read.reads(CommandRunnerAction.withName)
}

import CommandRunnerAction._

/**
 * sourceFile stays null unless compile-only runs, where the required --source always replaces the
 * whole config.
 */
case class CompileOnlyActionConfig(
                                                           sourceFile: File = null)

/**
 * The top-level check demands at least one of inputString and inputFile when parse-only is chosen.
 */
case class ParseOnlyActionConfig(sourceFile: File = null,
                                 inputString: Option[String] = None,
                                 inputFile: Option[File] = None,
                                 timeout: FiniteDuration = CommandRunnerArgsParser.DefaultTimeout)

case class TestActionConfig(sourceFile: File = null,
                            specificCase: Option[String] = None,
                            createTest: Boolean = false,
                            inputFile: Option[File] = None,
                            timeout: FiniteDuration = CommandRunnerArgsParser.DefaultTimeout)

/**
 * source and credentials are sets, so repeating an option adds to them and exact duplicates
 * collapse. ports is keyed by protocol, so a second --ssh-port replaces the first. tagsToInject
 * merges with ++, where a later key overrides an earlier one.
 */
case class FullCommandActionConfig(source: Set[File] = Set(),
                                   ip: InetAddress = null,
                                   credentials: Set[Credentials] = Set(),
                                   ports: Map[ConnectorProtocol, Int] = Map(),
                                   tagsToInject: Map[String, String] = Map(),
                                   cmdRecEnabled: Boolean = false,
                                   cmdRecDirPath: Option[String] = None,
                                   backupDirectory: Option[String] = None)

case class LoggingConfig(verbose: Boolean = false, outputFile: Option[String] = None)

/**
 * action stays null until a command is given, and the top-level check rejects that; the configs of
 * unused actions keep their defaults.
 */
case class CommandRunnerConfig(action: CommandRunnerAction = null,
                               logging: LoggingConfig = LoggingConfig(),
                               parseOnly: ParseOnlyActionConfig = ParseOnlyActionConfig(),
                               compileOnly: CompileOnlyActionConfig = CompileOnlyActionConfig(),
                               test: TestActionConfig = TestActionConfig(),
                               fullCommand: FullCommandActionConfig = FullCommandActionConfig())

/**
 * Reads the command line: global logging options, then one command per action with its own options.
 * Prints the error and the usage to stderr and yields None on bad arguments.
 */
class CommandRunnerArgsParser {

  /**
   * Duration parses text such as "10 seconds" or "500ms"; "Inf" parses to an infinite duration and
   * is rejected here, because only a FiniteDuration can be a timeout.
   */
  private implicit val finiteDurationRead: Read[FiniteDuration] = Read.reads(s => Duration(s) match {
    case d: FiniteDuration => d
    case _ => throw new IllegalArgumentException(s"'$s' is not a finite duration")
  })

  /**
   * "user=secret", split at the first '='. (scopt's own pair reader wants the form --option:user=secret.)
   */
  private val userAndSecretRead: Read[(String, String)] = Read.reads(s => s.split("=", 2) match {
    // The limit of 2 keeps any later '=' in the secret: "admin=a=b" gives ("admin", "a=b"), and
    // "admin=" gives ("admin", ""). A missing '=' or an empty user, as in "=x", fails.
    case Array(user, secret) if user.nonEmpty => (user, secret)
    case _ => throw new IllegalArgumentException(s"'$s' is not <user>=<secret>")
  })

  private val parser = new scopt.OptionParser[CommandRunnerConfig]("command-runner") {
    override def showUsageOnError = true

    // These helpers turn an update of one nested config into an update of the whole
    // CommandRunnerConfig, so each option's action only names the field it sets.
    private def parseOnly(f: ParseOnlyActionConfig => ParseOnlyActionConfig) = (c: CommandRunnerConfig) => c.copy(parseOnly = f(c.parseOnly))
    private def test(f: TestActionConfig => TestActionConfig) = (c: CommandRunnerConfig) => c.copy(test = f(c.test))
    private def full(f: FullCommandActionConfig => FullCommandActionConfig) = (c: CommandRunnerConfig) => c.copy(fullCommand = f(c.fullCommand))
    // Adds the credential to the full-command set; each credential option may be repeated, and
    // each use adds one more.
    private def credential(cred: Credentials) = full(f => f.copy(credentials = f.credentials + cred))

    head("command-runner", "- compiles, parses, tests and runs knowledge (.ind) commands")
    help("help").text("prints this usage text")
    // Global options come before the command name and only touch the logging config.
    opt[Unit]('v', "verbose").action((_, c) => c.copy(logging = c.logging.copy(verbose = true))).text("verbose console output")
    opt[String]('o', "output-file").valueName("<file>").action((x, c) => c.copy(logging = c.logging.copy(outputFile = Some(x))))
      .text("also write the log to this file")

    cmd(CompileOnly.argName).action((_, c) => c.copy(action = CompileOnly)).text(CompileOnly.description).children(
      opt[File]('s', "source").required().valueName("<file>").action((x, c) => c.copy(compileOnly = CompileOnlyActionConfig(x)))
        .text("the command (.ind) file")
    )

    // --input and --input-file are both optional here; the check at the end of the parser makes
    // sure that at least one of them is given.
    cmd(ParseOnly.argName).action((_, c) => c.copy(action = ParseOnly)).text(ParseOnly.description).children(
      opt[File]('s', "source").required().valueName("<file>").action((x, c) => parseOnly(_.copy(sourceFile = x))(c))
        .text("the command (.ind) file"),
      opt[String]("input").valueName("<text>").action((x, c) => parseOnly(_.copy(inputString = Some(x)))(c))
        .text("raw input of the command's first step"),
      opt[File]("input-file").valueName("<file>").action((x, c) => parseOnly(_.copy(inputFile = Some(x)))(c))
        .text("a file with the raw input, or an input descriptor (JSON)"),
      opt[FiniteDuration]("timeout").valueName("<duration>").action((x, c) => parseOnly(_.copy(timeout = x))(c))
        .text(s"maximal parsing time (default ${CommandRunnerArgsParser.DefaultTimeout})")
    )

    // --create-test, --case and --input-file each set their own field, and no rule here ties them
    // together.
    cmd(Test.argName).action((_, c) => c.copy(action = Test)).text(Test.description).children(
      opt[File]('s', "source").required().valueName("<file>").action((x, c) => test(_.copy(sourceFile = x))(c))
        .text("the command (.ind) file, in a <repository>/src tree beside <repository>/test"),
      opt[String]("case").valueName("<name>").action((x, c) => test(_.copy(specificCase = Some(x)))(c))
        .text("run only this test case (the name of the case to create with --create-test)"),
      opt[Unit]("create-test").action((_, c) => test(_.copy(createTest = true))(c))
        .text("store a new test case from --input-file under --case"),
      opt[File]("input-file").valueName("<file>").action((x, c) => test(_.copy(inputFile = Some(x)))(c))
        .text("the input of the test case to create"),
      opt[FiniteDuration]("timeout").valueName("<duration>").action((x, c) => test(_.copy(timeout = x))(c))
        .text(s"maximal parsing time per case (default ${CommandRunnerArgsParser.DefaultTimeout})")
    )

    // --source is both required and unbounded, so it must appear at least once and may repeat to
    // gather several files or directories.
    cmd(FullCommand.argName).action((_, c) => c.copy(action = FullCommand)).text(FullCommand.description).children(
      opt[File]('s', "source").required().unbounded().valueName("<file or directory>").action((x, c) => full(f => f.copy(source = f.source + x))(c))
        .text("a command file or a directory of commands"),
      opt[InetAddress]("ip").required().valueName("<address>").action((x, c) => full(_.copy(ip = x))(c))
        .text("the device's address"),
      opt[(String, String)]("ssh-password")(userAndSecretRead).unbounded().valueName("<user>=<password>")
        .action((x, c) => credential(SshUsernamePasswordCredentials(x._1, x._2))(c))
        .text("SSH user and password"),
      opt[(String, String)]("ssh-key")(userAndSecretRead.map { case (user, keyFile) => (user, FileUtils.readFileToString(new File(keyFile), "UTF-8")) }).unbounded().valueName("<user>=<private key file>")
        .action((x, c) => credential(SshKeyCredentials(x._1, x._2, ""))(c))
        .text("SSH user and an unencrypted private key"),
      opt[(String, String)]("http-basic")(userAndSecretRead).unbounded().valueName("<user>=<password>")
        .action((x, c) => credential(HttpBasicAuthentication(x._1, x._2))(c))
        .text("HTTP basic authentication"),
      opt[String]("api-key").unbounded().valueName("<key>").action((x, c) => credential(ApiKey(x))(c))
        .text("HTTP API key"),
      opt[Int]("ssh-port").valueName("<port>").action((x, c) => full(f => f.copy(ports = f.ports + (SshProtocol -> x)))(c))
        .text("the device's SSH port"),
      opt[Int]("https-port").valueName("<port>").action((x, c) => full(f => f.copy(ports = f.ports + (HttpProtocol -> x)))(c))
        .text("the device's HTTPS port"),
      opt[Map[String, String]]("tags").valueName("<k1>=<v1>,<k2>=<v2>...").action((x, c) => full(f => f.copy(tagsToInject = f.tagsToInject ++ x))(c))
        .text("tags to add to the device"),
      opt[Unit]("record").action((_, c) => full(_.copy(cmdRecEnabled = true))(c))
        .text("record the commands"),
      opt[String]("record-dir").valueName("<directory>").action((x, c) => full(_.copy(cmdRecDirPath = Some(x)))(c))
        .text("directory of the recording files"),
      opt[String]("backup-dir").valueName("<directory>").action((x, c) => full(_.copy(backupDirectory = Some(x)))(c))
        .text("directory for the content of backup commands (default: a new temporary directory)"),
      checkConfig(c =>
        if (c.action == FullCommand && c.fullCommand.credentials.isEmpty) failure("full-command needs at least one credential")
        else success)
    )

    // Runs after all arguments are read: a missing command fails, and parse-only without either
    // kind of input fails.
    checkConfig(c =>
      if (c.action == null) failure("No action given")
      else if (c.action == ParseOnly && c.parseOnly.inputString.isEmpty && c.parseOnly.inputFile.isEmpty) failure("parse-only needs --input or --input-file")
      else success)
  }

  /**
   * Starts from the all-default config; on an error, scopt prints the error and, since
   * showUsageOnError is set, the usage, and the result is None.
   */
  def parseArgs(args: Seq[String]): Option[CommandRunnerConfig] = parser.parse(args, CommandRunnerConfig())
}

object CommandRunnerArgsParser {
  /**
   * The default timeout for both parse-only and test, also shown in their help texts.
   */
  val DefaultTimeout: FiniteDuration = 30.seconds
}
