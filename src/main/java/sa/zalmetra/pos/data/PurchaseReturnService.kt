/*
 * Records a supplier purchase return against a completed purchase invoice inside one database
 * transaction, and offers a read of an invoice with its returns. returnPurchase checks
 * permissions, then runs settlementGuard, then hashes the request so that a resubmitted id either
 * returns the stored header or fails. It then validates lines against the invoice, earlier returns
 * and stock, and prices them through purchaseReturnQuote. Finally it caps the cash refund,
 * optionally posts a receipt through OperationsRepository, lowers stock and the supplier balance,
 * and inserts the header, lines and an audit row.
 */
package sa.zalmetra.pos.data

import androidx.room.withTransaction
import java.math.BigDecimal
import java.math.RoundingMode
import java.security.MessageDigest
import java.util.Locale
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject
import sa.zalmetra.pos.security.AccessControl
import sa.zalmetra.pos.security.AppPermission

class PurchaseReturnService(
    private val db: AppDatabase,
    private val operations: OperationsRepository,
    private val settlementGuard: suspend () -> Unit = {},
) {
    // Throws IllegalArgumentException unless the user exists, is active and holds PURCHASES; when
    // write is true, PURCHASE_RETURN is also required.
    private suspend fun actor(id: String, write: Boolean = false) {
        val user = db.securityDao().findUserById(id)
        require(user != null && user.isActive && AccessControl.has(user, AppPermission.PURCHASES) && (!write || AccessControl.has(user, AppPermission.PURCHASE_RETURN))) { "لا تملك صلاحية المشتريات أو مرتجعاتها" }
    }

    // Reads invoice, lines and returns in one transaction so they agree with each other; a missing
    // invoice throws after the permission check.
    suspend fun details(id: String, user: String) = db.withTransaction {
        actor(user)
        PurchaseDetails(
            db.purchaseDao().findInvoice(id) ?: throw IllegalArgumentException("الفاتورة غير موجودة"),
            db.purchaseDao().lines(id),
            db.purchaseReturns().forInvoice(id),
            db.purchaseReturns().linesForInvoice(id),
        )
    }

    suspend fun returnPurchase(
        id: String,
        invoiceId: String,
        draft: List<PurchaseReturnDraft>,
        refund: Long,
        accountId: String?,
        creditNumber: String,
        reason: String,
        user: String,
        supplierCreditDate: String? = null,
    ) = db.withTransaction {
        actor(user, true)
        settlementGuard()
        // Used only to reject a malformed id before anything is read or written.
        UUID.fromString(id)
        val normalizedCreditDate = SupplierDocumentDates.normalize(supplierCreditDate)
        // The override permission is demanded only when at least one draft line carries a manual
        // unit gross.
        if (draft.any { it.manualUnitGrossMinor != null }) {
            require(AccessControl.has(requireNotNull(db.securityDao().findUserById(user)), AppPermission.REFUND_PRICE_OVERRIDE)) { "لا تملك صلاحية تعديل سعر المرتجع" }
        }
        // Draft lines must be non-empty and name each originalLineId at most once, so two drafts
        // for one invoice line are rejected. The trimmed reason must be 1 to 500 characters, and
        // the untrimmed credit number at most 100.
        require(reason.trim().length in 1..500 && creditNumber.length <= 100 && draft.isNotEmpty() && draft.map { it.originalLineId }.distinct().size == draft.size) { "راجع سبب المرتجع والأصناف" }
        // Drafts are sorted by originalLineId before hashing, so the same request in another order
        // gives the same SHA-256 hex. Optional keys are added only when present.
        val fingerprint = MessageDigest.getInstance("SHA-256").digest(JSONObject().apply { normalizedCreditDate?.let { put("supplierCreditDate", it) }; put("invoice", invoiceId).put("refund", refund).put("account", accountId.orEmpty()).put("credit", creditNumber.trim()).put("reason", reason.trim())
            put("lines", JSONArray(draft.sortedBy { it.originalLineId }.map { JSONObject().put("id", it.originalLineId).put("q", it.quantityMilli).apply { it.manualUnitGrossMinor?.let { put("unitGross", it) } } })) }.toString().toByteArray()).joinToString("") { "%02x".format(Locale.ROOT, it) }
        // A return already stored under this id is returned unchanged if its fingerprint matches;
        // any other content throws and nothing is written.
        db.purchaseReturns().find(id)?.let { require(it.fingerprint == fingerprint) { "تعارض في إعادة إرسال المرتجع؛ لم يتكرر" }; return@withTransaction it }
        val invoice = db.purchaseDao().findInvoice(invoiceId) ?: throw IllegalArgumentException("فاتورة المشتريات غير موجودة")
        require(invoice.status == "COMPLETED") { "الفاتورة غير قابلة للإرجاع" }
        val allLines = db.purchaseDao().lines(invoiceId).associateBy { it.id }
        val oldReturns = db.purchaseReturns().linesForInvoice(invoiceId)
        // Earlier return lines are passed but earlier headers are empty; each mapped line takes
        // its amount by sourceKey equal to the invoice line id.
        val quote = purchaseReturnQuote(PurchaseDetails(invoice, allLines.values.toList(), emptyList(), oldReturns), draft)
        val mapped = draft.map { draft ->
            val line = allLines[draft.originalLineId] ?: throw IllegalArgumentException("البند لا يخص هذه الفاتورة")
            val alreadyReturned = PurchaseReturnMath.sum(oldReturns.filter { it.originalLineId == line.id }.map { it.quantityMilli })
            // Allowed quantity is the invoice line minus what was already returned: 5000 milli
            // bought and 2000 returned allows at most 3000.
            require(draft.quantityMilli > 0 && draft.quantityMilli <= line.quantityMilli - alreadyReturned) { "الكمية أكبر من المتبقي في الفاتورة" }
            val product = db.catalogDao().findProduct(line.productId) ?: throw IllegalArgumentException("الصنف غير متاح للمراجعة")
            require(product.currentQuantityMilli >= draft.quantityMilli) { "المخزون المتاح للصنف ${line.productName} لا يكفي للمرتجع" }
            val amount = quote.lines.single { it.sourceKey == line.id }; require(amount.grossMinor >= 0 && amount.taxMinor in 0..amount.grossMinor)
            // Book cost is costMinor times quantity over 1000, half up: cost 1250 at 1500 milli
            // gives 1875.
            val book = BigDecimal.valueOf(product.costMinor).multiply(BigDecimal.valueOf(draft.quantityMilli)).divide(BigDecimal.valueOf(1_000), 0, RoundingMode.HALF_UP).longValueExact()
            PurchaseReturnLineEntity(UUID.randomUUID().toString(), id, line.id, line.productId, line.productName, draft.quantityMilli, amount.grossMinor, amount.taxMinor, book, amount.entitledGrossMinor, amount.entitledTaxMinor, draft.manualUnitGrossMinor)
        }
        val gross = PurchaseReturnMath.sum(mapped.map { it.totalMinor })
        val tax = PurchaseReturnMath.sum(mapped.map { it.taxMinor })
        // A return carrying any tax needs a supplier credit number.
        require(tax == 0L || creditNumber.isNotBlank()) { "أدخل رقم إشعار المورد الدائن للمرتجع الضريبي" }
        val previousReturns = db.purchaseReturns().forInvoice(invoiceId)
        // Earlier returns plus this gross, minus the invoice due total and earlier refunds,
        // clamped to 0..gross: due 10000, earlier returns 3000 with no refund, and gross 8000
        // allow a refund up to 1000.
        val maxRefund = (Math.subtractExact(Math.addExact(PurchaseReturnMath.sum(previousReturns.map { it.totalMinor }), gross), invoice.dueTotalMinor) - PurchaseReturnMath.sum(previousReturns.map { it.refundedMinor })).coerceAtLeast(0).coerceAtMost(gross)
        require(refund in 0..maxRefund) { "مبلغ الاسترداد يتجاوز المتاح؛ يُسوّى الآجل أولًا" }
        val supplier = requireNotNull(db.partnerDao().findSupplier(invoice.supplierId))
        val now = System.currentTimeMillis(); val number = "PR-" + ProgramsRepository(db).nextNumber("PURCHASE_RETURNS")
        val net = Math.subtractExact(gross, tax)
        // Margin is net of tax minus book cost: gross 1150, tax 150 and book 900 give 100.
        val margin = Math.subtractExact(net, PurchaseReturnMath.sum(mapped.map { it.bookCostMinor }))
        val voucher = if (refund > 0) {
            require(!accountId.isNullOrBlank()) { "اختر حساب استلام المبلغ" }
            // The sum is discarded; it only throws if the account balance would overflow.
            val account = requireNotNull(db.financeDao().findAccount(accountId)); require(account.isActive && account.isFinancial()) { "اختر حسابًا ماليًا نشطًا" }; Math.addExact(account.balanceMinor, refund)
            db.shiftDao().findOpenShift(user)?.let { shift ->
                // Overflow checks only
                if (account.id == shift.accountId) Math.addExact(shift.receiptsMinor, refund)
                else if (account.type == "CARD") Math.addExact(shift.cardAdjustmentMinor, refund)
                else if (account.type == "BANK") Math.addExact(shift.transferAdjustmentMinor, refund)
            }
            // The receipt is tied to the supplier and this return id, and its id is kept on the
            // header.
            operations.purchaseReturnReceipt(accountId, refund, "استرداد $number من ${invoice.supplierName.ifBlank { supplier.name }} • ${invoice.invoiceNumber}", user, invoice.supplierId, id)
        } else null
        // Lines are summed per product, because two invoice lines for one product can each pass
        // the per-line check yet exceed stock together.
        mapped.groupBy { it.productId }.forEach { (productId, group) -> val product = requireNotNull(db.catalogDao().findProduct(productId)); require(product.currentQuantityMilli >= PurchaseReturnMath.sum(group.map { it.quantityMilli })) { "المخزون لا يكفي لمجموع البنود المرتجعة" } }
        // The product is re-read for every line, so several lines for one product each subtract
        // from the updated quantity.
        mapped.forEach { line -> val product = requireNotNull(db.catalogDao().findProduct(line.productId)); db.catalogDao().updateProduct(product.copy(currentQuantityMilli = Math.subtractExact(product.currentQuantityMilli, line.quantityMilli), updatedAtUtc = now)) }
        // The part not refunded in cash lowers the supplier balance: gross 8000 with refund 1000
        // subtracts 7000.
        val balanceReduction = Math.subtractExact(gross, refund)
        db.partnerDao().upsertSupplier(supplier.copy(currentBalanceMinor = Math.subtractExact(supplier.currentBalanceMinor, balanceReduction)))
        // The account is stored only when cash was refunded. The later sum is entitled gross minus
        // charged gross over all lines.
        val header = PurchaseReturnEntity(id, number, invoiceId, invoice.supplierId, now, gross, tax, refund, balanceReduction, if (refund > 0) accountId else null, voucher?.id, creditNumber.trim(), reason.trim(), user, fingerprint, margin, PurchaseReturnMath.sum(mapped.map { it.entitledGrossMinor - it.totalMinor }), normalizedCreditDate)
        db.purchaseReturns().insert(header); db.purchaseReturns().insertLines(mapped)
        // The audit row is written in the same transaction, so it exists only if the return is
        // saved.
        db.securityDao().insertAudit(AuditLogEntity(UUID.randomUUID().toString(), "PURCHASE_RETURN", "PURCHASE_RETURN", id, user, "$number • ${invoice.invoiceNumber} • ${reason.trim()}"))
        header
    }
}
