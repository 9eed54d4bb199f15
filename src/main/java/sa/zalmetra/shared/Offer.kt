package sa.zalmetra.shared

// تعريف عرض للعملاء.

data class Offer(
    val id: String,
    val name: String,
    val starts: Long,
    val ends: Long,
    val kind: String,
    val value: Long,
    val includeExtras: Boolean = false,
    val printName: Boolean = true,
    val weekdaysMask: Int = 0,
)
