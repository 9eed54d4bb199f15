/*
 * Stand-in for the vendor's update feed and download host (not the real service): a small HTTP
 * server on loopback that serves the releases placed in its folder. A release is a pair
 * <name>.apk + <name>.json, the JSON giving packageName, versionCode, versionName, minSdk and
 * notes. GET /api/client/updates?platform=android&app=pos answers {release: the highest
 * versionCode, or null}, its size and sha256 computed from the APK file and its url on
 * https://updates.vendor.example/releases/<name>.apk; GET /releases/<name>.apk sends the file.
 * The app reaches it through the system property sa.zalmetra.pos.updates.host = [url], which
 * AppUpdates uses for every vendor.example URL.
 */
package sa.zalmetra.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.MessageDigest
import org.json.JSONObject

class UpdateFeedStandIn(val folder: File) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/") { exchange -> exchange.use { answer(it) } }
        start()
    }
    val url: String get() = "http://127.0.0.1:${server.address.port}"

    /** Points the app's update host at this server until close. */
    fun use(): UpdateFeedStandIn = apply { System.setProperty(PROPERTY, url) }

    private fun answer(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val query = exchange.requestURI.rawQuery.orEmpty().split('&').associate { it.substringBefore('=') to it.substringAfter('=', "") }
        when {
            exchange.requestMethod == "GET" && path == "/api/client/updates" -> {
                if (query["platform"] != "android" || query["app"].isNullOrBlank()) return send(exchange, 400, JSONObject().put("error", "platform and app are required").toString().toByteArray())
                val newest = folder.listFiles { file -> file.name.endsWith(".json") && File(folder, file.nameWithoutExtension + ".apk").isFile }
                    .orEmpty().map { it to JSONObject(it.readText()) }.maxByOrNull { it.second.getLong("versionCode") }
                val release = newest?.let { (meta, json) ->
                    val apk = File(folder, meta.nameWithoutExtension + ".apk").readBytes()
                    json.put("size", apk.size.toLong())
                        .put("sha256", MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) })
                        .put("url", "https://updates.vendor.example/releases/${meta.nameWithoutExtension}.apk")
                }
                send(exchange, 200, JSONObject().put("release", release ?: JSONObject.NULL).toString().toByteArray())
            }
            exchange.requestMethod == "GET" && path.startsWith("/releases/") && path.endsWith(".apk") -> {
                val file = File(folder, path.removePrefix("/releases/"))
                if (file.parentFile != folder || !file.isFile) send(exchange, 404, ByteArray(0)) else send(exchange, 200, file.readBytes())
            }
            else -> send(exchange, 404, ByteArray(0))
        }
    }

    private fun send(exchange: HttpExchange, status: Int, body: ByteArray) {
        exchange.sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
        if (body.isNotEmpty()) exchange.responseBody.use { it.write(body) }
    }

    override fun close() {
        if (System.getProperty(PROPERTY) == url) System.clearProperty(PROPERTY)
        server.stop(0)
    }

    companion object { const val PROPERTY = "sa.zalmetra.pos.updates.host" }
}
