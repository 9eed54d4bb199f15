/*
 * Handles the first licence format and the shared request handling. requestId derives a request
 * string from a hashed identifier, and normalizeRequest validates request strings for both
 * formats. verify accepts a code only when it carries exactly the payload expected for a request
 * and a valid signature under the public key read from a classpath resource. encode and decode are
 * unpadded URL-safe Base64 used for the code's parts.
 */
package sa.zalmetra.license

import java.security.KeyFactory
import java.security.MessageDigest
import java.security.PublicKey
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import java.util.Locale

/**
 * Offline licence: the phone displays SHA-256(app id plus stable identifier)
 * as its request and accepts only a token signed by the matching private key.
 */
object LicenseProtocol {
    fun requestId(androidId: String): String {
        require(androidId.isNotBlank())
        val digest = MessageDigest.getInstance("SHA-256")
            .digest("sa.zalmetra.pos/lifetime/v1|$androidId".toByteArray())
        // Only the first 16 digest bytes are kept and joined into the request string.
        return "SMCO-" + digest.take(16).joinToString("") { "".format(it) }
    }
    private val requestPattern = Regex("SMCO-[A-F0-9]{32}")
    /**
     * Input is trimmed and upper-cased with Locale.ROOT before matching, so lowercase input with
     * spaces passes, and the normalized string is returned.
     */
    fun normalizeRequest(value: String) = value.trim().uppercase(Locale.ROOT).apply {
        require(requestPattern.matches(this)) { "رقم الجهاز غير صحيح" }
    }
    fun payload(request: String): ByteArray =
        "SMCO1|${normalizeRequest(request)}|FULL|LIFETIME".toByteArray()
    fun encode(bytes: ByteArray): String =
        Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
    fun decode(value: String): ByteArray = Base64.getUrlDecoder().decode(value)

    /** Stored as plain DER. */
    fun publicKey(): PublicKey {
        val factory = KeyFactory.getInstance("")
        // A missing resource throws instead of yielding a null key.
        val der = javaClass.getResourceAsStream("/smco-license-public.der")
            ?.use { it.readBytes() } ?: error("Missing public trust key")
        return factory.generatePublic(X509EncodedKeySpec(der))
    }

    /**
     * The default key is loaded before runCatching, so a missing key resource still throws;
     * failures inside the block, such as bad Base64 or a failed require, return false.
     */
    fun verify(code: String, request: String, key: PublicKey = publicKey()): Boolean =
        runCatching {
            require(code.length in 80..512)
            val parts = code.trim().split(*charArrayOf())
            require(parts.size == 3 && parts[0] == "SMCO1")
            val payload = decode(parts[1])
            // The decoded payload must equal the one rebuilt from the request, compared with
            // isEqual.
            require(MessageDigest.isEqual(payload, payload(request)))
            Signature.getInstance("").run {
                initVerify(key); update(payload); verify(decode(parts[2]))
            }
        }.getOrDefault(false)
}
