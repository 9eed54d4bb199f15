/*
 * Turns a random 256-bit key into a printable recovery code and back, fingerprints keys and files
 * with SHA-256, and streams whole files through AES-GCM. encrypt and decrypt share one routine. It
 * builds or reads a 20-byte header, authenticates that header together with the payload, and
 * writes into a temporary sibling file. That file is renamed onto the destination only after
 * doFinal has completed without throwing.
 */
package sa.zalmetra.pos.backup

import java.io.DataInputStream
import java.io.File
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.UUID
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlin.text.Regex

object CloudBackupCrypto {
    /**
     * Input size limit for both directions: 2 GiB plus 4096 bytes (2,147,487,744). It is checked
     * once against the file length and again against the bytes actually read, so a file that grows
     * while it is being read still stops at the limit.
     */
    const val MAX_BYTES = 2L * 1024 * 1024 * 1024 + 4096

    private val magic = byteArrayOf(
        'S'.code.toByte(), 'M'.code.toByte(), 'C'.code.toByte(), 'O'.code.toByte(),
        'B'.code.toByte(), 'K'.code.toByte(), 'P'.code.toByte(), 0x01,
    )

    /**
     * Draws 32 fresh random bytes as an AES-256 key and returns them in recovery-code form.
     */
    fun newCode(): String = ByteArray(32).also { SecureRandom().nextBytes(it) }.let(::encode)

    fun encode(key: ByteArray): String {
        require(key.size == 32)
        // Uses the URL-safe alphabet without padding, so 32 bytes always encode to exactly 43
        // characters and a full code is 48 characters with its five-character prefix.
        val text = Base64.getUrlEncoder().withoutPadding().encodeToString(key)
        return "SMCO-$text"
    }

    fun decode(code: String): ByteArray {
        val clean = code.trim()
        // Surrounding whitespace is dropped first. The pattern fixes both the prefix and the
        // length, so substring(5) leaves only the 43 Base64 characters, which decode back to 32
        // bytes.
        require(clean.matches(Regex("SMCO-[A-Za-z0-9_-]{43}"))) { "مفتاح الاستعادة غير صحيح" }
        return Base64.getUrlDecoder().decode(clean.substring(5)).also { require(it.size == 32) }
    }

    /**
     * Fingerprint of a key: the first 8 bytes of its SHA-256 digest, as 16 lowercase hex
     * characters.
     */
    fun keyTag(key: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(key).take(8).joinToString("") { "%02x".format(it) }

    /**
     * Reads the file in 64 KiB chunks, so a large backup is hashed without loading it into memory;
     * returns 64 lowercase hex characters.
     */
    fun sha256(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().buffered().use { input ->
            val buffer = ByteArray(64 * 1024)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    fun encrypt(source: File, destination: File, key: ByteArray) =
        transform(source, destination, key, encrypt = true)

    fun decrypt(source: File, destination: File, key: ByteArray) =
        transform(source, destination, key, encrypt = false)

    private fun transform(source: File, destination: File, key: ByteArray, encrypt: Boolean) {
        require(key.size == 32 && source.isFile && source.length() in 1..MAX_BYTES)
        // Refuses to overwrite an existing file or to read and write the same path.
        require(source.canonicalPath != destination.canonicalPath && !destination.exists())
        // Output goes to a uniquely named sibling first, so a half-written or unverified result
        // never appears under the destination name.
        val temporary = File(destination.parentFile, "${destination.name}.${UUID.randomUUID()}.partial")
        try {
            source.inputStream().buffered().use { input ->
                // الترويسة: المعرّف (8 بايت) ثم nonce (12 بايت)، وتُستخدم كبيانات مصادقة إضافية.
                val prefix = if (encrypt) {
                    // When encrypting, a new random 12-byte nonce is generated for every file.
                    // When decrypting, the same 20 bytes are read back from the start of the
                    // source, and a source shorter than that throws here.
                    ByteArray(12).also { SecureRandom().nextBytes(it) }.let { magic + it }
                } else ByteArray(20).also { DataInputStream(input).readFully(it) }
                // Only the decrypt path needs this check, because encryption built the marker
                // itself.
                require(encrypt || prefix.copyOfRange(0, 8).contentEquals(magic)) {
                    "صيغة النسخة المشفرة غير مدعومة"
                }
                // The nonce is header bytes 8 to 19. The 128-bit tag makes doFinal append 16 bytes
                // when encrypting and verify them when decrypting, so n input bytes become 20 + n
                // + 16 bytes of ciphertext.
                val cipher = Cipher.getInstance("AES/GCM/NoPadding")
                cipher.init(
                    if (encrypt) Cipher.ENCRYPT_MODE else Cipher.DECRYPT_MODE,
                    SecretKeySpec(key, "AES"),
                    GCMParameterSpec(128, prefix.copyOfRange(8, 20)),
                )
                // Because the whole header is authenticated, a changed marker or nonce makes
                // decryption fail, just as a changed payload byte would.
                cipher.updateAAD(prefix)
                temporary.outputStream().buffered().use { output ->
                    if (encrypt) output.write(prefix)
                    var total = 0L
                    val buffer = ByteArray(64 * 1024)
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        total += read.toLong()
                        require(total <= MAX_BYTES)
                        // update can return null when it has nothing to emit yet, and then nothing
                        // is written.
                        cipher.update(buffer, 0, read)?.let(output::write)
                    }
                    // When decrypting, doFinal throws on a tag mismatch, which skips the rename
                    // below.
                    output.write(cipher.doFinal())
                }
            }
            // The destination is checked again just before the rename in case it appeared
            // meanwhile; a failed renameTo also ends up here.
            check(!destination.exists() && temporary.renameTo(destination)) { "تعذر حفظ النسخة المؤقتة" }
        } finally {
            // After a successful rename the temporary path no longer exists; after any failure
            // this removes the partial file.
            temporary.delete()
        }
    }
}
