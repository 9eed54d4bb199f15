/*
 * Room access to sales invoices, their lines and payments, and the sales returns read beside them
 * for reports, follow-up pages and shift settlement. SalesDao_Impl runs each statement.
 */
package sa.zalmetra.pos.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import kotlinx.coroutines.flow.Flow
import sa.zalmetra.pos.domain.ProductSalesRow
import sa.zalmetra.pos.fiscal.ShiftSettlementTotal
import sa.zalmetra.pos.reporting.SalesReportLine

@Dao
interface SalesDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertInvoice(invoice: SalesInvoiceEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertLines(lines: List<SalesInvoiceLineEntity>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertPayments(payments: List<SalesPaymentEntity>)

    /**
     * Invoices made or refunded in the period (both bounds inclusive), read in one transaction.
     */
    @Transaction
    suspend fun getInvoicesBetween(fromUtc: Long, toUtc: Long): List<SalesInvoiceEntity> =
        getInvoicesBetweenRaw(fromUtc, toUtc)

    @Query("SELECT invoiceId,productId,MAX(productName) AS productName,SUM(quantityMilli) AS quantityMilli,SUM(revenueMinor) AS revenueMinor FROM (SELECT l.invoiceId,l.productId,l.productName,l.quantityMilli,l.lineTotalMinor AS revenueMinor FROM sales_invoice_lines l JOIN sales_invoices i ON i.id=l.invoiceId WHERE i.status='COMPLETED' UNION ALL SELECT r.invoiceId,l.productId,l.nameAr AS productName,-l.quantityMilli AS quantityMilli,-l.grossMinor AS revenueMinor FROM sales_return_lines l JOIN sales_returns r ON r.id=l.returnId) GROUP BY invoiceId,productId")
    fun observeProductSales(): Flow<List<ProductSalesRow>>

    @Query("SELECT COALESCE((SELECT SUM(l.lineTotalMinor-l.taxMinor) FROM sales_invoice_lines l JOIN sales_invoices i ON i.id=l.invoiceId WHERE i.status='COMPLETED'),0)-COALESCE((SELECT SUM(COALESCE((SELECT SUM(f.costMinor) FROM fiscal_lines f WHERE f.documentId=i.id),(SELECT SUM(COALESCE(l.totalCostMinor,l.unitCostMinor*l.quantityMilli/1000)) FROM sales_invoice_lines l WHERE l.invoiceId=i.id),0)) FROM sales_invoices i WHERE i.status='COMPLETED'),0)-COALESCE((SELECT SUM(grossMinor-taxMinor-costMinor) FROM sales_returns),0)")
    fun observeGrossProfitMinor(): Flow<Long>

    @Query("SELECT invoiceId,productId,MAX(productName) AS productName,SUM(quantityMilli) AS quantityMilli,SUM(revenueMinor) AS revenueMinor,SUM(costMinor) AS costMinor FROM (SELECT l.invoiceId,l.productId,MAX(l.productName) AS productName,SUM(l.quantityMilli) AS quantityMilli,SUM(l.lineTotalMinor) AS revenueMinor,COALESCE((SELECT SUM(f.costMinor) FROM fiscal_lines f WHERE f.documentId=l.invoiceId AND f.productId=l.productId),SUM(COALESCE(l.totalCostMinor,l.unitCostMinor*l.quantityMilli/1000))) AS costMinor FROM sales_invoice_lines l WHERE l.invoiceId IN (:ids) GROUP BY l.invoiceId,l.productId UNION ALL SELECT returnId AS invoiceId,productId,nameAr AS productName,quantityMilli,grossMinor AS revenueMinor,costMinor FROM sales_return_lines WHERE returnId IN (:ids)) GROUP BY invoiceId,productId")
    suspend fun getSalesReportLines(ids: List<String>): List<SalesReportLine>

    @Query("SELECT * FROM sales_invoices ORDER BY invoiceDateUtc DESC LIMIT :limit")
    fun observeRecentInvoices(limit: Int = 100): Flow<List<SalesInvoiceEntity>>

    @Query("SELECT * FROM sales_invoices WHERE invoiceDateUtc BETWEEN :fromUtc AND :toUtc OR refundedAtUtc BETWEEN :fromUtc AND :toUtc ORDER BY invoiceDateUtc")
    suspend fun getInvoicesBetweenRaw(fromUtc: Long, toUtc: Long): List<SalesInvoiceEntity>

    @Query("SELECT * FROM sales_invoices WHERE ((invoiceDateUtc>=:fromUtc AND invoiceDateUtc<:endUtc) OR (refundedAtUtc>=:fromUtc AND refundedAtUtc<:endUtc)) AND (invoiceDateUtc>:afterUtc OR (invoiceDateUtc=:afterUtc AND id>:afterId)) ORDER BY invoiceDateUtc,id LIMIT :pageSize")
    suspend fun followupInvoicePage(fromUtc: Long, endUtc: Long, afterUtc: Long, afterId: String, pageSize: Int): List<SalesInvoiceEntity>

    @Query("SELECT * FROM sales_returns WHERE returnedAtUtc>=:fromUtc AND returnedAtUtc<:endUtc AND (returnedAtUtc>:afterUtc OR (returnedAtUtc=:afterUtc AND id>:afterId)) ORDER BY returnedAtUtc,id LIMIT :pageSize")
    suspend fun followupReturnPage(fromUtc: Long, endUtc: Long, afterUtc: Long, afterId: String, pageSize: Int): List<SalesReturnEntity>

    @Query("SELECT * FROM sales_invoices WHERE id IN (:ids)")
    suspend fun followupOriginals(ids: List<String>): List<SalesInvoiceEntity>

    @Query("SELECT * FROM sales_returns WHERE returnedAtUtc BETWEEN :fromUtc AND :toUtc ORDER BY returnedAtUtc,id")
    suspend fun getReturnsBetween(fromUtc: Long, toUtc: Long): List<SalesReturnEntity>

    @Query("SELECT * FROM sales_invoices WHERE sourceOrderId = :orderId LIMIT 1")
    suspend fun findBySourceOrder(orderId: String): SalesInvoiceEntity?

    @Query("SELECT * FROM sales_invoices WHERE id = :id LIMIT 1")
    suspend fun findInvoice(id: String): SalesInvoiceEntity?

    @Query("SELECT * FROM sales_invoice_lines WHERE invoiceId = :invoiceId ORDER BY id")
    suspend fun findLines(invoiceId: String): List<SalesInvoiceLineEntity>

    @Query("SELECT * FROM sales_payments WHERE invoiceId = :invoiceId ORDER BY id")
    suspend fun findPayments(invoiceId: String): List<SalesPaymentEntity>

    @Query("SELECT method,SUM(amountMinor) AS amountMinor FROM (SELECT p.method AS method,(CASE WHEN i.shiftId=:shift THEN p.amountMinor ELSE 0 END)-(CASE WHEN i.refundedShiftId=:shift THEN p.amountMinor ELSE 0 END) AS amountMinor FROM sales_payments p JOIN sales_invoices i ON i.id=p.invoiceId WHERE i.fiscalMode='NORMAL' AND (i.shiftId=:shift OR i.refundedShiftId=:shift) UNION ALL SELECT p.method,-p.amountMinor AS amountMinor FROM sales_return_payments p JOIN sales_returns r ON r.id=p.returnId JOIN sales_invoices i ON i.id=r.invoiceId WHERE i.fiscalMode='NORMAL' AND r.shiftId=:shift) GROUP BY method")
    suspend fun ordinaryShiftSettlements(shift: String): List<ShiftSettlementTotal>

    @Query("SELECT COUNT(*) FROM sales_invoices")
    suspend fun invoiceCount(): Int

    @Query("UPDATE sales_invoices SET status = :status, refundedAtUtc = :refundedAtUtc, refundedShiftId = :refundedShiftId WHERE id = :id")
    suspend fun updateStatus(id: String, status: String, refundedAtUtc: Long?, refundedShiftId: String?)

    /**
     * Moves an invoice out of NORMAL once; returns 1 when it did, 0 when it was already marked.
     */
    @Query("UPDATE sales_invoices SET fiscalMode = :mode WHERE id = :id AND fiscalMode = 'NORMAL'")
    suspend fun markFiscal(id: String, mode: String): Int
}
