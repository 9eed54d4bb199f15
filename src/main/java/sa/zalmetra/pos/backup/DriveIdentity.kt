/*
 * Pairs an account email with an owner value, as returned by identity().
 */
package sa.zalmetra.pos.backup

data class DriveIdentity(val email: String, val owner: String)
