/*
 * Builds the calendar month, quarter or year containing a date, ending on the next one's first
 * day.
 */
package sa.zalmetra.pos.reporting

import java.time.LocalDate

object ReportPeriods {
    fun month(date: LocalDate) = ReportPeriod(date.withDayOfMonth(1), date.withDayOfMonth(1).plusMonths(1))

    fun quarter(date: LocalDate): ReportPeriod {
        // E.g. August: (8-1)/3 = 2, so the quarter starts in month 7.
        val q = (date.monthValue - 1) / 3
        val fromMonth = q * 3 + 1
        val from = LocalDate.of(date.year, fromMonth, 1)
        return ReportPeriod(from, from.plusMonths(3))
    }

    fun year(date: LocalDate): ReportPeriod {
        val from = LocalDate.of(date.year, 1, 1)
        return ReportPeriod(from, LocalDate.of(date.year + 1, 1, 1))
    }
}
