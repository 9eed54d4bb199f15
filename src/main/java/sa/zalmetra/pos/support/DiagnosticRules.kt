/*
 * The pure rules behind fiscal diagnostics: which problems a summary flags, which error codes may
 * leave the device (codes only, never the authority's message text), when a changed summary is
 * queued, and how long to wait after failed sends.
 */
package sa.zalmetra.pos.support

object DiagnosticRules {
    /** At most this many reports wait in the queue; later changes wait for room. */
    const val MAX_QUEUE = 20

    fun flags(
        rejected: Int,
        unknown: Int,
        pending: Int,
        unitMissing: Boolean,
        unitNotReady: Boolean,
        renewalUnknown: Boolean,
        retired: Int,
    ): List<String> = buildList {
        if (rejected > 0) add("REJECTED")
        if (unknown > 0) add("UNKNOWN")
        if (pending > 0) add("PENDING")
        if (unitMissing) add("UNIT_MISSING")
        if (unitNotReady) add("UNIT_NOT_READY")
        if (renewalUnknown) add("RENEWAL_UNKNOWN")
        if (retired > 0) add("RETIRED_UNREPORTED")
    }

    /** The values of "code" fields in the issues text, distinct and sorted, at most 20. */
    fun safeCodes(issues: String): List<String> =
        Regex(""""code"\s*:\s*"([A-Za-z0-9_.\-]{1,40})"""").findAll(issues)
            .map { it.groupValues[1] }.distinct().sorted().take(20).toList()

    /** A summary is queued only when it differs from the last one and the queue has room. */
    fun shouldQueue(previous: String, current: String, queued: Int): Boolean =
        current != previous && queued < MAX_QUEUE

    /** 15 minutes after the first failure, doubling, at most one day. */
    fun retryDelay(failures: Int): Long =
        minOf(15L * 60_000L shl (failures.coerceIn(1, 8) - 1), 24L * 60 * 60_000L)
}
