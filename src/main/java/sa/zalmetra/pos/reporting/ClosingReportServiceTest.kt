/*
 * Sends a test message over Telegram using a closing report config, and refuses any other channel
 * before anything is sent.
 */
package sa.zalmetra.pos.reporting

import java.util.Date

import kotlinx.coroutines.CoroutineScope

import sa.zalmetra.pos.data.ClosingReportConfigEntity
import sa.zalmetra.shared.tr

private suspend fun CoroutineScope.testTelegram(config: ClosingReportConfigEntity, service: ClosingReportService) {
    // A channel other than exactly "TELEGRAM" throws IllegalArgumentException with the translated
    // text, so no token is read and no send is attempted.
    require(config.channel == "TELEGRAM") { tr("\u0627\u062e\u062a\u0628\u0627\u0631 \u0627\u0644\u0627\u062a\u0635\u0627\u0644 \u0645\u062a\u0627\u062d \u0644\u0640 Telegram\u061b \u0627\u0644\u0628\u0631\u064a\u062f \u064a\u062d\u062a\u0627\u062c \u062a\u0637\u0628\u064a\u0642 \u0628\u0631\u064a\u062f \u0645\u0647\u064a\u0623 \u0639\u0644\u0649 \u0627\u0644\u062c\u0647\u0627\u0632") }
    // Surrounding whitespace is trimmed from the token and chat id before they are passed to the
    // send call.
    val token = config.telegramBotToken.trim(); val chat = config.telegramChatId.trim()
    // The current Date is given to tr for the {0} placeholder, so each test message carries the
    // moment it was built.
    val message = tr("Acme \u2022 \u0646\u062c\u062d \u0627\u062e\u062a\u0628\u0627\u0631 \u0625\u0631\u0633\u0627\u0644 \u062a\u0642\u0627\u0631\u064a\u0631 \u0627\u0644\u0625\u0642\u0641\u0627\u0644 \u2022 {0}", Date())
    service.sendTelegram(token, chat, message)
}
