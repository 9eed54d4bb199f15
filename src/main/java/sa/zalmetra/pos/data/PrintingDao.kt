/*
 * Room data access for the printers, print_routes, print_jobs and reprint_audit tables. The
 * observe queries return Flows that emit again whenever their table changes, and the rest are
 * one-shot suspend calls. REPLACE never removes stale rows, so to replace one printer's routes of
 * a target type, call clearRoutes first and then upsertRoutes.
 */
package sa.zalmetra.pos.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface PrintingDao {
    /**
     * Room stores isEnabled as 1 or 0, so DESC lists enabled printers first; ties sort by role and
     * then by name.
     */
    @Query("SELECT * FROM printers ORDER BY isEnabled DESC, role ASC, name ASC") fun observePrinters(): Flow<List<PrinterEntity>>
    @Query("SELECT * FROM printers WHERE id=:id LIMIT 1") suspend fun findPrinter(id: String): PrinterEntity?
    @Query("SELECT * FROM printers WHERE isEnabled=1 ORDER BY role ASC, name ASC") suspend fun getEnabledPrinters(): List<PrinterEntity>
    /**
     * REPLACE deletes any row with the same id before inserting, so an edit must pass the full
     * printer with every field set.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun upsertPrinter(printer: PrinterEntity)
    /**
     * An unknown printerId matches no rows and changes nothing, without an error.
     */
    @Query("UPDATE printers SET templateId=:templateId WHERE id=:printerId") suspend fun updatePrinterTemplate(printerId: String, templateId: String)
    @Query("DELETE FROM printers WHERE id=:id") suspend fun deletePrinter(id: String)

    @Query("SELECT * FROM print_routes ORDER BY targetType ASC, targetId ASC, printerId ASC") fun observeRoutes(): Flow<List<PrintRouteEntity>>
    @Query("SELECT * FROM print_routes") suspend fun getRoutes(): List<PrintRouteEntity>
    @Query("DELETE FROM print_routes WHERE printerId=:printerId AND targetType=:targetType") suspend fun clearRoutes(printerId: String, targetType: String)
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun upsertRoutes(routes: List<PrintRouteEntity>)

    /**
     * This uses the default ABORT strategy, so a duplicate job id fails the whole call.
     */
    @Insert suspend fun insertJobs(jobs: List<PrintJobEntity>)
    /**
     * error and completedAt are written exactly as given, so passing null clears them.
     */
    @Query("UPDATE print_jobs SET status=:status, lastError=:error, completedAtUtc=:completedAt WHERE id=:id") suspend fun updateJob(id: String, status: String, error: String?, completedAt: Long?)

    /**
     * Counts every audit row for the invoice and returns zero when there are none.
     */
    @Query("SELECT COUNT(*) FROM reprint_audit WHERE invoiceId=:invoiceId") suspend fun reprintCount(invoiceId: String): Int
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun insertReprintAudit(audit: ReprintAuditEntity)
}
