/*
 * Holds a follow-up date range and recomputes its half-open millisecond bounds in the reports'
 * zone on every read.
 */
package sa.zalmetra.pos.followup

import java.time.LocalDate

/**
 * فترة متابعة بين يومين مع موظف اختياري. start وend حدود الفترة بالميلي ثانية في منطقة التقارير،
 * وend هو بداية اليوم التالي لآخر يوم (حصري).
 */
data class FollowupPeriod(
    val id: String,
    val label: String,
    val from: LocalDate,
    val to: LocalDate,
    val employee: String? = null,
) {
    val start: Long get() = from.atStartOfDay(FollowupReports.zone).toInstant().toEpochMilli()
    /**
     * A one-day period spans 86,400,000 ms unless a clock change falls inside it.
     */
    val end: Long get() = to.plusDays(1).atStartOfDay(FollowupReports.zone).toInstant().toEpochMilli()
}
