/*
 * Renews the certificate from a char array and returns confirmation text.
 */
package sa.zalmetra.pos.ui

import sa.zalmetra.pos.zatca.FiscalIssuance
import sa.zalmetra.shared.tr

internal suspend fun renewCertificateAndClear(issuance: FiscalIssuance, chars: CharArray): String {
    try {
        issuance.renewCertificate(chars)
        return tr("اكتمل تجديد شهادة المحاكاة؛ الوحدة وتسلسل الفواتير محفوظان")
    } finally {
        // Zeroes the chars whether renewal succeeds or throws.
        chars.fill('\u0000')
    }
}
