package sa.zalmetra.pos.printing

import sa.zalmetra.shared.AppLanguage

/**
 * Receipt-template registry.
 */
object ReceiptTemplates {

    /** Modern designs (id to label). The label pair holds the Arabic name first and the English name second. */
    val modern: Map<String, Pair<String, String>> = linkedMapOf(
        "MODERN_LEDGER" to ("عصري — كشف أنيق" to "Modern ledger"),
        "BISTRO" to ("المطعم — تفاصيل مرتبة" to "Restaurant bistro"),
        "CAFE_LIGHT" to ("الكوفي — بساطة أنيقة" to "Cafe light"),
        "RETAIL_CLEAR" to ("المتجر — حساب واضح" to "Retail clear"),
        "TAKEAWAY_BOLD" to ("السفري — رقم طلب بارز" to "Takeaway bold"),
        "BOUTIQUE" to ("التوقيع — لمسة راقية" to "Boutique signature"),
    )

    /** All known template ids, the Modern ones included. */
    val ids: Set<String> =
        setOf("CLASSIC", "TABLE", "CAFE_DAILY", "COMPACT", "SIGNATURE", "KITCHEN_BILINGUAL", "KITCHEN_INLINE") + modern.keys

    /**
     * Resolves a Modern template id (see [modern]) to its display label:
     * [english] true picks the second (English) element of the pair, false
     * the first (Arabic); it defaults to the current UI language. Returns
     * null for a non-Modern id.
     */
    fun label(id: String, english: Boolean = AppLanguage.english): String? =
        modern[id]?.let { if (english) it.second else it.first }
}
