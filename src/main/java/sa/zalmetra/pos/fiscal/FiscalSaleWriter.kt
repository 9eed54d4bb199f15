/*
 * Turns completed sales, full and partial refunds and rejected phase-two documents into sealed
 * fiscal documents, each with its lines and ledger effects. Each public method checks its inputs
 * and builds the line and document entities. It then derives effects and hands everything to seal,
 * which writes lines, effects and the document in that order. Duplicate issuance is blocked
 * through operation keys looked up with byOperation or credits. Document numbers come from the
 * last stored number of the unit, so a number counts as used only once seal has inserted its
 * document.
 */
package sa.zalmetra.pos.fiscal

import java.math.BigDecimal
import java.math.RoundingMode
import java.nio.ByteBuffer
import java.security.MessageDigest
import java.time.Instant
import java.time.ZoneId
import java.util.UUID

import org.json.JSONArray
import org.json.JSONObject

import sa.zalmetra.pos.data.AppDatabase
import sa.zalmetra.pos.data.FiscalConfigEntity
import sa.zalmetra.pos.data.ReturnAmountQuote
import sa.zalmetra.pos.data.SalesInvoiceEntity
import sa.zalmetra.pos.domain.CartItem
import sa.zalmetra.pos.domain.PaymentDraft
import sa.zalmetra.pos.domain.PaymentMethod
import sa.zalmetra.shared.ProductOptions

/**
 * Holds no state beyond the database handle, so every call re-reads the last number and existing
 * documents from the DAO.
 */
class FiscalSaleWriter(private val db: AppDatabase) {
    private fun dao(): FiscalDocumentDao = db.fiscalDocuments()

    /**
     * Issues the fiscal invoice for a sale, pairing each cart item with the quote line and selling
     * price at the same index.
     */
    suspend fun invoice(config: FiscalConfigEntity, entity: SalesInvoiceEntity, items: List<CartItem>, payments: List<PaymentDraft>, quote: FiscalSaleQuote.Result, seller: FiscalParty, user: String, shiftId: String): FiscalDocumentEntity {
        // Only the two modes listed are accepted. Seller data must pass validation (the first flag
        // is set only in PHASE_TWO), and its VAT number must equal the configured one.
        require(config.activeMode in setOf("PHASE_ONE", "PHASE_TWO")); seller.validate(config.activeMode == "PHASE_TWO", true); require(seller.vatNumber == config.vatNumber) { "الرقم الضريبي للمنشأة لا يطابق وحدة الفوترة" }
        // Keying the operation on the sales invoice id means a second call for the same sale fails
        // here instead of creating a second document.
        val dao = dao(); val operation = operation("SALE", entity.id); require(dao.byOperation(operation) == null) { "صدر مستند ضريبي لهذه الفاتورة بالفعل" }
        // Items and quote lines must line up one to one, because they are zipped by position
        // below, and the quote's payable amount must equal the stored grand total.
        require(items.size == quote.totals.lines.size && quote.totals.payableMinor == entity.grandTotalMinor); val id = entity.id
        // Line ids are "<invoiceId>:<index>", and both stock and sold quantity take the quote's
        // milli-quantity. Names join the product name and the option summary with " + ", skip
        // blanks, and are cut to 250 characters.
        val lines = items.zip(quote.totals.lines).mapIndexed { index, (item, total) -> val option = ProductOptions.summary(item.choices, false); val name = listOf(item.product.nameAr, option).filter { it.isNotBlank() }.joinToString(" + ").take(250); val englishName = listOf(item.product.nameEn.orEmpty(), ProductOptions.summary(item.choices, true)).filter { it.isNotBlank() }.joinToString(" + ").take(250); val selling = quote.prices[index]; FiscalLineEntity("$id:$index", id, index, originalLineId = null, productId = item.product.id, nameAr = name, nameEn = englishName, unitCode = "PCE", quantityMilli = total.quantityMilli, stockQuantityMilli = total.quantityMilli, netUnitPrice = total.netUnitPrice, category = total.vat.category.name, rateBasisPoints = total.vat.rateBasisPoints, reasonCode = total.vat.reasonCode, reason = total.vat.reason, lineAllowanceMinor = total.lineAllowanceMinor, lineNetMinor = total.lineNetMinor, lineVatMinor = total.lineVatMinor, documentAllowanceMinor = total.documentAllowanceMinor, taxableMinor = total.taxableMinor, costMinor = FiscalMath.proportion(item.unitCostMinor, item.quantityMilli, 1000L), inputUnitPrice = selling.unitPrice, priceIncludesVat = selling.includesVat) }
        // Zero and negative payment amounts are dropped. The rest are summed per method, so two
        // cash payments of 500 and 300 become one CASH tender of 800.
        val payable = payments.filter { it.amount.minor > 0L }; val tenders = payable.groupBy { it.method }.mapValues { (_, value) -> FiscalMath.sum(value.map { it.amount.minor }) }
        require(FiscalMath.sum(tenders.values) == quote.totals.payableMinor) { "مجموع الدفع لا يطابق المستحق الضريبي" }
        // The fingerprint hashes the sale identity, invoice number, grand total, and each line's
        // product, quantity and taxable amount in order. Sales always go out as SIMPLIFIED with an
        // empty buyer object.
        val document = FiscalDocumentEntity(id, operation("SALE", entity.id), fingerprint(listOf("SALE", entity.id, entity.invoiceNumber, entity.grandTotalMinor.toString()) + lines.flatMap { listOf(it.productId, it.quantityMilli.toString(), it.taxableMinor.toString()) }), nextNumber(config.unitId), "INVOICE", "SIMPLIFIED", originalId = null, unitId = config.unitId, issuedAtUtc = entity.invoiceDateUtc, supplyDate = entity.invoiceDateUtc.supplyDate(), sellerJson = seller.json(), buyerJson = "{}", netMinor = quote.totals.netMinor, taxMinor = quote.totals.taxMinor, totalMinor = quote.totals.totalMinor, roundingMinor = quote.totals.roundingMinor, payableMinor = quote.totals.payableMinor, reason = quote.roundingReason, createdBy = user, shiftId = shiftId, mode = config.activeMode, lifecycle = "ISSUED", phaseTwoJson = phaseTwo("388", "${devicePrefix(config.unitId)}-${entity.invoiceNumber}", tenders.keys.map { meansCode(it) }), taxBreakdownJson = breakdown(quote.totals))
        // Sign 1 records the sale as positive revenue and VAT. A "cash-customer" becomes a null
        // customer id, so a CREDIT tender on such a sale fails in effects before anything is
        // written.
        seal(document, lines, effects(id, 1L, quote.totals, lines, tenders, entity.customerId.takeUnless { it == "cash-customer" })); return document
    }

    /**
     * Issues a credit note reversing the whole of an issued invoice, reusing its lines and amounts
     * with a new id and number.
     */
    suspend fun creditForRefund(
        config: FiscalConfigEntity,
        original: FiscalDocumentEntity,
        entity: SalesInvoiceEntity,
        reason: String,
        user: String,
        shiftId: String,
        now: Long,
        seller: FiscalParty? = null,
    ): FiscalDocumentEntity {
        // The original may come from another unit only when that unit is recorded as retired.
        require(original.kind == "INVOICE" && original.lifecycle == "ISSUED" && (original.unitId == config.unitId || db.fiscalUnitTransitions().isRetired(original.unitId)))
        // Any existing credit against the invoice blocks this one, so partial and full refunds of
        // the same invoice exclude each other in this direction.
        require(reason.isNotBlank() && reason.length <= 500); require(dao().credits(original.id).isEmpty()) { "صدر إشعار دائن لهذه الفاتورة بالفعل" }
        // When the unit now runs PHASE_TWO but the invoice was issued under another mode, the
        // stored seller data is not reused and a fresh validated seller is required.
        val sellerJson = if (config.activeMode == "PHASE_TWO" && original.mode != "PHASE_TWO") {
            requireNotNull(seller) { "بيانات المنشأة المعتمدة مطلوبة للإشعار الدائن" }
            seller.validate(true, true)
            require(seller.vatNumber == config.vatNumber) { "الرقم الضريبي للمنشأة لا يطابق وحدة الفوترة" }
            seller.json()
        } else {
            // الإشعار الدائن يحمل بيانات البائع من آخر مستند بديل للفاتورة إن وُجد، وإلا بيانات الأصل.
            db.fiscalCorrections().latest(original.id)?.let { requireNotNull(dao().document(it.replacementDocumentId)).sellerJson ?: original.sellerJson } ?: original.sellerJson
        }
        // Copied lines keep their ordinal and point back to the original through sourceId. Totals
        // are recomputed from the lines with the original rounding so the credit mirrors the
        // invoice.
        val id = UUID.randomUUID().toString(); val number = nextNumber(config.unitId); val lines = dao().lines(original.id).map { it.copy(id = "$id:${it.ordinal}", documentId = id, originalLineId = it.id) }; val totals = FiscalMath.totals(lines.map { it.amount() }, original.roundingMinor)
        // Throws IllegalStateException if the recomputed payable or tax differs from what the
        // original document stored.
        check(totals.payableMinor == original.payableMinor && totals.taxMinor == original.taxMinor)
        // Tenders come from the payments stored for the sale, not from the original document.
        // PaymentMethod.valueOf throws on a stored method name it does not know.
        val original_payments = db.salesDao().findPayments(entity.id).filter { it.amountMinor > 0L }.groupBy { PaymentMethod.valueOf(it.method) }.mapValues { (_, value) -> FiscalMath.sum(value.map { it.amountMinor }) }
        // The refund reason is both fingerprinted and stored in roundingReason. The document
        // number gets the device prefix and "CN" before the new number.
        val document = FiscalDocumentEntity(id, operation("REFUND", entity.id), fingerprint(listOf("REFUND", original.id, reason)), number, "CREDIT", original.subtype, originalId = original.id, unitId = config.unitId, issuedAtUtc = now, supplyDate = original.supplyDate, sellerJson = sellerJson, buyerJson = original.buyerJson, netMinor = totals.netMinor, taxMinor = totals.taxMinor, totalMinor = totals.totalMinor, roundingMinor = totals.roundingMinor, payableMinor = totals.payableMinor, reason = reason, createdBy = user, shiftId = shiftId, mode = config.activeMode, lifecycle = "ISSUED", phaseTwoJson = phaseTwo("381", "${devicePrefix(config.unitId)}-CN$number", original_payments.keys.map { meansCode(it) }), taxBreakdownJson = breakdown(totals))
        // Sign -1 negates revenue, cost, VAT, rounding and tenders, and returns stock.
        seal(document, lines, effects(id, -1L, totals, lines, original_payments, entity.customerId.takeUnless { it == "cash-customer" })); return document
    }

    /**
     * Builds a partial credit from a return quote. The caller-supplied id serves as document id
     * and operation key, and the tenders must sum to the quote's gross. Each line copies its
     * source line but resets allowances, and it recomputes VAT at the source rate. Unit price is
     * net over quantity: 1500 minor and 2000 milli give 15.00/2.000 = "7.5". A zero quantity makes
     * divide throw ArithmeticException, and an unknown sourceKey fails requireNotNull.
     */
    suspend fun creditForPartialRefund(config: FiscalConfigEntity, original: FiscalDocumentEntity, entity: SalesInvoiceEntity, id: String, returnNumber: String, source: List<FiscalLineEntity>, quote: ReturnAmountQuote, tenders: Map<PaymentMethod, Long>, reason: String, user: String, shiftId: String, now: Long, seller: FiscalParty? = null): FiscalDocumentEntity { require(original.kind == "INVOICE" && original.lifecycle == "ISSUED" && (original.unitId == config.unitId || db.fiscalUnitTransitions().isRetired(original.unitId)) && reason.isNotBlank() && reason.length <= 500 && dao().byOperation(operation("REFUND", id)) == null && FiscalMath.sum(tenders.values) == quote.grossMinor); val sourceById = source.associateBy { it.id }; val lines = quote.lines.mapIndexed { i, line -> val original_line = requireNotNull(sourceById[line.sourceKey]); val unitPrice = BigDecimal.valueOf(line.netMinor, 2).divide(BigDecimal.valueOf(line.quantityMilli, 3), 24, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString(); original_line.copy(id = "$id:$i", documentId = id, ordinal = i, originalLineId = original_line.id, quantityMilli = line.quantityMilli, stockQuantityMilli = line.stockMilli, netUnitPrice = unitPrice, lineAllowanceMinor = 0L, lineNetMinor = line.netMinor, lineVatMinor = FiscalMath.tax(line.netMinor, original_line.vat()), documentAllowanceMinor = 0L, taxableMinor = line.netMinor, costMinor = line.costMinor, inputUnitPrice = unitPrice, priceIncludesVat = false) }; val totals = FiscalMath.totals(lines.map { it.amount() }, quote.roundingMinor); check(totals.netMinor == quote.netMinor && totals.taxMinor == quote.taxMinor && totals.payableMinor == quote.grossMinor)
        // Same seller choice as the full refund, including the requirement of a fresh seller after
        // a move to PHASE_TWO.
        val sellerJson = if (config.activeMode == "PHASE_TWO" && original.mode != "PHASE_TWO") {
            val trustedSeller = requireNotNull(seller); trustedSeller.validate(true, true); require(trustedSeller.vatNumber == config.vatNumber); trustedSeller.json()
        } else db.fiscalCorrections().latest(original.id)?.let { requireNotNull(dao().document(it.replacementDocumentId)).sellerJson ?: original.sellerJson } ?: original.sellerJson
        // The number is drawn only after all checks pass, so a failed validation never reads one.
        val number = nextNumber(config.unitId)
        // The fingerprint includes the return number and gross amount, so different returns
        // against the same invoice hash differently.
        val credit = FiscalDocumentEntity(id, operation("REFUND", id), fingerprint(listOf("PARTIAL", original.id, returnNumber, quote.grossMinor.toString(), reason)), number, "CREDIT", original.subtype, originalId = original.id, unitId = config.unitId, issuedAtUtc = now, supplyDate = original.supplyDate, sellerJson = sellerJson, buyerJson = original.buyerJson, netMinor = totals.netMinor, taxMinor = totals.taxMinor, totalMinor = totals.totalMinor, roundingMinor = totals.roundingMinor, payableMinor = totals.payableMinor, reason = reason, createdBy = user, shiftId = shiftId, mode = config.activeMode, lifecycle = "ISSUED", phaseTwoJson = phaseTwo("381", "${devicePrefix(config.unitId)}-CN$number", tenders.keys.map { meansCode(it) }), taxBreakdownJson = breakdown(totals)); seal(credit, lines, effects(id, -1L, totals, lines, tenders, entity.customerId.takeUnless { it == "cash-customer" })); return credit }

    /**
     * Issues a corrected copy of a rejected PHASE_TWO document with new seller data, a new number
     * and an attempt suffix on the document number.
     */
    suspend fun replacement(config: FiscalConfigEntity, rejected: FiscalDocumentEntity, attempt: Int, sellerJson: String, user: String, now: Long, transactionUtc: Long): FiscalDocumentEntity {
        // Attempts start at 1, and only issued documents that were issued in PHASE_TWO can be
        // replaced.
        if (config.activeMode != "PHASE_TWO" || rejected.lifecycle != "ISSUED" || rejected.mode != "PHASE_TWO" || attempt < 1) throw IllegalArgumentException("Failed requirement.")
        // مفتاح العملية يجعل البديل يصدر مرة واحدة لكل مستند مرفوض.
        val operationKey = "CORRECT:${rejected.id}"
        // An existing replacement is returned unchanged, whatever attempt number or seller data is
        // passed now.
        dao().byOperation(operationKey)?.let { return it }
        // The lines keep their original sourceId and only get the new document id.
        val id = UUID.randomUUID().toString(); val lines = dao().lines(rejected.id).map { it.copy(id = "$id:${it.ordinal}", documentId = id) }
        // A document with no lines is rejected, and totals must still reproduce the stored payable
        // and tax.
        if (lines.isEmpty()) throw IllegalArgumentException("Failed requirement."); val totals = FiscalMath.totals(lines.map { it.amount() }, rejected.roundingMinor); check(totals.payableMinor == rejected.payableMinor && totals.taxMinor == rejected.taxMinor)
        // يُعاد استخدام JSON المرحلة الثانية للمستند المرفوض برقم مستند يحمل لاحقة المحاولة،
        // ويؤخذ تاريخ إصدار الفاتورة المبسطة من وقت المعاملة.
        val template = JSONObject(rejected.phaseTwoJson).apply {
            put("issueTimeZone", "Asia/Riyadh")
            // Any previous "-R<n>" suffix is removed first. "X-12-R1" with attempt 2 becomes
            // "X-12-R2", not "X-12-R1-R2". A blank stored number falls back to the numeric
            // document number.
            val base = optString("documentNumber").ifBlank { rejected.number.toString() }.replace(Regex("-R[0-9]+$"), "")
            put("documentNumber", "$base-R$attempt")
            // Only simplified documents have their issue date reset to the transaction's local
            // date. Other subtypes keep the stored date.
            if (rejected.subtype == "SIMPLIFIED") put("issueDate", transactionUtc.supplyDate())
        }
        // The copy keeps kind, subtype, totals, lifecycle and source link. It writes no effects,
        // so the ledger is not booked a second time.
        val document = rejected.copy(id = id, operationKey = operationKey, requestHash = fingerprint(listOf("CORRECT", rejected.id, attempt.toString(), sellerJson)), number = nextNumber(config.unitId), unitId = config.unitId, issuedAtUtc = now, sellerJson = sellerJson, createdBy = user, phaseTwoJson = template.toString()); seal(document, lines, emptyList()); return document
    }

    companion object {
        /**
         * Keeps only letters and digits of the unit id, takes the first six and uppercases them.
         * "ab-12cd-ef" yields "AB12CD" after the fixed prefix.
         */
        fun devicePrefix(unitId: String): String = "ACME-${unitId.filter(Char::isLetterOrDigit).take(6).uppercase()}"
    }

    /**
     * Credits and corrections must carry a seller Arabic name that fits the QR limit, and a
     * missing nameAr throws from getString. The document is inserted after its lines and effects.
     */
    private suspend fun seal(document: FiscalDocumentEntity, lines: List<FiscalLineEntity>, effects: List<FiscalEffectEntity>) { if (document.kind == "CREDIT" || document.operationKey.startsWith("CORRECT:")) FiscalSellerName.requireFitsQr(JSONObject(document.sellerJson).getString("nameAr")); dao().insertLines(lines); dao().insertEffects(effects); dao().insertDocument(document) }
    /**
     * addExact throws ArithmeticException instead of wrapping when the last number is
     * Long.MAX_VALUE.
     */
    private suspend fun nextNumber(unitId: String): Long = Math.addExact(dao().lastNumber(unitId) ?: 0L, 1L)
    /**
     * Every effect id is derived from the document id and the effect kind, so each document has at
     * most one effect per kind and key.
     */
    private fun effects(id: String, sign: Long, totals: FiscalTotals, lines: List<FiscalLineEntity>, tenders: Map<PaymentMethod, Long>, customerId: String?): List<FiscalEffectEntity> = buildList {
        add(FiscalEffectEntity("$id:REVENUE", id, "REVENUE", "NET_SALES", sign * totals.netMinor)); add(FiscalEffectEntity("$id:COST", id, "COST", "COST_OF_SALES", sign * FiscalMath.sum(lines.map { it.costMinor })))
        // A rounding effect is added only when rounding is non-zero. VAT effects are written one
        // per VAT group, keyed by the group's VAT key.
        if (totals.roundingMinor != 0L) add(FiscalEffectEntity("$id:ROUNDING", id, "ROUNDING", "PAYABLE_ROUNDING", sign * totals.roundingMinor)); totals.groups.forEach { add(FiscalEffectEntity("$id:VAT:${it.vat.key()}", id, "VAT", it.vat.key(), sign * it.taxMinor)) }
        // Stock moves against the sign. A sale of 2000 milli gives -2000, and the matching credit
        // gives +2000. Lines with zero stock quantity are skipped, and lines are grouped per
        // product.
        lines.filter { it.stockQuantityMilli != 0L }.groupBy { it.productId }.forEach { (productId, value) -> add(FiscalEffectEntity("$id:STOCK:$productId", id, "STOCK", productId, -sign * FiscalMath.sum(value.map { it.stockQuantityMilli }))) }
        // CREDIT tenders become a receivable keyed by customer, while every other method settles
        // to an account named after the method.
        tenders.forEach { (method, amount) -> if (method == PaymentMethod.CREDIT) add(FiscalEffectEntity("$id:RECEIVABLE", id, "RECEIVABLE", requireNotNull(customerId), sign * amount)) else add(FiscalEffectEntity("$id:SETTLEMENT:${method.name}", id, "ACCOUNT", method.name, sign * amount)) }
    }
    /**
     * Maps each payment method to the fixed code string written into the phase-two paymentMeans
     * list.
     */
    private fun meansCode(method: PaymentMethod): String = when (method) { PaymentMethod.CASH -> "10"; PaymentMethod.CARD -> "48"; PaymentMethod.TRANSFER -> "42"; PaymentMethod.CREDIT -> "30" }
    /**
     * The codes are made distinct, so two methods sharing a code appear once.
     */
    private fun phaseTwo(typeCode: String, number: String, means: List<String>): String = JSONObject().put("typeCode", typeCode).put("transactionCode", "0200000").put("issueTimeZone", "Asia/Riyadh").put("documentNumber", number).put("paymentMeans", JSONArray(means.distinct())).toString()
    /**
     * A missing rate is written as JSON null so the key is always present.
     */
    private fun breakdown(totals: FiscalTotals): String = JSONArray().apply { totals.groups.forEach { put(JSONObject().put("category", it.vat.category.name).put("rateBasisPoints", it.vat.rateBasisPoints ?: JSONObject.NULL).put("reasonCode", it.vat.reasonCode).put("reason", it.vat.reason).put("taxableMinor", it.taxableMinor).put("taxMinor", it.taxMinor)) } }.toString()
    /**
     * Converts epoch millis to a local date in Asia/Riyadh (UTC+3), so 22:00 UTC falls on the next
     * local day.
     */
    private fun Long.supplyDate(): String = Instant.ofEpochMilli(this).atZone(ZoneId.of("Asia/Riyadh")).toLocalDate().toString()
    /**
     * Yields keys such as "SALE-<invoiceId>", which byOperation uses to detect duplicates.
     */
    private fun operation(kind: String, invoiceId: String) = "$kind-$invoiceId"
    // كل جزء يُسبق بطوله (4 بايت) قبل إدخاله في SHA-256 حتى لا تتداخل الأجزاء.
    private fun fingerprint(parts: List<String>): String = MessageDigest.getInstance("SHA-256").run { parts.forEach { val bytes = it.toByteArray(Charsets.UTF_8); update(ByteBuffer.allocate(4).putInt(bytes.size).array()); update(bytes) }; digest().joinToString("") { "%02x".format(it) } }
}
