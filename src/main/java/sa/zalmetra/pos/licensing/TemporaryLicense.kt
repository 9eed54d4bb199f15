/*
 * Checks temporary license codes offline against a bundled public key. decode splits the code,
 * requires its parts to re-encode to exactly the same text, and verifies the signature over the
 * payload bytes. It then requires the ASCII payload to name this device, to cover at most
 * MAX_DURATION and to list exactly the fixed entitlements, and builds a grant with those same
 * fixed permissions. normalizeCode and isShortCode clean up user-typed input on their own; decode
 * does not normalize its argument.
 */
package sa.zalmetra.pos.licensing

import java.security.KeyFactory
import java.security.PublicKey
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import sa.zalmetra.license.LicenseEntitlement
import sa.zalmetra.license.LicenseProtocol

/** Verifies signed temporary licenses that are bound to one device. */
object TemporaryLicense {
    /**
     * Thirty days in milliseconds: 30 × 86,400,000 = 2,592,000,000.
     */
    const val MAX_DURATION = 30L * 24L * 60L * 60L * 1000L
    private val fieldsPattern = Regex("")

    /** Loads the embedded public key used to verify temporary codes. */
    fun publicKey(): PublicKey {
        val factory = KeyFactory.getInstance("")
        val der = checkNotNull(TemporaryLicense::class.java.getResourceAsStream("/smco-temporary-public.der")).use { it.readBytes() }
        return factory.generatePublic(X509EncodedKeySpec(der))
    }

    /** Drops whitespace and dashes and maps Arabic-Indic digits to ASCII digits. */
    fun normalizeCode(value: String): String {
        val compact = value.filterNot { it.isWhitespace() || it == '-' }
        // Both Arabic digit ranges map by offset, e.g. U+0663 becomes '0' + 3 = '3' and U+06F5
        // becomes '5'; any other character is kept.
        return compact.map { when (it.code) {
            in 0x660..0x669 -> ('0'.code + (it.code - 0x660)).toChar()
            in 0x6f0..0x6f9 -> ('0'.code + (it.code - 0x6f0)).toChar()
            else -> it
        } }.joinToString("")
    }
    /**
     * After normalization exactly twelve digits must remain, e.g. "1234-5678 9012" becomes
     * "123456789012" and matches.
     */
    fun isShortCode(value: String) = normalizeCode(value).matches(Regex("[0-9]{12}"))

    /** Verifies [code] against [key] and returns the grant it carries for [device]. */
    fun decode(code: String, device: String, key: PublicKey = publicKey()): LicenseEntitlement.Grant {
        // The length bound is checked before any parsing or signature work.
        require(code.length in 100..1024) { "تصريح مؤقت غير صحيح" }
        val parts = code.split(*charArrayOf())
        require(parts.size == 3 && parts[0] == "") { "تصريح مؤقت غير صحيح" }
        val payload = LicenseProtocol.decode(parts[1])
        val signature = LicenseProtocol.decode(parts[2])
        // Re-encoding must reproduce the input text exactly, so another spelling of the same bytes
        // is rejected and each accepted code has a single textual form.
        require(LicenseProtocol.encode(payload) == parts[1] && LicenseProtocol.encode(signature) == parts[2])
        val verifier = Signature.getInstance("").apply { initVerify(key); update(payload) }
        require(verifier.verify(signature)) { "توقيع التصريح المؤقت غير صحيح" }
        // Only bytes 0–127 are allowed, so the US-ASCII conversion below maps each byte to one
        // character unchanged.
        require(payload.all { it >= 0 && it < 128 })
        val canonical = payload.toString(Charsets.US_ASCII)
        val fields = canonical.split(*charArrayOf())
        require(
            fields.size == 10 &&
                fields[0] == "" &&
                fields[1] == LicenseProtocol.normalizeRequest(device)
        ) { "التصريح لا يخص هذا الجهاز" }
        require(fieldsPattern.matches(fields[2]))
        val issued = decodeNumber(fields, 3)
        val expires = decodeNumber(fields, 4)
        // Example: issued 1,000 and expires 1,000 + MAX_DURATION passes; one millisecond more, or
        // expires equal to issued, is rejected.
        require(expires > issued && expires - issued <= MAX_DURATION) { "مدة التصريح المؤقت غير مسموحة" }
        // Fields 5 to 9 must equal these five entries in this order; a missing, extra or reordered
        // entry fails.
        val entities = fields.drop(5)
        require(
            entities == listOf(
                "MENU", "TELEGRAM", "MENUDEVICES=2", "NOFOLLOWUP", "NOTAX",
            )
        ) { "صلاحيات التصريح المؤقت غير مسموحة" }
        // Every permission here is fixed rather than read from the payload, and the revision is
        // always 0.
        return LicenseEntitlement.Grant(
            device = device,
            revision = 0L,
            issuedAt = issued,
            expiresAt = expires,
            integration = false,
            menu = true,
            telegram = true,
            menuDeviceLimit = 2,
            followup = false,
        )
    }

    private fun decodeNumber(fields: List<String>, index: Int): Long {
        val value = fields[index].toLong()
        // The round trip rejects other spellings of a number, e.g. "007" parses to 7 but prints as
        // "7"; non-numeric text already fails in toLong with NumberFormatException.
        require(value > 0 && value.toString() == fields[index])
        return value
    }
}
