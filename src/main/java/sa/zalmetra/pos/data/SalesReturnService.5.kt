/*
 * Settles the customer side of a sales return inside AppDatabase: it checks the debt reduction,
 * takes back loyalty units earned on the invoice, gives back points redeemed on it, and saves the
 * customer's new balances. Unit and point targets are computed for the invoice as a whole, and
 * only the difference from earlier returns is written as new ledger entries. All arithmetic uses
 * exact or BigDecimal operations, so an overflow throws instead of wrapping.
 */
package sa.zalmetra.pos.data

import java.math.BigDecimal
import java.math.RoundingMode
import java.util.UUID

class SalesReturnService(private val db: AppDatabase) {
    // Applies a sales return to the customer: checks the debt reduction, reverses the loyalty earnings,
    // restores redeemed points and updates the customer's balances.
    // Returns (restored points, reversed units, adjusted points).
    private suspend fun applyCustomer(source: ReturnableSale, quote: ReturnAmountQuote, settlement: ReturnSettlement, creditId: String, creditNumber: String): Triple<Long, Long, Long> {
        // An invoice with no customer id, or with the id "cash-customer", is treated as having no
        // customer.
        val customer = source.invoice.customerId?.takeIf { it != "cash-customer" }?.let { db.partnerDao().findCustomer(it) }
        if (customer == null) {
            // Without a customer there is no debt to reduce, so any debt reduction fails here and
            // no loyalty changes are made.
            require(settlement.debtReductionMinor == 0L)
            return Triple(0L, 0L, 0L)
        }
        // The debt reduction can never be larger than the customer's balance, so the stored
        // balance never goes below zero.
        require(customer.currentBalanceMinor >= settlement.debtReductionMinor) { "رصيد العميل لا يطابق المستحق" }
        val earning = db.programsDao().earning(source.invoice.id)
        var pointsToRemove = 0L
        var points = 0L
        var restored = 0L
        if (earning != null && earning.units > 0) {
            val sourceLoyalty = sum(source.sources.filter { it.collectionKey == null }.map { it.paidMinor })
            val paid = Math.addExact(sum(source.previousPayments.filter { it.collectionKey == null }.map { it.amountMinor }), sum(settlement.allocations.filter { it.source.collectionKey == null }.map { it.amountMinor }))
            // Earned units scale with the share of loyalty-eligible payment covered by earlier and
            // current allocations, rounded down. Example: 100 units, paid 3000 of 10000 gives 30.
            val finalUnits = if (sourceLoyalty == 0L) 0L else BigDecimal.valueOf(earning.units).multiply(BigDecimal.valueOf(paid)).divide(BigDecimal.valueOf(sourceLoyalty), 0, RoundingMode.DOWN).longValueExact()
            // Units already reversed by earlier returns are subtracted, so this return only takes
            // away the rest.
            pointsToRemove = Math.subtractExact(finalUnits, sum(source.previous.map { it.reversedUnits }))
            require(pointsToRemove >= 0)
            if (pointsToRemove > 0) {
                val active = db.programsDao().entries(customer.id, earning.programId)
                val remainingAfter = Math.subtractExact(sum(active.map { it.units }), pointsToRemove).coerceAtLeast(0)
                // Example: remaining 250, threshold 100, reward 5 gives a target of 10; with 15
                // current EARN/ADJUST points, the adjustment is -5.
                val targetAward = Math.multiplyExact(remainingAfter / earning.threshold, earning.reward)
                val current = sum(active.filter { it.type in setOf("EARN", "ADJUST") }.map { it.points })
                points = Math.subtractExact(targetAward, current)
                db.programsDao().insertEntry(LoyaltyEntryEntity(UUID.randomUUID().toString(), customer.id, creditId, creditNumber, earning.programId, "ADJUST", points, -pointsToRemove, earning.threshold, earning.reward, System.currentTimeMillis()))
            }
        }
        val previousNet = sum(source.previousLines.map { Math.addExact(it.entitledNetMinor, it.discountMinor) })
            val currentNet = sum(source.lines.map { Math.addExact(it.source.netMinor, it.source.discountMinor) })
            val returnedNet = Math.addExact(previousNet, sum(quote.lines.map { Math.addExact(it.entitledNetMinor, it.discountMinor) }))
            val finalRestore = if (source.invoice.loyaltyRedeemedPoints == 0L) 0L else if (currentNet == 0L) {
            require(quote.allQuantitiesReturned) { "فاتورة نقاط قديمة تحتاج إرجاع الكمية المتبقية كاملة" }
            source.invoice.loyaltyRedeemedPoints
        } else BigDecimal.valueOf(source.invoice.loyaltyRedeemedPoints).multiply(BigDecimal.valueOf(returnedNet)).divide(BigDecimal.valueOf(currentNet), 0, RoundingMode.DOWN).longValueExact()
        // Points restored by earlier returns are subtracted, so this return only adds the
        // difference.
        restored = Math.subtractExact(finalRestore, sum(source.previous.map { it.restoredPoints }))
        require(restored >= 0 && finalRestore <= source.invoice.loyaltyRedeemedPoints)
        if (restored > 0) db.programsDao().insertEntry(LoyaltyEntryEntity(UUID.randomUUID().toString(), customer.id, creditId, creditNumber, earning?.programId ?: "refund", "RESTORE", restored, 0, 1, 0, System.currentTimeMillis()))
        // Lifetime spend is floored at zero.
        db.partnerDao().upsertCustomer(customer.copy(currentBalanceMinor = Math.subtractExact(customer.currentBalanceMinor, settlement.debtReductionMinor), loyaltyPoints = Math.addExact(Math.addExact(customer.loyaltyPoints, points), restored), lifetimeSpendMinor = Math.subtractExact(customer.lifetimeSpendMinor, quote.grossMinor).coerceAtLeast(0)))
        return Triple(restored, pointsToRemove, points)
    }
}
