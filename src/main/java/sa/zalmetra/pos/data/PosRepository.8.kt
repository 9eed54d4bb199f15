/*
 * Applies manual stock corrections and saves printer settings, checking every input before writing
 * anything. A stock adjustment updates the product quantity and inserts an audit entry inside one
 * database transaction, so both writes commit or fail together. Saving a printer builds a full
 * record from the form values and carries over the stored settings that the form does not edit.
 */
package sa.zalmetra.pos.data

import androidx.room.withTransaction
import java.util.UUID
import sa.zalmetra.pos.printing.PrinterProfile
import sa.zalmetra.pos.printing.ProfileReceiptEncoder
import sa.zalmetra.pos.printing.ReceiptTemplates
import sa.zalmetra.shared.tr

// This excerpt of the repository class holds the stock adjustment and the printer saving routines.
// Other parts of the class contain the remaining members.
// Members used here, declared elsewhere in the class:
//   private suspend fun writable()
class PosRepository(private val database: AppDatabase) {

    // Manual stock adjustment, recorded in the audit log.
    suspend fun adjustStock(productId: String, deltaMilli: Long, reason: String, userId: String): Unit = database.withTransaction {
        writable()
        require(deltaMilli != 0L) { tr("أدخل كمية تسوية") }
        require(reason.isNotBlank()) { tr("سبب التسوية مطلوب") }
        val product = database.catalogDao().findProduct(productId) ?: error(tr("الصنف غير موجود"))
        // Quantities are whole thousandths, so 1500 plus a delta of -500 leaves 1000.
        val updated = product.currentQuantityMilli + deltaMilli
        // Only a reducing delta is refused when the result would be negative, e.g. 500 with -800.
        // A positive delta on stock that is already negative is allowed, e.g. -1000 with +200
        // gives -800.
        require(!(updated < 0 && deltaMilli <= 0)) { tr("لا يمكن أن يصبح المخزون سالبًا") }
        database.catalogDao().updateProduct(
            product.copy(currentQuantityMilli = updated, updatedAt = System.currentTimeMillis())
        )
        // The audit entry records the product's Arabic name, the raw milli delta and the trimmed
        // reason, and is written in the same transaction as the quantity change.
        database.securityDao().insertAudit(
            AuditLogEntity(
                UUID.randomUUID().toString(), "STOCK_ADJUST", "PRODUCT", productId,
                userId, tr("تسوية {0}: {1} — {2}", product.nameAr, deltaMilli, reason.trim())
            )
        )
    }

    // ==================== PRINTING ====================

    suspend fun savePrinter(
        printerId: String?,
        name: String,
        role: String,
        transport: String,
        address: String,
        port: Int,
        paperWidthMm: Int,
        templateId: String,
        showPreparationPrices: Boolean = false,
        profileId: String = "GENERIC",
        cutMode: String = "DEFAULT",
        drawerMode: String = "OFF",
        autoOpenDrawer: Boolean = false,
    ) {
        require(name.isNotBlank() && address.isNotBlank()) { tr("اسم وعنوان الطابعة مطلوبان") }
        writable()
        require(templateId in ReceiptTemplates.ids) { tr("نموذج فاتورة غير صحيح") }
        // The kitchen templates are refused only for the CASHIER role, so every other role may use
        // them.
        require(templateId !in setOf("KITCHEN_BILINGUAL", "KITCHEN_INLINE") || role != "CASHIER") { tr("هذا النموذج مخصص لطابعات التحضير فقط") }
        // This check has no message, so a bad profile, cut mode or drawer mode fails with the
        // default require error.
        require(profileId in PrinterProfile.entries.map { it.id } &&
            cutMode in ProfileReceiptEncoder.cutModes &&
            drawerMode in setOf("OFF", "PIN2", "PIN5")
        )
        // Keep settings of an existing printer that this form does not edit.
        val existing = printerId?.let { database.printingDao().findPrinter(it) }
        // A null printerId creates a new record with a random id. An id with no stored printer
        // falls back to the defaults CP864, enabled, AR and "{}". The drawer opens on cash only
        // for a CASHIER printer whose drawer mode is not OFF.
        database.printingDao().upsertPrinter(
            PrinterEntity(
                id = printerId ?: UUID.randomUUID().toString(),
                nameAr = name.trim(), role = role, transportType = transport,
                address = address.trim(), port = port, paperWidthMm = paperWidthMm,
                characterSet = existing?.characterSet ?: "CP864",
                templateId = templateId, isEnabled = existing?.isEnabled ?: true,
                fallbackPrinterId = existing?.fallbackPrinterId,
                showPreparationPrices = showPreparationPrices,
                profileId = profileId, cutMode = cutMode, drawerMode = drawerMode,
                autoDrawerOnCash = autoOpenDrawer && role == "CASHIER" && drawerMode != "OFF",
                receiptLanguage = existing?.receiptLanguage ?: "AR", layoutJson = existing?.layoutJson ?: "{}"
            )
        )
    }

}
