/*
 * Cleans what is typed into an amount field: Arabic-Indic digits become ASCII, only digits and the
 * first decimal point stay, and at most two decimals are kept, so "١٢.٣٤٥" becomes "12.34".
 */
package sa.zalmetra.pos.ui

fun moneyInput(value: String): String {
    val digits = value.map { if (it in '٠'..'٩') '0' + (it - '٠') else if (it == '٫') '.' else it }
        .filter { it.isDigit() || it == '.' }.joinToString("")
    val point = digits.indexOf('.')
    if (point < 0) return digits
    return digits.substring(0, point + 1) + digits.substring(point + 1).replace(".", "").take(2)
}
