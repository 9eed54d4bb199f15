/*
 * Room access to single-row settings tables for closing report, tax, company profile and loyalty.
 * Each is read at id=1, either as a Flow that re-emits when its table changes or once through a
 * suspend call, and written by insert.
 */
package sa.zalmetra.pos.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface SettingsDao {
    /**
     * Emits null until a row with id 1 exists; every query here targets only that row, so rows
     * with other ids are never read.
     */
    @Query("SELECT * FROM closing_report_config WHERE id=1")
    fun observeClosingReportConfig(): Flow<ClosingReportConfigEntity?>

    @Query("SELECT * FROM closing_report_config WHERE id=1")
    suspend fun getClosingReportConfig(): ClosingReportConfigEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertClosingReportConfig(value: ClosingReportConfigEntity)

    @Query("SELECT * FROM tax_config WHERE id=1")
    fun observeTaxConfig(): Flow<TaxConfigEntity?>

    @Query("SELECT * FROM tax_config WHERE id=1")
    suspend fun getTaxConfig(): TaxConfigEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertTaxConfig(value: TaxConfigEntity)

    @Query("SELECT * FROM company_profile WHERE id=1")
    fun observeCompanyProfile(): Flow<CompanyProfileEntity?>

    @Query("SELECT * FROM company_profile WHERE id=1")
    suspend fun getCompanyProfile(): CompanyProfileEntity?

    @Query("SELECT * FROM loyalty_config WHERE id=1")
    fun observeLoyaltyConfig(): Flow<LoyaltyConfigEntity?>

    @Query("SELECT * FROM loyalty_config WHERE id=1")
    suspend fun getLoyaltyConfig(): LoyaltyConfigEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertLoyaltyConfig(value: LoyaltyConfigEntity)

    /**
     * ABORT makes the insert throw on a key conflict rather than
     * overwrite, unlike the REPLACE inserts used for closing report, tax and loyalty.
     */
    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun upsertCompanyProfile(value: CompanyProfileEntity)

    @Update
    suspend fun updateCompanyProfile(value: CompanyProfileEntity)
}
