/*
 * Records a supplier purchase inside one Room transaction, so every write below commits together
 * or not at all. createPurchase checks the user's permission and the payment account, then prices
 * each draft line through InvoiceCalculator. It writes the invoice header, its lines, product
 * stock and costs, the supplier balance, the money movement through post and the open shift's
 * totals. It finishes with an audit entry. writeGuard runs after the permission check and before
 * any write.
 */
package sa.zalmetra.pos.data

import androidx.room.withTransaction
import java.math.BigDecimal
import java.math.RoundingMode
import java.util.UUID
import sa.zalmetra.pos.domain.InvoiceCalculator
import sa.zalmetra.pos.domain.Money
import sa.zalmetra.pos.followup.WorkspaceLedger
import sa.zalmetra.pos.security.AccessControl
import sa.zalmetra.pos.security.AppPermission
import sa.zalmetra.shared.tr

class OperationsRepository(
    private val database: AppDatabase,
    private val writeGuard: suspend () -> Unit = {}
) {
    /**
     * Creates a purchase invoice: checks the user and supplier, costs the lines, records the
     * invoice, stock, supplier balance, payment and the audit entry.
     */
    suspend fun createPurchase(
        supplierId: String,
        draftLines: List<PurchaseDraftLine>,
        paidMinor: Long,
        userId: String,
        paymentAccountId: String?,
        pricesIncludeTax: Boolean,
        /** رقم/مرجع فاتورة المورد — اختياري. */
        supplierInvoiceNumber: String? = null,
        /** تاريخ فاتورة المورد. */
        supplierDocumentDate: String? = null,
        /** عند `true` لا تُربط الفاتورة ولا الدفعة بوردية المستخدم المفتوحة. */
        forBranchOffice: Boolean = false
    ) = database.withTransaction {
        // The permission check comes first, so a missing, inactive or unauthorised user fails
        // before writeGuard or any other lookup runs.
        val user = database.securityDao().findUserById(userId)
        if (user == null || !user.isActive || !AccessControl.has(user, AppPermission.PURCHASES)) {
            throw IllegalArgumentException(tr("لا تملك صلاحية إدارة المشتريات"))
        }
        writeGuard()
        val cleanDocumentDate = SupplierDocumentDates.normalize(supplierDocumentDate)
        // With nothing paid, paymentAccount stays null and no account is required. Otherwise a
        // null id falls back to the first CASH account, and a missing, inactive or non-financial
        // account throws.
        val paymentAccount = if (paidMinor <= 0) null else when {
            paymentAccountId == null -> database.financeDao().firstByType("CASH")
            else -> database.financeDao().findAccount(paymentAccountId)
        }?.takeIf { it.isActive && it.isFinancial() }
            ?: throw IllegalArgumentException(tr("اختر حسابًا ماليًا للدفع"))
        val supplier = database.partnerDao().findSupplier(supplierId)
            ?: throw IllegalStateException(tr("المورد غير موجود"))
        require(draftLines.isNotEmpty()) { tr("أضف صنفًا واحدًا على الأقل") }
        // Each product may appear only once, because the stock loop below updates every product
        // from the copy loaded here, before any line is applied.
        require(draftLines.map { it.productId }.distinct().size == draftLines.size) { tr("يوجد صنف مكرر") }
        // The reference is trimmed and cut to 60 characters, and a blank value becomes null.
        val cleanSupplierInvoice = supplierInvoiceNumber?.trim()?.take(60)?.takeIf { it.isNotEmpty() }
        val vatRegistered = supplier.isVatRegistered()
        // Prices are treated as tax-inclusive only for a VAT-registered supplier. For any other
        // supplier, or for a non-taxable product, the line rate is 0.
        val includeTax = vatRegistered && pricesIncludeTax
        // Each line must have a positive quantity and a non-negative unit cost. Money.zero is
        // passed as the line discount.
        val calculated = draftLines.map { line ->
            require(line.quantityMilli > 0 && line.unitCostMinor >= 0) { tr("بيانات أحد الأصناف غير صحيحة") }
            val product = database.catalogDao().findProduct(line.productId)
                ?: throw IllegalStateException(tr("الصنف غير موجود"))
            val rate = if (vatRegistered && product.isTaxable) product.taxRateBasisPoints else 0
            Triple(
                line, product, InvoiceCalculator.calculateLine(
                    line.quantityMilli, Money(line.unitCostMinor), Money.zero,
                    rate, includeTax
                )
            )
        }
        // The subtotal is built from total minus tax on every line, so subtotal plus tax always
        // equals total exactly.
        val subtotal = calculated.sumOf { (_, _, c) -> c.total.minor - c.tax.minor }
        val tax = calculated.sumOf { (_, _, c) -> c.tax.minor }
        val total = calculated.sumOf { (_, _, c) -> c.total.minor }
        // Paid must lie between 0 and total, which keeps dueMinor and the supplier balance
        // increase from going negative.
        require(paidMinor in 0..total) { tr("المبلغ المدفوع غير صحيح") }
        // The walk-in cash supplier cannot carry debt.
        require(supplier.id != "cash-supplier" || paidMinor == total) {
            tr("المورد النقدي لا يقبل آجلًا؛ اختر موردًا مسجلًا أو سدّد كامل المبلغ")
        }
        val invoiceId = UUID.randomUUID().toString()
        var number = "P-${ProgramsRepository(database).nextNumber("PURCHASE_INVOICES")}"
        // Take the next number until one is free.
        while (database.purchaseDao().numberCount(number) > 0) {
            number = "P-${ProgramsRepository(database).nextNumber("PURCHASE_INVOICES")}"
        }
        // branchAccountId is null when nothing was paid. shiftId links to the user's open shift
        // unless forBranchOffice is set.
        database.purchaseDao().insertInvoice(
            PurchaseInvoiceEntity(
                id = invoiceId, invoiceNumber = number,
                supplierInvoiceNumber = cleanSupplierInvoice,
                branchAccountId = paymentAccount?.id,
                supplierId = supplierId, invoiceDateMillis = System.currentTimeMillis(),
                subtotalMinor = subtotal, discountMinor = 0, taxMinor = tax,
                totalMinor = total, paidMinor = paidMinor, dueMinor = total - paidMinor,
                userId = userId,
                shiftId = if (forBranchOffice) null else database.shiftDao().findOpenShift(userId)?.id,
                supplierNameSnapshot = supplier.name,
                supplierTaxSnapshot = supplier.taxNumber?.trim().orEmpty(),
                supplierDocumentDateMillis = cleanDocumentDate
            )
        )
        // The stored rate repeats the rule used for calculation, so each line's rate matches its
        // taxMinor.
        database.purchaseDao().insertLines(calculated.map { (line, product, calc) ->
            PurchaseInvoiceLineEntity(
                id = UUID.randomUUID().toString(),
                purchaseInvoiceId = invoiceId,
                productId = product.id,
                productNameSnapshot = product.nameAr,
                quantityMilli = line.quantityMilli,
                unitCostMinor = line.unitCostMinor,
                taxRateBasisPoints = if (vatRegistered && product.isTaxable) product.taxRateBasisPoints else 0,
                taxMinor = calc.tax.minor,
                totalMinor = calc.total.minor
            )
        })
        // The unit cost is the net line amount scaled by 1000 over quantityMilli. For example, a
        // pool of 1500 with quantityMilli 2000 gives 1500×1000/2000 = 750.
        calculated.forEach { (line, product, calc) ->
            val pool = calc.total.minor - calc.tax.minor
            val cost = BigDecimal.valueOf(pool).multiply(BigDecimal.valueOf(1000))
                .divide(BigDecimal.valueOf(line.quantityMilli), 0, RoundingMode.HALF_UP).longValueExact()
            val quantityAfter = product.currentQuantityMilli + line.quantityMilli
            // This is a weighted average of the product's existing costMinor and the new cost. For
            // example, 600 at quantity 1000 plus 750 at quantity 2000 gives 2,100,000/3000 = 700.
            // With no prior stock, the new cost becomes the average.
            val average = if (product.currentQuantityMilli > 0 && quantityAfter > 0) {
                BigDecimal.valueOf(product.costMinor).multiply(BigDecimal.valueOf(product.currentQuantityMilli))
                    .add(BigDecimal.valueOf(cost).multiply(BigDecimal.valueOf(line.quantityMilli)))
                    .divide(BigDecimal.valueOf(quantityAfter), 0, RoundingMode.HALF_UP).longValueExact()
            } else cost
            // The ledger receives the new unit cost and quantity before the product row itself is
            // saved.
            WorkspaceLedger.incomingCost(database, product.id, line.quantityMilli, cost)
            database.catalogDao().updateProduct(
                product.copy(
                    costMinor = cost, averageCostMinor = average,
                    currentQuantityMilli = quantityAfter, updatedAt = System.currentTimeMillis()
                )
            )
        }
        // Only the unpaid remainder is added to the supplier's balance. A fully paid invoice
        // leaves the supplier row untouched.
        if (total - paidMinor > 0) {
            database.partnerDao().upsertSupplier(
                supplier.copy(
                    currentBalanceMinor = supplier.currentBalanceMinor + total - paidMinor
                )
            )
        }
        if (paidMinor > 0) {
            // The account lookup above makes this non-null whenever paidMinor is positive.
            requireNotNull(paymentAccount)
            post(
                paymentAccount, -paidMinor, "PURCHASE_PAYMENT", invoiceId,
                tr("دفع مشتريات {0}", number)
            )
            val openShift = if (forBranchOffice) null else database.shiftDao().findOpenShift(userId)
            // Paying from the shift's own account raises its cash purchases. CARD and BANK
            // payments lower the card and transfer adjustments respectively.
            if (openShift != null) {
                database.shiftDao().update(
                    openShift.copy(
                        cashPurchasesMinor = openShift.cashPurchasesMinor +
                            if (paymentAccount.id == openShift.accountId) paidMinor else 0L,
                        cardAdjustmentMinor = openShift.cardAdjustmentMinor -
                            if (paymentAccount.type == "CARD") paidMinor else 0L,
                        transferAdjustmentMinor = openShift.transferAdjustmentMinor -
                            if (paymentAccount.type == "BANK") paidMinor else 0L
                    )
                )
            }
        }
        // The audit entry is written last, inside the same transaction, so it exists only if every
        // earlier write succeeded.
        audit("CREATE", "PURCHASE", invoiceId, userId, tr("فاتورة مشتريات {0}", number))
    }

}
