/*
 * Decides whether a failed transmission is retried automatically and how long to wait, using
 * capped exponential backoff combined with any server-sent Retry-After delay.
 */
package sa.zalmetra.pos.zatca

import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter

object FiscalRetryPolicy {
    const val MAX_AUTOMATIC_ATTEMPTS: Int = 8
    const val MAX_SERVER_DELAY_MS: Long = 24L * 60 * 60 * 1000
    const val PAUSED: String = "AUTO_RETRY_PAUSED"

    /**
     * Only non-standard documents that got HTTP 429 or 503 qualify.
     */
    fun automatic(
        standard: Boolean,
        http: Int,
    ): Boolean = !standard && http in setOf(429, 503)

    fun delayMs(
        attempt: Int,
        serverDelayMs: Long,
    ): Long {
        require(attempt > 0)
        // The shift stops growing at 4, so attempt 1 gives 60,000 ms, attempt 3 gives 240,000, and
        // attempt 5 gives 960,000, which is cut to 900,000.
        val exponential =
            (60_000L shl (attempt - 1).coerceAtMost(4))
                .coerceAtMost(15 * 60_000L)
        // The server delay is clamped to 0..24 h and is used when it is longer.
        return maxOf(exponential, serverDelayMs.coerceIn(0L, MAX_SERVER_DELAY_MS))
    }

    // Retry-After carries either a delay in seconds or an HTTP date.
    fun retryAfterMs(
        header: String?,
        now: Long = System.currentTimeMillis(),
    ): Long {
        val value = header?.trim().orEmpty()
        // Overlong, empty or unparseable values all give 0.
        if (value.length > 100) return 0
        value.toLongOrNull()?.let { seconds ->
            return seconds.coerceIn(0L, MAX_SERVER_DELAY_MS / 1_000) * 1_000
        }
        return runCatching {
            ZonedDateTime.parse(value, DateTimeFormatter.RFC_1123_DATE_TIME)
                .toInstant()
                .toEpochMilli()
                .minus(now)
                .coerceIn(0L, MAX_SERVER_DELAY_MS)
        }.getOrDefault(0L)
    }
}
