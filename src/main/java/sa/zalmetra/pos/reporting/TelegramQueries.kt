/*
 * Polls the Telegram Bot API for messages and button presses from one configured chat, turns each
 * accepted one into a report text, and replies with an inline keyboard. poll reads the
 * closing-report settings and checks the shape of the token and chat id. On a new binding it only
 * skips the backlog and sends the menu. Otherwise each fetched update is filtered by
 * acceptedAction, rendered through report, sent, audited, and only then is its offset stored. All
 * network traffic goes through api, which uses the injected client when one is given.
 */
package sa.zalmetra.pos.reporting

import android.content.Context
import android.content.SharedPreferences
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.time.DateTimeException
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import sa.zalmetra.pos.data.AppDatabase
import sa.zalmetra.pos.data.AuditLogEntity
import sa.zalmetra.pos.domain.Money
import sa.zalmetra.shared.tr

/** Closed, owner-bound, pull-based Telegram Arabic report queries. */
class TelegramQueries(internal val context: Context, internal val db: AppDatabase, private val apiClient: ((String, String, JSONObject) -> JSONObject)? = null, private val telegramAllowed: suspend () -> Boolean = { true }) {
    // Holds the binding hash and the next update_id to request.
    private val prefs: SharedPreferences = context.getSharedPreferences("telegram-query-cursor", Context.MODE_PRIVATE)
    // Taken with tryLock, so an overlapping poll returns at once instead of waiting.
    private val lock = Mutex()

    suspend fun poll(timeout: Int = 20) = withContext(Dispatchers.IO) {
        // This return comes before the try, so finally never unlocks a lock this call did not
        // take.
        if (!telegramAllowed() || !lock.tryLock()) return@withContext
        try {
            val c = db.settingsDao().getClosingReportConfig() ?: return@withContext
            if (!c.telegramQueriesEnabled) return@withContext
            val token = c.telegramBotToken.trim(); val chat = c.telegramChatId.trim()
            // A malformed token or chat id makes poll do nothing, with no error.
            if (!token.matches(Regex("[0-9]+:[A-Za-z0-9_-]+")) || !chat.matches(Regex("-?[0-9]+"))) return@withContext
            // Hash of token and chat; a change means a new binding, so old updates are skipped.
            val binding = MessageDigest.getInstance("SHA-256").digest("$token|$chat".toByteArray()).joinToString("") { "%02x".format(it) }
            if (prefs.getString("binding", "") != binding) {
                // Offset -1 with timeout 0 returns only the newest pending update, immediately.
                val w = api(token, "getUpdates", JSONObject().put("offset", -1).put("timeout", 0)).getJSONArray("result")
                // Storing the newest update_id + 1 (for example 500 gives 501) discards the whole
                // backlog. An empty result stores 0.
                prefs.edit().putString("binding", binding).putLong("offset", if (w.length() == 0) 0L else w.getJSONObject(w.length()-1).getLong("update_id") + 1L).commit()
                send(token, chat, "SMCO | الاستعلام للقراءة فقط\nاختر التقرير. الفترات حسب توقيت جهاز الكاشير.", menu()); return@withContext
            }
            // Long-polls for up to timeout seconds, at most 20 updates, of message and
            // callback_query types only.
            val updates = api(token, "getUpdates", JSONObject().put("offset", prefs.getLong("offset", 0)).put("timeout", timeout).put("limit", 20).put("allowed_updates", JSONArray(listOf("message","callback_query")))).getJSONArray("result")
            for (i in 0 until updates.length()) {
                val u = updates.getJSONObject(i)
                val current = db.settingsDao().getClosingReportConfig()
                // Settings are re-read for every update. If queries were disabled or rebound, the
                // batch stops without advancing the offset, so the remaining updates are fetched
                // again later.
                if (current == null || !current.telegramQueriesEnabled || current.telegramBotToken.trim() != token || current.telegramChatId.trim() != chat) return@withContext
                // Answering the callback clears the button's loading state, and a failure there is
                // ignored. Rejected updates still advance the offset.
                acceptedAction(u, chat)?.let { action -> u.optJSONObject("callback_query")?.let { cb -> runCatching { api(token, "answerCallbackQuery", JSONObject().put("callback_query_id", cb.getString("id"))) } }
                    // Parse errors become user hints. Any other exception escapes before the
                    // offset line, so that update is retried on the next poll.
                    val result = try { report(action) } catch (e: DateTimeException) { "التاريخ غير صحيح. استخدم YYYY-MM-DD مثل 2026-10-09." } catch (e: IllegalArgumentException) { "صيغة الفترة: /sales 2026-10-01 2026-10-09\nالأوامر: sales profit top expenses transfers vat payments\nأقصى فترة 92 يومًا." }
                    val currentAfterReport = db.settingsDao().getClosingReportConfig(); if (currentAfterReport == null || !currentAfterReport.telegramQueriesEnabled || currentAfterReport.telegramBotToken.trim() != token || currentAfterReport.telegramChatId.trim() != chat) return@withContext
                    // A bare kind such as "sales" gets the period keyboard. Everything else gets
                    // the main menu.
                    send(token, chat, result, if (action.removePrefix("/") in kinds) periods(action.removePrefix("/")) else menu())
                    // Audit text is capped at 120 characters. The delay paces consecutive replies.
                    db.securityDao().insertAudit(AuditLogEntity(UUID.randomUUID().toString(), "TELEGRAM_QUERY", "REPORT", action.take(120), "telegram", "قراءة تقرير من المحادثة المربوطة")); delay(1100) }
                prefs.edit().putLong("offset", u.getLong("update_id") + 1).commit()
            }
        } finally { lock.unlock() }
    }

    suspend fun report(input: String): String = withContext(Dispatchers.IO) { reportFor(input) }
    // Splits long text into 3400-character messages, and only the first carries the keyboard.
    // Empty text yields no chunks, so nothing is sent.
    private suspend fun send(token: String, chat: String, text: String, markup: JSONObject) = text.chunked(3400).forEachIndexed { i, part -> api(token, "sendMessage", JSONObject().put("chat_id", chat).put("text", part).also { if (i == 0) it.put("reply_markup", markup) }) }
    // An injected client's reply is returned unchecked. The HTTP path fails on a non-2xx status or
    // when "ok" is not true.
    private suspend fun api(token: String, method: String, body: JSONObject): JSONObject { require(telegramAllowed()) { tr("تلجرام غير مشمول في ترخيص هذا الجهاز") }; return apiClient?.invoke(token, method, body) ?: run { val connection = URL("${TelegramHost.base}/bot$token/$method").openConnection() as HttpURLConnection; try { connection.requestMethod = "POST"; connection.doOutput = true; connection.connectTimeout = 10000; connection.readTimeout = 30000; connection.setRequestProperty("Content-Type", "application/json"); connection.outputStream.use { it.write(body.toString().toByteArray()) }; if (connection.responseCode !in 200..299) error("تعذر اتصال استعلامات التلجرام"); JSONObject(connection.inputStream.bufferedReader().use { it.readText() }).also { check(it.optBoolean("ok")) } } finally { connection.disconnect() } } }

    companion object {
        /**
         * Only these kinds take a period. The menu also offers other actions.
         */
        val kinds = setOf("sales","profit","top","expenses","transfers","vat","payments")
        val labels = mapOf("sales" to "المبيعات","profit" to "مجمل الأرباح","top" to "الأكثر مبيعًا","expenses" to "المصاريف","transfers" to "التحويلات بين الحسابات","vat" to "الضريبة","payments" to "طرق الدفع")
        /**
         * For a button press, the chat is checked on the message the button belongs to. Other
         * chats, forwarded messages and inputs longer than 120 characters give null.
         */
        fun acceptedAction(update: JSONObject, chat: String): String? { val callback = update.optJSONObject("callback_query"); val message = callback?.optJSONObject("message") ?: update.optJSONObject("message") ?: return null; if (message.optJSONObject("chat")?.optString("id") != chat || message.has("forward_origin") || message.has("forward_date")) return null; return (callback?.optString("data") ?: message.optString("text")).takeIf { it.length <= 120 } }
        /**
         * Colons become spaces, so "sales:week" and "sales <from> <to>" split alike. The week
         * range covers 7 days including today, and a month range on the 15th runs from the 1st to
         * the 15th. The span may reach 92 days inclusive and must not end after today. Bad ISO
         * dates throw DateTimeException.
         */
        fun parsePeriod(action: String, today: LocalDate = LocalDate.now()): Pair<String, Pair<LocalDate, LocalDate>> { val t = action.replace(':', ' ').trim().split(Regex("\\s+")); require(t.first() in kinds); val r = when (t.size) { 2 -> when (t[1]) { "today" -> today to today; "week" -> today.minusDays(6) to today; "month" -> today.withDayOfMonth(1) to today; else -> throw IllegalArgumentException() }; 3 -> LocalDate.parse(t[1]) to LocalDate.parse(t[2]); else -> throw IllegalArgumentException("Failed requirement.") }; require(!r.second.isBefore(r.first) && ChronoUnit.DAYS.between(r.first, r.second) <= 91 && !r.second.isAfter(today)); return t.first() to r }
        fun money(v: Long) = Money(v).format()
        fun menu() = keyboard(listOf("📊 المبيعات" to "sales","📈 الأرباح" to "profit","🏆 الأكثر مبيعًا" to "top","💸 المصاريف" to "expenses","↔️ التحويلات" to "transfers","🏦 الأرصدة الحالية" to "balances","👥 أرصدة العملاء" to "receivables","🕒 المناوبة الحالية" to "current","🧾 آخر إقفال" to "closing","🧾 الضريبة" to "vat","💳 طرق الدفع" to "payments","📤 الفوترة والإرسال" to "fiscal","📦 المخزون المنخفض" to "stock"))
        private fun periods(kind: String) = keyboard(listOf("اليوم" to "$kind:today","آخر 7 أيام" to "$kind:week","هذا الشهر" to "$kind:month","رجوع" to "menu"))
        /**
         * Two buttons per row, so the 13-entry menu gives 7 rows, with the last holding one
         * button.
         */
        private fun keyboard(rows: List<Pair<String, String>>) = JSONObject().put("inline_keyboard", JSONArray(rows.chunked(2).map { row -> JSONArray(row.map { (text, data) -> JSONObject().put("text", text).put("callback_data", data) }) }))
    }
}
