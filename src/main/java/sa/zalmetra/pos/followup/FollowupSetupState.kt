/*
 * Setup progress: activeStep is the first unmet condition, checking included then access, and
 * paired never affects it.
 */
package sa.zalmetra.pos.followup

data class FollowupSetupState(val included: Boolean, val access: Boolean, val paired: Boolean) {
    val activeStep: Int
        get() = when {
            !included -> 1
            !access -> 2
            else -> 3
        }
    val canPair: Boolean
        get() = included && access
}
