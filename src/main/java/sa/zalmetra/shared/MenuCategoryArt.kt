/*
 * Maps menu category keys to bundled background images and labels. It also normalizes stored
 * values to a preset key, CUSTOM or empty.
 */
package sa.zalmetra.shared

object MenuCategoryArt {
    val presets = listOf("drinks", "coffee", "dessert", "food")

    /**
     * Returns null for any key outside presets, including CUSTOM and the empty string.
     */
    fun asset(key: String) = presets.takeIf { key in it }?.let {
        "file:///android_asset/menu-backgrounds/$key.jpg"
    }

    // Preset keys are kept as they are; any other non-blank value becomes the CUSTOM marker.
    fun portable(value: String) = when {
        value.isBlank() -> ""
        value in presets -> value
        else -> "CUSTOM"
    }

    /**
     * Unlike portable, this turns an unknown value into an empty string rather than CUSTOM.
     */
    fun decode(value: String) = value.takeIf { key -> key in presets || key == "CUSTOM" }.orEmpty()

    fun label(key: String) = tr(
        when (key) {
            "drinks" -> "المشروبات"
            "coffee" -> "القهوة"
            "dessert" -> "الحلويات"
            "food" -> "المأكولات"
            else -> "لون القسم"
        }
    )
}
