/*
 * Carries a response status, body and retry delay, and toString never prints the body.
 */
package sa.zalmetra.pos.zatca

data class SimulationResponse(val status: Int, val body: String, val retryAfterMs: Long = 0) {
    override fun toString(): String = "SimulationResponse(status=$status,body=redacted)"
}
