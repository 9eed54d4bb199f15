/*
 * Renders the running summary of a shift that is still open, for a permitted user, before it is
 * closed: the header, the shift's sales, its nonzero cash-flow amounts and, for users who may see
 * them, the amounts expected per payment method.
 */
package sa.zalmetra.pos.printing

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import sa.zalmetra.pos.data.AppDatabase
import sa.zalmetra.pos.domain.Money
import sa.zalmetra.pos.domain.expectedCard
import sa.zalmetra.pos.domain.expectedCash
import sa.zalmetra.pos.domain.expectedTransfer
import sa.zalmetra.pos.security.AccessControl
import sa.zalmetra.pos.security.AppPermission
import sa.zalmetra.shared.tr

class ShiftSummaryPrint(private val db: AppDatabase) {
    suspend fun rows(openShiftId: String, actorId: String): List<ReceiptRow> {
        val actor = requireNotNull(db.securityDao().findUserById(actorId))
        require(actor.isActive && AccessControl.has(actor, AppPermission.SHIFTS)) { tr("لا تملك صلاحية المناوبات") }
        val shift = requireNotNull(db.shiftDao().findById(openShiftId)) { tr("المناوبة غير موجودة") }
        require(shift.status == ShiftStatus.OPEN.name) { tr("المناوبة مغلقة") }
        val now = System.currentTimeMillis()
        val sales = db.salesDao().getInvoicesBetween(shift.openedAtUtc, now).filter { it.shiftId == shift.id }
        val format = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US)
        val rows = mutableListOf(
            ReceiptRow(db.settingsDao().getCompanyProfile()?.companyName ?: "SMCO", 27f, true, ReceiptAlign.CENTER),
            ReceiptRow(tr("ملخص المناوبة — ليس تقرير إقفال"), 26f, true, ReceiptAlign.CENTER),
            ReceiptRow(tr("المناوبة: {0}", shift.number), 22f),
            ReceiptRow(tr("الموظف: {0}", db.securityDao().findUserById(shift.userId)?.displayName ?: tr("موظف غير معروف")), 22f),
            ReceiptRow(tr("الفتح: {0}", format.format(Date(shift.openedAtUtc))), 19f),
            ReceiptRow(tr("حتى: {0}", format.format(Date(now))), 19f),
            ReceiptRow("--------------------------------"),
            ReceiptRow(tr("المبيعات • {0} فاتورة: {1}", sales.size, Money(sales.sumOf { it.grandTotalMinor }).format()), 22f),
        )
        listOf(
            tr("نقدي") to shift.cashSalesMinor, tr("شبكة") to shift.cardSalesMinor, tr("تحويل") to shift.transferSalesMinor,
            tr("عهدة بداية المناوبة") to shift.openingCashMinor, tr("القبض النقدي") to shift.receiptsMinor,
            tr("الصرف النقدي") to shift.paymentsMinor, tr("المصروفات النقدية") to shift.expensesMinor,
            tr("المشتريات النقدية") to shift.cashPurchasesMinor,
        ).filter { it.second != 0L }.forEach { (label, value) -> rows += ReceiptRow("$label: ${Money(value).format()}", 22f) }
        // Expected amounts follow the same permission that shows them on the closing screen.
        if (AccessControl.has(actor, AppPermission.CLOSING_EXPECTED_AMOUNTS)) {
            rows += ReceiptRow("--------------------------------")
            rows += ReceiptRow(tr("النقد المتوقع: {0}", Money(shift.expectedCash).format()), 22f, true)
            rows += ReceiptRow(tr("الشبكة المتوقعة: {0}", Money(shift.expectedCard).format()), 22f)
            rows += ReceiptRow(tr("التحويل المتوقع: {0}", Money(shift.expectedTransfer).format()), 22f)
        }
        return rows
    }
}
