/*
 * Parses X.509 certificates from text through a single Bouncy Castle provider instance that is
 * also exposed to other code as provider.
 */
package sa.zalmetra.pos.zatca

import java.io.ByteArrayInputStream
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.util.Base64
import org.bouncycastle.jce.provider.BouncyCastleProvider

object ZatcaCrypto {
    /**
     * It is created once with the object and passed to CertificateFactory directly, so it does not
     * depend on Security provider registration.
     */
    val provider = BouncyCastleProvider()

    // Accepts PEM or bare Base64 text: armour lines and whitespace are stripped before decoding.
    fun certificate(text: String): X509Certificate {
        // The regex drops BEGIN/END armour lines and all whitespace. Text that is not valid Base64
        // throws IllegalArgumentException before parsing starts.
        val body = text.replace(Regex("-----[^-]+-----|\\s"), "")
        return CertificateFactory.getInstance("X.509", provider)
            .generateCertificate(ByteArrayInputStream(Base64.getDecoder().decode(body))) as X509Certificate
    }
}
