/*
 * Builds the time window for the audit and passes it, with the date basis, to the supplied loader,
 * which returns the pack.
 */
package sa.zalmetra.pos.ui

import java.time.LocalDate
import java.time.ZoneId

import sa.zalmetra.pos.data.SupplierDateBasis
import sa.zalmetra.pos.reporting.TaxAuditPack

// Converts the inclusive day range to a half-open epoch-millisecond pair in the
// given zone, then loads the report for the requested date basis.
internal suspend fun loadTaxAuditPack(
    load: suspend (Long, Long, SupplierDateBasis) -> TaxAuditPack,
    start: LocalDate,
    zone: ZoneId,
    end: LocalDate,
    requested: Triple<String, String, SupplierDateBasis>
): TaxAuditPack {
    // Example: when start and end are the same day, the window runs from that day's midnight to
    // the next midnight, which can be 23 or 25 hours across a daylight-saving change.
    return load(
        start.atStartOfDay(zone).toInstant().toEpochMilli(),
        end.plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli(),
        requested.third
    )
}
