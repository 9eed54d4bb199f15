/*
 * Business types, each with a stored code plus a title and setup hint that are passed through tr
 * on every read; read maps a stored code back to its entry, falling back to UNSPECIFIED for any
 * unknown code.
 */
package sa.zalmetra.pos.domain

import sa.zalmetra.shared.tr

enum class BusinessActivity(
    val code: String,
    private val title: String,
    private val hint: String
) {
    UNSPECIFIED("UNSPECIFIED", "غير محدد", "اختر نوع النشاط لعرض اقتراحات الإعداد المناسبة."),
    CAFE("CAFE", "كوفي", "مناسب لك: خيارات الأصناف والإضافات، المنيو، وطلبات محلي وسفري."),
    RESTAURANT("RESTAURANT", "مطعم", "مناسب لك: أنواع الطلبات، أماكن الجلوس، وشاشة التحضير والمنيو."),
    RETAIL("RETAIL", "محل تجزئة", "مناسب لك: الباركود والكاميرا، وإدارة المخزون والمشتريات.");

    val label: String get() = tr(title)
    val suggestion: String get() = tr(hint)
    companion object { fun read(code: String) = entries.firstOrNull { it.code == code } ?: UNSPECIFIED }
}
