/*
 * Gives the share of the current reward cycle reached, e.g. units 250 and threshold 100 give 0.5.
 */
package sa.zalmetra.pos.ui

@Suppress("ktlint:standard:function-naming")
internal class LoyaltyProgressFraction(private val units: Long, private val threshold: Long) : () -> Float {
    override fun invoke(): Float = (units % threshold).toFloat() / threshold.toFloat()
}
