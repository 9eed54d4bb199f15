/*
 * Turns a ten-digit code, a 32-hex-digit salt and a 64-hex-digit fingerprint into a 32-byte proof.
 * PBKDF2 with HMAC-SHA256 stretches the code into a key, and that key then signs a fixed-prefix
 * message that names the fingerprint and the salt.
 */
package sa.zalmetra.shared

import javax.crypto.Mac
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec
import kotlin.text.Charsets

/** Derives the pairing proof from the pairing code, salt and device fingerprint. */
object PairingProof {
    fun derive(code: String, salt: String, fingerprint: String): ByteArray {
        require(code.matches(Regex("[0-9]{10}")))
        require(salt.matches(Regex("[a-f0-9]{32}")))
        require(fingerprint.matches(Regex("[a-f0-9]{64}")))
        // Each pair of hex digits becomes one byte, so the salt is 16 bytes.
        val saltBytes = salt.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
        val derivedKey = PBEKeySpec(code.toCharArray(), saltBytes, 150_000, 256).run {
            try { SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(this).encoded }
            finally { clearPassword() }
        }
        return try {
            Mac.getInstance("HmacSHA256").run {
                init(SecretKeySpec(derivedKey, "HmacSHA256"))
                doFinal("SMCO-MENU-PAIR-v1|$fingerprint|$salt".toByteArray(Charsets.US_ASCII))
            }
        } finally { derivedKey.fill(0) }
    }

    /**
     * Prints two lowercase digits per byte, and negative bytes print unsigned, so -1 gives ff.
     */
    fun hex(bytes: ByteArray): String = bytes.joinToString("") { "%02x".format(it) }
}
