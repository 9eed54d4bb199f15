/*
 * Stand-in for the support diagnostics endpoint (not the real service): a small HTTP server on
 * loopback that accepts POST /api/client/diagnostics and stores what it receives in [received].
 * A report needs incidentId, deviceId, installationId, a 64-hex ingestToken, consentVersion 1 and
 * a summary object, and at most 16 KiB: then 201 (200 for an incidentId already stored);
 * otherwise 400 (413 when too large). [failNext] answers the next reports with 503. The app
 * reaches it through the system property sa.zalmetra.pos.support.endpoint = [endpoint].
 */
package sa.zalmetra.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.Collections
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONObject

class DiagnosticsStandIn : AutoCloseable {
    val received: MutableList<JSONObject> = Collections.synchronizedList(mutableListOf())
    val failNext = AtomicInteger(0)
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/api/client/diagnostics") { exchange -> exchange.use { answer(it) } }
        start()
    }
    val endpoint: String get() = "http://127.0.0.1:${server.address.port}/api/client/diagnostics"

    /** Points the app's diagnostics endpoint at this server until close. */
    fun use(): DiagnosticsStandIn = apply { System.setProperty(PROPERTY, endpoint) }

    private fun answer(exchange: HttpExchange) {
        val body = exchange.requestBody.readNBytes(16 * 1024 + 1)
        val status = when {
            exchange.requestMethod != "POST" -> 405
            body.size > 16 * 1024 -> 413
            failNext.getAndUpdate { if (it > 0) it - 1 else 0 } > 0 -> 503
            else -> runCatching { JSONObject(String(body, Charsets.UTF_8)) }.getOrNull()?.takeIf(::valid)?.let { report ->
                synchronized(received) {
                    if (received.any { it.getString("incidentId") == report.getString("incidentId") }) 200 else 201.also { received += report }
                }
            } ?: 400
        }
        exchange.sendResponseHeaders(status, -1)
    }

    private fun valid(report: JSONObject) =
        listOf("incidentId", "deviceId", "installationId").all { report.optString(it).isNotBlank() } &&
            report.optString("ingestToken").matches(Regex("[a-f0-9]{64}")) &&
            report.optInt("consentVersion") == 1 && report.optJSONObject("summary") != null

    override fun close() {
        if (System.getProperty(PROPERTY) == endpoint) System.clearProperty(PROPERTY)
        server.stop(0)
    }

    companion object { const val PROPERTY = "sa.zalmetra.pos.support.endpoint" }
}
