/*
 * Password-based encryption of the recovery file, using a PBKDF2-derived 256-bit AES-GCM key.
 * Output is magic, salt, IV and ciphertext with tag, and magic plus salt are authenticated. Any
 * changed byte or a wrong password makes doFinal throw, and derived keys are zeroed in finally.
 */
package sa.zalmetra.pos.followup

import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

/** تشفير ملف استعادة الربط بكلمة مرور (PBKDF2 + AES-GCM). */
object FollowupRecovery {
    /**
     * These 24 header bytes identify the format and are also authenticated data, so decrypt needs
     * them unchanged.
     */
    private val magic = "SMCO.FOLLOWUP.ANDROID.1\n".toByteArray()

    private fun key(password: CharArray, salt: ByteArray): ByteArray {
        // Length counts characters, so both encrypt and decrypt reject passwords shorter than 10
        // or longer than 200.
        require(password.size in 10..200) { "استخدم كلمة مرور مستقلة من10أحرف على الأقل" }
        val spec = PBEKeySpec(password, salt, 210_000, 256)
        return try {
            SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
        } finally {
            spec.clearPassword()
        }
    }

    /** الصيغة: magic + salt (16) + iv (12) + النص المشفّر بـAES-GCM مع وسمه؛ magic والـsalt بيانات مصادَق عليها. */
    fun encrypt(
        plain: ByteArray,
        password: CharArray,
    ): ByteArray {
        // 12,000 plaintext bytes yield at most 24 + 16 + 12 + 12,000 + 16 = 12,068 bytes, within
        // decrypt's 16,384 limit.
        require(plain.size <= 12_000)
        val salt = ByteArray(16).also(SecureRandom()::nextBytes)
        val secret = key(password, salt)
        try {
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(secret, "AES"))
            cipher.updateAAD(magic + salt)
            // Decrypt reads exactly 12 IV bytes, matching the provider-generated GCM default.
            return magic + salt + cipher.iv + cipher.doFinal(plain)
        } finally {
            secret.fill(0)
        }
    }

    fun decrypt(
        bytes: ByteArray,
        password: CharArray,
    ): ByteArray {
        // The 68-byte minimum is header plus 16 salt, 12 IV and 16 tag bytes, which is an empty
        // plaintext, and isEqual compares the header in constant time.
        require(bytes.size in (magic.size + 44)..16_384 && MessageDigest.isEqual(bytes.copyOfRange(0, magic.size), magic)) { "هذا ليس ملف استعادة ربط SMCO متابعة لأندرويد" }
        val salt = bytes.copyOfRange(magic.size, magic.size + 16)
        val secret = key(password, salt)
        try {
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(
                Cipher.DECRYPT_MODE,
                SecretKeySpec(secret, "AES"),
                GCMParameterSpec(128, bytes.copyOfRange(magic.size + 16, magic.size + 28)),
            )
            cipher.updateAAD(magic + salt)
            return cipher.doFinal(bytes, magic.size + 28, bytes.size - magic.size - 28)
        } finally {
            secret.fill(0)
        }
    }
}
