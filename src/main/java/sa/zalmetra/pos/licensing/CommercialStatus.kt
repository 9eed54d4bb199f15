/*
 * Gives a snapshot of commercial state, from which remaining derives the allowance left.
 */
package sa.zalmetra.pos.licensing

data class CommercialStatus(
    val mode: CommercialMode = CommercialMode.LOADING,
    val issued: Long = 0,
    val expiredLicense: Boolean = false,
    val trialEligible: Boolean = false
) {
    /**
     * Issued 30 gives 70, issued 120 gives 0, and a negative issued clamps to 100.
     */
    val remaining get() = (100L - issued).coerceIn(0L, 100L).toInt()
}
