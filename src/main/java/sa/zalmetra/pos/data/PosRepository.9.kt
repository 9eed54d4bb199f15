package sa.zalmetra.pos.data

import androidx.room.withTransaction
import java.util.UUID
import org.json.JSONObject
import sa.zalmetra.pos.printing.ReceiptLayout
import sa.zalmetra.pos.printing.ReceiptTemplates
import sa.zalmetra.pos.security.AccessControl
import sa.zalmetra.pos.security.AppPermission
import sa.zalmetra.shared.tr

class PosRepository(private val database: AppDatabase) {
    suspend fun savePrinterAppearance(printerId: String, language: String, layoutJson: String, userId: String?): Unit = database.withTransaction {
        writable()
        val user = database.securityDao().findUserById(userId)
        require(user?.isActive == true && AccessControl.has(user, AppPermission.PRINTERS))
        require(language in setOf("AR", "EN"))
        val printer = requireNotNull(database.printingDao().findPrinter(printerId))
        // Unparseable stored layouts start over from an empty object.
        val currentRoot = kotlin.runCatching { JSONObject(printer.layoutJson) }.getOrDefault(JSONObject())
        val templates = currentRoot.optJSONObject("templates") ?: JSONObject()
        templates.put(printer.templateId, JSONObject(ReceiptLayout.decode(layoutJson).encode()))
        val wrapped = JSONObject().put("templates", templates).toString()
        database.printingDao().upsertPrinter(printer.copy(language = language, layoutJson = wrapped))
    }

    suspend fun deletePrinter(printerId: String) {
        writable()
        checkNotNull(database.printingDao().findPrinter(printerId)) { tr("الطابعة غير موجودة") }
        database.printingDao().deletePrinter(printerId)
    }

    suspend fun savePrinterTemplates(selections: Map<String, String>, userId: String?): Unit = database.withTransaction {
        writable()
        selections.forEach { (printerId, templateId) ->
            require(templateId in ReceiptTemplates.ids) { tr("نموذج فاتورة غير صحيح") }
            val printer = requireNotNull(database.printingDao().findPrinter(printerId)) { tr("إحدى الطابعات غير موجودة") }
            require(templateId !in setOf("KITCHEN_BILINGUAL", "KITCHEN_INLINE") || printer.role != "CASHIER") {
                tr("هذا النموذج مخصص لطابعات التحضير فقط")
            }
            database.printingDao().updatePrinterTemplate(printerId, templateId)
        }
        database.securityDao().insertAudit(AuditLogEntity(UUID.randomUUID().toString(), "UPDATE", "RECEIPT_TEMPLATES", "all", userId, tr("حفظ نماذج {0} طابعة", selections.size)))
    }

}
