/*
 * Turns a closed cash shift into a report message, stores it as a pending delivery record, and
 * sends pending records either to Telegram through the Bot API or as an email draft opened in a
 * mail app. deliver builds and saves the record, then schedules background work when offline or
 * runs retryPending at once. retryPending holds a Mutex for its whole pass, saves Telegram
 * progress after each chunk so a later pass resumes where it stopped, and marks records whose
 * channel or destination no longer match the settings. Constructor lambdas, when given, replace
 * the connectivity check, the HTTP chunk send and the job scheduling.
 */
package sa.zalmetra.pos.reporting

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.util.Patterns
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.text.DateFormat
import java.util.Date
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject
import sa.zalmetra.pos.data.AppDatabase
import sa.zalmetra.pos.data.CashShiftEntity
import sa.zalmetra.pos.data.ClosingReportConfigEntity
import sa.zalmetra.pos.data.ReportDeliveryEntity
import sa.zalmetra.shared.tr

/**
 * Each nullable lambda falls back to the real behaviour when null; telegramAllowed defaults to
 * always allowing.
 */
class ClosingReportService(
    context: Context,
    private val database: AppDatabase,
    private val connectionAvailable: (() -> Boolean)? = null,
    private val chunkSender: ((String, String, String) -> Unit)? = null,
    private val backgroundScheduler: (() -> Unit)? = null,
    private val telegramAllowed: suspend () -> Boolean = { true }
) {
    // The application context is used for system services and startActivity, which is why the mail
    // intent adds FLAG_ACTIVITY_NEW_TASK.
    private val appContext = context.applicationContext

    val pending = database.reportDeliveryDao().observePending()
    suspend fun telegramEnabled(): Boolean = telegramAllowed()
    fun schedulePending() = schedule()
    // kotlinx Mutex is not reentrant, so code already holding deliveryLock must not call
    // retryPending again.
    private val deliveryLock = Mutex()

    private fun schedule() {
        // invoke() returns Unit, which is non-null, so ReportDeliveryJob is used only when no
        // backgroundScheduler was passed.
        backgroundScheduler?.invoke() ?: ReportDeliveryJob.schedule(appContext)
    }

    // Without a supplied lambda, the device counts as online only when the active network has the
    // VALIDATED capability; no active network gives null capabilities and so false.
    private fun online(): Boolean = connectionAvailable?.invoke() ?: run {
        val manager = appContext.getSystemService(ConnectivityManager::class.java)
        val capabilities = manager.getNetworkCapabilities(manager.activeNetwork)
        capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) == true
    }

    // Returns null when there is no config or it is disabled, a status text when Telegram is not
    // licensed or the device is offline, and otherwise the formatted message; a shift that is not
    // closed or an unknown channel throws IllegalArgumentException.
    suspend fun deliver(shift: CashShiftEntity, employeeName: String): String? =
        withContext(Dispatchers.IO) {
            val config = database.settingsDao().getClosingReportConfig() ?: return@withContext null
            if (!config.isEnabled) return@withContext null
            if (config.channel == "TELEGRAM" && !telegramAllowed()) {
                return@withContext tr("تلجرام غير مشمول في ترخيص هذا الجهاز؛ البريد متاح")
            }
            require(shift.status == "CLOSED" && shift.closedAtUtc != null) { tr("يمكن إرسال تقرير مناوبة مغلقة فقط") }
            val closedAt = requireNotNull(shift.closedAtUtc)
            val invoices = database.salesDao().getInvoicesBetween(shift.openedAtUtc, closedAt)
            val vouchers = database.financeDao().getVouchersBetween(shift.openedAtUtc, closedAt)
            val closedDate = DateFormat.getDateInstance(DateFormat.FULL).format(Date(closedAt))
            // first() takes one snapshot of the accounts so the formatter can map account ids to
            // names.
            val accounts = database.financeDao().observeAccounts().first().associate { it.id to it.name }
            val message = ClosingReportFormatter.format(
                shift,
                employeeName,
                invoices,
                vouchers,
                accounts,
                true
            )
            require(config.channel in setOf("TELEGRAM", "EMAIL")) { tr("طريقة إرسال غير مدعومة") }
            // The destination is trimmed here, and retryPending compares against the trimmed
            // setting, so both sides must trim alike.
            val destination = (if (config.channel == "TELEGRAM") config.telegramChatId else config.emailAddress).trim()
            val delivery = ReportDeliveryEntity(
                id = UUID.randomUUID().toString(),
                shiftId = shift.id,
                channel = config.channel,
                destination = destination,
                message = message
            )
            val dao = database.reportDeliveryDao()
            // Only one pending record may exist per shift, channel and destination; calling
            // deliver twice while the first is still pending keeps the older record and its
            // message text.
            if (dao.pending().none { it.shiftId == shift.id && it.channel == delivery.channel && it.destination == delivery.destination }) {
                dao.save(delivery)
            }
            // The record stays saved, so the scheduled job can send it once the network returns.
            if (!online()) {
                schedule()
                return@withContext tr("بانتظار الإنترنت")
            }
            // The foreground pass sends every pending record, not only this shift's, and may open
            // an email draft.
            retryPending(foreground = true)
            // The pending list is checked again instead of using retryPending's result; any
            // Telegram record still pending, such as after a failed chunk, gets a background
            // retry.
            if (dao.pending().any { it.channel == "TELEGRAM" }) schedule()
            message
        }

    // Queues free text for Telegram with key stored as shiftId; returns true when queued or
    // already pending under that key (the existing text is kept), false when Telegram is
    // unlicensed, disabled, not selected or has no chat id.
    suspend fun enqueueText(key: String, text: String): Boolean = withContext(Dispatchers.IO) {
        val config = database.settingsDao().getClosingReportConfig() ?: return@withContext false
        if (!telegramAllowed() || !config.isEnabled || config.channel != "TELEGRAM" || config.telegramChatId.isBlank()) return@withContext false
        val dao = database.reportDeliveryDao()
        if (dao.pending().any { it.shiftId == key && it.channel == "TELEGRAM" && it.destination == config.telegramChatId.trim() }) {
            schedule()
            return@withContext true
        }
        dao.save(ReportDeliveryEntity(
            id = UUID.randomUUID().toString(),
            shiftId = key,
            channel = "TELEGRAM",
            destination = config.telegramChatId.trim(),
            message = text
        ))
        schedule()
        true
    }

    /**
     * يرسل التقارير المعلقة. Mutex يمنع تشغيل إرسال آخر متزامن داخل نفس العملية.
     */
    suspend fun retryPending(foreground: Boolean): Boolean = withContext(Dispatchers.IO) {
        deliveryLock.withLock {
        val config = database.settingsDao().getClosingReportConfig() ?: return@withContext false
        if (!config.isEnabled) return@withContext false
        if (config.channel == "TELEGRAM" && !telegramAllowed()) return@withContext false
        // When offline, no record is touched and true is returned, the same result as when
        // Telegram records remain.
        if (!online()) return@withContext true
        val dao = database.reportDeliveryDao()
        var mailOpened = false
        dao.pending().forEach { item ->
            if (item.channel == "EMAIL" && mailOpened) return@forEach
            val currentDestination = (if (config.channel == "TELEGRAM") config.telegramChatId else config.emailAddress)
                .trim()
            // لا يُستخدم رقم دردشة/بريد مختلف عن القيمة التي أُنشئت معها الرسالة.
            if (item.channel != config.channel || item.destination != currentDestination) {
                dao.save(item.copy(
                    status = "CONFIG_CHANGED",
                    error = tr("تغيرت وجهة الإرسال؛ أعد إرسال التقرير من تفاصيل الإقفال")
                ))
                return@forEach
            }
            // sentItem carries the latest nextChunk so a failure saves the progress made so far.
            var sentItem = item
            runCatching {
                require(item.message.isNotBlank()) { tr("التقرير فارغ") }
                if (item.channel == "TELEGRAM") {
                    val token = config.telegramBotToken.trim()
                    require(token.matches(Regex("[0-9]+:[A-Za-z0-9_-]+"))) { tr("راجع رمز البوت") }
                    // An 8000-character message gives chunks of 3500, 3500 and 1000; with
                    // nextChunk already 2 from an earlier failure, only the last chunk is sent.
                    val chunks = item.message.chunked(3500)
                    for (index in sentItem.nextChunk until chunks.size) {
                        sendTelegramChunk(token, item.destination, chunks[index])
                        // Saving after every chunk stops a crash or failure from resending chunks
                        // already delivered.
                        sentItem = sentItem.copy(nextChunk = index + 1, status = "SENDING", error = null)
                        dao.save(sentItem)
                    }
                    dao.save(sentItem.copy(status = "SENT", error = null))
                } else if (foreground) {
                    require(Patterns.EMAIL_ADDRESS.matcher(item.destination).matches()) { tr("البريد المستلم غير صحيح") }
                    // التقرير يُفتح داخل مسودة قابلة للتعديل وإرسالها بزر المستخدم.
                    val uri = Uri.parse("mailto:${Uri.encode(item.destination)}?subject=${Uri.encode(tr("تقرير إقفال SMCO"))}&body=${Uri.encode(item.message)}")
                    val intent = Intent(Intent.ACTION_SENDTO, uri).apply {
                        putExtra(Intent.EXTRA_SUBJECT, tr("تقرير إقفال SMCO"))
                        putExtra(Intent.EXTRA_TEXT, item.message)
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    }
                    // startActivity runs on the main dispatcher while the rest of the pass stays
                    // on IO.
                    withContext(Dispatchers.Main) { appContext.startActivity(intent) }
                    mailOpened = true
                    dao.save(item.copy(status = "DRAFT_OPENED", error = null))
                } else {
                    // In background passes an email record is only marked ready; nothing is sent.
                    dao.save(item.copy(
                        status = "EMAIL_READY",
                        error = tr("جاهز؛ افتح مسودة البريد واضغط إرسال")
                    ))
                }
            }.onFailure { error ->
                if (error is CancellationException || error !is Exception) throw error
                // Cancellation and non-Exception throwables are rethrown above; other failures
                // keep the record with its chunk progress under WAITING.
                dao.save(sentItem.copy(
                    status = "WAITING",
                    error = tr("لم يؤكد الإرسال؛ تحقق من الإنترنت وإعدادات الربط أو تطبيق البريد")
                ))
            }
        }
        // true means Telegram records still wait to be sent; records marked CONFIG_CHANGED are
        // left out, so they do not count as work remaining.
        dao.pending().any { it.channel == "TELEGRAM" && it.status != "CONFIG_CHANGED" }
        }
    }

    // Validates the token, text and chat id, then sends all chunks in one go without saving
    // progress; it is passed to testDelivery as the Telegram sender.
    private suspend fun sendTelegram(token: String, chatId: String, text: String) {
        require(token.matches(Regex("[0-9]+:[A-Za-z0-9_-]+"))) {
            tr("رمز البوت غير صحيح؛ انسخ الرمز من BotFather دون مسافات")
        }
        require(text.isNotBlank()) { tr("تقرير الإقفال فارغ؛ لم يتم إرسال رسالة") }
        require(chatId.isNotBlank()) { tr("أدخل معرف المحادثة، وافتح البوت في Telegram واضغط Start أولًا") }
        // يُقسم النص إلى أجزاء من 3500 حرف، كل جزء في رسالة.
        text.chunked(3500).forEach { part -> sendTelegramChunk(token, chatId, part) }
    }

    // Picks the destination for the given config without trimming it; any channel other than
    // TELEGRAM or EMAIL throws before testDelivery runs.
    suspend fun test(config: ClosingReportConfigEntity) {
        withContext(Dispatchers.IO) {
            val destination = when (config.channel) {
                "TELEGRAM" -> config.telegramChatId
                "EMAIL" -> config.emailAddress
                else -> error(tr("طريقة إرسال غير مدعومة"))
            }
            testDelivery(config, destination, sendTelegram = ::sendTelegram)
        }
    }

    private suspend fun testDelivery(config: ClosingReportConfigEntity, destination: String, sendTelegram: suspend (String, String, String) -> Unit) {
        // A channel other than exactly "TELEGRAM" throws IllegalArgumentException with the translated
        // text, so no token is read and no send is attempted.
        require(config.channel == "TELEGRAM") { tr("\u0627\u062e\u062a\u0628\u0627\u0631 \u0627\u0644\u0627\u062a\u0635\u0627\u0644 \u0645\u062a\u0627\u062d \u0644\u0640 Telegram\u061b \u0627\u0644\u0628\u0631\u064a\u062f \u064a\u062d\u062a\u0627\u062c \u062a\u0637\u0628\u064a\u0642 \u0628\u0631\u064a\u062f \u0645\u0647\u064a\u0623 \u0639\u0644\u0649 \u0627\u0644\u062c\u0647\u0627\u0632") }
        // Surrounding whitespace is trimmed from the token and chat id before they are passed to the
        // send call.
        val token = config.telegramBotToken.trim(); val chat = destination.trim()
        // The current Date is given to tr for the {0} placeholder, so each test message carries the
        // moment it was built.
        val message = tr("Acme \u2022 \u0646\u062c\u062d \u0627\u062e\u062a\u0628\u0627\u0631 \u0625\u0631\u0633\u0627\u0644 \u062a\u0642\u0627\u0631\u064a\u0631 \u0627\u0644\u0625\u0642\u0641\u0627\u0644 \u2022 {0}", Date())
        sendTelegram(token, chat, message)
    }

    private suspend fun sendTelegramChunk(token: String, chatId: String, text: String) {
        // The license is checked before every chunk, so losing it in the middle of a message stops
        // the rest.
        if (!telegramAllowed()) throw IllegalArgumentException(tr("تلجرام غير مشمول في ترخيص هذا الجهاز"))
        // A supplied chunkSender replaces the HTTP call entirely, and the function returns right
        // after it.
        chunkSender?.let { it(token, chatId, text); return }
        val body = "chat_id=${URLEncoder.encode(chatId, "UTF-8")}&text=${URLEncoder.encode(text, "UTF-8")}"
        // The bot token is part of the URL path, and the token pattern allows only digits, a
        // colon, letters, digits, underscore and hyphen there.
        val connection = (URL("${TelegramHost.base}/bot$token/sendMessage").openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            doOutput = true
            setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8")
            connectTimeout = 15_000
            readTimeout = 15_000
        }
        try {
            connection.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            val code = connection.responseCode
            // Non-2xx responses are read from errorStream, which may be null; raw then stays null
            // and parses as an empty string.
            val raw = (if (code in 200..299) connection.inputStream else connection.errorStream)
                ?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }
            // A body that cannot be parsed or lacks ok counts as false.
            val response = runCatching { JSONObject(raw.orEmpty()).optBoolean("ok") }.getOrDefault(false)
            // Both a 2xx code and ok=true are needed; a 200 reply with ok false falls through to
            // the generic message showing code 200.
            if (code !in 200..299 || !response) {
                throw IllegalArgumentException(
                    when (code) {
                        400 -> tr("راجع Chat ID وافتح محادثة البوت واضغط Start؛ للمجموعات أضف البوت أولًا")
                        401, 404 -> tr("رمز البوت غير صحيح أو تم إلغاؤه")
                        403 -> tr("البوت محظور أو لا يملك صلاحية إرسال الرسائل للمحادثة")
                        429 -> tr("تم تجاوز حد الإرسال؛ انتظر قليلًا وأعد المحاولة")
                        else -> tr("تعذر الاتصال بـ Telegram (رمز {0})", code)
                    }
                )
            }
        } finally {
            // disconnect runs in finally, so the connection is released on success and on every
            // thrown error.
            connection.disconnect()
        }
    }
}
