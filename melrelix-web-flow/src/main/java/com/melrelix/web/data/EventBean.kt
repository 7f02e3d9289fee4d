package com.melrelix.web.data

import com.melrelix.core.Name
import com.melrelix.core.job.Condition
import com.melrelix.core.job.Status

/**
 * An event a job waits for: another job reaching a state or result. An ALL event may have to be
 * within a maximum age, unless it only counts since the job's last execution.
 */
data class EventBean(
    var type: Condition.Type = Condition.Type.ANY,
    var job: Name? = null,
    var state: Status.State? = null,
    var result: Status.Result? = null,
    var sinceLastExecution: Boolean = true,
    var maxAge: PeriodBean? = null,
) {

    /**
     * A condition without a maximum age is read back as counting since the last execution.
     * Otherwise its age is kept as a PeriodBean.
     */
    constructor(condition: Condition) : this(
        condition.type,
        condition.job,
        condition.state,
        condition.result,
        condition.maxAge == null,
        condition.maxAge?.let { PeriodBean(it) }
    )

    /**
     * A job is named and, for an ALL event that is not since the last execution, the maximum age
     * is a period.
     */
    fun isValid(): Boolean =
        job != null && (type != Condition.Type.ALL || sinceLastExecution || maxAge?.period != null)

    /**
     * When sinceLastExecution is set, any typed maximum age is dropped, so reading this back
     * through the constructor gives the same flag.
     */
    val condition: Condition
        get() = Condition(type, job, state, result, if (sinceLastExecution) null else maxAge?.period)
}
