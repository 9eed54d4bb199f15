/*
 * Prints receipts and sends cash-drawer commands to stored printers through a PrinterGateway,
 * using the database to look up printers, the company profile and users. A test print builds a
 * ReceiptDocument and passes it to send. send records a print job, rasterizes the document,
 * encodes it to ESC/POS for the printer's profile, sends it, and then marks the job completed or
 * failed. Opening the drawer first checks the user's permission and the printer's setup, and
 * writes an audit entry whether or not the command succeeds.
 */
package sa.zalmetra.pos.printing

import java.util.UUID
import sa.zalmetra.pos.data.AppDatabase
import sa.zalmetra.pos.data.AuditLogEntity
import sa.zalmetra.pos.data.CompanyProfileEntity
import sa.zalmetra.pos.data.PrintJobEntity
import sa.zalmetra.pos.data.PrinterEntity
import sa.zalmetra.pos.security.AccessControl
import sa.zalmetra.pos.security.AppPermission
import sa.zalmetra.shared.tr
import sa.zalmetra.shared.trInLanguage

class InvoicePrinter(
    private val database: AppDatabase,
    private val gateway: PrinterGateway
) {
    /**
     * An unknown printer id throws IllegalStateException. A missing company profile falls back to
     * a default-constructed CompanyProfileEntity. Gateway failures come back as the returned
     * PrintResult and are not thrown.
     */
    suspend fun printTest(printerId: String): PrintResult {
        val printer = database.printingDao().findPrinter(printerId)
            ?: throw IllegalStateException(tr("الطابعة غير موجودة"))
        val company = database.settingsDao().getCompanyProfile() ?: CompanyProfileEntity()
        // The millisecond timestamp becomes the invoiceId in the job payload. Two tests in the
        // same millisecond share it, but each job still gets its own UUID.
        val id = "TEST-${System.currentTimeMillis()}"
        val document = ReceiptDocument(
            rows = listOf(
                ReceiptRow(company.companyName, 32f, true, ReceiptAlign.CENTER),
                ReceiptRow(printer.localizedText("اختبار الطابعة ناجح"), 25f, true, ReceiptAlign.CENTER),
                ReceiptRow(printer.name, 22f, align = ReceiptAlign.CENTER),
                ReceiptRow(printer.localizedText("{0} • {1} مم", printer.transport, printer.paperWidthMm), align = ReceiptAlign.CENTER),
                ReceiptRow(printer.localizedText("العربية: أهلاً وسهلاً"), align = ReceiptAlign.CENTER)
            ),
            paperWidthMm = printer.paperWidthMm
        )
        return send(printer, id, "TEST", document)
    }

    /**
     * receiptLanguage must equal "EN" exactly to pass true to trInLanguage. Any other value passes
     * false.
     */
    private fun PrinterEntity.localizedText(value: String, vararg args: Any): String =
        trInLanguage(receiptLanguage == "EN", value, *args)

    suspend fun openDrawer(printerId: String, userId: String, manualSale: Boolean = false) {
        val user = database.securityDao().findUserById(userId)
        // Opening for a manual sale needs OPEN_DRAWER. Any other opening needs the PRINTERS
        // permission.
        val required = if (manualSale) AppPermission.OPEN_DRAWER else AppPermission.PRINTERS
        if (user == null || !user.isActive || !AccessControl.has(user, required)) {
            throw IllegalArgumentException(tr("لا تملك صلاحية فتح الدرج"))
        }
        val printer = database.printingDao().findPrinter(printerId)
            ?: throw IllegalStateException(tr("الطابعة غير موجودة"))
        // Only a CASHIER printer whose drawerMode is PIN2 or PIN5 can open the drawer.
        if (printer.role != "CASHIER" || printer.drawerMode !in setOf("PIN2", "PIN5")) {
            throw IllegalArgumentException(tr("حدد منفذ الدرج في إعداد الطابعة أولًا"))
        }
        // PIN5 maps to argument 1 and PIN2 to argument 0.
        val command = EscPos.openCashDrawer(if (printer.drawerMode == "PIN5") 1 else 0)
        val result = gateway.send(printer, command)
        // The audit row is written before the failure is rethrown, so failed attempts are logged
        // as well.
        database.securityDao().insertAudit(
            AuditLogEntity(
                id = UUID.randomUUID().toString(),
                action = "DRAWER",
                entityType = "PRINTER",
                entityId = printer.id,
                userId = userId,
                message = if (result is PrintResult.Success) "Drawer command sent" else "Drawer command failed"
            )
        )
        if (result is PrintResult.Failure) throw IllegalStateException(result.message)
    }

    private suspend fun send(
        printer: PrinterEntity,
        invoiceId: String,
        kind: String,
        document: ReceiptDocument,
        openDrawer: Boolean = false
    ): PrintResult {
        val job = PrintJobEntity(
            id = UUID.randomUUID().toString(),
            invoiceId = invoiceId,
            printerId = printer.id,
            documentType = kind,
            payloadJson = "{\"invoiceId\":\"$invoiceId\"}"
        )
        database.printingDao().insertJobs(listOf(job))
        val bitmap = ReceiptRasterizer.render(document)
        val escPos = ProfileReceiptEncoder.encode(bitmap, PrinterProfile.find(printer.profileId), printer.cutMode)
        // When requested, the drawer bytes are appended after the receipt bytes so both go out in
        // one send. Otherwise an empty array is appended.
        val drawer = if (openDrawer && printer.drawerMode in setOf("PIN2", "PIN5"))
            EscPos.openCashDrawer(if (printer.drawerMode == "PIN5") 1 else 0) else ByteArray(0)
        val result = gateway.send(printer, escPos + drawer)
        // On success, the job gets a completion time and no message. On failure, it stores the
        // gateway's message and a null time.
        when (result) {
            PrintResult.Success ->
                database.printingDao().updateJob(job.id, "COMPLETED", null, System.currentTimeMillis())
            is PrintResult.Failure ->
                database.printingDao().updateJob(job.id, "FAILED", result.message, null)
        }
        return result
    }

}
