/*
 * Holds one classified submission response: state, HTTP code, body, cleared document, retry delay.
 */
package sa.zalmetra.pos.zatca

data class ZatcaOutcome(
    val state: String, val httpCode: Int, val body: String,
    val cleared: String? = null, val retryAfterMs: Long = 0
)
