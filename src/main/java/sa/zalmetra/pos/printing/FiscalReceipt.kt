/*
 * Holds one fiscal receipt as immutable values: Long amounts and issue time, optional references
 * defaulting to null, address defaulting to empty.
 */
package sa.zalmetra.pos.printing

data class FiscalReceipt(
    val credit: Boolean, val documentNumber: String,
    val sellerName: String, val vatNumber: String,
    val netMinor: Long, val taxMinor: Long,
    val totalMinor: Long, val roundingMinor: Long,
    val payableMinor: Long, val issuedAtUtc: Long,
    val qr: String, val simulation: Boolean,
    val originalNumber: String? = null,
    val reason: String? = null, val replaces: String? = null,
    val sellerAddress: String = "",
)
