/*
 * Turns document states into one reconciliation summary per local calendar day, newest first. Rows
 * are bucketed by the date of their issue instant. Each bucket's state keys come from
 * FiscalVatReport.stateKey and are tallied into counts. Payable amounts are summed through
 * FiscalMath.sum, split into credit and non-credit kinds.
 */
package sa.zalmetra.pos.fiscal

/** Daily fiscal reconciliation: issued totals, by state. */
object FiscalReconciliation {

    /**
     * Groups by the day of issuedAtUtc in `zone`. Days that appear only in `gaps` are included,
     * and each day's result carries its entries from `gaps`.
     */
    fun daily(
        rows: List<FiscalDocumentState>,
        zone: java.time.ZoneId = java.time.ZoneId.systemDefault(),
        gaps: Map<java.time.LocalDate, List<String>> = emptyMap(),
    ): List<FiscalDayReconciliation> {
        // Only Phase 2 documents are reconciled.
        val phaseTwo = rows.filter { it.mode == "PHASE_TWO" }
        val byDay = LinkedHashMap<java.time.LocalDate, MutableList<FiscalDocumentState>>()
        for (r in phaseTwo) {
            // The date depends on `zone`: an instant shortly after midnight UTC falls on the
            // previous local day in any zone west of UTC.
            val day = java.time.Instant.ofEpochMilli(r.issuedAtUtc).atZone(zone).toLocalDate()
            byDay.getOrPut(day) { mutableListOf() }.add(r)
        }
        // Both key sets are merged, deduplicated and sorted newest first. A day present only in
        // `gaps` gets an empty row list, so all its counts are 0.
        val days = (byDay.keys + gaps.keys).distinct().sortedDescending()

        return days.map { day ->
            val rs = byDay[day].orEmpty()
            val states = rs.map { FiscalVatReport.stateKey(it) }
            // Count each state group; rejected and unknown rows are counted separately.
            FiscalDayReconciliation(
                day = day,
                issued = rs.size,
                reported = states.count { it == "REPORTED" || it == "CLEARED" },
                pending = states.count { it == "UNSIGNED" || it == "WAITING" || it == "SENDING" },
                rejected = states.count { it == "REJECTED" },
                unknown = states.count { it == "UNKNOWN" },
                invoicesPayableMinor = FiscalMath.sum(rs.filter { it.kind != "CREDIT" }.map { it.payableMinor }),
                creditsPayableMinor = FiscalMath.sum(rs.filter { it.kind == "CREDIT" }.map { it.payableMinor }),
                gaps = gaps[day].orEmpty(),
            )
        }
    }
}
