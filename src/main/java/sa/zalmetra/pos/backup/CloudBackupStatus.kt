/*
 * Immutable snapshot of backup settings and state; fields default to empty, zero or false, except
 * wifiOnly.
 */
package sa.zalmetra.pos.backup

data class CloudBackupStatus(
    val email: String = "",
    val days: Int = 0,
    val wifiOnly: Boolean = true,
    val hasKey: Boolean = false,
    val lastSuccess: Long = 0,
    val error: String = "",
    val busy: Boolean = false,
    val pending: Boolean = false,
    val paused: Boolean = false,
)
