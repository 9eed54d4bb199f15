/*
 * Per-day tally of fiscal documents by state with payable minor-unit totals, reconciled only when
 * all issued documents are reported and no gaps exist.
 */
package sa.zalmetra.pos.fiscal

import java.time.LocalDate

data class FiscalDayReconciliation(
    val day: LocalDate,
    val issued: Int,
    val reported: Int,
    val pending: Int,
    val rejected: Int,
    val unknown: Int,
    val invoicesPayableMinor: Long,
    val creditsPayableMinor: Long,
    val gaps: List<String> = emptyList(),
) { val reconciled: Boolean get() = issued == reported && gaps.isEmpty() }
