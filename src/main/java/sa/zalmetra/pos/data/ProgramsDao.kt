/*
 * Gives Room access to promotions, loyalty entries, number sequences and the trial ledger. Flow
 * queries emit again whenever their table changes, while the suspend calls read or write once.
 */
package sa.zalmetra.pos.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface ProgramsDao {
    /**
     * Rows with the highest priority come first, and rows with equal priority are sorted by name.
     */
    @Query("SELECT * FROM promotions ORDER BY priority DESC, name ASC") fun observePromotions(): Flow<List<PromotionEntity>>
    /**
     * REPLACE overwrites any row with the same primary key, so this call both creates and edits a
     * promotion.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun savePromotion(value: PromotionEntity)
    @Query("UPDATE promotions SET isEnabled = :enabled WHERE id = :id") suspend fun enablePromotion(id: String, enabled: Boolean)
    @Query("DELETE FROM promotions WHERE id = :id") suspend fun deletePromotion(id: String)
    /**
     * SQLite stores Boolean values as 0 or 1, so enabled rows are matched by comparing with 1.
     */
    @Query("SELECT * FROM promotions WHERE isEnabled = 1") suspend fun enabledPromotions(): List<PromotionEntity>
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun insertEntry(entry: LoyaltyEntryEntity)
    @Query("SELECT * FROM loyalty_entries WHERE customerId = :customer AND programId = :program ORDER BY createdAtUtc DESC") suspend fun entries(customer: String, program: String): List<LoyaltyEntryEntity>
    @Query("SELECT * FROM loyalty_entries ORDER BY createdAtUtc DESC") fun observeEntries(): Flow<List<LoyaltyEntryEntity>>
    /**
     * Returns null when the invoice has no Earn entry; if there are several, LIMIT 1 without ORDER
     * BY returns any one of them.
     */
    @Query("SELECT * FROM loyalty_entries WHERE invoiceId = :invoice AND entryType = 'Earn' LIMIT 1") suspend fun earning(invoice: String): LoyaltyEntryEntity?
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun saveSequence(value: NumberSequenceEntity)
    /**
     * Returns null when no sequence row exists for that id.
     */
    @Query("SELECT lastNumber FROM number_sequences WHERE id = :id") suspend fun lastNumber(id: String): Long?
    @Query("SELECT COALESCE(SUM(amountMinor),0) FROM trial_ledger") fun observeTrialIssued(): Flow<Long>
}
