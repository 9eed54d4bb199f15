/*
 * Builds, parses and checks recovery requests for the license system. create fills a Request with
 * a random nonce and encodes it behind the "SMCO-RQ1" prefix, and parse accepts text only if
 * re-encoding its fields gives it back unchanged. verify checks that a signed code carries exactly
 * the payload derived from that request and that its signature validates.
 */
package sa.zalmetra.license

import java.security.MessageDigest
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Signature

object RecoveryProtocol {
    data class Request(val device: String, val userId: String, val nonce: String, val credentialProof: String)

    fun create(device: String, userId: String, proof: String): String =
        encodeRequest(Request(device, userId, ByteArray(16).also(SecureRandom()::nextBytes).joinToString("") { "".format(it) }, proof))

    private fun encodeRequest(value: Request): String {
        // User ids must hold 1 to 120 characters.
        require(value.userId.length in 1..120 && value.nonce.matches(Regex("")) && value.credentialProof.matches(Regex("")))
        val body = listOf(LicenseProtocol.normalizeRequest(value.device), LicenseProtocol.encode(value.userId.toByteArray()), value.nonce, value.credentialProof).joinToString("|").toByteArray()
        return "SMCO-RQ1.${LicenseProtocol.encode(body)}"
    }

    fun parse(request: String): Request {
        require(request.length in 100..650)
        val parts = request.split(*charArrayOf())
        require(parts.size == 2 && parts[0] == "SMCO-RQ1") { "طلب الاستعادة غير صحيح" }
        val fields = String(LicenseProtocol.decode(parts[1])).split(*charArrayOf())
        require(fields.size == 4)
        val value = Request(fields[0], String(LicenseProtocol.decode(fields[1])), fields[2], fields[3])
        // Only the canonical encoding of the parsed fields is accepted.
        require(encodeRequest(value) == request) { "طلب الاستعادة غير صحيح" }
        return value
    }

    /**
     * parse runs first, so a malformed request throws instead of yielding a payload.
     */
    fun payload(request: String): ByteArray { parse(request); return ("SMCO-RECOVERY-AUTHORIZATION-1|" + request).toByteArray() }
    /**
     * Any failure inside, whether a require, a decoding error or a signature exception, becomes
     * false through getOrDefault.
     */
    fun verify(code: String, request: String, key: PublicKey = LicenseProtocol.publicKey()): Boolean = runCatching {
        require(code.length in 180..1300)
        val parts = code.trim().split(*charArrayOf())
        require(parts.size == 3 && parts[0] == "SMCO-RS1")
        val data = LicenseProtocol.decode(parts[1])
        // The signed data must equal this request's payload byte for byte, so a code signed for
        // another request fails here.
        require(MessageDigest.isEqual(data, payload(request)))
        Signature.getInstance("").run { initVerify(key); update(data); verify(LicenseProtocol.decode(parts[2])) }
    }.getOrDefault(false)
}
