/*
 * Turns a PIN into a salted PBKDF2-HMAC-SHA256 digest and checks a PIN against a stored digest.
 * hash() draws a fresh 16-byte salt, while verify() reuses the stored one. Both pass through
 * derive(), which also zeroes the caller's array.
 */
package sa.zalmetra.pos.security

import android.util.Base64
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import sa.zalmetra.shared.tr

object PasswordHasher {
    private const val iterations = 120_000
    /**
     * 256 bits give a 32-byte key, which Base64 encodes as 44 characters.
     */
    private const val keyLengthBits = 256

    fun hash(password: CharArray): PasswordDigest {
        require(password.size >= 4) { tr("الرقم السري يجب أن يكون 4 أرقام على الأقل") }
        val salt = ByteArray(16).also { SecureRandom().nextBytes(it) }
        return PasswordDigest(
            hash = derive(password, salt),
            salt = Base64.encodeToString(salt, Base64.NO_WRAP)
        )
    }

    fun verify(password: CharArray, digest: PasswordDigest): Boolean {
        val salt = Base64.decode(digest.salt, Base64.NO_WRAP)
        // derive() returns Base64, so the result is decoded back to bytes for a constant-time
        // comparison with the stored hash.
        val actual = Base64.decode(derive(password, salt), Base64.NO_WRAP)
        val expected = Base64.decode(digest.hash, Base64.NO_WRAP)
        return MessageDigest.isEqual(actual, expected)
    }

    private fun derive(password: CharArray, salt: ByteArray): String {
        val spec = PBEKeySpec(password, salt, iterations, keyLengthBits)
        try {
            val key = SecretKeyFactory
                .getInstance("PBKDF2WithHmacSHA256")
                .generateSecret(spec)
                .encoded
            return Base64.encodeToString(key, Base64.NO_WRAP)
        } finally {
            spec.clearPassword()
            // This wipes the caller's password, so a second call with the same array would hash
            // only zeros.
            password.fill('\u0000')
        }
    }
}
