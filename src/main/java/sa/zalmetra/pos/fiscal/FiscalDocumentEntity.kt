/*
 * Holds one fiscal document as a flat, immutable record: amounts are whole Long values, while
 * seller, buyer, phase-two and tax-breakdown details are kept as JSON text.
 */
package sa.zalmetra.pos.fiscal

import sa.zalmetra.pos.data.FiscalMode

/**
 * The mode and lifecycle defaults store an enum constant's name as text, so renaming that constant
 * changes the default that gets written. originalId is the only nullable field.
 */
data class FiscalDocumentEntity(
    val id: String,
    val operationKey: String,
    val requestHash: String,
    val number: Long,
    val kind: String,
    val subtype: String,
    val originalId: String?,
    val unitId: String,
    val issuedAtUtc: Long,
    val supplyDate: String,
    val sellerJson: String,
    val buyerJson: String,
    val netMinor: Long,
    val taxMinor: Long,
    val totalMinor: Long,
    val roundingMinor: Long,
    val payableMinor: Long,
    val reason: String,
    val createdBy: String,
    val shiftId: String,
    val currency: String = "SAR",
    val taxCurrency: String = "SAR",
    val calculationVersion: String = "SMCO-FISCAL-1",
    val snapshotVersion: Int = 1,
    val mode: String = FiscalMode.PHASE_ONE.name,
    val lifecycle: String = FiscalLifecycle.DEVELOPMENT_ONLY.name,
    val phaseTwoJson: String = "{}",
    val taxBreakdownJson: String = "[]",
)
