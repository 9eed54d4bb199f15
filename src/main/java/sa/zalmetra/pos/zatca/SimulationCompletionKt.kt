/*
 * Wraps DER certificate bytes as PEM text: Base64 split into 64-character lines between
 * certificate markers.
 */
package sa.zalmetra.pos.zatca

import java.util.Base64

internal fun pem(der: ByteArray): String {
    val base = Base64.getEncoder().encodeToString(der)
    return "-----BEGIN CERTIFICATE-----\n" + base.chunked(64).joinToString("\n") + "\n-----END CERTIFICATE-----\n"
}
