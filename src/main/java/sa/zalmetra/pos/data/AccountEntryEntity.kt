/*
 * Records one account movement in minor units with the balance before and after it; entryDateUtc
 * defaults to the epoch milliseconds at creation.
 */
package sa.zalmetra.pos.data

data class AccountEntryEntity(
    val id: String,
    val accountId: String,
    val type: String,
    val amountMinor: Long,
    val balanceBeforeMinor: Long,
    val balanceAfterMinor: Long,
    val referenceType: String,
    val referenceId: String,
    val description: String? = null,
    val entryDateUtc: Long = System.currentTimeMillis(),
)
