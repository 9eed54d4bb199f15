/*
 * Builds a priced preview of a sales return against an invoice inside one Room transaction.
 * preview resolves the acting user and the returnable sale, and review then checks price-edit
 * permission, quotes the requested lines against earlier returns with SalesReturnMath, and settles
 * the return gross against the remaining due and earlier payments per source. Customer balance and
 * loyalty figures are added to a JSON snapshot, and that snapshot's hash is returned with the
 * review.
 */
package sa.zalmetra.pos.data

import androidx.room.withTransaction
import org.json.JSONArray
import org.json.JSONObject

class SalesReturnService(private val db: AppDatabase) {
    /**
     * The transaction makes the actor lookup, the sale load and every read inside review see the
     * same database state.
     */
    suspend fun preview(invoice: String, requests: List<ReturnLineRequest>, user: String): SalesReturnReview = db.withTransaction {
        val actor = actor(user)
        val sale = load(invoice, actor)
        review(sale, requests)
    }

    private suspend fun review(sale: ReturnableSale, requests: List<ReturnLineRequest>): SalesReturnReview {
        // require(false) always throws IllegalArgumentException, so any manual unit price is
        // rejected when the sale forbids price edits.
        if (!sale.canEditPrice && requests.any { it.manualUnitGrossMinor != null }) {
            require(false) { "لا تملك صلاحية تعديل سعر المرتجع" }
        }
        val quote = SalesReturnMath.quote(
            sale.lines.map { it.source },
            sale.previousLines.map { it.amounts() },
            requests,
            sale.invoice.fiscalMode != "NORMAL"
        )
        // Sums earlier payments per source key, e.g. two rows of 300 and 200 under one key give
        // 500 for that key.
        val sourcePaid = sale.previousPayments.groupBy { it.sourceKey }.mapValues { (_, rows) -> sum(rows.map { it.amountMinor }) }
        val settlement = SalesReturnMath.settle(quote.grossMinor, sale.remainingDueMinor, sale.sources, sourcePaid)
        val customer = sale.invoice.customerId?.let { db.partnerDao().findCustomer(it) }
        val sourceEarning = db.programsDao().earning(sale.invoice.id)
        // Loyalty entries are read only when both a customer and an earning record exist;
        // otherwise both loyalty sums below are 0.
        val loyalty = if (customer == null || sourceEarning == null) emptyList() else db.programsDao().entries(customer.id, sourceEarning.programId)
        // Canonical JSON snapshot of the review; its hash fingerprints the preview.
        val canonical = JSONObject()
            .put("lines", JSONArray(quote.lines.sortedBy { it.sourceKey }.map { line ->
                JSONObject().put("key", line.sourceKey).put("q", line.quantityMilli).put("stock", line.stockMilli)
                    .put("cost", line.costMinor).put("net", line.netMinor).put("tax", line.taxMinor).put("gross", line.grossMinor)
                    .put("entitlement", line.entitledGrossMinor).put("manual", line.manual)
            }))
            .put("invoice", sale.invoice.id)
            .put("gross", quote.grossMinor)
            .put("net", quote.netMinor)
            .put("tax", quote.taxMinor)
            .put("round", quote.roundingMinor)
            .put("debt", settlement.debtReductionMinor)
            .put("previous", JSONArray(sale.previous.map{it.id}.sorted()))
            .put("payments", JSONArray(settlement.allocations.map { JSONObject().put("key", it.source.key).put("amount", it.amountMinor).put("account", it.source.accountId) }))
            .put("stockCostSources", JSONArray(sale.lines.sortedBy { it.source.key }
                .map { line -> JSONObject().put("key", line.source.key).put("cost", line.originalStockCostMinor ?: JSONObject.NULL) }))
            .put("customerBalance", customer?.currentBalanceMinor ?: 0L)
            .put("points", customer?.loyaltyPoints ?: 0L)
            .put("lifetime", customer?.lifetimeSpendMinor ?: 0L)
            .put("loyaltyUnits", sum(loyalty.map { it.units }))
            .put("loyaltyPoints", sum(loyalty.filter { it.type in setOf("EARN", "ADJUST") }.map { it.points }))
        // Lines and previous ids are sorted before hashing, so the same data always yields the
        // same string whatever the load order.
        return SalesReturnReview(sale, quote, settlement, hash(canonical.toString()))
    }

}
