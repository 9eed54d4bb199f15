/*
 * Loads a completed sales invoice with everything a partial return needs: its lines with tax,
 * rounding and cost basis, prior returns, the payment sources that can be refunded, and the credit
 * balance still owed. The private load method reads the invoice, its fiscal document or stored
 * sale lines, its payments, ledger entries and credit collections from the database. At each step
 * it checks that the amounts agree, and any mismatch throws before a ReturnableSale is built.
 * Lines come from one of two paths: stored sale lines when the fiscal mode is NORMAL, or the
 * issued fiscal document's lines otherwise.
 */
package sa.zalmetra.pos.data

import java.math.BigDecimal
import java.math.RoundingMode
import sa.zalmetra.pos.domain.OptionSnapshot
import sa.zalmetra.pos.fiscal.FiscalMath
import sa.zalmetra.pos.fiscal.VatCategory
import sa.zalmetra.pos.fiscal.VatClass
import sa.zalmetra.pos.fiscal.vat
import sa.zalmetra.pos.security.AccessControl
import sa.zalmetra.pos.security.AppPermission

class SalesReturnService(private val db: AppDatabase) {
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
            }, e.amountMinor, originEntryId = e.id)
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
                }, Math.subtractExact(positive.amountMinor, remaining), originReceiptRequestKey = positive.requestKey
            )
        }
        // The result also records whether the actor holds REFUND_PRICE_OVERRIDE.
        return ReturnableSale(
            h, lines, priorReturns, priorReturnLines, priorReturnPayments, outstandingDueMinor,
            refundSources,
            AccessControl.has(actor, AppPermission.REFUND_PRICE_OVERRIDE)
        )
    }

}
