/*
 * Where the Telegram Bot API is reached, the one place for that host. The system property
 * sa.zalmetra.pos.telegram.api (for example http://127.0.0.1:8081) points the closing-report
 * delivery and the report queries at another server, such as the stand-in on this machine.
 */
package sa.zalmetra.pos.reporting

internal object TelegramHost {
    val base: String get() = System.getProperty("sa.zalmetra.pos.telegram.api") ?: "https://api.telegram.org"
}
