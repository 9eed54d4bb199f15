package sa.zalmetra.pos.ui

import androidx.lifecycle.ViewModel
import kotlinx.coroutines.flow.StateFlow
import sa.zalmetra.pos.data.CashShiftEntity
import sa.zalmetra.pos.data.ClosingReportConfigEntity
import sa.zalmetra.pos.data.OperationsRepository
import sa.zalmetra.pos.data.OrdinaryCreditBalance
import sa.zalmetra.pos.data.OrdinaryCreditCollection
import sa.zalmetra.pos.data.PosRepository
import sa.zalmetra.pos.printing.InvoicePrinter
import sa.zalmetra.pos.reporting.ClosingReportService
import sa.zalmetra.pos.security.AccessControl
import sa.zalmetra.pos.security.AppPermission
import sa.zalmetra.shared.tr

class PosViewModel(
    private val repository: PosRepository,
    internal val operations: OperationsRepository,
    private val invoicePrinter: InvoicePrinter,
    private val closingReportService: ClosingReportService,
    val customerCreditBalances: StateFlow<List<OrdinaryCreditBalance>>,
) : ViewModel() {

    fun printClosingReport(shift: CashShiftEntity) = launchOperation(tr("تم إرسال تقرير الإقفال للطابعة")) {
        authorize(AppPermission.REPORTS)
        invoicePrinter.printClosing(shift.id, true, requireUser().id)
    }

    fun testClosingReport(config: ClosingReportConfigEntity) =
        launchOperation(tr("تم إرسال رسالة اختبار Telegram بنجاح")) {
            authorize(AppPermission.REPORTS)
            closingReportService.test(config)
        }

    fun resendClosingReport(shift: CashShiftEntity) =
        launchOperation(tr("تم إرسال التقرير إلى Telegram أو فتح مسودة البريد؛ أكمل الإرسال من تطبيق البريد")) {
            authorize(AppPermission.REPORTS)
            require(shift.status == "CLOSED") { tr("اختر مناوبة مغلقة") }
            val username = managementState.value.users.firstOrNull { it.id == shift.userId }?.displayName.orEmpty()
            requireNotNull(closingReportService.deliver(shift, username)) { tr("فعّل إعدادات إرسال تقرير الإقفال أولًا") }
        }

    suspend fun submitCustomerCredit(key: String, invoice: String, account: String, amount: Long, description: String): String =
        operations.getOrdinaryCredit().collect(key, invoice, account, amount, description, requireUser().id)

    suspend fun submitCreditReversal(key: String, original: String, description: String): String =
        operations.getOrdinaryCredit().reverse(key, original, description, requireUser().id)

    suspend fun creditCollections(invoice: String): List<OrdinaryCreditCollection> {
        authorize(AppPermission.PARTNERS)
        authorize(AppPermission.FINANCE)
        return operations.getOrdinaryCredit().collections(invoice)
    }

    fun createVoucher(
        type: String,
        accountId: String,
        counterAccountId: String?,
        amountMinor: Long,
        description: String,
        purpose: String = "GENERAL",
    ) = launchOperation(tr("تم حفظ السند")) {
        authorize(AppPermission.FINANCE)
        authorize(AccessControl.voucherPermission(type))
        operations.createVoucher(type, accountId, counterAccountId, amountMinor, description, requireUser().id, purpose)
    }

    fun savePrinter(
        printerId: String?,
        name: String,
        role: String,
        transport: String,
        address: String,
        port: Int,
        width: Int,
        templateId: String,
        showPreparationPrices: Boolean,
        profileId: String,
        cutMode: String,
        drawerMode: String,
        autoOpenDrawer: Boolean,
    ) = launchOperation(tr("تم حفظ الطابعة")) {
        authorize(AppPermission.PRINTERS)
        repository.savePrinter(printerId, name, role, transport, address, port, width, templateId, showPreparationPrices, profileId, cutMode, drawerMode, autoOpenDrawer)
    }

    fun savePrinterTemplates(selections: Map<String, String>) = launchOperation(tr("تم حفظ نماذج الفواتير")) {
        authorize(AppPermission.PRINTERS)
        repository.savePrinterTemplates(selections, requireUser().id)
    }

    fun deletePrinter(printerId: String) = launchOperation(tr("تم حذف الطابعة")) {
        authorize(AppPermission.PRINTERS)
        repository.deletePrinter(printerId)
    }
}
