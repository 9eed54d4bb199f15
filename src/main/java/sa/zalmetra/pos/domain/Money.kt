/*
 * Wraps an amount in integer minor units; plus and minus throw ArithmeticException on Long
 * overflow instead of wrapping.
 */
package sa.zalmetra.pos.domain

import java.math.BigDecimal
import java.text.NumberFormat
import java.util.Locale

/** Integer minor units prevent floating-point drift; SAR uses 100 halalas. */
@JvmInline
value class Money(val minor: Long) {
    operator fun plus(other: Money): Money = Money(Math.addExact(minor, other.minor))
    operator fun minus(other: Money): Money = Money(Math.subtractExact(minor, other.minor))

    fun format(locale: Locale = Locale.US): String {
        // Scale 2 moves the decimal point two digits left, so 123456 formats as 1,234.56 before
        // the suffix.
        val amount = BigDecimal.valueOf(minor, 2)
        val format = NumberFormat.getNumberInstance(locale).apply {
            minimumFractionDigits = 2
            maximumFractionDigits = 2
        }
        return "${format.format(amount)} ⁁"
    }

    companion object {
        val Zero = Money(0)
    }
}
