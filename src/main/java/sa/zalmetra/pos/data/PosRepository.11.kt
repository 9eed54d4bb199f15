/*
 * Reverses a completed sale in full inside one Room transaction, so every check, stock and cost
 * update, account posting, shift adjustment, fiscal credit note and audit row commits or rolls
 * back together. refundSale first checks the actor and the invoice's fiscal state against the
 * active configuration. It then requires COMPLETED status and no live receivable allocations or
 * credit collections. Only after that does it restore stock per product, reverse payments, income
 * and the refunding user's open shift, and refund customer programs. Last, it issues the credit
 * note when a fiscal document exists, marks the invoice REFUNDED and lowers the customer's
 * ordinary credit balance.
 */
package sa.zalmetra.pos.data

import androidx.room.withTransaction
import java.math.RoundingMode
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject
import sa.zalmetra.pos.domain.OptionSnapshot
import sa.zalmetra.pos.fiscal.FiscalMath
import sa.zalmetra.pos.fiscal.FiscalParty
import sa.zalmetra.pos.fiscal.FiscalSaleWriter
import sa.zalmetra.pos.followup.WorkspaceLedger
import sa.zalmetra.pos.security.AppPermission
import sa.zalmetra.shared.tr

/**
 * Fiscal seller resolution and the unit guard are injected as suspend functions, and refundSale
 * calls them inside its transaction with the active configuration.
 */
class PosRepository(
    private val database: AppDatabase,
    val fiscalModes: FiscalModeRepository,
    private val fiscalSeller: suspend (FiscalConfigEntity) -> FiscalParty,
    private val fiscalUnitGuard: suspend (FiscalConfigEntity) -> Unit,
    private val programs: ProgramsRepository,
) {

    /**
     * Reverses a completed sale in full: restores stock and its cost, posts the
     * refund to the finance accounts and the open shift, issues the fiscal
     * credit note where one applies and releases any ordinary credit balance.
     */
    suspend fun refundSale(invoiceId: String, userId: String, reason: String): Unit = database.withTransaction {
        // Any exception thrown from here to the end rolls back every write made so far, because
        // the whole body runs in withTransaction.
        requireFinancialActor(userId, AppPermission.REFUND)
        settling()
        val invoice = database.salesDao().findInvoice(invoiceId)
            ?: throw IllegalStateException(tr("الفاتورة غير موجودة"))
        // A sale that already has line returns cannot be reversed wholesale.
        if (database.salesReturns().forInvoice(invoiceId).isNotEmpty()) {
            throw IllegalArgumentException(
                tr("توجد مرتجعات أصناف؛ استخدم إرجاع الكمية المتبقية بدل عكس الأصل كاملًا"),
            )
        }
        // The active fiscal configuration, or null while invoicing runs in NORMAL mode.
        val activeConfig = database.fiscalDao().get()
            ?.takeIf { it.activeMode != "NORMAL" }
        var seller: FiscalParty? = null
        // fiscalDoc is null for NORMAL-mode invoices and otherwise holds the stored fiscal
        // document, and the credit note is issued only when it is non-null.
        val fiscalDoc = if (invoice.fiscalMode == "NORMAL") {
            // An invoice issued before fiscal invoicing was enabled cannot be
            // reversed here once a fiscal mode is active.
            if (activeConfig != null) throw IllegalStateException(
                tr("هذه الفاتورة صدرت قبل تفعيل الفوترة؛ مرتجعها يحتاج إشعارًا دائنًا معتمدًا خارج شاشة الكاشير"),
            )
            fiscalModes.requireNormalWriter()
            null
        } else {
            (
                database.fiscalDocuments().document(invoiceId)
                    ?: throw IllegalArgumentException(tr("لا يوجد مستند ضريبي مرتبط بهذه الفاتورة؛ راجع الدعم"))
                ).also { doc ->
                    if (activeConfig != null) {
                        // For a fiscal invoice with no active configuration, the guard is skipped
                        // here, but the refund still fails at the credit-note step below.
                        fiscalUnitGuard(activeConfig)
                    }
                    // A pending correction must be accepted before the invoice can be refunded.
                    database.fiscalCorrections().latest(doc.id)?.let { inFlight ->
                        val state = database.fiscalTransmission()
                            .lastEvent(inFlight.replacementDocumentId)?.state
                        // A replacement document with no transmission event yields a null state
                        // and fails this check too.
                        check(state == "REPORTED" || state == "CLEARED") {
                            tr("المستند البديل لهذه الفاتورة لم تقبله الهيئة بعد؛ أرسله وانتظر قبوله قبل المرتجع")
                        }
                    }
                    // A document issued outside PHASE_TWO needs the seller party resolved
                    // from the active configuration when the credit note is issued in PHASE_TWO.
                    if (activeConfig != null && activeConfig.activeMode == "PHASE_TWO" && doc.mode != "PHASE_TWO") {
                        // In every other case seller stays null and is passed unchanged to
                        // creditForRefund.
                        seller = fiscalSeller(activeConfig)
                    }
                }
        }
        // This runs after the fiscal lookups, so a missing fiscal document is reported before a
        // wrong status.
        check(invoice.status == "COMPLETED") { tr("لا يمكن مرتجع هذه الفاتورة") }
        val credits = database.receivableAllocations().invoice(invoiceId)
        // The allocations must net to zero. For example, 500 and -500 pass, while a lone 500
        // fails.
        check(FiscalMath.sum(credits.map { it.amountMinor }) == 0L) { tr("أعد تحصيل الآجل بسند مرتبط قبل مرتجع الفاتورة") }
        val lines = database.salesDao().findLines(invoiceId)
        val payments = database.salesDao().findPayments(invoiceId)
        val ordinaryCredit = database.ordinaryCredit().sale(invoiceId)
        // A credit sale with collections against it cannot be refunded.
        check(
            ordinaryCredit == null ||
                database.ordinaryCredit().collections(invoiceId)
                    .fold(0L) { total, collection -> Math.addExact(total, collection.amountMinor) } == 0L,
        ) { tr("رد تحصيل الآجل المرتبط أولًا قبل مرتجع الفاتورة") }
        // Returned stock is restored at the cost recorded on each line and the
        // product's average cost is recomputed.
        val costRestores = JSONArray()
        lines.groupBy { it.productId }.forEach { (productId, productLines) ->
            val product = database.catalogDao().findProduct(productId) ?: throw IllegalStateException(tr("الصنف غير موجود"))
            // Quantities are in thousandths of a unit, and addExact throws on overflow rather than
            // wrapping.
            val quantity = productLines.fold(0L) { total, line -> Math.addExact(total, line.quantityMilli) }
            val soldValue = productLines.fold(0L) { total, line ->
                // Without a saved stock cost, a plain line uses its unit cost and an
                // optioned line the product's current average cost.
                val cost = line.stockUnitCostMinor
                    ?: if (OptionSnapshot.decode(line.selectedOptionsJson).isEmpty()) line.unitCostMinor else product.costMinor
                // The basis tells whether the cost came from the line's saved stock cost or its
                // unit cost, or from the product's current average.
                val basis = if (line.stockUnitCostMinor == null && OptionSnapshot.decode(line.selectedOptionsJson).isNotEmpty()) {
                    "LEGACY_CURRENT_AVERAGE"
                } else {
                    "SAVED_ORIGINAL"
                }
                // There is one evidence entry per line, not per product, so the audit shows the
                // unit cost used for each line.
                costRestores.put(
                    JSONObject()
                        .put("line", line.id)
                        .put("basis", basis)
                        .put("unitCostMinor", cost),
                )
                // FiscalMath.proportion scales the line's cost by its milli quantity back to a
                // value in minor units.
                Math.addExact(total, FiscalMath.proportion(cost, line.quantityMilli, 1000L))
            }
            val nextQuantity = Math.addExact(product.currentQuantityMilli, quantity)
            // If the lines total zero quantity, the product keeps its cost and no division by zero
            // occurs.
            val nextCost = if (quantity == 0L) {
                product.costMinor
            } else {
                // Blend with the stock on hand only while both the current and the
                // resulting quantities are positive.
                val blended = product.currentQuantityMilli > 0L && nextQuantity > 0L
                // Scaling by 1000 makes a division by a milli quantity yield a per-unit cost in
                // minor units.
                val restoredValue = soldValue.toBigDecimal() * 1000L.toBigDecimal()
                (
                    if (blended) {
                        // This is a weighted average. For example, a cost of 100 with 2000 milli
                        // on hand, plus 1000 milli returned worth 400, gives (100×2000 + 400×1000)
                        // / 3000 = 200.
                        product.costMinor.toBigDecimal() * product.currentQuantityMilli.toBigDecimal() + restoredValue
                    } else {
                        // When stock on hand or the result is not positive, the new cost is the
                        // returned value per returned unit, dividing by quantity rather than
                        // nextQuantity.
                        restoredValue
                    }
                    )
                    .divide((if (blended) nextQuantity else quantity).toBigDecimal(), 0, RoundingMode.HALF_UP)
                    .longValueExact()
            }
            // This is null for a non-positive returned quantity, which skips the incoming-cost
            // ledger entry.
            val returnedUnitCost = quantity.takeIf { it > 0L }?.let {
                (soldValue.toBigDecimal() * 1000L.toBigDecimal())
                    .divide(it.toBigDecimal(), 0, RoundingMode.HALF_UP).longValueExact()
            }
            if (returnedUnitCost != null) {
                WorkspaceLedger.incomingCost(database, productId, quantity, returnedUnitCost)
            }
            database.catalogDao().updateProduct(
                product.copy(
                    costMinor = nextCost,
                    currentQuantityMilli = nextQuantity,
                    updatedAt = System.currentTimeMillis(),
                ),
            )
        }
        // A single REFUND_STOCK_COST audit row covers the whole invoice and carries the JSON array
        // built above.
        database.securityDao().insertAudit(
            AuditLogEntity(
                id = UUID.randomUUID().toString(), action = "REFUND_STOCK_COST", targetType = "SALE",
                targetId = invoiceId, actorUserId = userId, evidence = costRestores.toString(),
            ),
        )
        // Each method's payments are reversed as one negative posting into the first account of
        // the matching type. Other methods, or a missing account, post nothing.
        payments.groupBy { it.method }.forEach { (method, group) ->
            val preferredType = when (method) {
                "CASH" -> "CASH"
                "TRANSFER" -> "BANK"
                "CARD" -> "CARD"
                else -> null
            }
            preferredType?.let { type -> database.financeDao().firstByType(type)?.let { postAccount(it, -group.sumOf { payment -> payment.amountMinor }, "SALE_REFUND", invoiceId, tr("مرتجع {0}", invoice.invoiceNumber)) } }
        }
        // Income is reduced by the full grand total, whatever the payment split.
        database.financeDao().firstByType("INCOME")?.let { income ->
            postAccount(income, -invoice.grandTotalMinor, "SALES_REFUND", invoiceId, tr("مرتجع {0}", invoice.invoiceNumber))
        }
        // The open shift is looked up by the refunding user, not by the sale, and its per-method
        // totals are lowered by the amounts paid.
        val shift = database.shiftDao().findOpenShift(userId) ?: throw IllegalArgumentException(tr("افتح مناوبة قبل تنفيذ المرتجع لتسجيل المبالغ المسترجعة"))
        database.shiftDao().update(
            shift.copy(
                cashSalesMinor = shift.cashSalesMinor - payments.filter { it.method == "CASH" }.sumOf { it.amountMinor },
                cardSalesMinor = shift.cardSalesMinor - payments.filter { it.method == "CARD" }.sumOf { it.amountMinor },
                transferSalesMinor = shift.transferSalesMinor - payments.filter { it.method == "TRANSFER" }.sumOf { it.amountMinor },
            ),
        )
        invoice.customerId?.let { customerId ->
            database.partnerDao().findCustomer(customerId)?.let { customer ->
                programs.refund(customer, invoice)
            }
        }
        // One timestamp is shared by the credit note and the status update.
        val refundAt = System.currentTimeMillis()
        fiscalDoc?.let { doc ->
            activeConfig ?: throw IllegalArgumentException(tr("وحدة الفوترة غير مفعلة؛ لا يمكن إصدار إشعار دائن"))
            // A blank or whitespace-only reason is replaced by a generated one naming the invoice
            // number.
            FiscalSaleWriter(database).creditForRefund(
                config = activeConfig,
                original = doc,
                sale = invoice,
                reason = reason.trim().ifBlank { tr("إرجاع كامل للفاتورة {0}", invoice.invoiceNumber) },
                actorUserId = userId,
                shiftId = shift.id,
                issuedAt = refundAt,
                seller = seller,
            )
        }
        // The refunding shift, not the sale's shift, is recorded with the new status.
        database.salesDao().updateStatus(invoiceId, "REFUNDED", refundAt, shift.id)
        ordinaryCredit?.let { credit ->
            val customer = requireNotNull(database.partnerDao().findCustomer(credit.customerId))
            // This throws when the balance is below the original due, rolling back the whole
            // refund. For example, a balance of 300 against a due of 500 fails.
            require(customer.currentBalanceMinor >= credit.originalDueMinor)
            database.partnerDao().upsertCustomer(
                customer.copy(currentBalanceMinor = Math.subtractExact(customer.currentBalanceMinor, credit.originalDueMinor)),
            )
        }
        // A second audit row records the refund itself, after all postings, the credit note and
        // the balance change have been written.
        database.securityDao().insertAudit(AuditLogEntity(id = UUID.randomUUID().toString(), action = "REFUND", targetType = "SALE", targetId = invoiceId, actorUserId = userId, evidence = tr("مرتجع {0}", invoice.invoiceNumber)))
    }
}
