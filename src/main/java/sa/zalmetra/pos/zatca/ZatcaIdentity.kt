/*
 * Holds a version, a VAT number and a certificate together with private credentials, which leave
 * the object only through authorization.
 */
package sa.zalmetra.pos.zatca

import java.security.cert.X509Certificate
import java.util.Base64

class ZatcaIdentity(
    val version: String,
    val vat: String,
    val certificate: X509Certificate,
    private val token: String,
    private val secret: String,
) {
    /**
     * Joins token and secret with a colon, encodes the result as UTF-8 and then Base64, and
     * prefixes it with the HTTP Basic scheme.
     */
    fun authorization(): String =
        "Basic ${Base64.getEncoder().encodeToString("$token:$secret".toByteArray(Charsets.UTF_8))}"

    // Keeps the token and secret out of logs.
    override fun toString() = "ZatcaIdentity(version=$version, credentials=redacted)"
}
