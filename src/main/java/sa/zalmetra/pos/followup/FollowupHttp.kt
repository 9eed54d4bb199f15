/*
 * The follow-up service over HTTPS: the only FollowupTransport. A request goes to BASE + path with
 * the token as a bearer credential and the body as JSON; redirects are not followed, and a reply
 * other than 2xx throws FollowupHttpException with the status and the service's error text.
 */
package sa.zalmetra.pos.followup

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import sa.zalmetra.license.readBounded

class FollowupHttpException(val status: Int, message: String) : Exception(message)

class FollowupHttp(private val base: String = BASE) : FollowupTransport {
    override suspend fun request(method: String, path: String, token: String?, body: JSONObject?): String =
        withContext(Dispatchers.IO) {
            val connection = URL(base + path).openConnection() as HttpURLConnection
            try {
                connection.instanceFollowRedirects = false
                connection.connectTimeout = 10_000
                connection.readTimeout = 20_000
                connection.requestMethod = method
                connection.setRequestProperty("Accept", "application/json")
                if (token != null) connection.setRequestProperty("Authorization", "Bearer $token")
                if (body != null) {
                    val bytes = body.toString().toByteArray(Charsets.UTF_8)
                    connection.doOutput = true
                    connection.setRequestProperty("Content-Type", "application/json")
                    connection.setFixedLengthStreamingMode(bytes.size)
                    connection.outputStream.use { it.write(bytes) }
                }
                val status = connection.responseCode
                if (status !in 200..299) {
                    val error = runCatching {
                        connection.errorStream?.use { JSONObject(String(it.readBounded(4096), Charsets.UTF_8)).optString("error") }
                    }.getOrNull().orEmpty()
                    throw FollowupHttpException(status, error.ifBlank { "HTTP $status" })
                }
                connection.inputStream.use { String(it.readBounded(1024 * 1024), Charsets.UTF_8) }
            } finally {
                connection.disconnect()
            }
        }

    companion object { const val BASE = "https://followup.example/" }
}
