/*
 * Lists the purpose codes each voucher type may use and gives each code a translated display
 * label.
 */
package sa.zalmetra.pos.domain

import sa.zalmetra.shared.tr

object VoucherPurpose {
    val codes = listOf("GENERAL","OWNER_DRAW","PAYROLL","MISC","RENT","UTILITIES")

    /**
     * Any type other than PAYMENT or EXPENSE may use GENERAL only.
     */
    fun allowed(type: String): List<String> = when (type) {
        "PAYMENT" -> listOf("GENERAL", "OWNER_DRAW")
        "EXPENSE" -> listOf("GENERAL", "PAYROLL", "MISC", "RENT", "UTILITIES")
        else -> listOf("GENERAL")
    }

    /**
     * Codes without their own branch, GENERAL included, share the fallback label.
     */
    fun label(code: String): String = when (code) {
        "SHIFT_VARIANCE" -> tr("تسوية فرق إقفال")
        "OWNER_DRAW" -> tr("سحب / تحويل للمالك")
        "PAYROLL" -> tr("رواتب")
        "MISC" -> tr("مصاريف متفرقة")
        "RENT" -> tr("إيجار")
        "UTILITIES" -> tr("خدمات وفواتير")
        else -> tr("عام")
    }
}
