/*
 * Holds the editable fields of a job form and converts between them and a core Job in both
 * directions. The secondary constructor copies a Job into the fields, choosing which ones by job
 * type, and then merges its properties with the defaults. The job getter rebuilds a fresh Job from
 * the current fields on every access and yields null when any schedule or event is invalid or when
 * construction throws; isValid relies on that. Multi-line values are held as newline-joined
 * strings and split again on the way back.
 */
package com.melrelix.web.data

import com.melrelix.core.Localise
import com.melrelix.core.LogUtils
import com.melrelix.core.Name
import com.melrelix.core.Property
import com.melrelix.core.PropertyDefaults
import com.melrelix.core.job.CalendarUpdateJob
import com.melrelix.core.job.Command
import com.melrelix.core.job.CommandJob
import com.melrelix.core.job.ContainerJob
import com.melrelix.core.job.CustomJob
import com.melrelix.core.job.Job
import com.melrelix.core.job.Job.Mode.DISABLED
import com.melrelix.core.job.Job.Type.*
import com.melrelix.core.job.MailJob
import com.melrelix.core.job.SQLJob
import com.melrelix.core.job.TriggerJob
import com.melrelix.core.job.URLJob
import com.melrelix.web.util.Data
import com.melrelix.web.util.Intl
import java.net.URI
import java.net.URL
import java.util.TimeZone
import org.apache.logging.log4j.Logger

/**
 * The constructor defaults give a disabled COMMAND job with empty fields, and the time zone is
 * taken from Intl.
 */
data class JobBean(
  var name: Name? = null,
  var mode: Job.Mode? = DISABLED,
  var type: Job.Type = COMMAND,
  var description: String = "",
  var userHost: UserHostBean = UserHostBean(),
  var command: String = "",
  var input: String = "",
  var image: String = "",
  var email: String = "",
  var subject: String = "",
  var message: String = "",
  var uri: URI? = null,
  var sql: String = "",
  var delay: PeriodBean = PeriodBean(),
  var method: URLJob.Method = URLJob.Method.GET,
  var url: URL? = null,
  var content: String = "",
  var output: URL? = null,
  var properties: MutableList<PropertyBean> = ArrayList(),
  var confirm: Boolean? = null,
  var timeZone: TimeZone = Intl.timeZone,
  var calendar: Name? = null,
  var schedules: MutableList<ScheduleBean> = ArrayList(),
  var events: MutableList<EventBean> = ArrayList()
) : Data<JobBean> {
  /**
   * Used only by the job getter to log exceptions raised while building a job.
   */
  private val logger: Logger = LogUtils.getLogger(JobBean::class.java)

  /**
   * Only the fields for the job's own type are filled; if the Job is not the matching subclass,
   * those fields keep their defaults.
   */
  constructor(job: Job, data: NameData) : this(job.name, job.mode, job.type, job.description) {
    when (type) {
      COMMAND -> if (job is CommandJob) {
        userHost = UserHostBean(job.getUserName(), job.getHostName())
        command = job.command?.command ?: ""
        // Input lines are joined with newlines, so lines ["x", "y"] become "x\ny".
        input = job.command?.input?.joinToString("\n") ?: ""
      }
      MAIL -> if (job is MailJob) {
        email = job.recipient
        subject = job.subject
        message = job.message
      }
      Job.Type.URL -> if (job is URLJob) {
        method = job.method
        url = job.url
        content = job.content.joinToString("\n")
      }
      TRIGGER -> delay = PeriodBean((job as TriggerJob).delay)
      CONTAINER -> if (job is ContainerJob) {
        image = job.imageName
        command = job.command?.command ?: ""
      }
      SQL -> if (job is SQLJob) {
        // Joined with newlines here and split on them again in the job getter, so ["a", "b"]
        // round-trips through "a\nb".
        sql = job.sql.joinToString("\n")
        uri = job.url
      }
      else -> { }
    }

    output = job.output
    timeZone = job.timeZone
    calendar = job.calendar

    job.schedules.forEach {
      schedules.add(ScheduleBean(it))
    }
    job.conditions.forEach {
      events.add(EventBean(it))
    }

    // This runs after the primary constructor has set name, because the property defaults are
    // computed for that name.
    setProperties(job.properties.toList(), data)
  }

  fun setProperties(properties: List<Property>? = null, data: NameData) {
    // Appends rather than replaces, so calling it a second time duplicates entries.
    this.properties.addAll(getProperties(properties, data))
  }

  // merges the given properties with the defaults, sorted by name
  fun getProperties(properties: List<Property>? = null, data: NameData):  List<PropertyBean> {
    // Defaults are built for this bean's name, and the root name is replaced by the dummy job
    // name.
    val defaults = PropertyDefaults(data.connection, Intl.timeZone, if (name != Name.ROOT) name else Name.DUMMY_JOB).properties
    val values = mutableMapOf<String, PropertyBean>()
    // The two job-level properties are moved into the confirm and mode fields and do not appear in
    // the list.
    properties?.forEach { prop ->
      when (prop.name) {
        ":job-confirm" -> confirm = prop.value == "enabled"
        ":job-mode" -> mode = Job.Mode.valueOf(prop.value)
        else -> {
          // Removing the matching default keeps it out of the loop below and attaches it to the
          // bean as its default.
          defaults.remove(prop.name)?.let {
            values[prop.name] = PropertyBean(prop, default = it, showSecrets = it.showSecrets())
          } ?: run {
            values[prop.name] = PropertyBean(prop)
          }
        }
      }
    }
    // Defaults that were not overridden are listed unless they are SYSTEM properties.
    defaults.values.forEach {
      if (it.type != Property.Type.SYSTEM) {
        values[it.name] = PropertyBean(it, default = it, showSecrets = it.showSecrets())
      }
    }
    // The map is keyed by name, so for inputs "b" then "a" the result is [a, b], and a repeated
    // name keeps its last value.
    return values.toSortedMap().values.toList()
  }

  /**
   * This builds the whole Job once just to test it.
   */
  fun isValid(): Boolean = job != null

  val job: Job? get() {
    return try {
      val job: Job = when (type) {
        COMMAND ->
          CommandJob(name)
            .setUserName(userHost.user)
            .setHostName(userHost.host)
            .setCommand(Command(command).setInput(input))
            .setOutput(output)
        CUSTOM -> CustomJob(name)
        MAIL ->
          MailJob(name)
            .setRecipient(email)
            .setSubject(subject)
            .setMessage(message)
        SQL ->
          SQLJob(name)
            .setSQL(sql.split("\n"))
            .setURL(uri)
        Job.Type.URL ->
          URLJob(name)
            .setMethod(method)
            .setURL(url)
            .setContent(content)
        TRIGGER ->
          delay.period?.let {
            TriggerJob(name).setDelay(it)
          } ?: TriggerJob(name)
        // The bean's name is not passed here.
        CALENDAR_UPDATE -> CalendarUpdateJob()
        CONTAINER -> ContainerJob(name).setImageName(image).setCommand(Command(command))
      }
      job
        .setDescription(description)
        .setMode(mode)
        .setOutput(output)
        .setTimeZone(timeZone)
        .setCalendar(calendar)

      // The return inside forEach leaves the getter itself, so one invalid schedule yields null
      // for the whole job.
      schedules.forEach {
        if (it.isValid()) {
          job.addSchedule(it.schedule)
        }
        else {
          return null
        }
      }

      events.forEach {
        if (it.isValid()) {
          job.addCondition(it.condition)
        }
        else {
          return null
        }
      }

      // Default-valued properties are left off the job.
      properties.forEach {
        if (!it.isDefault) {
          job.setProperty(it.value)
        }
      }

      // When confirm is null, no confirm property is written.
      confirm?.let {
        job.setProperty(Property(":job-confirm", if (it) "enabled" else "disabled"))
      }

      job
    }
     catch (ex: Exception) {
       Localise.logDebug(logger, ex,"Unexpected exception - %1\$s", ex.message)
       null
    }
  }

  override fun clone(): JobBean {
    // The data class copy copies the fields, so the lists are shared with the original.
    return copy()
  }

  override fun isSameAs(other: Any?): Boolean {
    // This uses the data-class equality over all constructor fields.
    return equals(other)
  }
}
