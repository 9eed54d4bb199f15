/*
 * Builds a plain-text closing summary for one cash shift. format keeps only the invoices and
 * vouchers tied to the shift and totals sales and refunds. It then appends sections in a fixed
 * order: header, payment split, cash-box movements, adjustments, reconciliation of expected
 * against counted amounts, vouchers and notes. Amounts stay as Long minor units until formatMoney
 * wraps them in Money. balancesText renders a stored JSON snapshot of account balances; format
 * appends it only when showBalances is true, and it can also be called on its own.
 */
package sa.zalmetra.pos.reporting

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
import sa.zalmetra.shared.tr

object ClosingReportFormatter {
    fun format(
        shift: CashShiftEntity,
        employee: String,
        invoices: List<SalesInvoiceEntity>,
        vouchers: List<VoucherEntity>,
        accountNames: Map<String, String> = emptyMap(),
        showBalances: Boolean = false
    ): String {
        // The locale is read from AppLanguage.english on every call, so weekday names follow the
        // current language; a fresh formatter is built each time.
        val formatter = SimpleDateFormat("EEEE yyyy-MM-dd HH:mm:ss", Locale.forLanguageTag(if (AppLanguage.english) "en-US" else "ar-SA"))
        // An invoice counts as a sale through shiftId and as a refund through refundedShiftId, so
        // one invoice can land in both lists when both ids match this shift.
        val shiftSales = invoices.filter { it.shiftId == shift.id }
        val refunds = invoices.filter { it.refundedShiftId == shift.id }
        // Vouchers without a shift count when the shift's user created them while the shift was open
        val shiftVouchers = vouchers.filter { voucher ->
            !voucher.isVoided && when {
                // Branch order matters: a matching shiftId wins, any other shiftId excludes, and
                // only vouchers with no shift reach the user and time-window test. That window has
                // inclusive bounds and no upper limit while closedAtUtc is null.
                voucher.shiftId == shift.id -> true
                voucher.shiftId != null -> false
                voucher.createdByUserId != shift.userId -> false
                else -> shift.openedAtUtc <= voucher.voucherDateUtc &&
                    voucher.voucherDateUtc <= (shift.closedAtUtc ?: Long.MAX_VALUE)
            }
        }
        // sumOf on an empty list gives 0, so a shift with no invoices reports zero sales.
        val sales = shiftSales.sumOf { it.grandTotalMinor }
        val refundTotal = refunds.sumOf { it.grandTotalMinor }
        return buildString {
            appendLine("📊 SMCO | " + tr("إقفال المناوبة {0}", shift.number))
            // A blank employee name falls back to the shift's userId, and an account id missing
            // from accountNames is printed as-is.
            appendLine(tr("الموظف: {0} • الصندوق: {1}", employee.ifBlank { shift.userId }, accountNames[shift.accountId] ?: shift.accountId))
            val openedAt = formatter.format(Date(shift.openedAtUtc))
            val closedAt = shift.closedAtUtc?.let { formatter.format(Date(it)) } ?: tr("لم تغلق")
            appendLine(tr("من {0} إلى {1}", openedAt, closedAt))
            appendLine("\n🛒 " + tr("المبيعات: {0} • {1} فاتورة", formatMoney(sales), shiftSales.size))
            if (refunds.isNotEmpty()) {
                // The net is sales minus refunds, for example 10000 − 2500 = 7500 minor units.
                appendLine(tr("المرتجعات: {0} • {1} فاتورة • الصافي {2}", formatMoney(refundTotal), refunds.size, formatMoney(sales - refundTotal)))
            }
            // Payment methods with a zero amount are dropped; if all three are zero, no line is
            // written.
            listOf("💵 " + tr("كاش") to shift.cashSalesMinor, "💳 " + tr("شبكة") to shift.cardSalesMinor, "🏦 " + tr("تحويل") to shift.transferSalesMinor)
                .filter { it.second != 0L }.forEach { appendLine("${it.first}: ${formatMoney(it.second)}") }
            // The cash-box line appears only when at least one of these movements is nonzero.
            listOf(
                tr("عهدة بداية المناوبة") to shift.openingCashMinor,
                tr("قبض") to shift.receiptsMinor,
                tr("دفع") to shift.paymentsMinor,
                tr("مصروف") to shift.expensesMinor,
                tr("مشتريات") to shift.cashPurchasesMinor
            ).filter { it.second != 0L }.takeIf { it.isNotEmpty() }?.let { rows ->
                appendLine("🧮 " + tr("الصندوق: {0}", rows.joinToString(" • ") { (label, amount) -> "$label ${formatMoney(amount)}" }))
            }
            listOf(
                tr("كاش") to shift.cashAdjustmentMinor,
                tr("شبكة") to shift.cardAdjustmentMinor,
                tr("تحويل") to shift.transferAdjustmentMinor
            ).filter { it.second != 0L }.takeIf { it.isNotEmpty() }?.let { rows ->
                appendLine("🔁 " + tr("تسويات: {0}", rows.joinToString(" • ") { (label, amount) -> "$label ${formatMoney(amount)}" }))
            }

            val reconciliationRows = listOf(
                Triple("💵 " + tr("الكاش"), shift.expectedCash, shift.actualCashMinor),
                Triple("💳 " + tr("الشبكة"), shift.expectedCard, shift.actualCardMinor),
                Triple("🏦 " + tr("التحويل البنكي"), shift.expectedTransfer, shift.actualTransferMinor)
            )
            // A null actual never equals expected, so a closing with no recorded count always
            // lands in the mismatch list.
            val mismatches = reconciliationRows.filter { (_, expected, actual) -> actual != expected }
            if (mismatches.isEmpty()) {
                appendLine("\n✅ " + tr("المطابقة: مطابق"))
            } else {
                appendLine("\n⚠️ " + tr("فروقات المطابقة"))
                mismatches.forEach { (label, expected, actual) ->
                    if (actual == null) {
                        appendLine("⚪ " + tr("{0}: غير مسجل في هذا الإقفال القديم", label))
                    } else {
                        // For example, expected 50000 and counted 48000 give −2000. The negative
                        // sign picks the shortage label, and abs prints 2000.
                        val difference = actual - expected
                        appendLine("🔴 " + tr("{0}: {1} {2}", label, if (difference < 0) tr("عجز") else tr("زيادة"), formatMoney(kotlin.math.abs(difference))))
                        appendLine("     " + tr("المتوقع {0} • المعدود {1}", formatMoney(expected), formatMoney(actual)))
                    }
                }
            }
            if (shiftVouchers.isNotEmpty()) {
                appendLine("\n🧾 " + tr("السندات: {0}", shiftVouchers.size))
                shiftVouchers.forEach {
                    // Voucher types outside the four known codes are printed as their raw string.
                    val typeLabel = when(it.type) {
                        "RECEIPT" -> tr("قبض")
                        "PAYMENT" -> tr("دفع")
                        "EXPENSE" -> tr("مصروف")
                        "TRANSFER" -> tr("تحويل")
                        else -> it.type
                    }
                    appendLine("• $typeLabel ${it.number} • ${formatMoney(it.amountMinor)} • ${it.description}")
                }
            }
            shift.notes?.takeIf { it.isNotBlank() }?.let { appendLine("\n📝 " + tr("ملاحظات: {0}", it)) }
            if (showBalances) {
                appendLine("\n🏦 " + balancesText(shift))
            }
        }
    }

    private fun formatMoney(amount: Long): String {
        return Money(amount).format()
    }

    fun balancesText(shift: CashShiftEntity): String = buildString {
        appendLine(tr("أرصدة حسابات النظام وقت الإقفال"))
        // A blank snapshot marks a closing saved without balances, and only the notice is written.
        if (shift.balancesSnapshotJson.isBlank()) {
            append(tr("غير مسجلة في هذا الإقفال القديم"))
        } else {
            // Each array item must hold a "name" string and a numeric "balance". Malformed JSON or
            // a missing key throws JSONException out of both this method and format.
            val array = JSONArray(shift.balancesSnapshotJson)
            var total = 0L
            for (index in 0 until array.length()) {
                val item = array.getJSONObject(index)
                total += item.getLong("balance")
                appendLine("${item.getString("name")}: ${Money(item.getLong("balance")).format()}")
            }
            appendLine(tr("الإجمالي: {0}", Money(total).format()))
            // The last line uses append, so the returned text has no trailing newline; format's
            // appendLine adds one.
            append(tr("هذه أرصدة حسابات النظام المسجلة بعد إقفال المناوبة، وليست مبالغ هذه المناوبة وحدها."))
        }
    }
}
