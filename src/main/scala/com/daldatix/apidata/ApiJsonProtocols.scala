/*
 * Converts the collector's domain values to and from spray-json: tasks, jobs and their results,
 * devices, credentials, metrics and monitoring reports. Sealed hierarchies become one JSON object
 * with a "type" field naming the concrete class. typed adds that field on write, and typeOf reads
 * it back to choose the reader. An unrecognised name fails through unknownType with a
 * deserialization error. Fields are read through requiredField and optionalField, so a missing
 * required field fails with its name, while an absent or null optional field reads as empty.
 * Formats nest through implicit resolution: a Job carries Tasks, which carry DeviceInfo and
 * CredentialSets, and the report card and monitoring-status formats are writers only.
 */
package com.daldatix.apidata

import com.daldatix.apidata.collector.InterrogationReportCard.{InterrogationReportCardFailure, InterrogationReportCardSuccess}
import com.daldatix.apidata.collector._
import com.daldatix.apidata.collector.clients._
import com.daldatix.apidata.collector.taskmanager.ServerResponses.GetJobsResponse
import com.daldatix.apidata.collector.taskmanager._
import com.daldatix.apidata.dataobjects.net.Subnet
import com.daldatix.apidata.device._
import com.daldatix.apidata.json.JsObjectFieldValidation
import com.daldatix.apidata.metrics.{ComplexMetric, DoubleMetric, Metric, MetricMessage}
import com.daldatix.apidata.time.TimeSpan
import com.daldatix.collector.helpers.Converters
import spray.json._

import scala.util.Try

/**
 * The JSON the collector and the management server exchange. Values of several kinds (tasks,
 * task results, credentials, metrics, device parameters, report card entries) carry their kind in
 * a "type" field.
 */
object ApiJsonProtocols extends DefaultJsonProtocol with JsObjectFieldValidation {

  /**
   * The key that holds the concrete kind in every polymorphic object written or read here; typed
   * and typeOf both use it, so changing it changes the wire format in both directions.
   */
  val TypeField = "type"

  /**
   * Adds the type field to an object another format produced; the map addition replaces any field
   * already named "type", and asJsObject fails with a deserialization error when json is not an
   * object.
   */
  private def typed(typeName: String, json: JsValue): JsObject =
    JsObject(json.asJsObject.fields + (TypeField -> JsString(typeName)))

  /**
   * A missing or non-string "type" field fails here, before any kind-specific field is looked at.
   */
  private def typeOf(json: JsValue): String = requiredField[String](json, TypeField)

  /**
   * Returns Nothing, so it fits as the fallback case of a match of any result type; the message
   * repeats the offending name, e.g. "Unknown task type 'Foo'".
   */
  private def unknownType(kind: String, json: JsValue): Nothing =
    deserializationError(s"Unknown $kind type '${typeOf(json)}'")

  /** A time span is its number of milliseconds. */
  implicit object TimeSpanFormat extends JsonFormat[TimeSpan] {
    override def write(timeSpan: TimeSpan): JsValue = JsNumber(timeSpan.toMilliseconds)
    override def read(json: JsValue): TimeSpan = TimeSpan.fromMilliseconds(json.convertTo[Long])
  }

  /** A subnet is its CIDR text. */
  implicit object SubnetFormat extends JsonFormat[Subnet] {
    override def write(subnet: Subnet): JsValue = JsString(subnet.cidr)
    override def read(json: JsValue): Subnet = json match {
      // Try turns any exception from building the Subnet, such as a malformed address or a prefix
      // like "/33" on an IPv4 address, into a deserialization error naming the text.
      case JsString(cidr) => Try(Subnet(cidr)).getOrElse(deserializationError(s"Invalid subnet '$cidr'"))
      case other => deserializationError(s"Expected a subnet string, got $other")
    }
  }

  implicit object DeviceParameterFormat extends JsonFormat[DeviceParameter[_]] {
    override def write(parameter: DeviceParameter[_]): JsValue = {
      val value = parameter match {
        case p: IntDeviceParameter => JsNumber(p.value)
        case p: DoubleDeviceParameter => JsNumber(p.value)
        case p: BooleanDeviceParameter => JsBoolean(p.value)
      }
      // The type is the runtime class's simple name, exactly what read matches on, e.g.
      // "IntDeviceParameter", so renaming a parameter class changes the JSON; the group is the
      // Enumeration value's name, e.g. "SSH_CONNECTION".
      JsObject(TypeField -> JsString(parameter.getClass.getSimpleName), "name" -> JsString(parameter.name),
        "value" -> value, "group" -> JsString(parameter.group.toString))
    }

    override def read(json: JsValue): DeviceParameter[_] = {
      val name = requiredField[String](json, "name")
      val groupName = requiredField[String](json, "group")
      // The group is found by exact, case-sensitive name, so "ssh_connection" fails; name and
      // group are read before the type, so a missing name is reported even when the type is also
      // unknown.
      val group = ParameterGroup.values.find(_.toString == groupName).getOrElse(deserializationError(s"Unknown parameter group '$groupName'"))
      typeOf(json) match {
        case "IntDeviceParameter" => IntDeviceParameter(name, requiredField[Int](json, "value"), group)
        case "DoubleDeviceParameter" => DoubleDeviceParameter(name, requiredField[Double](json, "value"), group)
        case "BooleanDeviceParameter" => BooleanDeviceParameter(name, requiredField[Boolean](json, "value"), group)
        case _ => unknownType("device parameter", json)
      }
    }
  }

  /**
   * Parameters are a list; they are keyed by their name when read. Absent parameters or tags read
   * as empty.
   */
  implicit object DeviceInfoFormat extends RootJsonFormat[DeviceInfo] {
    override def write(device: DeviceInfo): JsValue = JsObject(
      "deviceId" -> JsString(device.deviceId),
      "name" -> JsString(device.name),
      "ipAddress" -> JsString(device.ipAddress),
      "parameters" -> JsArray(device.parameters.values.map(DeviceParameterFormat.write).toVector),
      "tags" -> device.tags.toJson)

    override def read(json: JsValue): DeviceInfo = DeviceInfo(
      requiredField[String](json, "deviceId"),
      requiredField[String](json, "name"),
      requiredField[String](json, "ipAddress"),
      optionalField[List[DeviceParameter[_]]](json, "parameters").getOrElse(Nil).map(p => p.name -> p).toMap,
      optionalField[Map[String, String]](json, "tags").getOrElse(Map()))
  }

  /**
   * Lazy, so each derived format is built on first use, once the implicit formats it needs (here
   * DeviceInfoFormat) exist, whatever their order in this object.
   */
  implicit lazy val ExtendedDeviceInfoFormat: RootJsonFormat[ExtendedDeviceInfo] = jsonFormat2(ExtendedDeviceInfo)

  implicit object CredentialsFormat extends JsonFormat[Credentials] {
    /**
     * The companion's extra two-argument apply means apply must be named, and jsonFormat3's
     * expected function type picks the three-argument overload; a None id is left out on write,
     * and an absent id reads as None.
     */
    private lazy val sshPasswordFormat = jsonFormat3(SshUsernamePasswordCredentials.apply)
    private lazy val sshKeyFormat = jsonFormat4(SshKeyCredentials.apply)
    private lazy val basicAuthFormat = jsonFormat2(HttpBasicAuthentication)
    private lazy val apiKeyFormat = jsonFormat1(ApiKey)

    override def write(credentials: Credentials): JsValue = credentials match {
      case c: SshUsernamePasswordCredentials => typed("SshUsernamePasswordCredentials", sshPasswordFormat.write(c))
      case c: SshKeyCredentials => typed("SshKeyCredentials", sshKeyFormat.write(c))
      case c: HttpBasicAuthentication => typed("HttpBasicAuthentication", basicAuthFormat.write(c))
      case c: ApiKey => typed("ApiKey", apiKeyFormat.write(c))
    }

    override def read(json: JsValue): Credentials = typeOf(json) match {
      // The object passed on still holds its "type" field; the derived readers take only their own
      // fields and ignore it.
      case "SshUsernamePasswordCredentials" => sshPasswordFormat.read(json)
      case "SshKeyCredentials" => sshKeyFormat.read(json)
      case "HttpBasicAuthentication" => basicAuthFormat.read(json)
      case "ApiKey" => apiKeyFormat.read(json)
      case _ => unknownType("credentials", json)
    }
  }

  implicit lazy val CredentialSetSubnetFormat: JsonFormat[CredentialSetSubnet] = jsonFormat1(CredentialSetSubnet)
  /**
   * Resolves CredentialsFormat and CredentialSetSubnetFormat implicitly for its credentials and
   * subnets sequences.
   */
  implicit lazy val CredentialSetFormat: RootJsonFormat[CredentialSet] = jsonFormat4(CredentialSet)

  /** Non-finite doubles have no JSON number, so they are written as strings ("NaN", "Infinity"). */
  implicit object MetricFormat extends JsonFormat[Metric] {
    override def write(metric: Metric): JsValue = {
      val (typeName, value) = metric match {
        case m: DoubleMetric if m.value.isNaN || m.value.isInfinite => ("DoubleMetric", JsString(m.value.toString))
        case m: DoubleMetric => ("DoubleMetric", JsNumber(m.value))
        // A null value is written as JSON null; read then gives a ComplexMetric holding JsNull,
        // because the field is present.
        case m: ComplexMetric => ("ComplexMetric", Option(m.value).getOrElse(JsNull))
      }
      JsObject(TypeField -> JsString(typeName), "tags" -> metric.tags.toJson, "value" -> value, "timestamp" -> JsNumber(metric.timestamp))
    }

    override def read(json: JsValue): Metric = {
      val tags = requiredField[Map[String, String]](json, "tags")
      val timestamp = requiredField[Long](json, "timestamp")
      typeOf(json) match {
        case "DoubleMetric" => DoubleMetric(tags, requiredField[JsValue](json, "value") match {
          case JsString(s) => Try(s.toDouble).getOrElse(deserializationError(s"Invalid metric value '$s'"))
          case v => v.convertTo[Double]
        }, timestamp)
        case "ComplexMetric" => ComplexMetric(tags, requiredField[JsValue](json, "value"), timestamp)
        case _ => unknownType("metric", json)
      }
    }
  }

  implicit object MetricMessageFormat extends RootJsonFormat[MetricMessage] {
    override def write(message: MetricMessage): JsValue = JsObject("metrics" -> message.metrics.toJson)
    /**
     * Each element goes through MetricFormat; a missing "metrics" field fails, and an empty array
     * gives an empty message.
     */
    override def read(json: JsValue): MetricMessage = MetricMessage(requiredField[List[Metric]](json, "metrics"))
  }

  implicit object ReportCardFormat extends RootJsonWriter[InterrogationReportCard] {
    private lazy val successFormat = jsonFormat2(InterrogationReportCardSuccess)
    private lazy val failureFormat = jsonFormat2(InterrogationReportCardFailure)

    /**
     * The device goes through DeviceInfoFormat and each result becomes a typed object, e.g. a
     * success becomes its commandName and tags plus "type": "InterrogationReportCardSuccess".
     */
    override def write(card: InterrogationReportCard): JsValue = JsObject(
      "device" -> card.deviceInfo.toJson,
      "anyConnectionEstablished" -> JsBoolean(card.anyConnectionEstablished),
      "result" -> JsArray(card.result.map {
        case r: InterrogationReportCardSuccess => typed("InterrogationReportCardSuccess", successFormat.write(r))
        case r: InterrogationReportCardFailure => typed("InterrogationReportCardFailure", failureFormat.write(r))
      }.toVector))
  }

  implicit lazy val HighResourceUtilizationFormat: JsonFormat[HighResourceUtilization] = jsonFormat3(HighResourceUtilization)

  implicit object ChangeMonitoringStatusFormat extends RootJsonWriter[ChangeMonitoringStatus] {
    override def write(status: ChangeMonitoringStatus): JsValue = {
      val reasons = status match {
        case s: DeviceInMonitoringSuspended => Map("reasons" -> s.reasons.toJson)
        case _: DeviceMonitoringResumed => Map.empty[String, JsValue]
      }
      // The status-specific map comes first, so on a clash the common "action" and "device" fields
      // win; a resumed status has no reasons field, while a suspended one writes its reasons set
      // as an array.
      JsObject(reasons ++ Map("action" -> JsString(status.action), "device" -> status.device.toJson))
    }
  }

  implicit object TaskFormat extends RootJsonFormat[Task] {
    override def write(task: Task): JsValue = {
      val fields: Map[String, JsValue] = task match {
        case t: AddDeviceTask => Map("device" -> t.device.toJson)
        case t: RemoveDeviceTask => Map("device" -> t.device.toJson)
        case t: StartMonitoringTask => Map("device" -> t.deviceInfo.toJson)
        case t: StopMonitoringTask => Map("device" -> t.deviceInfo.toJson)
        case t: SuspendMonitoringTask =>
          // A None duration writes no duration field; Some is converted to a TimeSpan and written
          // as milliseconds through TimeSpanFormat.
          Map("device" -> t.deviceInfo.toJson) ++ t.duration.map(d => "duration" -> Converters.convertScalaDurationToTimeSpan(d).toJson)
        case t: PlaceCredentialSetsTask => Map("credentialSets" -> t.credentialsData.toJson)
        case t: UpdateCredentialSetTask => Map("credentialSet" -> t.credentialsData.toJson)
        case t: RemoveCredentialSetTask => Map("credentialsId" -> JsNumber(t.credentialsId))
        case t: TestInterrogationTask => Map("ipAddress" -> JsString(t.ipAddress))
      }
      // The common fields are added last, so they override any task-specific field with the same
      // key; the type is task.name, the class's simple name, which read's cases must match.
      JsObject(fields ++ Map(TypeField -> JsString(task.name), "taskId" -> JsString(task.taskId), "timestamp" -> JsNumber(task.timestamp)))
    }

    override def read(json: JsValue): Task = {
      // taskId and timestamp are required for every type, including tasks the collector makes for
      // itself with an empty id and a zero timestamp.
      val id = requiredField[String](json, "taskId")
      val timestamp = requiredField[Long](json, "timestamp")
      // A def, not a val, so "device" is read only by the cases that use it; a val would make
      // credential and interrogation tasks, which carry no device, fail.
      def device = requiredField[DeviceInfo](json, "device")
      typeOf(json) match {
        case "AddDeviceTask" => AddDeviceTask(device, id, timestamp)
        case "RemoveDeviceTask" => RemoveDeviceTask(device, id, timestamp)
        case "StartMonitoringTask" => StartMonitoringTask(device, id, timestamp)
        case "StopMonitoringTask" => StopMonitoringTask(device, id, timestamp)
        case "SuspendMonitoringTask" =>
          // An absent or null duration gives None.
          SuspendMonitoringTask(device, optionalField[TimeSpan](json, "duration").map(Converters.convertTimeSpanToScalaDuration), id, timestamp)
        case "PlaceCredentialSetsTask" => PlaceCredentialSetsTask(requiredField[Seq[CredentialSet]](json, "credentialSets"), id, timestamp)
        case "UpdateCredentialSetTask" => UpdateCredentialSetTask(requiredField[CredentialSet](json, "credentialSet"), id, timestamp)
        case "RemoveCredentialSetTask" => RemoveCredentialSetTask(requiredField[Long](json, "credentialsId"), id, timestamp)
        case "TestInterrogationTask" => TestInterrogationTask(requiredField[String](json, "ipAddress"), id, timestamp)
        case _ => unknownType("task", json)
      }
    }
  }

  /** A priority is its name: "Low", "Medium" or "High". */
  implicit object JobPriorityFormat extends JsonFormat[JobPriority] {
    override def write(priority: JobPriority): JsValue = JsString(priority.toString)
    override def read(json: JsValue): JobPriority =
      // Compares json against each priority's name as a JSON string, so only exactly "Low",
      // "Medium" or "High" match; a number, or "high", fails.
      JobPriority.values.find(p => JsString(p.toString) == json).getOrElse(deserializationError(s"Unknown job priority $json"))
  }

  /**
   * Tasks go through TaskFormat and the priority through JobPriorityFormat.
   */
  implicit lazy val JobFormat: RootJsonFormat[Job] = jsonFormat3(Job)

  implicit lazy val GetJobsResponseFormat: RootJsonFormat[GetJobsResponse] = jsonFormat1(GetJobsResponse)

  implicit lazy val InterrogationTaskCommandFailureFormat: JsonFormat[InterrogationTaskCommandFailure] =
    jsonFormat2(InterrogationTaskCommandFailure)

  /** The status of a result is written too ("Success" or "Failure"), and ignored when read. */
  implicit object TaskResultFormat extends JsonFormat[TaskResult] {
    private lazy val taskSuccessFormat = jsonFormat3(TaskSuccess)
    private lazy val taskFailureFormat = jsonFormat4(TaskFailure)
    private lazy val interrogationSuccessFormat = jsonFormat1(InterrogationTaskSuccess)
    private lazy val interrogationFailureFormat = jsonFormat3(InterrogationTaskFailure)

    override def write(result: TaskResult): JsValue = {
      val json = result match {
        case r: TaskSuccess => typed("TaskSuccess", taskSuccessFormat.write(r))
        case r: TaskFailure => typed("TaskFailure", taskFailureFormat.write(r))
        case r: InterrogationTaskSuccess => typed("InterrogationTaskSuccess", interrogationSuccessFormat.write(r))
        case r: InterrogationTaskFailure => typed("InterrogationTaskFailure", interrogationFailureFormat.write(r))
      }
      // The status comes from the result's own status method, e.g. a TaskFailure gets "status":
      // "Failure" beside "type": "TaskFailure".
      JsObject(json.fields + ("status" -> JsString(result.status.toString)))
    }

    override def read(json: JsValue): TaskResult = typeOf(json) match {
      case "TaskSuccess" => taskSuccessFormat.read(json)
      case "TaskFailure" => taskFailureFormat.read(json)
      case "InterrogationTaskSuccess" => interrogationSuccessFormat.read(json)
      case "InterrogationTaskFailure" => interrogationFailureFormat.read(json)
      case _ => unknownType("task result", json)
    }
  }

  /**
   * Nests TaskResultFormat for the results list, so each entry carries its type and status fields.
   */
  implicit lazy val JobResultFormat: RootJsonFormat[JobResult] = jsonFormat3(JobResult)
}
