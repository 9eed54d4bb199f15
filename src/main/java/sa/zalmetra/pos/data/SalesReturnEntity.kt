/*
 * Holds one sales return as an immutable value, linking it to an invoice, shift and user, with
 * money amounts as Long minor units beside point and unit counts.
 */
package sa.zalmetra.pos.data

/**
 * Equality, hashing and copy use every field; fiscalDocumentId may be null, and
 * allQuantitiesReturned is false unless the caller sets it.
 */
data class SalesReturnEntity(
    val id: String,
    val number: String,
    val invoiceId: String,
    val returnedAtUtc: Long,
    val shiftId: String,
    val userId: String,
    val netMinor: Long,
    val taxMinor: Long,
    val grossMinor: Long,
    val roundingMinor: Long,
    val costMinor: Long,
    val discountMinor: Long,
    val debtReductionMinor: Long,
    val retainedPriceMinor: Long,
    val restoredPoints: Long,
    val reversedUnits: Long,
    val reversedPoints: Long,
    val reason: String,
    val fingerprint: String,
    val fiscalDocumentId: String?,
    val allQuantitiesReturned: Boolean = false,
)
