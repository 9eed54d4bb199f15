/*
 * Validates supplier document date text and turns it into a reporting timestamp, with both steps
 * pinned to the Asia/Riyadh zone.
 */
package sa.zalmetra.pos.data

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

object SupplierDocumentDates {
    private val zone = ZoneId.of("Asia/Riyadh")
    /**
     * Null or blank input gives null. Otherwise the text must be a real yyyy-MM-dd day that is not
     * after today in Riyadh, or IllegalArgumentException is thrown.
     */
    fun normalize(value: String?, now: Long = System.currentTimeMillis()): String? {
        val text = value?.trim()?.ifEmpty { null } ?: return null
        require(text.matches(Regex("[0-9]{4}-[0-9]{2}-[0-9]{2}"))) { "أدخل تاريخ مستند المورد بصيغة YYYY-MM-DD" }
        // Text that fits the pattern but has month 13 fails here.
        val date = runCatching { LocalDate.parse(text) }.getOrElse { throw IllegalArgumentException("تاريخ مستند المورد غير صحيح") }
        require(!date.isAfter(Instant.ofEpochMilli(now).atZone(zone).toLocalDate())) { "تاريخ مستند المورد لا يمكن أن يكون في المستقبل" }
        return date.toString()
    }
    /**
     * Expects a normalized date, and null falls back to recordedAt. Riyadh is UTC+3 with no
     * daylight saving time, so the result is UTC midnight minus 10,800,000 ms.
     */
    fun reportingTime(documentDate: String?, recordedAt: Long): Long =
        documentDate?.let { LocalDate.parse(it).atStartOfDay(zone).toInstant().toEpochMilli() } ?: recordedAt
    fun getZone(): ZoneId = zone
}
