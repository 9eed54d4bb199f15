/*
 * Seals and opens byte payloads with a password-derived AES-GCM key. Encrypt writes a header and
 * then the ciphertext; decrypt reads the same fields in the same order. Each envelope carries its
 * own salt and IV, so the key is derived again on every call.
 */
package sa.zalmetra.license

import java.nio.ByteBuffer
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec
import java.security.SecureRandom

// Envelope layout: magic (6) + salt (16) + IV (12) + AES-GCM ciphertext with 16-byte tag.
object EncryptedVault {
    /**
     * Largest plaintext encrypt accepts, which also bounds the envelope size decrypt accepts.
     */
    private const val MAX_BYTES = 8 * 1024 * 1024
    private val magic = byteArrayOf('S'.code.toByte(), 'M'.code.toByte(), 'C'.code.toByte(), 'O'.code.toByte(), 'V'.code.toByte(), 1)

    /**
     * Derives a 256-bit key with PBKDF2-HMAC-SHA256 over 210000 iterations; the finally block
     * clears the spec's copy of the password.
     */
    private fun key(password: CharArray, salt: ByteArray): SecretKeySpec {
        val spec = PBEKeySpec(password, salt, 210_000, 256)
        try {
            val bytes = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
            return SecretKeySpec(bytes, "AES")
        } finally { spec.clearPassword() }
    }

    fun encrypt(plain: ByteArray, password: CharArray): ByteArray {
        require(password.size >= 8) { "كلمة المرور لا تقل عن 8 أحرف أو أرقام" }
        require(plain.size <= MAX_BYTES)
        // A fresh random salt and IV on each call mean the same input never gives the same
        // envelope.
        val salt = ByteArray(16).also(SecureRandom()::nextBytes)
        val iv = ByteArray(12).also(SecureRandom()::nextBytes)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, key(password, salt), GCMParameterSpec(128, iv))
        // Binding the magic as associated data makes the tag fail if the header marker changes.
        cipher.updateAAD(magic)
        val header = magic + salt + iv
        return header + cipher.doFinal(plain)
    }

    fun decrypt(envelope: ByteArray, password: CharArray): ByteArray {
        // The 50-byte minimum is 6 magic, 16 salt, 12 IV and a 16-byte tag with empty plaintext.
        require(envelope.size in 50..(8 * 1024 * 1024 + 50)) { "ملف النسخة غير صالح" }
        val input = ByteBuffer.wrap(envelope)
        val storedMagic = ByteArray(6).also(input::get)
        require(storedMagic.contentEquals(magic))
        val salt = ByteArray(16).also(input::get)
        val iv = ByteArray(12).also(input::get)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, key(password, salt), GCMParameterSpec(128, iv))
        cipher.updateAAD(magic)
        val ciphertext = ByteArray(input.remaining()).also(input::get)
        // A wrong password or any altered byte makes doFinal throw instead of returning data.
        return cipher.doFinal(ciphertext)
    }
}
