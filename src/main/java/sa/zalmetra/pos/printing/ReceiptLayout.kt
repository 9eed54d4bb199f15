/*
 * Holds receipt layout settings and converts them to and from JSON. decode starts from
 * defaults(template), so any missing, malformed or out-of-range value falls back to that
 * template's preset. encode writes the current values as one flat object, which decode accepts.
 * The fields string is a comma list that is filtered against FIELDS both in decode and again in
 * effectiveFields.
 */
package sa.zalmetra.pos.printing

import org.json.JSONObject

/** Printed-receipt layout configuration, encoded as JSON. */
data class ReceiptLayout(
    val titleSize: Int = 30,
    val itemSize: Int = 24,
    val totalSize: Int = 28,
    val spacingPercent: Int = 100,
    val alternateRows: Boolean = false,
    val optionalAlign: String = "CENTER",
    val orderNumberStyle: String = "PLAIN",
    val bilingualItems: Boolean = false,
    val bold: Boolean = false,
    val fields: String = DEFAULT_FIELDS,
) {
    /**
     * Unknown names and empty pieces are dropped, so "LOGO,,FOO,TAX" gives {LOGO, TAX}, and
     * duplicates collapse in the set.
     */
    fun effectiveFields(): Set<String> = fields.split(',').filter { it in FIELDS }.toSet()

    /**
     * Writes every property into a flat object with no "templates" wrapper, so decode reads it
     * through its root-object branch.
     */
    fun encode(): String = JSONObject()
        .put("titleSize", titleSize).put("itemSize", itemSize).put("totalSize", totalSize)
        .put("spacingPercent", spacingPercent).put("alternateRows", alternateRows)
        .put("optionalAlign", optionalAlign).put("orderNumberStyle", orderNumberStyle)
        .put("bilingualItems", bilingualItems).put("bold", bold).put("fields", fields).toString()

    companion object {
        const val DEFAULT_FIELDS = "LOGO,BRANCH,ADDRESS,PHONE,TAX,PAYMENTS,FOOTER,LOYALTY"
        val FIELDS = setOf(
            "LOGO", "BRANCH", "CR", "ADDRESS", "PHONE",
            "TAX", "PAYMENTS", "LOYALTY", "LOYALTY_PROGRESS", "FOOTER",
            "HIDE_COMPANY_NAME", "HIDE_CUSTOMER", "HIDE_ITEM_DETAILS", "HIDE_PROMOTIONS", "HIDE_SHIFT_ORDER"
        )

        // Null or unknown template names get the constructor defaults. Presets are positional, in
        // this order: titleSize, itemSize, totalSize, spacingPercent, alternateRows,
        // optionalAlign, orderNumberStyle, bilingualItems, bold, fields.
        fun defaults(template: String? = null): ReceiptLayout = when (template) {
            "SIGNATURE" -> ReceiptLayout(32, 25, 31, 100, false, "CENTER", "BOX", true, false, DEFAULT_FIELDS)
            "MODERN_LEDGER" -> ReceiptLayout(32, 22, 32, 90, true, "CENTER", "LINES", false, false, DEFAULT_FIELDS)
            "TAKEAWAY_BOLD" -> ReceiptLayout(28, 24, 32, 90, false, "CENTER", "BOX", false, false, DEFAULT_FIELDS)
            "TABLE" -> ReceiptLayout(30, 22, 26, 100, false, "CENTER", "BOX", false, false, DEFAULT_FIELDS)
            "BOUTIQUE" -> ReceiptLayout(34, 23, 32, 95, false, "CENTER", "LINES", true, false, DEFAULT_FIELDS)
            "CAFE_LIGHT" -> ReceiptLayout(30, 22, 30, 85, false, "CENTER", "PLAIN", false, false, DEFAULT_FIELDS)
            "CAFE_DAILY" -> ReceiptLayout(32, 21, 30, 90, false, "CENTER", "BOX", false, false, DEFAULT_FIELDS)
            "RETAIL_CLEAR" -> ReceiptLayout(30, 22, 32, 90, false, "CENTER", "LINES", false, false, DEFAULT_FIELDS)
            "BISTRO" -> ReceiptLayout(34, 23, 32, 90, false, "CENTER", "BOX", false, false, DEFAULT_FIELDS)
            else -> ReceiptLayout()
        }

        /** Accepts a flat object or a "templates" object keyed by template name (CLASSIC by default); missing or invalid values fall back to the template defaults. */
        fun decode(raw: String, template: String? = null): ReceiptLayout {
            val fallback = defaults(template)
            // Blank input or an empty object skips parsing and returns the preset directly.
            if (raw.isBlank() || raw.trim() == "{}") return fallback
            // Malformed JSON also yields the preset instead of throwing.
            val root = runCatching { JSONObject(raw) }.getOrElse { return fallback }
            // When a "templates" key exists, only the entry for the given template (CLASSIC when
            // null) is read. A missing or non-object entry returns the preset, even if the root
            // also holds flat values.
            val node = if (root.has("templates")) root.optJSONObject("templates")?.optJSONObject(template ?: "CLASSIC") ?: return fallback else root
            // Integers are clamped, so titleSize 50 becomes 44 and 10 becomes 20. Unrecognised
            // align or style strings revert to the preset. A present fields key keeps only known
            // names without duplicates, so "TAX,TAX,X" becomes "TAX".
            return ReceiptLayout(
                titleSize = node.optInt("titleSize", fallback.titleSize).coerceIn(20, 44),
                itemSize = node.optInt("itemSize", fallback.itemSize).coerceIn(18, 34),
                totalSize = node.optInt("totalSize", fallback.totalSize).coerceIn(22, 44),
                spacingPercent = node.optInt("spacingPercent", fallback.spacingPercent).coerceIn(80, 140),
                alternateRows = node.optBoolean("alternateRows", fallback.alternateRows),
                optionalAlign = node.optString("optionalAlign", fallback.optionalAlign).takeIf { it in setOf("LEFT", "CENTER", "RIGHT") } ?: fallback.optionalAlign,
                orderNumberStyle = node.optString("orderNumberStyle", fallback.orderNumberStyle).takeIf { it in setOf("PLAIN", "BOX", "LINES") } ?: fallback.orderNumberStyle,
                bilingualItems = node.optBoolean("bilingualItems", fallback.bilingualItems),
                bold = node.optBoolean("bold", fallback.bold),
                fields = if (node.has("fields")) node.optString("fields").split(',').filter { it in FIELDS }.distinct().joinToString(",") else fallback.fields,
            )
        }
    }
}
