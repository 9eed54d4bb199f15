/*
 * Posts fiscal sales, credit notes and debit notes through a FiscalCore inside one Room
 * transaction, and refuses any write unless the stored fiscal controls show an explicit phase-one
 * preparation. completeSale checks the cart against the live catalogue and the supplied tax
 * classifications, prices and quotes the lines, resolves tenders, and only then issues. credit and
 * debit skip those line checks and pass resolved tenders straight to the core. Every write calls
 * beforeCommit after the core returns but still inside the transaction, so a throw there rolls the
 * issue back. Reports and previews read outside any transaction.
 */
package sa.zalmetra.pos.fiscal

import androidx.room.withTransaction
import java.math.BigDecimal
import sa.zalmetra.pos.data.AppDatabase
import sa.zalmetra.pos.domain.CartItem
import sa.zalmetra.pos.domain.PaymentDraft
import sa.zalmetra.pos.domain.PaymentMethod

/** Fail-closed facade for fiscal POS writes. */
class FiscalPosBridge(
    private val db: AppDatabase,
    private val beforeCommit: () -> Unit = {},
) {
    // Construction is refused unconditionally.
    private val core: FiscalCore = error("Test database required")

    // Throws if no controls row exists or if any of the four fields differs from the phase-one,
    // NORMAL combination. Every write calls it first.
    private suspend fun prepared() {
        val controls = requireNotNull(db.fiscalDao().get())
        require(controls.requestedMode == "PHASE_ONE" &&
            controls.eligibilityConfirmed &&
            controls.activeMode == "NORMAL" &&
            controls.minimumMode == "NORMAL") {
            "Explicit phase-one test preparation required"
        }
    }

    private suspend fun tenders(
        key: String,
        payments: List<PaymentDraft>,
        user: String,
        customer: String? = null,
    ): List<FiscalTender> {
        // Rejects an empty payment list and negative amounts. Zero amounts pass and still produce
        // a tender for their method.
        require(payments.isNotEmpty() && payments.all { it.amount.minor >= 0 })
        val existing = db.fiscalDocuments().byOperation(key)
        // A new operation settles on the user's open shift. A replayed key uses the shift stored
        // on the existing document instead of the user's current one.
        val shift = if (existing == null) db.shiftDao().findOpenShift(user) else db.shiftDao().findById(existing.shiftId)
        val openShift = requireNotNull(shift) { "Open a shift before posting" }
        // A replayed operation settles against the accounts recorded on the original document.
        val originalAccounts = if (existing == null) emptyList() else db.fiscalDocuments().effects(existing.id)
            .filter { it.kind == "ACCOUNT" }.map { requireNotNull(db.financeDao().findAccount(it.targetId)) }
        // Drafts with the same method merge into one tender, ordered by enum ordinal rather than
        // entry order. For example, CARD 500, CASH 300 and CARD 200 become one CASH 300 tender and
        // one CARD 700 tender, placed by PaymentMethod declaration order.
        return payments.groupBy { it.method }.toSortedMap(compareBy { it.ordinal }).map { (method, group) ->
            when (method) {
                PaymentMethod.CREDIT -> {
                    // Credit tenders need a customer. debit never passes one, so a debit with a
                    // credit payment throws here.
                    require(customer != null) { "Credit customer required" }
                    FiscalCreditLedger.tender(customer, FiscalMath.sum(group.map { it.amount.minor }))
                }
                else -> {
                    // Any method other than CASH, CARD, TRANSFER or CREDIT throws.
                    val type = when (method) {
                        PaymentMethod.CASH -> "CASH"
                        PaymentMethod.CARD -> "CARD"
                        PaymentMethod.TRANSFER -> "BANK"
                        else -> error("Unsupported tender")
                    }
                    // On replay the account must be the single original ACCOUNT effect of this
                    // type. If there are none or several, the result is null and requireNotNull
                    // below throws. New cash settles to the shift's account, and card or bank
                    // settles to the first account of that type.
                    val account = if (existing != null) {
                        originalAccounts.singleOrNull { it.type == type }
                    } else if (type == "CASH") {
                        db.financeDao().findAccount(openShift.accountId)
                    } else db.financeDao().firstByType(type)
                    FiscalTender(
                        requireNotNull(account) { "Settlement account missing" }.id,
                        FiscalMath.sum(group.map { it.amount.minor }),
                    )
                }
            }
        }
    }

    suspend fun completeSale(
        items: List<CartItem>,
        payments: List<PaymentDraft>,
        request: FiscalSaleRequest,
        user: String,
    ): FiscalDocumentEntity = db.withTransaction {
        prepared()
        require(items.isNotEmpty())
        require(items.all { it.choices.isEmpty() && it.promotion == null && it.notes.isNullOrBlank() }) {
            "Options, promotions and notes require snapshot integration; no sale was posted"
        }
        // Promotion and catalogue checks run only on first posting. A replayed key skips them, so
        // a retry still proceeds after a price change.
        if (db.fiscalDocuments().byOperation(request.operationKey) == null) {
            val active = db.programsDao().enabledPromotions()
            require(items.none { item ->
                active.any { it.matches(item.product) }
            }) { "Promotion-aware fiscal integration is not complete" }
            items.forEach { item ->
                val current = requireNotNull(db.catalogDao().findProduct(item.product.id))
                // All four pricing fields must match the cart snapshot, because the lines below
                // are priced from item.product and not from the current row.
                require(current.salePriceMinor == item.product.salePriceMinor &&
                    current.priceIncludesTax == item.product.priceIncludesTax &&
                    current.isTaxable == item.product.isTaxable &&
                    current.taxRateBasisPoints == item.product.taxRateBasisPoints) {
                    "Product pricing changed; quote again"
                }
            }
        }
        val lines = items.mapIndexed { index, item ->
            val category = requireNotNull(request.classifications[item.product.id]) {
                "Explicit tax category required for each product"
            }
            // Taxable products must be classified S at the product's own rate. Non-taxable
            // products accept any supplied category.
            if (item.product.isTaxable) {
                require(category.category == VatCategory.S &&
                    category.rateBasisPoints == item.product.taxRateBasisPoints)
            }
            // Line ids are cart positions. The unit price turns minor units into a two-decimal
            // string, so 1250 becomes "12.50".
            FiscalDraftLine(item.product.id, FiscalPriceLine(
                key = index.toString(),
                quantityMilli = item.quantityMilli,
                unitPrice = BigDecimal.valueOf(item.product.salePriceMinor, 2).toPlainString(),
                includesVat = item.product.priceIncludesTax,
                vat = category,
                lineDiscountMinor = item.discountMinor,
            ))
        }
        val quote = FiscalCheckoutQuote.calculate(lines.map { it.price })
        val tenderLines = tenders(request.operationKey, payments, user, request.customerId)
        val draft = FiscalInvoiceDraft(
            operationKey = request.operationKey,
            subtype = request.subtype,
            seller = request.seller,
            buyer = request.buyer,
            supplyDate = request.supplyDate,
            lines = lines,
            tenders = tenderLines,
            roundingMinor = quote.totals.roundingMinor,
            roundingReason = quote.roundingReason,
        )
        // The quoted payable total, including rounding, must exactly equal the sum of entered
        // payments. Because this runs after tenders, account and shift failures surface first.
        require(quote.totals.payableMinor == FiscalMath.sum(payments.map { it.amount.minor })) {
            "Fiscal rounding differs from the entered settlement; quote again before collecting"
        }
        core.issue(draft, user).also { beforeCommit() }
    }

    suspend fun credit(key: String, originalId: String, lines: List<FiscalReturnLine>, reason: String, payments: List<PaymentDraft>, user: String) =
        db.withTransaction {
            // The customer handed to tenders comes from FiscalCreditLedger for the original
            // document, not from the caller.
            prepared(); core.credit(key, originalId, lines, reason, tenders(key, payments, user, FiscalCreditLedger(db).customer(originalId)), user)
                .also { beforeCommit() }
        }

    suspend fun debit(key: String, originalId: String, lines: List<FiscalDebitLine>, reason: String, payments: List<PaymentDraft>, user: String) =
        db.withTransaction {
            prepared(); core.debit(key, originalId, lines, reason, tenders(key, payments, user), user)
                .also { beforeCommit() }
        }

    // Reports and previews run without prepared() and outside a transaction.
    suspend fun report(from: Long, until: Long, user: String) =
        FiscalOperationalReader(db).period(from, until, user)

    suspend fun preview(from: Long, until: Long, user: String) =
        OperationalPreviewReader(db).period(from, until, user)

    suspend fun closingPreview(shiftId: String, user: String, cash: Long, card: Long, bank: Long) =
        OperationalPreviewReader(db).openShift(shiftId, user, cash, card, bank)
}
