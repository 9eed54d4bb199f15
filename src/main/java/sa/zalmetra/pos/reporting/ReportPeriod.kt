/*
 * Turns a local-date period into epoch-millisecond bounds taken at midnight in the given zone.
 */
package sa.zalmetra.pos.reporting

import java.time.LocalDate
import java.time.ZoneId

/** Half-open date interval [from, until). */
data class ReportPeriod(val from: LocalDate, val until: LocalDate) {
    init {
        require(until > from)
    }

    fun startUtc(zone: ZoneId): Long = from.atStartOfDay(zone).toInstant().toEpochMilli()

    /**
     * Exclusive bound; adjacent periods meet here.
     */
    fun endUtc(zone: ZoneId): Long = until.atStartOfDay(zone).toInstant().toEpochMilli()
}
