/*
 * Stand-in for the licence server that OnlineActivation calls (OnlineActivation.ENDPOINT): a small
 * HTTP server on loopback that computes each answer from the request and always refuses, since it
 * holds no signing key and so can never hand out a licence. A submitted request gets a reference
 * derived from the device id and its secret, and checking that request answers "rejected"; a
 * temporary code is refused; a device link code is derived from the device id, and the device is
 * "not_activated"; a recovery finds nothing; a receipt is refused. Point the app at it with the
 * system property sa.zalmetra.pos.license.server = url.
 */
package sa.zalmetra.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.MessageDigest
import org.json.JSONObject

class LicenseServerStandIn : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    /** Base address to put in sa.zalmetra.pos.license.server. */
    val url: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext(PATH) { exchange -> try { answer(exchange) } finally { exchange.close() } }
        server.start()
    }

    override fun close() = server.stop(0)

    private fun answer(exchange: HttpExchange) {
        val body = JSONObject(exchange.requestBody.readBytes().toString(Charsets.UTF_8).ifBlank { "{}" })
        val device = body.optString("deviceId")
        val reference = reference(device, body.optString("secret"))
        val (status, reply) = when (exchange.requestMethod + " " + exchange.requestURI.path.removePrefix(PATH)) {
            "POST " -> 200 to JSONObject().put("reference", reference)
            "PUT " -> when {
                body.has("receiptToken") -> 404 to error("No licence was issued for this request")
                body.optString("reference") != reference -> 404 to error("Unknown activation request")
                else -> 200 to JSONObject().put("reference", reference).put("status", "rejected")
            }
            "POST /temporary" -> 403 to error("This temporary code is not valid")
            "POST /device-link" -> 200 to JSONObject().put("deviceId", device).put("linkCode", linkCode(device))
            "PUT /device-link" -> if (body.optString("linkCode") != linkCode(device)) 404 to error("Unknown device code")
                else 200 to JSONObject().put("deviceId", device).put("linkCode", linkCode(device)).put("status", "not_activated")
            "POST /recovery" -> 200 to JSONObject().put("status", "not_found")
            else -> 404 to error("Not found")
        }
        val bytes = reply.toString().toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun error(text: String) = JSONObject().put("error", text)

    private fun digest(text: String) = MessageDigest.getInstance("SHA-256").digest(text.toByteArray(Charsets.UTF_8))

    /** ACT- and 12 upper-case hex digits of SHA-256(device|secret). */
    private fun reference(device: String, secret: String) =
        "ACT-" + digest("$device|$secret").take(6).joinToString("") { "%02X".format(it.toInt() and 0xff) }

    /** Eight digits, the first not zero, from SHA-256(device), closed by a Luhn check digit. */
    private fun linkCode(device: String): String {
        val hash = digest(device)
        val body = (listOf(1 + (hash[0].toInt() and 0xff) % 9) + (1..6).map { (hash[it].toInt() and 0xff) % 10 })
        val sum = body.reversed().mapIndexed { index, n -> if (index % 2 == 0) (n * 2).let { if (it > 9) it - 9 else it } else n }.sum()
        return body.joinToString("") + (10 - sum % 10) % 10
    }

    private companion object {
        const val PATH = "/api/client/activation"
    }
}
