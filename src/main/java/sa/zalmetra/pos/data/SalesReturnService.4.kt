/*
 * Posts a sales return against an earlier invoice inside one Room transaction, so any failed check
 * or overflow rolls back every write made before it. The call validates input and permissions and
 * derives a fingerprint. It then either hands back an identical earlier return with the same id or
 * rebuilds the review and insists its hash matches the confirmed one. It builds return lines with
 * stock-cost snapshots, checks refund accounts and shift totals, and may write a fiscal credit
 * document. Only after that does it update product stock and average cost, account balances, shift
 * totals and customer figures. It then inserts the return header, lines, payments and an audit
 * row.
 */
package sa.zalmetra.pos.data

import androidx.room.withTransaction
import java.math.BigDecimal
import java.math.RoundingMode
import java.util.UUID
import org.json.JSONObject
import sa.zalmetra.pos.domain.PaymentMethod
import sa.zalmetra.pos.fiscal.FiscalDocumentEntity
import sa.zalmetra.pos.fiscal.FiscalMath
import sa.zalmetra.pos.fiscal.FiscalParty
import sa.zalmetra.pos.fiscal.FiscalSaleWriter
import sa.zalmetra.pos.followup.WorkspaceLedger
import sa.zalmetra.pos.security.AccessControl
import sa.zalmetra.pos.security.AppPermission

// This file shows part of the SalesReturnService class: the posting flow that checks a
// return request, reuses an earlier identical attempt, and records the sales return with
// its lines, payments, stock and account effects and audit entry.
// Members used here, declared in other parts:
//   private fun sum(values: Iterable<Long>): Long
//   private suspend fun actor(user: String): UserEntity
//   private fun hash(text: String): String
//   private fun intent(invoice: String, requests: List<ReturnLineRequest>, reason: String, user: String, s: String): String
//   private suspend fun load(invoiceId: String, entity: UserEntity): ReturnableSale
//   private suspend fun review(source: ReturnableSale, requests: List<ReturnLineRequest>): SalesReturnReview
//   private suspend fun applyCustomer(source: ReturnableSale, quote: ReturnAmountQuote, settlement: ReturnSettlement, id: String, number: String): Triple<Long, Long, Long>
class SalesReturnService(
    private val db: AppDatabase,
    private val settleAccess: suspend () -> Unit,
    private val unitGuard: suspend (FiscalConfigEntity) -> Unit,
    private val seller: suspend (FiscalConfigEntity) -> FiscalParty,
    private val postAccount: suspend (FinancialAccountEntity, Long, String, String, String) -> Unit,
) {
    /**
     * Returns the stored return, either newly created or found by id on a retry, and throws on any
     * rule breach.
     */
    suspend fun post(
        id: String,
        invoiceId: String,
        requests: List<ReturnLineRequest>,
        reason: String,
        reviewHash: String,
        user: String,
    ): SalesReturnEntity = db.withTransaction {
        val entity = actor(user)
        settleAccess()
        // Only validates that id is a well-formed UUID; a malformed id throws
        // IllegalArgumentException before anything is read.
        UUID.fromString(id)
        // The trimmed reason must be 1 to 500 characters, at least one line is required, and the
        // review hash must be exactly 64 characters.
        require(reason.trim().length in 1..500 && requests.isNotEmpty() && reviewHash.length == 64) {
            "راجع سبب المرتجع والمراجعة النهائية"
        }
        // Any request carrying a manual unit price requires REFUND_PRICE_OVERRIDE; requests
        // without one pass regardless of permission.
        require(requests.none { it.manualUnitGrossMinor != null } ||
            AccessControl.has(entity, AppPermission.REFUND_PRICE_OVERRIDE)
        ) { "لا تملك صلاحية تعديل سعر المرتجع" }
        // Computed before the id lookup so a retried call can be compared with the return already
        // saved under that id.
        val fingerprint = hash(intent(invoiceId, requests, reason, user, reviewHash))
        // A retry with the same id and fingerprint returns the saved return before any shift,
        // account or fiscal check, so it succeeds even if those have changed since. A different
        // fingerprint fails.
        db.salesReturns().find(id)?.let {
            require(it.fingerprint == fingerprint) { "تعارض في إعادة المحاولة؛ المرتجع السابق محفوظ" }
            return@withTransaction it
        }
        val sale = load(invoiceId, entity)
        val review = review(sale, requests)
        // The review is recomputed from current data; if balances or earlier returns moved since
        // the user confirmed, the hashes differ and posting stops.
        require(review.hash == reviewHash) { "تغير الرصيد أو المرتجعات أثناء المراجعة؛ حدّث البيانات قبل التأكيد" }
        // The open shift of the posting user supplies the shift id and the cash account that cash
        // refunds must come from.
        val shift = db.shiftDao().findOpenShift(user) ?: throw IllegalArgumentException("افتح مناوبة قبل تنفيذ المرتجع")
        // The fiscal config is kept only when its active mode is not "NORMAL"; otherwise fiscal
        // stays null.
        val fiscal = db.fiscalDao().get()?.takeIf { it.activeMode != "NORMAL" }
        var correctedDocument: FiscalDocumentEntity? = null
        // An invoice issued in NORMAL mode can be returned only while no fiscal mode is active. A
        // fiscal invoice needs its fiscal document and an active unit that passes unitGuard.
        if (sale.invoice.fiscalMode == "NORMAL") {
            require(fiscal == null) { "الفاتورة سابقة لتفعيل الفوترة؛ تحتاج معالجة ضريبية مراجعة" }
        } else {
            val document = requireNotNull(db.fiscalDocuments().document(invoiceId))
            val unit = fiscal ?: throw IllegalArgumentException("وحدة الفوترة غير مفعلة")
            unitGuard(unit)
            correctedDocument = document
            // If the document has a correction chain, the replacement's last transmission state
            // must be REPORTED or CLEARED; a missing event gives null and also fails.
            db.fiscalCorrections().latest(document.id)?.let { chain ->
                val state = db.fiscalTransmission().lastEvent(chain.replacementDocumentId)?.state
                require(state in setOf("REPORTED", "CLEARED")) {
                    "المستند المصحح لم تقبله الهيئة بعد"
                }
            }
        }

        val quote = review.quote
        val settlement = review.settlement
        val now = System.currentTimeMillis()
        val number = "SR-" + ProgramsRepository(db).nextNumber("SALES_RETURNS")
        val sourceById = sale.lines.associateBy { it.source.key }
        // Builds one return line per quote line; index and the return number form the line id.
        val returnLines = quote.lines.mapIndexed { index, line ->
            val source = sourceById.getValue(line.sourceKey)
            val previous = sale.previousLines.filter { it.originalLineId == line.sourceKey }
            val previousQuantity = PurchaseReturnMath.sum(previous.map { it.quantityMilli })
            // Without a saved original cost, the stock cost is derived from the product's current
            // costMinor with stockMilli and 1,000.
            val stockCost =
                if (source.originalStockCostMinor == null) {
                    FiscalMath.proportion(
                        requireNotNull(db.catalogDao().findProduct(source.productId)).costMinor,
                        line.stockMilli,
                        1_000L,
                    )
                } else {
                    // With a saved original cost, this takes the cumulative allocation for all
                    // quantity returned so far, including this line. It then subtracts the
                    // stockCost values recorded by earlier returns, so the total over several
                    // returns follows the cumulative figure.
                    Math.subtractExact(
                        PurchaseReturnMath.allocated(
                            source.originalStockCostMinor,
                            Math.addExact(previousQuantity, line.quantityMilli),
                            source.source.quantityMilli,
                        ),
                        PurchaseReturnMath.sum(previous.map { legacy ->
                            JSONObject(legacy.snapshotJson).getLong("stockCost")
                        }),
                    )
                }
            // Fails if earlier recorded costs exceed the cumulative allocation.
            require(stockCost >= 0)
            // Per-unit gross rounded half-up to whole minor units, e.g. gross 2500 for 2000 milli
            // gives 2500 × 1000 / 2000 = 1250.
            val unitGross = BigDecimal.valueOf(line.grossMinor)
                .multiply(BigDecimal.valueOf(1_000))
                .divide(BigDecimal.valueOf(line.quantityMilli), 0, RoundingMode.HALF_UP)
                .longValueExact()
            // single throws unless exactly one request has this source key, so duplicate keys in
            // requests stop the post.
            val manual = requests.single { it.sourceKey == line.sourceKey }.manualUnitGrossMinor
            // The snapshot keeps stockCost and its basis; the stock update below reads stockCost
            // back from it.
            val snapshot = JSONObject()
                .put("unitGross", unitGross)
                .put("notes", source.notes ?: JSONObject.NULL)
                .put("options", source.optionsJson)
                .put("rate", source.source.vat.rateBasisPoints ?: 0)
                .put("stockCost", stockCost)
                .put("stockCostBasis", if (source.originalStockCostMinor == null) "LEGACY_CURRENT_AVERAGE" else "SAVED_ORIGINAL")
                .put("originalGross", source.source.grossMinor)
                .put("originalQuantity", source.source.quantityMilli)
            SalesReturnLineEntity(
                "$number:$index",
                number,
                line.sourceKey,
                source.productId,
                source.nameAr,
                source.nameEn,
                line.quantityMilli,
                line.stockMilli,
                line.costMinor,
                line.netMinor,
                line.taxMinor,
                line.grossMinor,
                line.entitledNetMinor,
                line.entitledTaxMinor,
                line.entitledGrossMinor,
                line.discountMinor,
                manual,
                snapshot.toString(),
            )
        }

        // Each distinct refund account is loaded once and must be active and financial. A cash
        // account must also be the open shift's account, and these checks run before any balance
        // is written.
        val accounts = settlement.allocations.map { it.source.accountId }.distinct().associateWith { accountId ->
            val account = requireNotNull(db.financeDao().findAccount(accountId))
            require(account.isActive && account.isFinancial()) { "أعد تنشيط حساب الدفع الأصلي قبل رد المبلغ" }
            if (account.type == "CASH") {
                require(account.id == shift.accountId) {
                    "افتح مناوبة على صندوق الدفع الأصلي قبل رد النقدي؛ لم يتغير أي رصيد"
                }
            }
            account
        }
        // Total refund per account, posted later as one negative amount each.
        val refunds = settlement.allocations.groupBy { it.source.accountId }
            .mapValues { (_, allocations) -> sum(allocations.map { it.amountMinor }) }
        // Overflow checks only; the results are not used.
        for ((accountId, amount) in refunds) {
            Math.subtractExact(accounts.getValue(accountId).balanceMinor, amount)
        }
        // Only CASH, CARD and TRANSFER allocations count toward shift totals; other methods are
        // left out here.
        val cash = sum(settlement.allocations.filter { it.source.method == "CASH" }.map { it.amountMinor })
        val card = sum(settlement.allocations.filter { it.source.method == "CARD" }.map { it.amountMinor })
        val transfer = sum(settlement.allocations.filter { it.source.method == "TRANSFER" }.map { it.amountMinor })
        // These subtractions throw on overflow before stock, accounts or the shift are written;
        // the same values are applied at the shift update.
        Math.subtractExact(shift.cashSalesMinor, cash)
        Math.subtractExact(shift.cardSalesMinor, card)
        Math.subtractExact(shift.transferSalesMinor, transfer)

        val correction = if (correctedDocument != null) {
            // PaymentMethod.valueOf throws for a method name it does not know. A positive debt
            // reduction is recorded under CREDIT.
            val paid = settlement.allocations.groupBy { PaymentMethod.valueOf(it.source.method) }
                .mapValues { (_, allocations) -> sum(allocations.map { it.amountMinor }) }
                .toMutableMap()
            if (settlement.debtReductionMinor > 0L) {
                paid[PaymentMethod.CREDIT] = settlement.debtReductionMinor
            }
            val writer = FiscalSaleWriter(db)
            val unit = requireNotNull(fiscal)
            // The final argument passes the seller party only when the unit is in PHASE_TWO and
            // the corrected document is not; otherwise it is null.
            writer.creditForPartialRefund(
                unit,
                correctedDocument,
                sale.invoice,
                id,
                number,
                sale.lines.mapNotNull { it.fiscalLine },
                quote,
                paid,
                reason.trim(),
                user,
                shift.id,
                now,
                if (unit.activeMode == "PHASE_TWO" && correctedDocument.mode != "PHASE_TWO") seller(unit) else null,
            )
        } else {
            null
        }

        // Stock is updated once per product, with quantities and snapshot costs summed over all of
        // its return lines.
        for ((productId, lines) in returnLines.groupBy { it.productId }) {
            val product = requireNotNull(db.catalogDao().findProduct(productId)) { "الصنف الأصلي غير موجود" }
            val quantity = sum(lines.map { it.stockMilli })
            val cost = sum(lines.map { JSONObject(it.snapshotJson).getLong("stockCost") })
            val newQuantity = Math.addExact(product.currentQuantityMilli, quantity)
            // Cost per 1,000 milli of the returned stock, e.g. cost 900 for 2000 milli gives 450;
            // with zero quantity the product cost is kept.
            val incomingCost =
                if (quantity == 0L) {
                    product.costMinor
                } else {
                    BigDecimal.valueOf(cost).multiply(BigDecimal.valueOf(1_000L))
                        .divide(BigDecimal.valueOf(quantity), 0, RoundingMode.HALF_UP)
                        .longValueExact()
                }
            // Weighted average when stock before and after is positive. For example, cost 400 on
            // 5000 milli plus 900 for 2000 milli gives (400×5000 + 900×1000) / 7000 ≈ 414.
            // Otherwise the incoming cost replaces it.
            val averageCost =
                if (quantity == 0L) {
                    product.costMinor
                } else if (product.currentQuantityMilli > 0L && newQuantity > 0L) {
                    BigDecimal.valueOf(product.costMinor)
                        .multiply(BigDecimal.valueOf(product.currentQuantityMilli))
                        .add(BigDecimal.valueOf(cost).multiply(BigDecimal.valueOf(1_000L)))
                        .divide(BigDecimal.valueOf(newQuantity), 0, RoundingMode.HALF_UP)
                        .longValueExact()
                } else {
                    incomingCost
                }
            WorkspaceLedger.incomingCost(db, productId, quantity, incomingCost)
            db.catalogDao().updateProduct(
                product.copy(costMinor = averageCost, currentQuantityMilli = newQuantity, updatedAt = now)
            )
        }

        // Each refund account is posted with a negated total under SALE_RETURN and a description
        // naming the return and invoice.
        for ((accountId, amount) in refunds) {
            postAccount(
                accounts.getValue(accountId),
                Math.negateExact(amount),
                "SALE_RETURN",
                id,
                "مرتجع $number • ${sale.invoice.invoiceNumber}",
            )
        }
        // The income account is reduced by the return gross only if an INCOME account exists;
        // otherwise this posting is skipped.
        db.financeDao().firstByType("INCOME")?.let { income ->
            postAccount(income, Math.negateExact(quote.grossMinor), "SALES_RETURN", id, "مرتجع $number")
        }
        // Shift sales totals drop by the per-method refund amounts checked earlier.
        db.shiftDao().update(
            shift.copy(
                cashSalesMinor = Math.subtractExact(shift.cashSalesMinor, cash),
                cardSalesMinor = Math.subtractExact(shift.cardSalesMinor, card),
                transferSalesMinor = Math.subtractExact(shift.transferSalesMinor, transfer),
            )
        )

        // The three customer figures returned here fill the entity's three customer fields in
        // order.
        val customer = applyCustomer(sale, quote, settlement, id, number)
        // Header totals come from the quote, while cost and discount are summed over the built
        // return lines.
        val ret = SalesReturnEntity(
            id,
            number,
            invoiceId,
            now,
            shift.id,
            user,
            quote.netMinor,
            quote.taxMinor,
            quote.grossMinor,
            quote.roundingMinor,
            sum(returnLines.map { it.costMinor }),
            sum(returnLines.map { it.discountMinor }),
            settlement.debtReductionMinor,
            quote.retainedPriceMinor,
            customer.first,
            customer.second,
            customer.third,
            reason.trim(),
            fingerprint,
            correction?.id,
            quote.allQuantitiesReturned,
        )
        // Header, lines, payments and audit are all inserted in this same transaction, so they are
        // stored together or not at all.
        db.salesReturns().insert(ret)
        db.salesReturns().insertLines(returnLines)
        // Payment ids derive from the return id and allocation order, so they stay stable for a
        // given settlement.
        val payments = settlement.allocations.mapIndexed { index, allocation ->
            SalesReturnPaymentEntity(
                "$id:PAY:$index", id, allocation.source.key, allocation.source.accountId,
                allocation.source.method, allocation.amountMinor,
                allocation.source.collectionKey, allocation.source.entryId
            )
        }
        db.salesReturns().insertPayments(payments)
        // Audit id is random; the text joins return number, invoice number and trimmed reason.
        db.securityDao().insertAudit(
            AuditLogEntity(
                UUID.randomUUID().toString(), "SALES_RETURN", "SALES_RETURN", id, user,
                "$number • ${sale.invoice.invoiceNumber} • ${reason.trim()}"
            )
        )
        // Returning the entity ends the transaction block and commits every write above.
        ret
    }
}
