/*
 * Carries a follow-up state, message and two timestamps, defaulting to disabled and zero.
 */
package sa.zalmetra.pos.followup

data class FollowupStatus(
    val state: String = "disabled",
    val message: String = "اربط جهاز إدارة لمتابعة منشأتك من الجوال",
    val lastUpload: Long = 0L,
    val lastContact: Long = 0L,
)
