/*
 * Turns the fiscal report into UTF-8 bytes of its toString(2) text, ready for export.
 */
package sa.zalmetra.pos.ui

import kotlin.text.Charsets
import sa.zalmetra.pos.zatca.FiscalIssuance

internal suspend fun fiscalReportBytes(fiscal: FiscalIssuance): ByteArray =
    fiscal.report(1000).toString(2).toByteArray(Charsets.UTF_8)
