/*
 * Maps a SalesInvoiceEntity onto one row of the sales_invoices table for Room. Room's base adapter
 * prepares the SQL returned by createQuery, then calls bind for each entity to fill the 28
 * positional parameters before running the insert. Parameter numbers follow the column list in the
 * query, so the query string and the bind calls must always be changed together.
 */
package sa.zalmetra.pos.data

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

class SalesInvoiceInsertAdapter : EntityInsertAdapter<SalesInvoiceEntity>() {
        /**
         * INSERT OR ABORT makes a duplicate id, or any other constraint violation, fail this
         * statement with an error instead of replacing or skipping the existing row. The column
         * list names 28 columns and VALUES has 28 placeholders, so adding a column also means
         * adding a placeholder and a matching bind call.
         */
        protected override fun createQuery(): String = "INSERT OR ABORT INTO `sales_invoices` (`id`,`invoiceNumber`,`invoiceDateUtc`,`customerId`,`customerName`,`shiftId`,`status`,`orderType`,`diningLabel`,`sourceOrderId`,`subtotalMinor`,`discountTotalMinor`,`taxTotalMinor`,`grandTotalMinor`,`paidTotalMinor`,`dueTotalMinor`,`loyaltyEarnedMinor`,`loyaltyEarnedPoints`,`loyaltyRedeemedPoints`,`shiftOrderNumber`,`loyaltyProgressJson`,`loyaltyRedeemedMinor`,`refundedAtUtc`,`refundedShiftId`,`notes`,`createdByUserId`,`fiscalMode`,`serviceLabel`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

        /**
         * Parameter indices are 1-based: id is parameter 1 and serviceLabel is parameter 28.
         */
        protected override fun `bind`(statement: SQLiteStatement, entity: SalesInvoiceEntity) {
            statement.bindText(1, entity.id)
            statement.bindText(2, entity.invoiceNumber)
            statement.bindLong(3, entity.invoiceDateUtc)
            // Copying the nullable property into a local val lets Kotlin smart-cast it to String
            // for bindText. A null is bound as SQL NULL rather than skipped, so every later
            // parameter keeps its position.
            val _tmpcustomerId: String? = entity.customerId
            if (_tmpcustomerId == null) {
              statement.bindNull(4)
            } else {
              statement.bindText(4, _tmpcustomerId)
            }
            val _tmpcustomerName: String? = entity.customerName
            if (_tmpcustomerName == null) {
              statement.bindNull(5)
            } else {
              statement.bindText(5, _tmpcustomerName)
            }
            val _tmpshiftId: String? = entity.shiftId
            if (_tmpshiftId == null) {
              statement.bindNull(6)
            } else {
              statement.bindText(6, _tmpshiftId)
            }
            statement.bindText(7, entity.status)
            statement.bindText(8, entity.orderType)
            statement.bindText(9, entity.diningLabel)
            val _tmpsourceOrderId: String? = entity.sourceOrderId
            if (_tmpsourceOrderId == null) {
              statement.bindNull(10)
            } else {
              statement.bindText(10, _tmpsourceOrderId)
            }
            // Totals, loyalty values and shiftOrderNumber are bound as 64-bit integers taken
            // straight from the entity. Nothing is converted, rounded or checked here.
            statement.bindLong(11, entity.subtotalMinor)
            statement.bindLong(12, entity.discountTotalMinor)
            statement.bindLong(13, entity.taxTotalMinor)
            statement.bindLong(14, entity.grandTotalMinor)
            statement.bindLong(15, entity.paidTotalMinor)
            statement.bindLong(16, entity.dueTotalMinor)
            statement.bindLong(17, entity.loyaltyEarnedMinor)
            statement.bindLong(18, entity.loyaltyEarnedPoints)
            statement.bindLong(19, entity.loyaltyRedeemedPoints)
            statement.bindLong(20, entity.shiftOrderNumber)
            statement.bindText(21, entity.loyaltyProgressJson)
            statement.bindLong(22, entity.loyaltyRedeemedMinor)
            // A null refundedAtUtc is stored as NULL, not 0, so a missing value stays distinct
            // from zero.
            val _tmprefundedAtUtc: Long? = entity.refundedAtUtc
            if (_tmprefundedAtUtc == null) {
              statement.bindNull(23)
            } else {
              statement.bindLong(23, _tmprefundedAtUtc)
            }
            val _tmprefundedShiftId: String? = entity.refundedShiftId
            if (_tmprefundedShiftId == null) {
              statement.bindNull(24)
            } else {
              statement.bindText(24, _tmprefundedShiftId)
            }
            val _tmpnotes: String? = entity.notes
            if (_tmpnotes == null) {
              statement.bindNull(25)
            } else {
              statement.bindText(25, _tmpnotes)
            }
            statement.bindText(26, entity.createdByUserId)
            statement.bindText(27, entity.fiscalMode)
            statement.bindText(28, entity.serviceLabel)
        }
      }
