/*
 * Turns a closed shift, its invoices and vouchers into the ordered list of rows printed as the
 * shift closing report. The report has a header, then sales and return totals, then the shift's
 * nonzero cash-flow amounts, then expected-versus-counted reconciliation, notes, expense vouchers
 * and, optionally, the saved account balances. Invoices and vouchers may belong to other shifts,
 * because each section filters them here. Every label goes through trInLanguage for the chosen
 * language, and every amount goes through Money.format.
 */
package sa.zalmetra.pos.printing

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import sa.zalmetra.pos.data.CashShiftEntity
import sa.zalmetra.pos.data.SalesInvoiceEntity
import sa.zalmetra.pos.data.VoucherEntity
import sa.zalmetra.pos.domain.Money
import sa.zalmetra.pos.domain.expectedCard
import sa.zalmetra.pos.domain.expectedCash
import sa.zalmetra.pos.domain.expectedTransfer
import sa.zalmetra.shared.AppLanguage
import sa.zalmetra.shared.trInLanguage

fun closingReceiptRows(
    company: String,
    shift: CashShiftEntity,
    employee: String,
    invoices: List<SalesInvoiceEntity>,
    reprint: Boolean,
    english: Boolean = AppLanguage.english,
    vouchers: List<VoucherEntity> = emptyList(),
    showBalances: Boolean = false
): List<ReceiptRow> {
    // Throws IllegalArgumentException for an open shift or a missing close time, so the later
    // requireNotNull calls on closedAtUtc cannot fail.
    require(shift.status == "CLOSED" && shift.closedAtUtc != null)
    // Sales match on shiftId and returns on refundedShiftId, so an invoice sold and refunded in
    // the same shift counts in both totals.
    val sales = invoices.filter { it.shiftId == shift.id }
    val returns = invoices.filter { it.refundedShiftId == shift.id }
    // Weekday names come out in English or Arabic, following the locale picked from the english
    // flag.
    val format = SimpleDateFormat("EEEE yyyy-MM-dd HH:mm", Locale.forLanguageTag(if (english) "en-US" else "ar-SA"))
    fun tr(s: String, vararg a: Any) = trInLanguage(english, s, *a)
    val rows = mutableListOf<ReceiptRow>()
    rows.add(ReceiptRow(company, 27f, true, ReceiptAlign.CENTER))
    rows.add(ReceiptRow(tr("تقرير إقفال المناوبة"), 28f, true, ReceiptAlign.CENTER))
    if (reprint) rows.add(ReceiptRow(tr("إعادة طباعة"), 20f, align = ReceiptAlign.CENTER))
    rows.add(ReceiptRow(tr("المناوبة: {0}", shift.number), 22f))
    rows.add(ReceiptRow(tr("الموظف: {0}", employee), 22f))
    rows.add(ReceiptRow(tr("الفتح: {0}", format.format(Date(shift.openedAtUtc))), 19f))
    val closedAt = requireNotNull(shift.closedAtUtc)
    // The close time gets its own unlabeled row, directly under the labeled opening time.
    rows.add(ReceiptRow(format.format(Date(closedAt)), 19f))
    rows.add(ReceiptRow("--------------------------------"))
    val salesTotal = sales.sumOf { it.grandTotalMinor }
    val returnTotal = returns.sumOf { it.grandTotalMinor }
    // Appends one labeled amount row at size 22; the Boolean that add returns is ignored.
    fun amount(label: String, value: Long) = rows.add(ReceiptRow("$label: ${Money(value).format()}", 22f))
    amount(tr("المبيعات • {0} فاتورة", sales.size), salesTotal)
    if (returns.isNotEmpty()) amount(tr("المرتجعات • {0} فاتورة", returns.size), returnTotal)
    // Net is only printed when returns exist, for example 50000 - 12000 = 38000 minor units.
    if (returns.isNotEmpty()) amount(tr("صافي المبيعات"), salesTotal - returnTotal)
    // Only an exact zero is skipped; negative values still print.
    fun amountIfNotZero(label: String, value: Long) { if (value != 0L) amount(label, value) }
    amountIfNotZero(tr("نقدي"), shift.cashSalesMinor)
    amountIfNotZero(tr("شبكة"), shift.cardSalesMinor)
    amountIfNotZero(tr("تحويل"), shift.transferSalesMinor)
    amountIfNotZero(tr("عهدة بداية المناوبة"), shift.openingCashMinor)
    amountIfNotZero(tr("القبض النقدي"), shift.receiptsMinor)
    amountIfNotZero(tr("الصرف النقدي"), shift.paymentsMinor)
    amountIfNotZero(tr("المصروفات النقدية"), shift.expensesMinor)
    amountIfNotZero(tr("المشتريات النقدية"), shift.cashPurchasesMinor)
    rows.add(ReceiptRow("--------------------------------"))
    val reconciliation = listOf(
        Triple(tr("نقدي"), shift.expectedCash, shift.actualCashMinor),
        Triple(tr("شبكة"), shift.expectedCard, shift.actualCardMinor),
        Triple(tr("تحويل"), shift.expectedTransfer, shift.actualTransferMinor)
    )
    // A payment method is a mismatch when its counted amount was never recorded (null) or differs
    // from the expected amount.
    val anyMismatch = reconciliation.any { it.third == null || it.third != it.second }
    if (!anyMismatch) rows.add(ReceiptRow(tr("✓ المطابقة: مطابق"), 24f, true))
    else {
        rows.add(ReceiptRow(tr("⚠ فروقات المطابقة"), 24f, true))
        reconciliation.filter { it.third == null || it.third != it.second }.forEach { (label, expected, actual) ->
            if (actual == null) rows.add(ReceiptRow(tr("{0}: غير مسجل في الإقفال القديم", label), 20f))
            else {
                // For example, expected 10000 and counted 9500 give diff -500, printed as a 500
                // shortage; a zero diff never reaches here because of the filter above.
                val diff = actual - expected
                val status = if (diff < 0) tr("عجز") else tr("زيادة")
                rows.add(ReceiptRow(tr("{0}: {1} {2}", label, status, Money(kotlin.math.abs(diff)).format()), 24f, true))
                rows.add(ReceiptRow(tr("المتوقع {0} • المعدود {1}", Money(expected).format(), Money(actual).format()), 19f))
            }
        }
    }
    shift.notes?.takeIf { it.isNotBlank() }?.let { rows.add(ReceiptRow(tr("ملاحظات: {0}", it), 20f)) }
    // المصروفات المرتبطة بهذه المناوبة تظهر في تقرير الإقفال نفسه إلى جانب المبيعات والمطابقة.
    val closingExpenses = vouchers.filter { !it.isVoided && it.type == "EXPENSE" && (it.shiftId == shift.id || (it.shiftId == null && it.createdByUserId == shift.userId && it.voucherDateUtc in shift.openedAtUtc..requireNotNull(shift.closedAtUtc))) }
    if (closingExpenses.isNotEmpty()) {
        rows.add(ReceiptRow("--------------------------------"))
        amount(tr("المصارف • {0}", closingExpenses.size), closingExpenses.sumOf { it.amountMinor })
        closingExpenses.forEach { rows.add(ReceiptRow("${it.number} • ${Money(it.amountMinor).format()} • ${it.description}", 19f)) }
    }
    // عند تفعيل showBalances فقط تُطبع أرصدة حسابات النظام المسجلة أسفل تقرير الإقفال.
    if (showBalances) {
        rows.add(ReceiptRow("--------------------------------"))
        rows.add(ReceiptRow(tr("أرصدة حسابات النظام وقت الإقفال"), 24f, true))
        // A blank snapshot marks a close that recorded no balances, so only a notice row is
        // printed.
        if (shift.balancesSnapshotJson.isBlank()) rows.add(ReceiptRow(tr("غير مسجلة في هذا الإقفال القديم"), 20f))
        else {
            // Each array element must be an object with "name" and "balance"; malformed JSON or a
            // missing key makes org.json throw JSONException, and no report is returned.
            val arr = JSONArray(shift.balancesSnapshotJson)
            var total = 0L
            for (i in 0 until arr.length()) {
                val item = arr.getJSONObject(i)
                total += item.getLong("balance")
                amount(item.getString("name"), item.getLong("balance"))
            }
            amount(tr("الإجمالي"), total)
            rows.add(ReceiptRow(tr("هذه أرصدة حسابات النظام المسجلة بعد إقفال المناوبة، وليست مبالغ هذه المناوبة وحدها."), 18f))
        }
    }
    // Returns a read-only copy, so the local mutable list never escapes.
    return rows.toList()
}
