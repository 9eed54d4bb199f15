/*
 * Splits an invoice-level discount across lines by passing each line's gross to
 * FiscalMath.allocate. Each share then replaces that line's own discountMinor.
 */
package sa.zalmetra.pos.domain

import sa.zalmetra.pos.fiscal.FiscalMath

object InvoiceDiscount {
    fun distribute(items: List<CartItem>, amountMinor: Long): List<CartItem> {
        require(items.isNotEmpty() && items.none { it.complimentary && amountMinor > 0 })
        return items.zip(FiscalMath.allocate(amountMinor, items.map { it.calculation.gross.minor })) { item, discount ->
            item.copy(discountMinor = discount)
        }
    }
}
