/*
 * Holds one mode's document counts per queue state, with the latest issue text.
 */
package sa.zalmetra.pos.zatca

data class FiscalQueueStatus(
    val mode: String,
    val unsealed: Int,
    val waiting: Int,
    val unknown: Int,
    val rejected: Int,
    val accepted: Int,
    val lastIssue: String,
    val retryPaused: Int = 0,
)
