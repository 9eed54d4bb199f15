/*
 * Holds one user account: a login name, a display name, a password hash with its salt, an optional
 * PIN hash, a role and a permissions string.
 */
package sa.zalmetra.pos.data

/**
 * Only email, pinHash and googleSubject may be null, and isActive defaults to true.
 */
data class UserEntity(
    val id: String,
    val username: String,
    val email: String? = null,
    val displayName: String,
    val passwordHash: String,
    val passwordSalt: String,
    val pinHash: String? = null,
    val role: String,
    val permissionsCsv: String,
    val isActive: Boolean = true,
    val googleSubject: String? = null
)
