/*
 * Computes loyalty points for sales and refunds in integer minor units, rejecting negative inputs
 * or out-of-range rates with IllegalArgumentException from require.
 */
package sa.zalmetra.pos.domain

object LoyaltyCalculator {
    /** `rewardRateBasisPoints` is in basis points, from 0 to 10 000 (0–100%). */
    fun earned(totalMinor: Long, rewardRateBasisPoints: Int): Long {
        require(totalMinor >= 0 && rewardRateBasisPoints in 0..10_000)
        // Integer division truncates: 12 345 at 250 basis points gives 3 086 250 / 10 000 = 308.
        return totalMinor * rewardRateBasisPoints / 10_000
    }

    /** Redeemed points may never exceed the current balance. */
    fun balanceAfterSale(balanceMinor: Long, redeemedMinor: Long, earnedMinor: Long): Long {
        require(balanceMinor >= 0 && redeemedMinor in 0..balanceMinor && earnedMinor >= 0)
        return balanceMinor - redeemedMinor + earnedMinor
    }

    fun balanceAfterRefund(
        balanceMinor: Long,
        originallyRedeemedMinor: Long,
        originallyEarnedMinor: Long,
    ): Long {
        // A balance of 50 with 100 earned and 20 redeemed gives -30, which is returned as 0.
        require(balanceMinor >= 0 && originallyRedeemedMinor >= 0 && originallyEarnedMinor >= 0)
        // Take back earned points, restore redeemed points; the balance floors at zero.
        return (balanceMinor - originallyEarnedMinor + originallyRedeemedMinor).coerceAtLeast(0)
    }
}
