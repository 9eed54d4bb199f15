/*
 * Writes one SalesInvoiceLineEntity as a row of sales_invoice_lines through Room's insert adapter.
 * createQuery supplies a 19-column INSERT, and bind fills parameters 1 to 19 in the same order as
 * that column list. The nullable fields get explicit NULLs, so every position is always set.
 */
package sa.zalmetra.pos.data

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

class SalesInvoiceLineInsertAdapter : EntityInsertAdapter<SalesInvoiceLineEntity>() {
        /**
         * With OR ABORT, a clashing id or any other constraint failure raises an error for this
         * row rather than overwriting an existing line.
         */
        protected override fun createQuery(): String = "INSERT OR ABORT INTO `sales_invoice_lines` (`id`,`invoiceId`,`productId`,`productName`,`quantityMilli`,`unitPriceMinor`,`unitCostMinor`,`discountMinor`,`taxRateBasisPoints`,`taxMinor`,`lineTotalMinor`,`notes`,`promotionName`,`basePriceMinor`,`selectedOptionsJson`,`productNameEn`,`stockUnitCostMinor`,`fiscalLineId`,`totalCostMinor`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

        protected override fun `bind`(statement: SQLiteStatement, entity: SalesInvoiceLineEntity) {
            statement.bindText(1, entity.id)
            statement.bindText(2, entity.invoiceId)
            statement.bindText(3, entity.productId)
            statement.bindText(4, entity.productName)
            // Quantity, prices, cost, discount and totals are bound as Long exactly as the entity
            // holds them, the tax rate widened from Int. No line arithmetic is computed or checked here.
            statement.bindLong(5, entity.quantityMilli)
            statement.bindLong(6, entity.unitPriceMinor)
            statement.bindLong(7, entity.unitCostMinor)
            statement.bindLong(8, entity.discountMinor)
            statement.bindLong(9, entity.taxRateBasisPoints.toLong())
            statement.bindLong(10, entity.taxMinor)
            statement.bindLong(11, entity.lineTotalMinor)
            // Each nullable field is read once into a local so it can be smart-cast. A null
            // becomes SQL NULL at the same index, which keeps later parameters aligned.
            val _tmpnotes: String? = entity.notes
            if (_tmpnotes == null) {
              statement.bindNull(12)
            } else {
              statement.bindText(12, _tmpnotes)
            }
            val _tmppromotionName: String? = entity.promotionName
            if (_tmppromotionName == null) {
              statement.bindNull(13)
            } else {
              statement.bindText(13, _tmppromotionName)
            }
            // basePriceMinor, stockUnitCostMinor and totalCostMinor are nullable Longs, so a
            // missing amount is stored as NULL, distinct from 0.
            val _tmpbasePriceMinor: Long? = entity.basePriceMinor
            if (_tmpbasePriceMinor == null) {
              statement.bindNull(14)
            } else {
              statement.bindLong(14, _tmpbasePriceMinor)
            }
            // selectedOptionsJson and productNameEn are non-null in the entity, so they are always
            // bound as text.
            statement.bindText(15, entity.selectedOptionsJson)
            statement.bindText(16, entity.productNameEn)
            val _tmpstockUnitCostMinor: Long? = entity.stockUnitCostMinor
            if (_tmpstockUnitCostMinor == null) {
              statement.bindNull(17)
            } else {
              statement.bindLong(17, _tmpstockUnitCostMinor)
            }
            val _tmpfiscalLineId: String? = entity.fiscalLineId
            if (_tmpfiscalLineId == null) {
              statement.bindNull(18)
            } else {
              statement.bindText(18, _tmpfiscalLineId)
            }
            val _tmptotalCostMinor: Long? = entity.totalCostMinor
            if (_tmptotalCostMinor == null) {
              statement.bindNull(19)
            } else {
              statement.bindLong(19, _tmptotalCostMinor)
            }
        }
      }
