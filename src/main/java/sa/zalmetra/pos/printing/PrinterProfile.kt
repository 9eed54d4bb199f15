/*
 * Each model profile sets the image band height, the default cut mode, whether column images are
 * used, and how writes are chunked and paused. find maps a stored id back to its profile and falls
 * back to GENERIC for an unknown id.
 */
package sa.zalmetra.pos.printing

import sa.zalmetra.shared.tr

/** Model profile. "GENERIC" keeps the app's previous fixed behaviour. */
enum class PrinterProfile(val id: String, private val title: String, val bandHeight: Int, val defaultCut: String, val columnMode: Boolean = false, val chunkBytes: Int = 0, val pauseMs: Long = 0L) {
    GENERIC("GENERIC", "عام — الإعداد السابق", 65535, "FULL"),
    TA_POS("TA_POS", "", 128, "FEED_PARTIAL"),
    EPSON("EPSON", "Epson ESC/POS — صور مقسمة", 256, "FEED_PARTIAL"),
    /**
     * COMPATIBLE is the only entry with columnMode on, and its band height of 24 matches the
     * 24-dot column passes.
     */
    COMPATIBLE("COMPATIBLE", "توافق بديل — ESC * 24", 24, "PARTIAL", true, 1024, 15),
    XPRINTER("XPRINTER", "XPrinter والطابعات الاقتصادية — صور صغيرة وإرسال على دفعات", 48, "FEED_PARTIAL", false, 1024, 15),
    PORTABLE("PORTABLE", "محمولة بدون قاطع", 64, "NONE", false, 512, 20);

    val label: String get() = tr(title)

    companion object {
        fun find(id: String): PrinterProfile = entries.firstOrNull { it.id == id } ?: GENERIC
    }
}
