/*
 * Turns epoch-millisecond instants into the date and time strings of a fiscal document, read in
 * Riyadh local time when saudi is true and in UTC otherwise.
 */
package sa.zalmetra.pos.fiscal

import java.time.Instant
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Locale

object FiscalIssueTime {
    const val SAUDI = "Asia/Riyadh"
    const val SNAPSHOT_KEY = "issueTimeZone"

    data class Fields(val date: String, val time: String) {
        val timestamp: String get() = "$date" + "T" + "$time"
    }

    private val clock: DateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm:ss", Locale.ROOT)

    fun fields(issuedAtUtc: Long, saudi: Boolean, transactionUtc: Long = issuedAtUtc): Fields {
        val zone = if (saudi) ZoneId.of(SAUDI) else ZoneOffset.UTC
        val local = Instant.ofEpochMilli(issuedAtUtc).atZone(zone)
        // The date comes from transactionUtc and the time from issuedAtUtc, which default to the
        // same instant; only UTC output gets a Z suffix, giving for example 10:15:00Z.
        val saleDate = Instant.ofEpochMilli(transactionUtc).atZone(zone).toLocalDate().toString()
        return Fields(saleDate, clock.format(local) + if (saudi) "" else "Z")
    }
}
