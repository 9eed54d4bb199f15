/*
 * One health-check entry. Its status text defaults according to attention unless a status is
 * passed explicitly.
 */
package sa.zalmetra.pos.ui

data class HealthItem(
    val title: String,
    val detail: String,
    val attention: Boolean = false,
    val destination: String,
    val status: String = if (attention) "يحتاج مراجعة" else "معلومات الحالة",
    val summary: String = "",
    val action: String = "فتح القسم"
)
