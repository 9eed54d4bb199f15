/*
 * Holds a stored password hash and its salt, both as Base64 strings.
 */
package sa.zalmetra.pos.security

data class PasswordDigest(
    val hash: String,
    val salt: String
)
