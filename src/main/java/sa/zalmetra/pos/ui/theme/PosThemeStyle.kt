/*
 * Lists the selectable POS colour themes. Each one pairs a stored id and a swatch colour with an
 * Arabic title that is passed through tr every time title is read.
 */
package sa.zalmetra.pos.ui.theme

import androidx.compose.ui.graphics.Color

import sa.zalmetra.shared.tr

/**
 * POS colour themes, each with an [id], a translated [title] and a [preview] colour.
 */
enum class PosThemeStyle(val id: String, private val rawTitle: String, val preview: Color) {
    /**
     * The first four ids equal the ids of the modern CashierDesign entries, so one stored id can
     * name both a theme and a design.
     */
    PROFESSIONAL("pos_pro", "الاحترافي الفاتح", Color(0xFF2563C9)),
    CAFE("pos_cafe", "المقهى الدافئ", Color(0xFF56674B)),
    MODERN_DARK("pos_dark", "الداكن العصري", Color(0xFF43B7AE)),
    MINIMAL("pos_minimal", "المبسّط الأنيق", Color(0xFF2563EB)),
    EMERALD("emerald", "أخضر المتجر", Color(0xFF087F5B)),
    NAVY("navy", "أزرق احترافي", Color(0xFF174A7E)),
    SLATE("slate", "فحمي هادئ", Color(0xFF37474F)),
    AMBER("amber", "كهرماني", Color(0xFFB85C00)),
    LAVENDER("lavender", "لافندر كافيه", Color(0xFF65558F)),
    SAGE("sage", "سيج كريمي", Color(0xFF52796F)),
    MOCHA("mocha", "موكا وذهبي", Color(0xFF6F4E37)),
    DARK("dark", "ليلي", Color(0xFF5EE0B5)),
    ANDROID15("android15", "أندرويد 15 • أبيض ورمادي", Color(0xFF68717E));

    /**
     * tr runs on every read, not once, so the title reflects whatever tr returns at that moment.
     */
    val title: String get() = tr(rawTitle)
}
