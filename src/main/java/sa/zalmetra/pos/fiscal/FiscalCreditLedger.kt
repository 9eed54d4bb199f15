/*
 * Works out how much of a tracked invoice is still owed from its fiscal effects, the credit notes
 * against it and its receivable allocations, then checks a proposed credit's tenders against that.
 * balance reads those three sources in turn, and validateCredit calls it for credit-account
 * tenders while weighing the other tenders against funds collected.
 */
package sa.zalmetra.pos.fiscal

import sa.zalmetra.pos.data.AppDatabase

class FiscalCreditLedger(private val db: AppDatabase) {
    suspend fun customer(id: String): String? {
        // Returns null when the receivable effects name no target or more than one distinct
        // target.
        return db.fiscalDocuments().effects(id).filter { it.kind == "RECEIVABLE" }.map { it.targetId }.distinct().singleOrNull()
    }

    suspend fun balance(id: String): TrackedInvoiceReceivable {
        // The id must not also resolve to a sales invoice
        require(db.salesDao().findInvoice(id) == null) { "Ambiguous invoice identity" }
        val invoice = requireNotNull(db.fiscalDocuments().document(id))
        require(invoice.kind == "INVOICE" && customer(id) != null)
        val effects = db.fiscalDocuments().effects(id)
        // The credit notes' effects are negated, so reductions count as positive amounts.
        val assigned = FiscalMath.sum(effects.filter { it.kind == "RECEIVABLE" }.map { it.amount })
        val tracked = FiscalMath.sum(effects.filter { it.kind == "ACCOUNT" }.map { it.amount })
        val creditEffects = db.fiscalDocuments().credits(id).flatMap { credit -> db.fiscalDocuments().effects(credit.id) }
        val creditReceivable = Math.negateExact(FiscalMath.sum(creditEffects.filter { it.kind == "RECEIVABLE" }.map { it.amount }))
        val creditAccount = Math.negateExact(FiscalMath.sum(creditEffects.filter { it.kind == "ACCOUNT" }.map { it.amount }))
        val allocated = FiscalMath.sum(db.receivableAllocations().invoice(id).map { it.amountMinor })
        // For example, assigned 100 with a credit receivable of -30 and allocations of 50 gives
        // 100 - 30 - 50 = 20.
        val remaining = Math.subtractExact(Math.subtractExact(assigned, creditReceivable), allocated)
        // Only account money returned by credits beyond what the invoice itself tracked counts as
        // refundable, floored at zero.
        val refundable = maxOf(0L, Math.subtractExact(creditAccount, tracked))
        require(assigned >= 0L && creditReceivable >= 0L && allocated >= refundable && remaining >= 0L)
        return TrackedInvoiceReceivable(id, assigned, allocated, remaining, Math.subtractExact(allocated, refundable))
    }

    suspend fun validateCredit(originalId: String, tenders: List<FiscalTender>) {
        val effects = db.fiscalDocuments().effects(originalId)
        val customer = customer(originalId)
        val credit = tenders.filter { it.accountId.startsWith(PREFIX) }
        require(credit.all { it.accountId == PREFIX + customer })
        val creditAmount = FiscalMath.sum(credit.map { it.amountMinor })
        val open = if (customer == null) null else balance(originalId)
        // With no customer the limit is zero, so any positive credit-account amount is rejected.
        require(creditAmount <= (open?.remainingMinor ?: 0L)) { "Credit reduction exceeds outstanding debt" }
        val tracked = FiscalMath.sum(effects.filter { it.kind == "ACCOUNT" }.map { it.amount })
        val returned = Math.negateExact(FiscalMath.sum(db.fiscalDocuments().credits(originalId).flatMap { db.fiscalDocuments().effects(it.id) }.filter { it.kind == "ACCOUNT" }.map { it.amount }))
        // Adds the invoice's account effects and net allocations, then subtracts what earlier
        // credits already returned.
        val collected = Math.subtractExact(Math.addExact(tracked, open?.netCollectedMinor ?: 0L), returned)
        // Every tender without the credit prefix counts as a cash refund.
        val cash = FiscalMath.sum(tenders.filterNot { it.accountId.startsWith(PREFIX) }.map { it.amountMinor })
        require(cash <= collected) { "Refund exceeds collected funds" }
    }

    companion object {
        const val PREFIX = "CREDIT:"
        fun tender(customer: String, amount: Long) = FiscalTender(PREFIX + customer, amount)
    }
}
