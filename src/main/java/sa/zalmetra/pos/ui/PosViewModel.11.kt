/*
 * Exposes view-model actions for printer routing and tests, the cash drawer, purchases and
 * purchase returns, financial and tax reports, and backup export and restore. Fire-and-forget
 * actions hand a block to launchOperation with a translated success message. That block calls
 * authorize for one permission before the repository, printer or backup call. Suspend methods
 * instead return their result straight to the caller. Every call that records or reads data passes
 * requireUser().id, so a current user must exist.
 */
package sa.zalmetra.pos.ui

import android.net.Uri
import androidx.lifecycle.ViewModel
import sa.zalmetra.pos.backup.BackupService
import sa.zalmetra.pos.data.OperationsRepository
import sa.zalmetra.pos.data.PosRepository
import sa.zalmetra.pos.data.PurchaseDetails
import sa.zalmetra.pos.data.PurchaseDraftLine
import sa.zalmetra.pos.data.PurchaseReturnDraft
import sa.zalmetra.pos.data.PurchaseReturnEntity
import sa.zalmetra.pos.data.SupplierDateBasis
import sa.zalmetra.pos.printing.InvoicePrinter
import sa.zalmetra.pos.printing.PrintResult
import sa.zalmetra.pos.reporting.FinancialOverview
import sa.zalmetra.pos.reporting.TaxAuditPack
import sa.zalmetra.pos.security.AppPermission
import sa.zalmetra.shared.tr

// This file is an excerpt of PosViewModel. It holds the operations that send
// printer commands, backups and purchase and financial actions, and relies on
// the rest of the class for the following members:
//   private fun launchOperation(success: String, block: suspend () -> Unit)
//   fun requireUser(): UserEntity
//   private fun authorize(permission: AppPermission)
class PosViewModel(
    private val repository: PosRepository,
    val operations: OperationsRepository,
    private val invoicePrinter: InvoicePrinter,
    private val backupService: BackupService
) : ViewModel() {

    fun setCategoryRoutes(printerId: String, categoryIds: List<String>) = launchOperation(tr("تم حفظ توجيه الطابعة")) { authorize(AppPermission.PRINTERS); repository.setCategoryRoutes(printerId, categoryIds) }

    fun testPrinter(printerId: String) = launchOperation(tr("تم إرسال صفحة الاختبار")) {
        authorize(AppPermission.PRINTERS)
        // printTest reports failure as a value, not an exception; error() rethrows a Failure's
        // message so the block ends in failure instead of completing with the success text.
        when (val result = invoicePrinter.printTest(printerId)) {
            PrintResult.Success -> Unit
            is PrintResult.Failure -> error(result.message)
        }
    }

    /**
     * Checks the PRINTERS permission, unlike openCashDrawer below, and leaves out the third
     * openDrawer argument.
     */
    fun testCashDrawer(printerId: String) = launchOperation(tr("تم إرسال أمر فتح الدرج")) { authorize(AppPermission.PRINTERS); invoicePrinter.openDrawer(printerId, requireUser().id) }

    fun openCashDrawer(printerId: String) = launchOperation(tr("تم إرسال أمر فتح الدرج")) { authorize(AppPermission.OPEN_DRAWER); invoicePrinter.openDrawer(printerId, requireUser().id, true) }

    /**
     * There is no authorize call here; the user id and the financial flag are passed to the
     * repository read.
     */
    suspend fun financialOverview(from: Long, until: Long, financial: Boolean): FinancialOverview = operations.financialOverview.read(from, until, requireUser().id, financial)
    internal suspend fun taxReconciliation(from: Long, until: Long, basis: SupplierDateBasis): TaxAuditPack = operations.taxReconciliation.read(from, until, requireUser().id, basis)
    /**
     * Runs the repository's access check for the given financial flag without reading any overview
     * data.
     */
    suspend fun checkFinancialOverviewAccess(financial: Boolean) { operations.financialOverview.requireAccess(requireUser().id, financial) }
    suspend fun purchaseDetails(id: String): PurchaseDetails {
        authorize(AppPermission.PURCHASES)
        return operations.purchaseReturns.details(id, requireUser().id)
    }
    /**
     * Authorization runs before the repository call, and the created entity is returned directly
     * rather than going through launchOperation.
     */
    suspend fun returnPurchase(id: String, invoiceId: String, lines: List<PurchaseReturnDraft>, refund: Long, account: String?, credit: String?, reason: String, documentDate: String): PurchaseReturnEntity {
        authorize(AppPermission.PURCHASE_RETURN)
        return operations.purchaseReturns.returnPurchase(id, invoiceId, lines, refund, account, credit, reason, requireUser().id, documentDate)
    }
    fun createPurchase(supplierId: String, lines: List<PurchaseDraftLine>, paidMinor: Long, accountId: String?, pricesIncludeTax: Boolean = false, supplierInvoiceNumber: String? = null, supplierDocumentDate: String? = null) = launchOperation(tr("تم حفظ فاتورة المشتريات")) { authorize(AppPermission.PURCHASES); operations.createPurchase(supplierId, lines, paidMinor, requireUser().id, accountId, pricesIncludeTax, supplierInvoiceNumber, supplierDocumentDate) }

    fun exportBackup(uri: Uri) = launchOperation(tr("تم إنشاء النسخة الاحتياطية")) { authorize(AppPermission.BACKUP); backupService.export(uri) }

    /**
     * Only stages the restore from the chosen Uri; the success message says it takes effect when
     * the app is opened again.
     */
    fun restoreBackup(uri: Uri) = launchOperation(tr("تم فحص النسخة وستُسترجع عند فتح التطبيق مرة أخرى")) { authorize(AppPermission.BACKUP); backupService.stageRestore(uri) }

}
