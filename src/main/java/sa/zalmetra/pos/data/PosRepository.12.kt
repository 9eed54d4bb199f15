/*
 * Posts a signed amount to a financial account by saving a copy with the new balance, then
 * inserting a ledger entry that records the amount and both balances.
 */
package sa.zalmetra.pos.data

import java.util.UUID

class PosRepository(private val database: AppDatabase) {

    // Moves the account balance by the given amount (overflow-checked) and records a ledger entry
    // holding the balance before and after the change.
    private suspend fun postAccount(
        account: FinancialAccountEntity,
        amount: Long,
        type: String,
        referenceId: String,
        description: String
    ) {
        // On Long overflow, addExact throws ArithmeticException before anything is written;
        // otherwise, for example, balance 5000 plus amount -1200 gives 3800.
        val newBalance = Math.addExact(account.balanceMinor, amount)
        database.financeDao().updateAccount(account.copy(balanceMinor = newBalance))
        // Every entry gets sourceType SALE, whatever type is passed.
        database.financeDao().insertEntry(
            AccountEntryEntity(
                id = UUID.randomUUID().toString(),
                accountId = account.id,
                direction = type,
                amountMinor = amount,
                balanceBeforeMinor = account.balanceMinor,
                balanceAfterMinor = newBalance,
                sourceType = "SALE",
                sourceId = referenceId,
                memo = description
            )
        )
    }
}
