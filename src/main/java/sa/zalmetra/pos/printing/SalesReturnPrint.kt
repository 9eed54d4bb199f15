/*
 * Builds the printable view of one sales return inside a single Room transaction, so the return,
 * its invoice, its lines and its refunds are read together. Return lines are reshaped into
 * invoice-line rows with unit price, rate and notes taken from each line's stored JSON snapshot.
 * Refunds tied to this return, plus any debt reduction, become payment rows.
 */
package sa.zalmetra.pos.printing

import androidx.room.withTransaction
import org.json.JSONObject
import sa.zalmetra.pos.data.AppDatabase
import sa.zalmetra.pos.data.PurchaseReturnMath
import sa.zalmetra.pos.data.SalesInvoiceEntity
import sa.zalmetra.pos.data.SalesInvoiceLineEntity
import sa.zalmetra.pos.data.SalesPaymentEntity
import sa.zalmetra.pos.data.SalesReturnEntity
import sa.zalmetra.pos.data.reportFact

/** The data needed to print a sales return. */
data class SalesReturnPrint(
    val record: SalesReturnEntity,
    val original: SalesInvoiceEntity,
    val invoice: SalesInvoiceEntity,
    val lines: List<SalesInvoiceLineEntity>,
    val payments: List<SalesPaymentEntity>,
)

suspend fun salesReturnPrint(db: AppDatabase, id: String): SalesReturnPrint =
    db.withTransaction {
        val ret = requireNotNull(db.salesReturns().find(id)) { "المرتجع غير موجود" }
        val inv = requireNotNull(db.salesDao().findInvoice(ret.invoiceId))
        val lines = db.salesReturns().lines(id).map {
            val s = JSONObject(it.snapshotJson)
            SalesInvoiceLineEntity(
                it.id, id, it.productId, it.nameAr, it.quantityMilli, s.getLong("unitGross"), 0, 0,
                s.getInt("rate"), it.taxMinor, it.grossMinor, s.optString("notes").takeIf { v -> v.isNotBlank() && v != "null" }, productNameEn = it.nameEn
            )
        }
        // Only refunds recorded against this return are kept; other refunds on the same invoice
        // are ignored.
        val returned = db.salesReturns().invoicePayments(inv.id).filter { it.returnId == id }
        val payments = returned.map { SalesPaymentEntity(it.id, id, it.method, it.amountMinor) } +
            if (ret.debtReductionMinor > 0) listOf(SalesPaymentEntity("$id:DUE", id, "CREDIT", ret.debtReductionMinor)) else emptyList()
        // Throws IllegalArgumentException unless the summed line totals and taxes exactly match
        // the return header.
        require(PurchaseReturnMath.sum(lines.map { it.lineTotalMinor }) == ret.grossMinor && PurchaseReturnMath.sum(lines.map { it.taxMinor }) == ret.taxMinor)
        // The fact total is gross including tax, with the tax shown; for example, gross 11500 with tax 1500
        // gives total 11500 and tax 1500.
        SalesReturnPrint(ret, inv, ret.reportFact(inv).copy(invoiceNumber = ret.number, invoiceDateUtc = ret.returnedAtUtc, grandTotalMinor = ret.grossMinor, taxTotalMinor = ret.taxMinor), lines, payments)
    }
