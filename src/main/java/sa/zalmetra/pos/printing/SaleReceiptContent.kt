/*
 * Builds the ordered ReceiptRow list for a printed sale receipt from the company profile, the
 * invoice, its lines and its payments. saleReceiptRows sends table, cafe, modern and fiscal
 * receipts to tableReceiptRows. For all other templates it builds a linear layout itself, in this
 * order: header, invoice identity, one block per line, totals, payments, loyalty and footer. The
 * field set from layout.effectiveFields() decides which rows appear. Plain entries switch rows on,
 * and HIDE_ entries switch them off.
 */
package sa.zalmetra.pos.printing

import java.math.BigDecimal
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONObject
import sa.zalmetra.pos.data.CompanyProfileEntity
import sa.zalmetra.pos.data.SalesInvoiceEntity
import sa.zalmetra.pos.data.SalesInvoiceLineEntity
import sa.zalmetra.pos.data.SalesPaymentEntity
import sa.zalmetra.pos.data.displayedBasePriceMinor
import sa.zalmetra.pos.data.hasSeparateOptionPrices
import sa.zalmetra.pos.data.serviceName
import sa.zalmetra.pos.domain.Money
import sa.zalmetra.pos.domain.OptionSnapshot
import sa.zalmetra.shared.AppLanguage
import sa.zalmetra.shared.trInLanguage

/**
 * Maps a stored payment method code to a translated label. TRANSFER and BANK share one label, and
 * any unknown code gets a generic label instead of failing.
 */
internal fun paymentLabel(method: String, english: Boolean = AppLanguage.english) = trInLanguage(english, when (method) {
    "CASH" -> "نقدي"
    "TRANSFER", "BANK" -> "تحويل بنكي"
    "CARD" -> "شبكة"
    "CREDIT" -> "آجل"
    else -> "طريقة دفع أخرى"
})

/**
 * Returns true when the invoice carries tax or any single line has a nonzero rate. A zero-tax
 * invoice that has one taxed-rate line still counts.
 */
internal fun receiptIncludesVat(invoice: SalesInvoiceEntity, lines: List<SalesInvoiceLineEntity>) =
    invoice.taxTotalMinor > 0 || lines.any { it.taxRateBasisPoints > 0 }

internal fun saleReceiptRows(
    company: CompanyProfileEntity,
    invoice: SalesInvoiceEntity,
    lines: List<SalesInvoiceLineEntity>,
    payments: List<SalesPaymentEntity>,
    template: String,
    reprint: Boolean,
    taxEnabled: Boolean,
    english: Boolean = AppLanguage.english,
    layout: ReceiptLayout = ReceiptLayout(),
    fiscal: FiscalReceipt? = null
): List<ReceiptRow> {
    // Computed once and used by both the table path and the linear path, so both honour the same
    // field switches.
    val fields = layout.effectiveFields()
    // If any of these holds, the whole receipt comes from the table builder and nothing below
    // runs. A fiscal receipt always takes this path, whatever the template.
    if (template in setOf("TABLE", "CAFE_DAILY") || ReceiptTemplates.modern.containsKey(template) || fiscal != null) {
        // english is true only for English receipts without fiscal data, so fiscal receipts
        // always pass false.
        return tableReceiptRows(
            company = company,
            invoice = invoice,
            lines = lines,
            payments = payments,
            reprint = reprint,
            taxEnabled = taxEnabled,
            english = english && fiscal == null,
            layout = layout,
            fields = fields,
            fiscal = fiscal,
            cafe = template == "CAFE_DAILY",
            template = template
        )
    }
    val compact = template == "COMPACT"
    val signature = template == "SIGNATURE"
    // valueOf throws IllegalArgumentException unless optionalAlign exactly matches a ReceiptAlign
    // name. This alignment is used by the branch, registration, tax number, address, phone and
    // footer rows.
    val align = ReceiptAlign.valueOf(layout.optionalAlign)
    // All three conditions must hold. For example, with taxEnabled true and TAX in the fields but
    // taxTotalMinor 0, there is no tax row and no tax number row.
    val vat = taxEnabled && "TAX" in fields && invoice.taxTotalMinor > 0
    val r = mutableListOf<ReceiptRow>()
    // This is the only row sized by layout.titleSize.
    if ("HIDE_COMPANY_NAME" !in fields) r += ReceiptRow(company.companyName, layout.titleSize.toFloat(), true, ReceiptAlign.CENTER)
    if ("BRANCH" in fields && company.branchName.isNotBlank()) r += ReceiptRow(company.branchName, 21f, false, align)
    if ("CR" in fields && company.commercialRegistration.isNotBlank()) r += ReceiptRow(trSaleReceipt(english, "السجل التجاري: {0}", company.commercialRegistration), 18f, false, align)
    if (vat && company.taxNumber.isNotBlank()) r += ReceiptRow(trSaleReceipt(english, "الرقم الضريبي: {0}", company.taxNumber), 18f, false, align)
    if ("ADDRESS" in fields && company.address.isNotBlank()) r += ReceiptRow(company.address, 18f, false, align)
    if ("PHONE" in fields && company.phone.isNotBlank()) r += ReceiptRow(trSaleReceipt(english, "هاتف: {0}", company.phone), 18f, false, align)
    r += ReceiptRow(
        trSaleReceipt(english, "فاتورة {0}", invoice.invoiceNumber),
        if (signature) 22f else 24f, true, ReceiptAlign.CENTER
    )
    if ("HIDE_CUSTOMER" !in fields && !invoice.customerName.isNullOrBlank()) {
        r += ReceiptRow(trSaleReceipt(english, "العميل: {0}", invoice.customerName), 22f, true)
    }
    // The label falls back to the translated default when the company label is null or blank. A
    // BOX or LINES style raises the size from 24 to 34.
    if (invoice.shiftOrderNumber > 0 && "HIDE_SHIFT_ORDER" !in fields) {
        val rawLabel = company.dailyOrderLabel
        val label = rawLabel?.takeIf { it.isNotBlank() } ?: trSaleReceipt(english, "رقم الطلب اليومي")
        val style = layout.orderNumberStyle
        val decoration = when (style) {
            "BOX" -> ReceiptDecoration.BOX
            "LINES" -> ReceiptDecoration.LINES
            else -> ReceiptDecoration.NONE
        }
        r += ReceiptRow(
            "$label #${invoice.shiftOrderNumber}",
            if (decoration == ReceiptDecoration.NONE) 24f else 34f,
            true,
            ReceiptAlign.CENTER,
            decoration = decoration
        )
    }
    // Locale.US keeps the digits ASCII whatever the app language. SimpleDateFormat renders the
    // epoch millis in the device's default time zone.
    val dateFmt = SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.US).format(Date(invoice.invoiceDateUtc))
    r += ReceiptRow(
        (if (english) "Date & time: " else "التاريخ والوقت: ") + dateFmt,
        18f, false, ReceiptAlign.CENTER
    )
    // Sale receipts name the selected service explicitly.
    r += ReceiptRow(invoice.serviceName(english), 22f, true, ReceiptAlign.CENTER)
    // The dining label prints only for DINE_IN orders, even when it is set on other order types.
    if (invoice.orderType == "DINE_IN" && !invoice.diningLabel.isNullOrBlank()) {
        r += ReceiptRow(invoice.diningLabel, 24f, true, ReceiptAlign.CENTER)
    }
    if (reprint) r += ReceiptRow(trSaleReceipt(english, "نسخة مكررة"), 22f, true, ReceiptAlign.CENTER)
    if (invoice.status == "REFUNDED") r += ReceiptRow(trSaleReceipt(english, "فاتورة مرتجعة"), 24f, true, ReceiptAlign.CENTER)
    // The signature template uses box-drawing characters, and every other linear template uses
    // dashes.
    val divider = if (signature) "────────────────────────" else "--------------------------------"
    r += ReceiptRow(divider)
    for ((i, line) in lines.withIndex()) {
        // Marks where this item's rows begin, so alternate-row shading covers every row the item
        // adds.
        val firstIndex = r.size
        // quantityMilli is in thousandths. For example, 1500 gives "1.5" and 2000 gives "2",
        // because the trailing zeros are stripped before plain formatting.
        val qty = BigDecimal(line.quantityMilli).movePointLeft(3).stripTrailingZeros().toPlainString()
        val hideItemDetails = "HIDE_ITEM_DETAILS" in fields
        // Uses productNameEn for English when it is non-blank, otherwise productName.
        val primary = if (english) line.productNameEn?.takeIf { it.isNotBlank() } ?: line.productName else line.productName
        if (signature) {
            val arabic = line.productName
            // Null when blank or equal to productName, so no duplicate name row is printed.
            val englishName = line.productNameEn?.takeIf { it.isNotBlank() && it != arabic }
            // The signature template puts the line total on the name row instead of adding a
            // separate total row.
            r += ReceiptRow("$arabic    ${Money(line.lineTotalMinor).format()}", layout.itemSize.toFloat(), true)
            if (layout.bilingualItems && englishName != null) {
                // The size is four points below itemSize but never below 18. For example, itemSize
                // 20 gives 18.
                r += ReceiptRow(englishName, (layout.itemSize - 4f).coerceAtLeast(18f), false, ReceiptAlign.LEFT)
            }
            r += ReceiptRow((if (english) "Quantity: " else "الكمية: ") + qty, 18f)
        } else {
            // With item details hidden, the option rows are skipped, so the plain unit price is
            // shown instead of displayedBasePriceMinor.
            val name = "$primary  $qty × ${Money(if (!hideItemDetails) line.displayedBasePriceMinor() else line.unitPriceMinor).format()}"
            r += ReceiptRow(name, layout.itemSize.toFloat())
        }
        if ("HIDE_ITEM_DETAILS" !in fields) {
            OptionSnapshot.decode(line.selectedOptionsJson).forEach { option ->
                val optionName = if (english) option.nameEn?.takeIf { it.isNotBlank() } ?: option.name else option.name
                if (signature) {
                    // Signature option rows always use option.name. The English name gets its own
                    // row below, when bilingual items are on.
                    val name = if (line.hasSeparateOptionPrices()) "  + ${option.name}    ${Money(option.price).format()}" else "  + ${option.name}"
                    r += ReceiptRow(name, 20f)
                    if (layout.bilingualItems && !option.nameEn.isNullOrBlank() && option.nameEn != option.name) {
                        r += ReceiptRow("    ${option.nameEn}", 18f, false, ReceiptAlign.LEFT)
                    }
                } else {
                    // A per-option price and quantity appear only when the line prices its options
                    // separately.
                    val name = if (line.hasSeparateOptionPrices()) {
                        "  + $optionName • $qty × ${Money(option.price).format()}"
                    } else "  + $optionName"
                    r += ReceiptRow(name, 20f)
                }
            }
        }
        if ("HIDE_ITEM_DETAILS" !in fields && !line.notes.isNullOrBlank()) r += ReceiptRow("(${line.notes})", 20f)
        // The signature template skips this row because its total is already on the name row.
        if (!signature) r += ReceiptRow(trSaleReceipt(english, "إجمالي الصنف: {0}", Money(line.lineTotalMinor).format()), bold = true, align = ReceiptAlign.LEFT)
        // Items at even indices (0, 2, 4…) are shaded. Rows are replaced through copy, so earlier
        // rows stay unchanged.
        if (layout.alternateRows && i % 2 == 0) {
            for (rowIndex in firstIndex until r.size) r[rowIndex] = r[rowIndex].copy(shaded = true)
        }
        // Added after shading, so the separator itself is never shaded.
        if (signature) r += ReceiptRow("────────────────────────", 14f)
    }
    if (!signature) r += ReceiptRow(divider)
    if (invoice.discountTotalMinor > 0) r += ReceiptRow(trSaleReceipt(english, "الخصم: {0}", Money(invoice.discountTotalMinor).format()))
    if ("HIDE_PROMOTIONS" !in fields) {
        // Null promotion names are dropped, and a promotion shared by several lines prints once.
        lines.mapNotNull { it.promotionName }.distinct().forEach {
            r += ReceiptRow(trSaleReceipt(english, "عرض: {0}", it), 20f)
        }
    }
    if (vat) r += ReceiptRow(trSaleReceipt(english, "الضريبة: {0}", Money(invoice.taxTotalMinor).format()))
    // The label depends only on taxEnabled, not on vat, so "incl. VAT" wording can appear with no
    // tax row above it.
    r += ReceiptRow(
        (if (taxEnabled) (if (english) "Total incl. VAT" else "الإجمالي شامل الضريبة") else (if (english) "Total" else "الإجمالي")) + ": " + Money(invoice.grandTotalMinor).format(),
        layout.totalSize.toFloat(), true
    )
    if ("PAYMENTS" in fields) payments.forEach {
        r += ReceiptRow(paymentLabel(it.method, english) + ": " + Money(it.amountMinor).format())
    }
    // The paid and credit rows appear only while an amount is still due.
    if ("PAYMENTS" in fields && invoice.dueTotalMinor > 0) {
        r += ReceiptRow((if (english) "Paid at issue" else "المدفوع عند الإصدار") + ": " + Money(invoice.paidTotalMinor).format())
        r += ReceiptRow((if (english) "Credit at issue" else "المستحق الآجل عند الإصدار") + ": " + Money(invoice.dueTotalMinor).format(), bold = true)
    }
    if ("LOYALTY" in fields) {
        if (invoice.loyaltyRedeemedMinor > 0) r += ReceiptRow(trSaleReceipt(english, "استخدام نقاط: {0}", Money(invoice.loyaltyRedeemedMinor).format()))
        if (invoice.loyaltyEarnedPoints > 0) r += ReceiptRow(trSaleReceipt(english, "نقاط مكتسبة: {0}", invoice.loyaltyEarnedPoints))
    }
    // Added without conditions because loyaltyProgressRows applies its own checks and may return
    // an empty list.
    r += loyaltyProgressRows(invoice, fields, english)
    // The compact template never prints the footer, even when FOOTER is enabled.
    if (!compact && "FOOTER" in fields) {
        val footer = company.receiptFooter
        r += ReceiptRow(footer, 23f, align = align)
    }
    // English receipts turn right-aligned rows into left-aligned ones.
    return r.map { row ->
        row.copy(align = if (english && row.align == ReceiptAlign.RIGHT) ReceiptAlign.LEFT else row.align)
    }
}

/**
 * Forwards the flag, the Arabic text and the spread arguments to trInLanguage.
 */
private fun trSaleReceipt(english: Boolean, arabic: String, vararg args: Any) =
    trInLanguage(english, arabic, *args)

/** Builds the loyalty progress rows from the invoice's stored progress JSON; empty when it cannot be read. */
internal fun loyaltyProgressRows(invoice: SalesInvoiceEntity, fields: Set<String>, english: Boolean): List<ReceiptRow> {
    // Returns nothing when the field is off, when the invoice is refunded, or when there is no
    // stored progress.
    if ("LOYALTY_PROGRESS" !in fields || invoice.status == "REFUNDED" || invoice.loyaltyProgressJson.isBlank()) return emptyList()
    // Malformed JSON or a missing key throws inside runCatching and yields an empty list, so the
    // receipt still prints.
    return runCatching {
        val payload = JSONObject(invoice.loyaltyProgressJson)
        val threshold = payload.getLong("threshold")
        val progress = payload.getLong("progress")
        // The remaining amount is clamped at zero. For example, threshold 10 with progress 12
        // gives 0, not -2.
        val remaining = (threshold - progress).coerceAtLeast(0)
        val reward = payload.getLong("reward")
        // VISITS mode counts qualifying invoices. Any other mode treats threshold and progress as
        // minor money amounts. For example, 5000 and 3200 give a remaining amount of 1800,
        // formatted with Money.
        if (payload.getString("mode") == "VISITS") listOf(
            ReceiptRow(trLoyalty(english, "تقدم المكافأة: {0} من {1} فواتير مؤهلة", progress, threshold), 20f),
            ReceiptRow(trLoyalty(english, "باقي {0} فواتير مؤهلة لتحصل على {1} نقطة", remaining, reward), 20f)
        ) else listOf(
            ReceiptRow(trLoyalty(english, "تقدم المكافأة: {0} من {1}", Money(progress).format(), Money(threshold).format()), 20f),
            ReceiptRow(trLoyalty(english, "باقي مشتريات مؤهلة بقيمة {0} لتحصل على {1} نقطة", Money(remaining).format(), reward), 20f)
        )
    }.getOrDefault(emptyList())
}

/**
 * Same forwarding to trInLanguage, used for the loyalty texts.
 */
private fun trLoyalty(english: Boolean, arabic: String, vararg args: Any) =
    trInLanguage(english, arabic, *args)
