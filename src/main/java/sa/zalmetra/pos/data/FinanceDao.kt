/*
 * Room data-access interface for vouchers, financial accounts and account entries: inserts abort
 * on a duplicate key, account saves replace by key, and reads return either one-off lists or Flows
 * that Room re-emits whenever the underlying table changes.
 */
package sa.zalmetra.pos.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface FinanceDao {
    // ── Vouchers ──────────────────────────────────────────────────────────────
    @Insert(onConflict = OnConflictStrategy.ABORT) suspend fun insertVoucher(value: VoucherEntity)
    /**
     * Newest first; this Flow re-emits the full list after any write to vouchers.
     */
    @Query("SELECT * FROM vouchers ORDER BY issuedAtUtc DESC") fun observeVouchers(): Flow<List<VoucherEntity>>
    /**
     * Returns null when no voucher has this id.
     */
    @Query("SELECT * FROM vouchers WHERE id = :id LIMIT 1") suspend fun findVoucher(id: String): VoucherEntity?
    @Query("SELECT * FROM vouchers WHERE shiftId = :shift ORDER BY issuedAtUtc DESC") suspend fun shiftVouchers(shift: String): List<VoucherEntity>
    /**
     * BETWEEN includes both fromUtc and toUtc, whereas fiscalPeriodEntries excludes its upper
     * bound.
     */
    @Query("SELECT * FROM vouchers WHERE issuedAtUtc BETWEEN :fromUtc AND :toUtc") suspend fun getVouchersBetween(fromUtc: Long, toUtc: Long): List<VoucherEntity>

    // ── Accounts ──────────────────────────────────────────────────────────────
    @Query("SELECT * FROM financial_accounts WHERE isActive = 1 ORDER BY accountType, name")
    fun observeAccounts(): Flow<List<FinancialAccountEntity>>
    /**
     * Unlike observeAccounts and firstByType, this also finds inactive accounts.
     */
    @Query("SELECT * FROM financial_accounts WHERE id = :id LIMIT 1") suspend fun findAccount(id: String): FinancialAccountEntity?
    @Query("SELECT * FROM financial_accounts WHERE accountType = :type AND isActive = 1 ORDER BY name LIMIT 1")
    suspend fun firstByType(type: String): FinancialAccountEntity?
    @Update suspend fun updateAccount(value: FinancialAccountEntity)
    /**
     * REPLACE deletes and reinserts any row sharing a primary key, so re-running with the same ids
     * overwrites rather than failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun upsertAccounts(values: List<FinancialAccountEntity>)
    /**
     * Counts inactive accounts too, so zero means the table is completely empty.
     */
    @Query("SELECT COUNT(*) FROM financial_accounts") suspend fun accountCount(): Int

    // ── Entries ───────────────────────────────────────────────────────────────
    @Insert(onConflict = OnConflictStrategy.ABORT) suspend fun insertEntry(value: AccountEntryEntity)

    // Get all entries for a fiscal period
    @Query("SELECT * FROM account_entries WHERE createdAtUtc >= :from AND createdAtUtc < :until ORDER BY createdAtUtc ASC")
    suspend fun fiscalPeriodEntries(from: Long, until: Long): List<AccountEntryEntity>

    // Get entries linked to a sale invoice
    @Query("SELECT * FROM account_entries WHERE referenceType = 'SALE_INVOICE' AND referenceId = :id")
    suspend fun referenceEntries(id: String): List<AccountEntryEntity>
}
