/*
 * Maps the display's acknowledgement strings to user feedback, whose text is translated on each
 * read; any unrecognised acknowledgement counts as FAILED.
 */
package sa.zalmetra.pos.menu

import sa.zalmetra.shared.tr

internal enum class MenuDisplayFeedback(val label: String) {
    ENABLED("تم التفعيل"),
    DISABLED("تم الإيقاف"),
    EMPTY("السلة فارغة"),
    FAILED("تعذر الاتصال");

    val text: String get() = tr(label)

    companion object {
        fun fromAck(value: String): MenuDisplayFeedback = when (value) {
            "HIDDEN" -> DISABLED
            "SHOWN" -> ENABLED
            "EMPTY" -> EMPTY
            else -> FAILED
        }
    }
}
