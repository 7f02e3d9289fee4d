/*
 * Wraps a Status as a history row with a formatted time and result; two rows are equal when the
 * job name and timestamp match.
 */
package com.melrelix.web.data

import com.melrelix.core.job.Status
import com.melrelix.web.util.Intl

/**
 * A row of a job's history: one finished run.
 */
class StatusBean(val status: Status) {

    val time: String
        get() = Intl.format(status.timestamp)

    val result: String
        get() = Intl.format(status.result.label)

    override fun equals(other: Any?) = other is StatusBean && other.status.name == status.name &&
        other.status.timestamp == status.timestamp

    /**
     * Hashes only the timestamp, which equals also compares, so equal rows always hash alike.
     */
    override fun hashCode() = status.timestamp.hashCode()
}
