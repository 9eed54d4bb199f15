/*
 * Builds the rows printed on a preparation ticket for one invoice. The printer's template picks
 * the path: the two kitchen templates get fixed Arabic-plus-English rows, while any other template
 * follows the printer's receipt language and may show prices. Both paths decode the printer's
 * layout for the item row size and decode each line's stored options, so callers pass only the
 * invoice, its lines and the printer.
 */
package sa.zalmetra.pos.printing

import java.math.BigDecimal
import sa.zalmetra.pos.data.PrinterEntity
import sa.zalmetra.pos.data.SalesInvoiceEntity
import sa.zalmetra.pos.data.SalesInvoiceLineEntity
import sa.zalmetra.pos.data.serviceName
import sa.zalmetra.pos.domain.Money
import sa.zalmetra.pos.domain.OptionSnapshot
import sa.zalmetra.shared.trInLanguage

fun preparationReceiptRows(
    invoice: SalesInvoiceEntity,
    lines: List<SalesInvoiceLineEntity>,
    printer: PrinterEntity,
): List<ReceiptRow> {
    // Kitchen templates ignore receiptLanguage and showPreparationPrices; KITCHEN_INLINE only
    // decides whether both names share one row.
    if (printer.templateId in setOf("KITCHEN_BILINGUAL", "KITCHEN_INLINE")) {
        return bilingualKitchenRows(invoice, lines, ReceiptLayout.decode(printer.layoutJson, printer.templateId), printer.templateId == "KITCHEN_INLINE")
    }
    val english = printer.receiptLanguage == "EN"
    val layout = ReceiptLayout.decode(printer.layoutJson, printer.templateId)
    // The header runs order number, invoice number, service name, printer name, then a divider.
    // The order number falls back to the invoice number when shiftOrderNumber is zero or below.
    val rows = mutableListOf(
        ReceiptRow(localized(english, "طلب {0}", if (invoice.shiftOrderNumber > 0) invoice.shiftOrderNumber.toString() else invoice.invoiceNumber), 30f, true, ReceiptAlign.CENTER),
        ReceiptRow(localized(english, "فاتورة {0}", invoice.invoiceNumber), 20f, align = ReceiptAlign.CENTER),
        ReceiptRow(invoice.serviceName(english), 27f, true, ReceiptAlign.CENTER),
        ReceiptRow(printer.name, 23f, align = ReceiptAlign.CENTER),
        ReceiptRow("--------------------------------"),
    )
    // The dining label goes right after the service name.
    if (invoice.orderType == "DINE_IN" && invoice.diningLabel.isNotBlank()) {
        // Rows 0 to 2 are fixed, so index 3 pushes the printer name and the divider down by one.
        rows.add(3, ReceiptRow(invoice.diningLabel, 27f, true, ReceiptAlign.CENTER))
    }
    // Each line gives a quantity row, then its note, its options and, when prices are enabled, a
    // price row. Quantity is stored in thousandths: 1500 prints as 1.5 and 2000 as 2, because
    // trailing zeros are stripped and toPlainString turns a value such as 2E+1 back into 20.
    lines.forEach { line ->
        rows.add(ReceiptRow("${BigDecimal.valueOf(line.quantityMilli, 3).stripTrailingZeros().toPlainString()} × ${if (english) line.productNameEn.ifBlank { line.productName } else line.productName}", layout.itemSize.toFloat(), true))
        // Null or blank notes add no row.
        line.notes?.takeIf(String::isNotBlank)?.let { rows.add(ReceiptRow("($it)", 23f)) }
        OptionSnapshot.decode(line.selectedOptionsJson).forEach { option ->
            rows.add(ReceiptRow("+ ${if (english) option.nameEn.ifBlank { option.name } else option.name}${if (printer.showPreparationPrices) " • ${Money(option.price).format()}" else ""}", 23f))
        }
        if (printer.showPreparationPrices) rows.add(ReceiptRow(localized(english, "السعر: {0} • الإجمالي: {1}", Money(line.unitPriceMinor).format(), Money(line.lineTotalMinor).format()), 22f))
    }
    // English receipts turn right-aligned rows into left-aligned ones.
    return rows.map { if (english && it.align == ReceiptAlign.RIGHT) it.copy(align = ReceiptAlign.LEFT) else it }
}

/**
 * Prints no prices, and a zero shift order number shows a dash instead of falling back to the
 * invoice number.
 */
private fun bilingualKitchenRows(
    invoice: SalesInvoiceEntity,
    lines: List<SalesInvoiceLineEntity>,
    layout: ReceiptLayout,
    inlineProducts: Boolean = false,
): List<ReceiptRow> {
    val rows = mutableListOf(
        ReceiptRow("رقم الطلب اليومي / Order: ${if (invoice.shiftOrderNumber > 0) invoice.shiftOrderNumber.toString() else "—"}", 28f, true, ReceiptAlign.CENTER),
        ReceiptRow("رقم الفاتورة / Invoice: ${invoice.invoiceNumber}", 20f, align = ReceiptAlign.CENTER),
        ReceiptRow(invoice.serviceName(english = true), 27f, true, ReceiptAlign.CENTER),
    )
    if (invoice.orderType == "DINE_IN" && invoice.diningLabel.isNotBlank()) rows.add(ReceiptRow(invoice.diningLabel, 27f, true, ReceiptAlign.CENTER))
    rows.add(ReceiptRow("--------------------------------"))
    lines.forEach { line ->
        val quantity = BigDecimal.valueOf(line.quantityMilli, 3).stripTrailingZeros().toPlainString()
        // The English name is dropped when blank or equal to the Arabic name, so no name prints
        // twice; options below follow the same rule.
        val secondaryName = line.productNameEn.takeIf { it.isNotBlank() && it != line.productName }
        // Inline mode puts both names on one line; otherwise the English name gets its own left-aligned line.
        if (inlineProducts) rows.add(ReceiptRow("$quantity × ${line.productName}${secondaryName?.let { " • $it" }.orEmpty()}", layout.itemSize.toFloat(), true))
        else {
            rows.add(ReceiptRow("$quantity × ${line.productName}", layout.itemSize.toFloat(), true))
            secondaryName?.let { rows.add(ReceiptRow("$quantity × $it", layout.itemSize.toFloat(), true, ReceiptAlign.LEFT)) }
        }
        OptionSnapshot.decode(line.selectedOptionsJson).forEach { option ->
            val nameEn = option.nameEn.takeIf { it.isNotBlank() && it != option.name }
            if (inlineProducts) rows.add(ReceiptRow("+ ${option.name}${nameEn?.let { " • $it" }.orEmpty()}", 22f))
            else {
                rows.add(ReceiptRow("+ ${option.name}", 22f))
                nameEn?.let { rows.add(ReceiptRow("+ $it", 22f, align = ReceiptAlign.LEFT)) }
            }
        }
        // Unlike the language-based path, notes come after the options here.
        line.notes?.takeIf(String::isNotBlank)?.let { rows.add(ReceiptRow("($it)", 22f)) }
        // A divider closes every line item, including the last.
        rows.add(ReceiptRow("--------------------------------"))
    }
    return rows
}

private fun localized(english: Boolean, throughoutTemplate: String, vararg arguments: Any): String {
    return trInLanguage(english, throughoutTemplate, *arguments)
}
