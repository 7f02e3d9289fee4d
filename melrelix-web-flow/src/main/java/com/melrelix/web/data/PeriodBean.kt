package com.melrelix.web.data

import com.melrelix.core.Period

/**
 * A number of units as typed; the number is null while none is typed. The period is only made
 * when the number lies between minValue and maxValue.
 */
data class PeriodBean(
    var value: Int? = null,
    var unit: Period.Unit = Period.Unit.SECOND,
    var minValue: Int = 0,
    var maxValue: Int = Int.MAX_VALUE,
) {

    /**
     * A null period gives no number and the SECOND unit. The limits keep their defaults, 0 and
     * Int.MAX_VALUE.
     */
    constructor(period: Period?) : this(period?.value, period?.unit ?: Period.Unit.SECOND)

    /**
     * Example: value 0 with minValue 1 gives null. Value 5 with unit MINUTE and the default limits
     * gives a five-minute period.
     */
    val period: Period?
        get() = value?.takeIf { it in minValue..maxValue }?.let { Period(it, unit) }

    /**
     * The period as text, full or abbreviated; empty while there is no period.
     */
    fun toString(full: Boolean): String = period?.toString(full) ?: ""
}
