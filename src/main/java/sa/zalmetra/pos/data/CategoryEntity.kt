package sa.zalmetra.pos.data

/**
 * تصنيف منتجات.
 *
 * [usage] يحدد مكان المساحة:
 *   SALE     ← شاشة البيع فقط
 *   PURCHASE ← شاشة المشتريات فقط
 *   BOTH     ← الاثنان (الافتراضي)
 *
 * [menuBackground] خلفية قائمة الفئة؛ فارغة افتراضياً.
 */
data class CategoryEntity(
    val id: String,
    val nameAr: String,
    val colorArgb: Long,
    val sortOrder: Int = 0,
    val isActive: Boolean = true,
    val iconKey: String = "NONE",
    val nameEn: String? = null,
    val usage: String = "BOTH",
    val menuBackground: String = "",
) {
    /** تظهر في عارضة شاشة البيع؟ */
    val forSale: Boolean get() = usage != "PURCHASE"
    /** تظهر في عارضة شاشة المشتريات؟ */
    val forPurchase: Boolean get() = usage != "SALE"
}
