/*
 * Builds the ordered list of ReceiptRow values for a sales receipt from the company profile, the
 * invoice with its lines and payments, and an optional fiscal record. Rows are appended top to
 * bottom: header, document title, identifiers, item section, totals, payments and loyalty, item
 * count, QR code and footer. The `fields` set switches optional sections on or off, and `cafe` and
 * `template` choose between a column table and stacked per-item rows. When `fiscal` is present,
 * its seller, number, time and amounts take precedence over the invoice and company values. A
 * final pass may shade the grand total.
 */
package sa.zalmetra.pos.printing

import java.math.BigDecimal
import java.math.RoundingMode
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import sa.zalmetra.pos.data.CompanyProfileEntity
import sa.zalmetra.pos.data.SalesInvoiceEntity
import sa.zalmetra.pos.data.SalesInvoiceLineEntity
import sa.zalmetra.pos.data.SalesPaymentEntity
import sa.zalmetra.pos.data.serviceName
import sa.zalmetra.pos.domain.Money
import sa.zalmetra.pos.domain.OptionSnapshot
import sa.zalmetra.shared.trInLanguage

internal fun tableReceiptRows(
    company: CompanyProfileEntity,
    invoice: SalesInvoiceEntity,
    lines: List<SalesInvoiceLineEntity>,
    payments: List<SalesPaymentEntity>,
    reprint: Boolean,
    taxEnabled: Boolean,
    english: Boolean,
    layout: ReceiptLayout,
    fields: Set<String>,
    fiscal: FiscalReceipt?,
    cafe: Boolean = false,
    template: String = "TABLE"
): List<ReceiptRow> {
    // Every label is written in Arabic and passed to trInLanguage with the english flag, so the
    // Arabic text acts as the key and {0} placeholders are filled from args.
    fun tr(ar: String, vararg args: Any): String = trInLanguage(english, ar, *args)
    
    // Leading and trailing alignment swap with the language, and rtl (true when english is false)
    // is passed to every multi-cell row built below.
    val leadingAlign = if (english) ReceiptAlign.LEFT else ReceiptAlign.RIGHT
    val trailingAlign = if (english) ReceiptAlign.RIGHT else ReceiptAlign.LEFT
    val rtl = english.not()
    // Quantities are stored in thousandths: 1500 gives "1.5" and 2000 gives "2". amount shows
    // minor units with two decimals, so 1250 gives "12.50".
    fun quantity(value: Long): String = BigDecimal.valueOf(value, 3).stripTrailingZeros().toPlainString()
    fun amount(value: Long): String = BigDecimal.valueOf(value, 2).toPlainString()
    fun money(value: Long): String = Money(value).format()
    // templateLayout is true when the template is a key of ReceiptTemplates.modern, and it enables
    // alternate-row shading and the final keep-together pass.
    val templateLayout = ReceiptTemplates.modern.containsKey(template)
    // These templates print each item as stacked rows with no column header, instead of one table
    // row per item.
    val dedicatedStyle = template in setOf("BISTRO", "CAFE_LIGHT", "TAKEAWAY_BOLD", "BOUTIQUE")
    val itemSize = layout.itemSize.toFloat()
    // Builds a two-cell label/value row with weights 2:1, or 1.8:1.2 in cafe mode. Only the value
    // wraps (the label is fitted to one line), and highlighted makes the row bold.
    fun pair(label: String, value: String, size: Float = itemSize, highlighted: Boolean = false): ReceiptRow =
        ReceiptRow(
            "",
            sizeSp = size,
            bold = highlighted,
            cells = listOf(
                ReceiptCell(label, if (cafe) 1.8f else 2f, leadingAlign, fit = true),
                ReceiptCell(value, if (cafe) 1.2f else 1f, trailingAlign)
            ),
            rtl = rtl
        )
    // The second column is only shown when a daily order number is printed.
    fun identifierRow(split: Boolean, first: String, second: String, size: Float, highlighted: Boolean): ReceiptRow = ReceiptRow("", sizeSp = size, bold = highlighted, cells = if (split) listOf(
        ReceiptCell(first, 1f, ReceiptAlign.CENTER, fit = true),
        ReceiptCell(second, 1f, ReceiptAlign.CENTER, fit = true)
    ) else listOf(ReceiptCell(first, 1f, ReceiptAlign.CENTER, fit = true)), rtl = rtl)
    // Reuses the time zone of the given formatter, so cafe date and time match the main timestamp.
    // The text is wrapped in U+200E left-to-right marks so the digits keep their order inside
    // Arabic text.
    fun localTime(pattern: String, zoneSource: SimpleDateFormat): String {
        val formatter = SimpleDateFormat(pattern, Locale.US)
        formatter.timeZone = zoneSource.timeZone
        return "\u200E${formatter.format(Date(fiscal?.issuedAtUtc ?: invoice.invoiceDateUtc))}\u200E"
    }
    // Cafe rows need five values (index, item, quantity, price, total) and other rows four
    // (quantity, product, unit price, total). A longer list would index past `widths`.
    val tableRow: (List<String>, Boolean, Float) -> ReceiptRow = { values, highlighted, size ->
        val widths = if (cafe) listOf(0.35f, 2.8f, 0.65f, 1.35f, 1.35f) else listOf(0.8f, 3f, 1.5f, 1.7f)
        val cells = values.mapIndexed { index, text ->
            val alignment = when {
                // The first column, which holds either the line index or the quantity, is always
                // centred.
                index == 0 -> ReceiptAlign.CENTER
                index == 1 -> leadingAlign
                cafe && index == 2 -> ReceiptAlign.CENTER
                else -> trailingAlign
            }
            // The product column (index 1) never wraps. The other cells wrap in cafe mode, or in
            // non-cafe body rows; cells that do not wrap are fitted, so non-cafe headers stay on one
            // line.
            ReceiptCell(
                text = text,
                weight = widths[index],
                align = alignment,
                fit = !(index != 1 && (cafe || highlighted.not()))
            )
        }
        ReceiptRow("", sizeSp = size, bold = highlighted, cells = cells, rtl = rtl)
    }
    // A fiscal receipt always shows tax. Otherwise tax needs taxEnabled, the "TAX" field and a
    // positive invoice tax total.
    val includeTax = fiscal != null || (taxEnabled && "TAX" in fields && invoice.taxTotalMinor > 0)
    // One shared rule row, appended wherever a divider is needed.
    val separator = ReceiptRow(
        "",
        decoration = ReceiptDecoration.RULE
    )
    // Rows are printed in the order they are appended here.
    val rows = mutableListOf<ReceiptRow>()

    val seller = fiscal?.sellerName ?: company.companyName
    // A fiscal receipt always prints the seller name, even when HIDE_COMPANY_NAME is set.
    if (fiscal != null || "HIDE_COMPANY_NAME" !in fields) {
        rows += ReceiptRow(seller, sizeSp = layout.titleSize.toFloat(), bold = true, align = ReceiptAlign.CENTER)
    }
    if ("BRANCH" in fields && company.branchName.isNotBlank()) {
        rows += ReceiptRow(company.branchName, sizeSp = 21f, bold = true, align = ReceiptAlign.CENTER)
    }
    // The fiscal address is used only when non-blank, otherwise the company address. A fiscal
    // receipt prints it without the "ADDRESS" field.
    val address = fiscal?.sellerAddress?.takeIf(String::isNotBlank) ?: company.address
    if ((fiscal != null || "ADDRESS" in fields) && address.isNotBlank()) {
        rows += ReceiptRow(address, sizeSp = 18f, align = ReceiptAlign.CENTER)
    }
    if ("PHONE" in fields && company.phone.isNotBlank()) {
        rows += ReceiptRow(tr("هاتف: {0}", company.phone), sizeSp = 18f, align = ReceiptAlign.CENTER)
    }
    if ("CR" in fields && company.commercialRegistration.isNotBlank()) {
        rows += ReceiptRow(
            tr("السجل التجاري: {0}", company.commercialRegistration),
            sizeSp = 18f,
            align = ReceiptAlign.CENTER
        )
    }
    // A non-null fiscal vatNumber is used as is. Otherwise the company tax number appears only
    // when tax is included and the number is not blank.
    val taxNumber = fiscal?.vatNumber ?: company.taxNumber.takeIf { includeTax && it.isNotBlank() }
    if (taxNumber != null) {
        rows += ReceiptRow(
            tr("الرقم الضريبي {0}", taxNumber),
            sizeSp = 21f,
            bold = true,
            align = ReceiptAlign.CENTER
        )
    }
    // The credit case is checked first, so a fiscal credit note never gets the simplified-invoice
    // title.
    val documentType = when {
        fiscal?.credit == true -> tr("إشعار دائن")
        fiscal != null -> tr("فاتورة ضريبية مبسطة")
        includeTax -> tr("فاتورة ضريبية مبسطة")
        else -> tr("فاتورة")
    }
    rows += ReceiptRow(
        if (reprint) tr("{0} - إعادة طباعة", documentType) else documentType,
        sizeSp = 23f,
        bold = true,
        align = ReceiptAlign.CENTER,
        decoration = if (template == "BOUTIQUE") ReceiptDecoration.LINES else ReceiptDecoration.NONE
    )
    // Cafe receipts show the daily order number in the identifier block below, so it is skipped
    // here.
    if (!cafe && invoice.shiftOrderNumber > 0 && "HIDE_SHIFT_ORDER" !in fields) {
        val label = company.dailyOrderLabel.ifBlank { tr("الطلب") }
        val decoration = when (layout.orderNumberStyle) {
            "BOX" -> ReceiptDecoration.BOX
            "LINES" -> ReceiptDecoration.LINES
            else -> ReceiptDecoration.NONE
        }
        // BOX or LINES decoration enlarges the number to 36sp, otherwise 26sp: shiftOrderNumber 7
        // with a blank label prints the translated default, then "# 7".
        rows += ReceiptRow("$label# ${invoice.shiftOrderNumber}", sizeSp = if (decoration == ReceiptDecoration.NONE) 26f else 36f, bold = true, align = ReceiptAlign.CENTER, decoration = decoration)
    }

    // Uses the device default time zone unless a fiscal record is present, in which case it uses
    // Asia/Riyadh. localTime copies this zone.
    val timestamp = SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US).apply {
        if (fiscal != null) timeZone = TimeZone.getTimeZone("Asia/Riyadh")
    }
    // A reprint stamps the current time, not the invoice time.
    if (reprint) {
        rows += ReceiptRow(
            tr("وقت الطباعة: {0}", timestamp.format(Date())),
            sizeSp = 19f,
            align = ReceiptAlign.CENTER
        )
    }
    if (fiscal?.simulation == true) {
        rows += ReceiptRow(
            tr("بيئة محاكاة — للتجربة وليست فاتورة نظامية"),
            sizeSp = 18f,
            bold = true,
            align = ReceiptAlign.CENTER
        )
    }
    rows += separator

    // The fiscal document number replaces the invoice number when present.
    val number = fiscal?.documentNumber ?: invoice.invoiceNumber
    val service = invoice.serviceName(english)
    if (cafe) {
        // Same condition as the non-cafe order-number row. When it is false, identifierRow drops
        // the second column.
        val hasDailyOrder = invoice.shiftOrderNumber > 0 && "HIDE_SHIFT_ORDER" !in fields
        rows += identifierRow(hasDailyOrder, tr("رقم الفاتورة"), company.dailyOrderLabel.ifBlank { tr("الرقم اليومي") }, 19f, false)
        // The daily number is zero-padded to five digits, so 42 prints as "00042".
        rows += identifierRow(hasDailyOrder, number, invoice.shiftOrderNumber.toString().padStart(5, '0'), 32f, true)
        rows += ReceiptRow(
            "",
            cells = listOf(
                ReceiptCell(tr("التاريخ: {0}", localTime("yyyy-MM-dd", timestamp)), 1f, leadingAlign),
                ReceiptCell(tr("الوقت: {0}", localTime("HH:mm:ss", timestamp)), 1f, trailingAlign)
            ),
            sizeSp = 18f,
            rtl = rtl
        )
        // A dine-in order with a dining label pairs that label with the service name. Every other
        // order prints the service name alone.
        if (invoice.orderType == "DINE_IN" && invoice.diningLabel.isNotBlank()) rows += pair(invoice.diningLabel, service, size = 20f) else rows += ReceiptRow(service, sizeSp = 20f, align = leadingAlign)
    } else {
        rows += ReceiptRow(
            "",
            cells = listOf(ReceiptCell(tr("فاتورة# {0}", number), 2f, leadingAlign), ReceiptCell(service, 1f, trailingAlign)),
            bold = true,
            sizeSp = 21f,
            rtl = rtl
        )
        // The non-cafe date uses the full timestamp pattern, without the direction marks used by
        // localTime.
        rows += ReceiptRow(timestamp.format(Date(fiscal?.issuedAtUtc ?: invoice.invoiceDateUtc)), sizeSp = 19f, align = leadingAlign)
        if (invoice.orderType == "DINE_IN" && invoice.diningLabel.isNotBlank()) rows += ReceiptRow(invoice.diningLabel, sizeSp = 22f, bold = true, align = leadingAlign)
    }
    if ("HIDE_CUSTOMER" !in fields && !invoice.customerName.isNullOrBlank()) {
        rows += ReceiptRow(tr("العميل: {0}", invoice.customerName), sizeSp = 20f, align = leadingAlign)
    }
    // Reference, reason and replaced-document rows come only from the fiscal record and are
    // skipped when their values are null. The reason is also skipped when blank.
    fiscal?.originalNumber?.let { rows += ReceiptRow(tr("مرجع الفاتورة: {0}", it), sizeSp = 20f, align = leadingAlign) }
    fiscal?.reason?.takeIf(String::isNotBlank)?.let { rows += ReceiptRow(tr("السبب: {0}", it), sizeSp = 19f, align = leadingAlign) }
    fiscal?.replaces?.let { rows += ReceiptRow(tr("بديل عن المستند المرفوض {0}", it), sizeSp = 19f, align = leadingAlign) }
    // A credit note already names itself in the title, so the refunded banner is left out for it.
    if (invoice.status == "REFUNDED" && fiscal?.credit != true) {
        rows += ReceiptRow(
            tr("فاتورة مرتجعة"),
            sizeSp = 22f,
            bold = true,
            align = ReceiptAlign.CENTER
        )
    }
    rows += separator
    // The column header is printed only for table-style layouts, because dedicated styles label
    // each value inline.
    if (!dedicatedStyle) {
        if (includeTax && !cafe) {
            rows += ReceiptRow(tr("سعر الوحدة قبل الضريبة • الإجمالي شامل الضريبة"), sizeSp = 17f, align = ReceiptAlign.CENTER)
        }
        val headers = if (cafe) listOf(tr("م"), tr("الصنف"), tr("الكمية"), if (includeTax) tr("السعر\nقبل الضريبة") else tr("السعر"), tr("الإجمالي")) else listOf(tr("الكمية"), tr("المنتج"), tr("سعر الوحدة"), tr("الإجمالي"))
        // Header shading applies to cafe and MODERN_LEDGER, independent of alternate-row shading.
        rows += tableRow(headers, true, 18f).copy(shaded = cafe || template == "MODERN_LEDGER")
        rows += separator
    }

    val detailsHidden = "HIDE_ITEM_DETAILS" in fields
    lines.forEachIndexed { index, line ->
        val quantity = BigDecimal.valueOf(line.quantityMilli, 3)
        // The label stacks the localized name, an optional second English line in Arabic mode when
        // the two names differ, one "+ option" line per option (with its price when positive),
        // notes in parentheses and the promotion line.
        val productLabel = buildString {
            append(if (english && line.productNameEn.isNotBlank()) line.productNameEn else line.productName)
            if (layout.bilingualItems && english.not() && line.productNameEn.isNotBlank() && line.productNameEn != line.productName) {
                append("\n").append(line.productNameEn)
            }
            if (detailsHidden.not()) {
                OptionSnapshot.decode(line.selectedOptionsJson).forEach { option ->
                    append("\n+ ").append(if (english && option.nameEn.isNotBlank()) option.nameEn else option.name)
                    if (option.price > 0) append(" (").append(money(option.price)).append(")")
                }
            }
            if (detailsHidden.not()) line.notes?.takeIf(String::isNotBlank)?.let { append("\n(").append(it).append(")") }
            if ("HIDE_PROMOTIONS" !in fields) line.promotionName?.let { append("\n").append(tr("عرض: {0}", it)) }
        }
        // With tax, the unit price is the pre-tax line amount over quantity: (2300 − 300) / 2.000
        // = 1000. Without tax, it is the pre-discount amount: (900 + 100) / 3.000 = 333.33,
        // rounded to 333. A zero quantity makes divide throw ArithmeticException.
        val unitMinor = if (includeTax) {
            BigDecimal.valueOf(line.lineTotalMinor - line.taxMinor)
                .divide(quantity, 0, RoundingMode.HALF_UP)
                .longValueExact()
        } else {
            BigDecimal.valueOf(line.lineTotalMinor + line.discountMinor)
                .divide(quantity, 0, RoundingMode.HALF_UP)
                .longValueExact()
        }
        // Dedicated styles print a bold name row, then either a CAFE_LIGHT quantity × price pair
        // with the total, or a quantity/unit-price line plus a highlighted item-total pair.
        if (dedicatedStyle) {
            val qty = quantity(line.quantityMilli)
            val total = money(line.lineTotalMinor)
            // Only TAKEAWAY_BOLD prefixes the quantity to the name, for example "2 × Latte".
            val name = if (template == "TAKEAWAY_BOLD") "$qty × $productLabel" else productLabel
            rows += ReceiptRow(name, sizeSp = itemSize, bold = true, align = leadingAlign)
            val unitLabel = if (includeTax) tr("سعر الوحدة قبل الضريبة") else tr("سعر الوحدة")
            when (template) {
                "CAFE_LIGHT" -> {
                    rows += pair("$qty × ${money(unitMinor)}", total, size = itemSize, highlighted = true)
                    if (includeTax) rows += ReceiptRow(unitLabel, sizeSp = 17f, align = leadingAlign)
                }
                else -> {
                    rows += ReceiptRow(tr("الكمية") + ": $qty  •  $unitLabel: ${money(unitMinor)}", sizeSp = 18f, align = leadingAlign)
                    rows += pair(if (includeTax) tr("إجمالي الصنف شامل الضريبة") else tr("إجمالي الصنف"), total, size = itemSize, highlighted = true)
                }
            }
            rows += separator
        } else {
            val values = if (cafe) listOf((index + 1).toString(), productLabel, quantity(line.quantityMilli), amount(unitMinor), amount(line.lineTotalMinor)) else listOf(quantity(line.quantityMilli), productLabel, amount(unitMinor), amount(line.lineTotalMinor))
            // Shading falls on even indexes (the first, third, …) only when alternateRows is set
            // and the layout is cafe or a modern template.
            rows += tableRow(values, false, itemSize).copy(shaded = (cafe || templateLayout) && layout.alternateRows && index % 2 == 0)
            // Non-cafe tables separate every item. Cafe and MODERN_LEDGER instead get one rule
            // after the whole list.
            if (!cafe && template != "MODERN_LEDGER") rows += separator
        }
    }
    if (cafe || template == "MODERN_LEDGER") rows += separator
    val totalLabel = "الإجمالي"
    val beforeTaxTotalLabel = tr("المجموع قبل الضريبة")
    // Fiscal totals come from the fiscal net, tax, rounding and payable amounts. Invoice totals
    // are used only for the discount line.
    if (fiscal != null) {
        rows += pair(if (cafe) beforeTaxTotalLabel else tr("المجموع الفرعي"), money(fiscal.netMinor))
        if (invoice.discountTotalMinor > 0) rows += pair(tr("الخصم شامل الضريبة"), money(invoice.discountTotalMinor))
        if (cafe.not()) rows += pair(tr("المبلغ الخاضع للضريبة"), money(fiscal.netMinor))
        rows += pair("VAT(15.0%)", money(fiscal.taxMinor))
        if (fiscal.roundingMinor != 0L) rows += pair(tr("تقريب"), money(fiscal.roundingMinor))
        rows += separator
        rows += pair(
            tr(if (cafe) totalLabel else "المجموع شامل الضريبة"),
            money(fiscal.payableMinor),
            size = layout.totalSize.toFloat(),
            highlighted = true
        )
        if (fiscal.credit) rows += pair(tr("قيمة الإشعار الدائن"), money(fiscal.payableMinor), size = itemSize, highlighted = true)
    } else {
        if (cafe) rows += pair(tr("المجموع الفرعي"), money(invoice.subtotalMinor))
        if (invoice.discountTotalMinor > 0) rows += pair(tr("الخصم"), money(invoice.discountTotalMinor))
        if (includeTax) {
            // The pre-tax total is derived from the invoice: 11500 grand minus 1500 tax gives
            // 10000.
            rows += pair(tr("المجموع قبل الضريبة"), money(invoice.grandTotalMinor - invoice.taxTotalMinor))
            rows += pair(tr("الضريبة"), money(invoice.taxTotalMinor))
        }
        rows += separator
        rows += pair(
            if (includeTax && !cafe) tr("المجموع شامل الضريبة") else tr(totalLabel),
            money(invoice.grandTotalMinor),
            size = layout.totalSize.toFloat(),
            highlighted = true
        )
    }
    // Payment lines and the deferred amount are left off credit notes.
    if ("PAYMENTS" in fields && fiscal?.credit != true) {
        payments.forEach { rows += pair(tr("الدفع - {0}", paymentLabel(it.method, english)), money(it.amountMinor)) }
        if (invoice.dueTotalMinor > 0) rows += pair(tr("المستحق الآجل عند الإصدار"), money(invoice.dueTotalMinor), size = itemSize, highlighted = true)
    }
    if ("LOYALTY" in fields) {
        if (invoice.loyaltyRedeemedMinor > 0) rows += pair(tr("استخدام نقاط"), money(invoice.loyaltyRedeemedMinor))
        if (invoice.loyaltyEarnedPoints > 0) rows += pair(tr("نقاط مكتسبة"), invoice.loyaltyEarnedPoints.toString())
    }
    // The loyalty rows from loyaltyProgressRows are all re-centred, whatever alignment they had.
    rows += loyaltyProgressRows(invoice, fields, english).map { it.copy(align = ReceiptAlign.CENTER) }
    if (cafe.not()) {
        rows += separator
        // Sums the thousandths across lines, so 1500 + 2000 prints as "3.5".
        val totalQuantity = lines.fold(0L) { sum, line -> sum + line.quantityMilli }
        rows += ReceiptRow(
            tr("عدد المنتجات {0}", quantity(totalQuantity)),
            sizeSp = 21f,
            bold = true,
            align = ReceiptAlign.CENTER
        )
        rows += separator
    }
    // Only fiscal receipts carry a QR row.
    fiscal?.let { rows += ReceiptRow("", qr = it.qr) }
    if ("FOOTER" in fields && company.receiptFooter.isNotBlank()) {
        rows += ReceiptRow(company.receiptFooter, sizeSp = 22f, align = ReceiptAlign.CENTER)
    }
    // Card-style templates shade the grand total row.
    return rows.map { row ->
        val total = row.sizeSp == layout.totalSize.toFloat() && row.bold && row.cells != null
        if (cafe || templateLayout) {
            row.copy(shaded = row.shaded || (total && template != "CAFE_LIGHT"))
        } else row
    }
}
