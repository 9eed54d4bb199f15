/*
 * Exposes sales returns from the Room database as a live list and reads a sale's returnable state
 * for a user holding the refund permission. Access settlement, unit checks, seller lookup and
 * account posting are supplied by the caller as suspend functions. The helpers turn a return
 * request into canonical text and a hash.
 */

package sa.zalmetra.pos.data

import androidx.room.withTransaction
import java.math.BigDecimal
import java.math.RoundingMode
import java.security.MessageDigest
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.flow.Flow
import org.json.JSONArray
import org.json.JSONObject
import sa.zalmetra.pos.domain.OptionSnapshot
import sa.zalmetra.pos.domain.PaymentMethod
import sa.zalmetra.pos.fiscal.FiscalDocumentEntity
import sa.zalmetra.pos.fiscal.FiscalMath
import sa.zalmetra.pos.fiscal.FiscalParty
import sa.zalmetra.pos.fiscal.FiscalSaleWriter
import sa.zalmetra.pos.fiscal.VatCategory
import sa.zalmetra.pos.fiscal.VatClass
import sa.zalmetra.pos.fiscal.vat
import sa.zalmetra.pos.followup.WorkspaceLedger
import sa.zalmetra.pos.security.AccessControl
import sa.zalmetra.pos.security.AppPermission

class SalesReturnService(
    private val db: AppDatabase,
    private val settleAccess: suspend () -> Unit,
    private val unitGuard: suspend (FiscalConfigEntity) -> Unit,
    private val seller: suspend (FiscalConfigEntity) -> FiscalParty,
    private val postAccount: suspend (FinancialAccountEntity, Long, String, String, String) -> Unit
) {
    val rows: Flow<List<SalesReturnEntity>> = db.salesReturns().observe()
    private fun sum(values: Iterable<Long>) = PurchaseReturnMath.sum(values)
    // Loads the user and requires an active account with the refund permission.
    private suspend fun actor(user: String): UserEntity {
        // An unknown user id makes requireNotNull throw IllegalArgumentException.
        val entity = requireNotNull(db.securityDao().findUserById(user))
        require(entity.isActive && AccessControl.has(entity, AppPermission.REFUND)) { "لا تملك صلاحية المرتجعات" }
        return entity
    }
    /**
     * Text is encoded as UTF-8, and each digest byte becomes two lowercase hex digits, giving 64
     * characters.
     */
    private fun hash(text: String): String { val value = MessageDigest.getInstance("SHA-256")
        .digest(text.toByteArray()); return value.joinToString("") { "%02x".format(Locale.ROOT, it) } }
    /**
     * Lines are sorted by sourceKey, so requests listing B then A produce the same text as A then
     * B. An absent manual price is written as JSON null.
     */
    private fun intent(invoice: String, requests: List<ReturnLineRequest>, reason: String, user: String, review: String): String =
        JSONObject().put("invoice", invoice).put("reason", reason.trim()).put("user", user).put("review", review)
            .put("lines", JSONArray(requests.sortedBy { it.sourceKey }.map { JSONObject()
                .put("id", it.sourceKey).put("q", it.quantityMilli).put("price", it.manualUnitGrossMinor ?: JSONObject.NULL) }))
            .toString()
    /**
     * actor runs first inside the transaction, so a denied user fails before any invoice data is
     * read.
     */
    suspend fun details(invoiceId: String, user: String): ReturnableSale = db.withTransaction { load(invoiceId, actor(user)) }

    /*
     * Loads a completed sales invoice with everything a partial return needs: its lines with tax,
     * rounding and cost basis, prior returns, the payment sources that can be refunded, and the credit
     * balance still owed. The private load method reads the invoice, its fiscal document or stored
     * sale lines, its payments, ledger entries and credit collections from the database. At each step
     * it checks that the amounts agree, and any mismatch throws before a ReturnableSale is built.
     * Lines come from one of two paths: stored sale lines when the fiscal mode is NORMAL, or the
     * issued fiscal document's lines otherwise.
     */
    /**
     * Reads only and writes nothing. Every failed require throws IllegalArgumentException, and the
     * fiscal total check throws IllegalStateException.
     */
    private suspend fun load(invoiceId: String, actor: UserEntity): ReturnableSale {
        val h = db.salesDao().findInvoice(invoiceId) ?: throw IllegalArgumentException("الفاتورة غير موجودة")
        // Only COMPLETED invoices can be returned. Any other status stops here, before any further
        // reads.
        require(h.status == "COMPLETED") {
            "هذه الفاتورة أُرجعت بالكامل في المسار السابق"
        }
        val commercialAllocations = db.receivableAllocations().invoice(invoiceId)
        // Receivable allocations against the invoice must net to zero. For example, allocations of
        // 500 and -500 pass, but a single 500 blocks the return.
        require(PurchaseReturnMath.sum(commercialAllocations.map { it.amountMinor }) == 0L) {
            "هذه الفاتورة مرتبطة بتحصيل تجريبي؛ راجع ربط التحصيل قبل المرتجع"
        }
        val priorReturns = db.salesReturns().forInvoice(invoiceId)
        val priorReturnLines = db.salesReturns().invoiceLines(invoiceId)
        val priorReturnPayments = db.salesReturns().invoicePayments(invoiceId)
        val document = if (h.fiscalMode == "NORMAL") null else
            db.fiscalDocuments().document(h.id) ?: throw IllegalArgumentException("المستند الضريبي الأصلي مفقود")
        val saleLines = db.salesDao().findLines(invoiceId)
        // Sale lines linked to a fiscal line are indexed by that id, so the fiscal path can pick
        // up their live stock cost, notes and options.
        val specificCostLines = saleLines.filter { it.fiscalLineId != null }.associateBy { it.fiscalLineId }
        // Product ids of unlinked lines that carry options. On the fiscal path these lines get no
        // cost adjustment.
        val legacyOptionProducts = saleLines
            .filter { it.fiscalLineId == null && OptionSnapshot.decode(it.selectedOptionsJson).isNotEmpty() }
            .map { it.productId }
            .toSet()
        val lines = if (document == null) {
            // On the NORMAL path every line is treated as VAT category S at its stored rate.
            // Taxable is line total minus tax, and gross is the stored line total.
            val migratedLines = saleLines.map { line ->
                val vc = VatClass(VatCategory.S, line.taxRateBasisPoints)
                ReturnableSaleLine(
                    ReturnSourceLine(
                        line.id, line.quantityMilli, line.quantityMilli,
                        line.totalCostMinor ?: BigDecimal.valueOf(line.unitCostMinor)
                            .multiply(BigDecimal.valueOf(line.quantityMilli))
                            .divide(BigDecimal.valueOf(1_000), 0, RoundingMode.DOWN).longValueExact(),
                        line.lineTotalMinor - line.taxMinor, line.taxMinor, line.lineTotalMinor,
                        line.discountMinor, vc
                    ), line.productId, line.productName, line.productNameEn, null,
                    line.notes, line.selectedOptionsJson,
                    // Option lines without a stored stock cost have no known cost basis.
                    line.stockUnitCostMinor
                        ?.let { FiscalMath.proportion(it, line.quantityMilli, 1_000) }
                        ?: if (OptionSnapshot.decode(line.selectedOptionsJson).isNotEmpty()) {
                            null
                        } else {
                            BigDecimal.valueOf(line.unitCostMinor)
                                .multiply(BigDecimal.valueOf(line.quantityMilli))
                                .divide(BigDecimal.valueOf(1_000), 0, RoundingMode.DOWN).longValueExact()
                        }
                )
            }
            // The stored lines must exist and must add up exactly to the header's grand total and
            // tax total, or the return is refused.
            require(migratedLines.isNotEmpty() &&
                sum(migratedLines.map { it.source.grossMinor }) == h.grandTotalMinor &&
                sum(migratedLines.map { it.source.taxMinor }) == h.taxTotalMinor) {
                "تفاصيل الفاتورة القديمة تحتاج مراجعة قبل الإرجاع الجزئي"
            }
            migratedLines
        } else {
            val originalLines = db.fiscalDocuments().lines(document.id)
            // The fiscal document must be an ISSUED INVOICE with at least one line.
            require(document.lifecycle == "ISSUED" && document.kind == "INVOICE" && originalLines.isNotEmpty())
            // Each VAT group's tax is spread over its lines, then the document rounding over all lines.
            val creditPerLine = mutableMapOf<String, Long>()
            // Lines are grouped by VAT class. The group tax is computed once on the group's summed
            // taxable amount, then spread over the lines with FiscalMath.spreadTax, using each
            // line's own rounded tax and gross as inputs. The group total therefore follows
            // group-level rounding, not the sum of per-line rounding.
            originalLines.groupBy { it.vat() }.forEach { (vatClass, group) ->
                val groupTaxable = sum(group.map { it.taxableMinor })
                val groupTax = FiscalMath.tax(groupTaxable, vatClass)
                val bases = group.map { FiscalMath.tax(it.taxableMinor, vatClass) }
                val gross = group.map { Math.addExact(it.taxableMinor, FiscalMath.tax(it.taxableMinor, vatClass)) }
                group.zip(FiscalMath.spreadTax(bases, gross, groupTax))
                    .forEach { (fiscal, credit) -> creditPerLine[fiscal.id] = credit }
            }
            val preRounding = originalLines.map { Math.addExact(it.taxableMinor, creditPerLine.getValue(it.id)) }
            val documentRounding = document.roundingMinor
            // The document rounding is allocated across lines using their pre-rounding gross and
            // quantity. Each line's final gross is its pre-rounding gross plus its share.
            val roundingPerLine = FiscalMath.allocatePaymentRounding(
                documentRounding, preRounding, originalLines.map { it.quantityMilli }
            )
            // The fiscal line's own cost is used when there is no live stock cost and the product
            // is not an unlinked option product.
            val priceBasis = originalLines.mapIndexed { index, fiscal ->
                val live = specificCostLines[fiscal.id]
                // A live sale line's stock cost takes precedence over the fiscal line cost.
                val adjustment = if (live != null && live.stockUnitCostMinor != null) {
                    FiscalMath.proportion(live.stockUnitCostMinor, fiscal.stockQuantityMilli, 1_000)
                } else if (fiscal.productId in legacyOptionProducts) {
                    null
                } else {
                    fiscal.costMinor
                }
                ReturnableSaleLine(
                    ReturnSourceLine(
                        fiscal.id, fiscal.quantityMilli, fiscal.stockQuantityMilli,
                        fiscal.costMinor, fiscal.taxableMinor, creditPerLine.getValue(fiscal.id),
                        Math.addExact(preRounding[index], roundingPerLine[index]),
                        Math.addExact(fiscal.lineAllowanceMinor, fiscal.documentAllowanceMinor), fiscal.vat()
                    ), fiscal.productId, fiscal.nameAr, fiscal.nameEn, fiscal,
                    live?.notes, live?.selectedOptionsJson ?: "[]", adjustment
                )
            }
            // The rebuilt gross and tax must equal the header totals exactly. Otherwise the data
            // is inconsistent and the load fails with IllegalStateException.
            check(sum(priceBasis.map { it.source.grossMinor }) == h.grandTotalMinor
                && sum(priceBasis.map { it.source.taxMinor }) == h.taxTotalMinor) { "المبالغ الأصلية لا تطابق المستند الضريبي" }
            priceBasis
        }
        val originalPayments = db.salesDao().findPayments(invoiceId)
        // Recorded payments must add up to the grand total.
        require(sum(originalPayments.map { it.amountMinor }) == h.grandTotalMinor)
        val entries = db.financeDao().referenceEntries(invoiceId)
        // Only positive SALE_PAYMENT ledger entries become refund sources. The account type maps
        // to the refund method, and a BANK account becomes TRANSFER.
        val refundSources = entries.filter { it.type == "SALE_PAYMENT" && it.amountMinor > 0 }.map { e ->
            val a = requireNotNull(db.financeDao().findAccount(e.accountId))
            RefundSource("SALE:${e.id}", a.id, when (a.type) {
                "CASH" -> "CASH"
                "CARD" -> "CARD"
                "BANK" -> "TRANSFER"
                else -> error("حساب الدفع الأصلي لم يعد حسابًا ماليًا")
            }, e.amountMinor, entryId = e.id)
        }.toMutableList()
        // For each method, the ledger entries must total the same as the invoice's recorded
        // payments for that method.
        listOf("CASH", "CARD", "TRANSFER").forEach { m ->
            require(sum(refundSources.filter { it.method == m }.map { it.paidMinor }) ==
                sum(originalPayments.filter { it.method == m }.map { it.amountMinor })) {
                "قيود الدفع لا تطابق طرق الفاتورة الأصلية"
            }
        }

        val salesCredit = db.ordinaryCredit().sale(invoiceId)
        val collections = db.ordinaryCredit().collections(invoiceId)
        // An invoice with nothing due must have no collections, and its outstanding balance is
        // zero.
        val outstandingDueMinor = if (h.dueTotalMinor <= 0) {
            require(collections.isEmpty())
            0L
        } else {
            // A due invoice needs a credit record whose original due and customer match the
            // header.
            require(salesCredit != null && salesCredit.originalDueMinor == h.dueTotalMinor &&
                salesCredit.customerId == h.customerId) {
                "فاتورة الآجل القديمة تحتاج ربطًا مراجعًا قبل الإرجاع"
            }
            collections.forEach { collection ->
                val voucher = requireNotNull(db.financeDao().findVoucher(collection.voucherId))
                // A collection must match a non-voided voucher for the same customer and account.
                // A positive amount needs a RECEIPT voucher of equal size, and a negative amount
                // needs a PAYMENT voucher of the opposite size.
                require(
                    !voucher.isVoided && voucher.customerId == salesCredit.customerId &&
                        voucher.accountId == collection.accountId && (
                        collection.amountMinor > 0 && voucher.type == "RECEIPT" &&
                            voucher.amountMinor == collection.amountMinor ||
                            collection.amountMinor < 0 && voucher.type == "PAYMENT" &&
                            voucher.amountMinor == Math.negateExact(collection.amountMinor)
                        )
                ) { "التحصيل المرتبط لا يطابق سنده" }
            }
            // Outstanding is original due minus net collections minus debt already reduced by
            // prior returns. For example, 1,000 − 300 − 200 gives 500, and the result must lie
            // between 0 and the original due.
            Math.subtractExact(
                Math.subtractExact(salesCredit.originalDueMinor, sum(collections.map { it.amountMinor })),
                sum(priorReturns.map { it.debtReductionMinor })
            ).also {
                require(it in 0..salesCredit.originalDueMinor) { "الرصيد المتبقي على الفاتورة غير متطابق" }
            }
        }
        // Each positive collection that is not itself a reversal becomes a refund source. Its
        // reversals are negative amounts, so their sum is negated, and the refundable amount is
        // the collection minus that figure. For example, 400 with a -100 reversal leaves 300.
        collections.filter { it.amountMinor > 0 && it.reversesKey == null }.forEach { positive ->
            val reversedAbs = sum(collections.filter { it.reversesKey == positive.requestKey }.map { it.amountMinor })
            val remaining = Math.negateExact(reversedAbs)
            require(remaining in 0..positive.amountMinor)
            val a = requireNotNull(db.financeDao().findAccount(positive.accountId))
            refundSources += RefundSource(
                "COLLECT:${positive.requestKey}", a.id, when (a.type) {
                    "CASH" -> "CASH"
                    "CARD" -> "CARD"
                    "BANK" -> "TRANSFER"
                    else -> error("حساب تحصيل غير مالي")
                }, Math.subtractExact(positive.amountMinor, remaining), collectionKey = positive.requestKey
            )
        }
        // The result also records whether the actor holds REFUND_PRICE_OVERRIDE.
        return ReturnableSale(
            h, lines, priorReturns, priorReturnLines, priorReturnPayments, outstandingDueMinor,
            refundSources,
            AccessControl.has(actor, AppPermission.REFUND_PRICE_OVERRIDE)
        )
    }

    /*
     * Builds a priced preview of a sales return against an invoice inside one Room transaction.
     * preview resolves the acting user and the returnable sale, and review then checks price-edit
     * permission, quotes the requested lines against earlier returns with SalesReturnMath, and settles
     * the return gross against the remaining due and earlier payments per source. Customer balance and
     * loyalty figures are added to a JSON snapshot, and that snapshot's hash is returned with the
     * review.
     */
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
                id,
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
                product.copy(costMinor = averageCost, currentQuantityMilli = newQuantity, updatedAtUtc = now)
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

    /*
     * Settles the customer side of a sales return inside AppDatabase: it checks the debt reduction,
     * takes back loyalty units earned on the invoice, gives back points redeemed on it, and saves the
     * customer's new balances. Unit and point targets are computed for the invoice as a whole, and
     * only the difference from earlier returns is written as new ledger entries. All arithmetic uses
     * exact or BigDecimal operations, so an overflow throws instead of wrapping.
     */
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

    /*
     * Holds a private helper that throws whatever Throwable it receives.
     */
    // Rethrows any Throwable unchecked, so callers can propagate any error type.
    private fun rethrow(thrown: Throwable): RuntimeException {
        // Never returns normally, so the declared RuntimeException is never produced.
        throw thrown
    }
}
