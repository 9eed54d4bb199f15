package sa.zalmetra.pos.data

/** إعدادات إرسال تقرير الختم (id الافتراضي "default"). */
data class ClosingReportConfigEntity(
    val id: String = "default",
    val isEnabled: Boolean = false,
    val channel: String = "TELEGRAM",
    val telegramBotToken: String = "",
    val telegramChatId: String = "",
    val emailAddress: String = "",
    // استعلامات Telegram. مُعطَّلة افتراضياً.
    val telegramQueriesEnabled: Boolean = false,
)
