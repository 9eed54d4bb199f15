/*
 * Inserts a SalesPaymentEntity as one sales_payments row. createQuery gives a five-column INSERT
 * OR ABORT, so a duplicate id fails with a constraint error, and bind fills the parameters in
 * column order.
 */
package sa.zalmetra.pos.data

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

class SalesPaymentInsertAdapter : EntityInsertAdapter<SalesPaymentEntity>() {
        protected override fun createQuery(): String = "INSERT OR ABORT INTO `sales_payments` (`id`,`invoiceId`,`method`,`amountMinor`,`reference`) VALUES (?,?,?,?,?)"

        protected override fun `bind`(statement: SQLiteStatement, entity: SalesPaymentEntity) {
            statement.bindText(1, entity.id)
            statement.bindText(2, entity.invoiceId)
            statement.bindText(3, entity.method)
            statement.bindLong(4, entity.amountMinor)
            // A null reference is stored as SQL NULL at parameter 5.
            val _tmpreference: String? = entity.reference
            if (_tmpreference == null) {
              statement.bindNull(5)
            } else {
              statement.bindText(5, _tmpreference)
            }
        }
      }
