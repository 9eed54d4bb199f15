/*
 * Stand-in for the Telegram Bot API (not the real service): a small HTTP server on loopback that
 * answers POST /bot<token>/<method> for the three methods the app calls. sendMessage and
 * answerCallbackQuery are kept in [sent]; getUpdates returns the updates queued with
 * [queueMessage] and [queueCallback], confirming (dropping) those below the given offset as the
 * real API does; a negative offset returns the newest ones. Parameters come as a JSON body or as a
 * urlencoded form. A token other than [token] is refused with 401. Long polling is not kept: a
 * getUpdates call answers at once. The app reaches it through the system property
 * sa.zalmetra.pos.telegram.api = [url].
 */
package telegram.standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import org.json.JSONArray
import org.json.JSONObject

class BotApiStandIn(val token: String) : AutoCloseable {
    /** One call the app made: the method name and its parameters. */
    data class Call(val method: String, val params: JSONObject)

    val sent: MutableList<Call> = java.util.Collections.synchronizedList(mutableListOf())
    private val updates = mutableListOf<JSONObject>()
    private val callbacks = mutableSetOf<String>()
    private var nextUpdateId = 100L
    private var nextMessageId = 1L
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/") { exchange -> exchange.use { handle(it) } }
        start()
    }
    val url: String get() = "http://127.0.0.1:${server.address.port}"

    @Synchronized
    fun queueMessage(chatId: String, text: String) = queue(JSONObject().put("message", message(chatId, text)))

    @Synchronized
    fun queueCallback(chatId: String, data: String): Long {
        val id = "cb${nextUpdateId}"
        callbacks += id
        return queue(JSONObject().put("callback_query", JSONObject().put("id", id).put("data", data).put("message", message(chatId, ""))))
    }

    /** The texts sent to [chatId] with sendMessage, in order. */
    fun messagesTo(chatId: String): List<String> = synchronized(sent) {
        sent.filter { it.method == "sendMessage" && it.params.optString("chat_id") == chatId }.map { it.params.getString("text") }
    }

    private fun queue(update: JSONObject): Long {
        val id = nextUpdateId++
        updates += update.put("update_id", id)
        return id
    }

    private fun message(chatId: String, text: String) = JSONObject().put("message_id", nextMessageId++)
        .put("date", System.currentTimeMillis() / 1000).put("chat", JSONObject().put("id", chatId.toLong())).put("text", text)

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path.removePrefix("/")
        val requestToken = path.substringBefore('/').removePrefix("bot")
        val method = path.substringAfter('/', "")
        val raw = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        val params = if (raw.trimStart().startsWith("{")) JSONObject(raw) else JSONObject().also { json ->
            raw.split('&').filter { it.isNotEmpty() }.forEach {
                json.put(URLDecoder.decode(it.substringBefore('='), "UTF-8"), URLDecoder.decode(it.substringAfter('=', ""), "UTF-8"))
            }
        }
        val (code, body) = when {
            exchange.requestMethod != "POST" || !path.startsWith("bot") -> 404 to error(404, "Not Found")
            requestToken != token -> 401 to error(401, "Unauthorized")
            else -> answer(method, params)
        }
        val bytes = body.toString().toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    @Synchronized
    private fun answer(method: String, params: JSONObject): Pair<Int, JSONObject> = when (method) {
        "sendMessage" -> {
            val chat = params.optString("chat_id")
            val text = params.optString("text")
            if (!chat.matches(Regex("-?[0-9]+"))) 400 to error(400, "Bad Request: chat not found")
            else if (text.isEmpty()) 400 to error(400, "Bad Request: message text is empty")
            else if (text.length > 4096) 400 to error(400, "Bad Request: message is too long")
            else {
                sent += Call(method, params)
                200 to ok(message(chat, text))
            }
        }
        "answerCallbackQuery" -> {
            val id = params.optString("callback_query_id")
            if (!callbacks.remove(id)) 400 to error(400, "Bad Request: query is too old or query ID is invalid")
            else {
                sent += Call(method, params)
                200 to ok(true)
            }
        }
        "getUpdates" -> {
            val offset = params.optLong("offset", 0L)
            val limit = params.optInt("limit", 100).coerceIn(1, 100)
            if (offset > 0) updates.removeAll { it.getLong("update_id") < offset }
            val result = if (offset < 0) updates.takeLast((-offset).toInt().coerceAtMost(limit)) else updates.take(limit)
            200 to ok(JSONArray(result))
        }
        else -> 404 to error(404, "Not Found: method not found")
    }

    private fun ok(result: Any) = JSONObject().put("ok", true).put("result", result)
    private fun error(code: Int, description: String) = JSONObject().put("ok", false).put("error_code", code).put("description", description)

    override fun close() = server.stop(0)
}
