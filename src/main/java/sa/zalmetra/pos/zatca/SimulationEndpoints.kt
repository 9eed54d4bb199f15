/*
 * Posts a JSON body to a reporting or clearance endpoint and returns the status, the response text
 * and a retry delay. The URL must equal an endpoint of some known environment. Redirects are
 * refused, the upload length is fixed in advance and the response read is capped.
 */
package sa.zalmetra.pos.zatca

import java.net.URL
import javax.net.ssl.HttpsURLConnection

import sa.zalmetra.license.readBounded

object SimulationEndpoints {
    val REPORTING_URL: String get() = ZatcaEnvironment.SIMULATION.reportingUrl
    val CLEARANCE_URL: String get() = ZatcaEnvironment.SIMULATION.clearanceUrl

    fun post(url: String, body: String, authorization: String): SimulationResponse {
        // Only the reporting/clearance URLs of a known environment may be contacted.
        require(ZatcaEnvironment.entries.any { url == it.reportingUrl || url == it.clearanceUrl })
        val connection = URL(url).openConnection() as HttpsURLConnection
        try {
            // Without this, a redirect could carry the Authorization header to a host outside the
            // allowed list.
            connection.instanceFollowRedirects = false
            connection.connectTimeout = 20_000
            connection.readTimeout = 30_000
            connection.requestMethod = "POST"
            connection.doOutput = true
            mapOf(
                "Authorization" to authorization, "Accept-Version" to "V2", "Accept-Language" to "en",
                "Accept" to "application/json", "Content-Type" to "application/json", "Clearance-Status" to "1",
            ).forEach { (k, v) -> connection.setRequestProperty(k, v) }
            val bytes = body.toByteArray()
            // The byte count comes from the platform-default-charset encoding on the line above.
            connection.setFixedLengthStreamingMode(bytes.size)
            connection.outputStream.use { it.write(bytes) }
            val status = connection.responseCode
            // Error responses are read from errorStream. A null stream gives an empty string, and
            // the read is capped at 4 shl 20, which is 4,194,304 bytes.
            val text = (if (status in 200..299) connection.inputStream else connection.errorStream)
                ?.use { String(it.readBounded(4 shl 20)) } ?: ""
            // Read after the body on every status, including success.
            val retryAfter = FiscalRetryPolicy.retryAfterMs(connection.getHeaderField("Retry-After"))
            return SimulationResponse(status, text, retryAfter)
        } finally {
            // Runs even when writing or reading throws.
            connection.disconnect()
        }
    }
}
