/*
 * Handles POS writes to the local Room database: it seeds default settings, repairs printer
 * templates, saves checked product options with an audit entry, and replaces a printer's category
 * routes. Each writing method runs inside withTransaction, so all its steps commit or roll back
 * together.
 */
package sa.zalmetra.pos.data

import androidx.room.withTransaction
import kotlinx.coroutines.flow.Flow
import sa.zalmetra.pos.printing.ReceiptTemplates
import sa.zalmetra.shared.ProductOptions
import sa.zalmetra.shared.tr
import java.util.UUID

/**
 * مستودع نقاط البيع فوق القاعدة المحلية.
 */
class PosRepository internal constructor(
    private val database: AppDatabase,
    private val taxConfig: Flow<TaxConfigEntity?>
) {
    /** يضمن وجود إعدادات الضريبة والولاء وملف الشركة ويصحح أي طابعة يحمل قالبها معرّفًا غير معروف. */
    suspend fun seedEssentials(): Unit = database.withTransaction {
        // Each default row is added only when it is missing, so running this on every start keeps
        // existing settings.
        if (database.settingsDao().getTaxConfig() == null) database.settingsDao().upsertTaxConfig(TaxConfigEntity())
        if (database.settingsDao().getLoyaltyConfig() == null) database.settingsDao().upsertLoyaltyConfig(LoyaltyConfigEntity())
        if (database.settingsDao().getCompanyProfile() == null) database.settingsDao().upsertCompanyProfile(CompanyProfileEntity())
        // تصحيح الطابعات التي احتفظت بقالب لم يعد موجودًا — تبقى الطباعة ممكنة.
        // قائمة الـIN مبنية يدويًا؛ لذا يُتحقق أولًا أن كل معرّف من [A-Z_]+ فقط ليبقى إدراجه في النص آمنًا.
        check(ReceiptTemplates.ids.all { Regex("[A-Z_]+").matches(it) })
        // For ids CLASSIC and X_Y this gives 'CLASSIC','X_Y', which goes straight into the IN
        // list.
        val known = ReceiptTemplates.ids.joinToString(",") { "'$it'" }
        database.openHelper.writableDatabase.execSQL(
            "UPDATE printers SET templateId = 'CLASSIC' WHERE templateId NOT IN ($known)"
        )
    }

    // ===== خيارات الصنف: تُحفظ كنص JSON بعد فكّها والتحقق منها =====
    suspend fun saveProductOptions(id: String, json: String, userId: String): Unit = database.withTransaction {
        writable()
        // If decoding or validation throws, nothing has been written yet and the transaction rolls
        // back.
        val decoded = ProductOptions.decode(json)
        ProductOptions.validate(decoded)
        // A missing product makes requireNotNull throw IllegalArgumentException, which rolls back
        // the transaction.
        val old = requireNotNull(database.catalogDao().findProduct(id))
        // Re-encoding the decoded value stores the encoder's form, not the caller's raw text.
        val clean = ProductOptions.encode(decoded)
        database.catalogDao().updateProduct(old.copy(updatedAt = System.currentTimeMillis(), optionsJson = clean))
        // The audit row is in the same transaction, so it exists only if the product update
        // commits.
        database.securityDao().insertAudit(
            AuditLogEntity(UUID.randomUUID().toString(), "UPDATE", entityType = "PRODUCT_OPTIONS", entityId = id, userId = userId, changeSummary = tr("تحديث خيارات الصنف"))
        )
    }

    // ===== وجهات التذاكر =====

    suspend fun setCategoryRoutes(printerId: String, categoryIds: List<String>): Unit = database.withTransaction {
        writable()
        val dao = database.printingDao()
        // Clearing first makes the list a full replacement, so an empty list leaves the printer
        // with no category routes.
        dao.clearRoutes(printerId, "CATEGORY")
        dao.upsertRoutes(categoryIds.map { PrintRouteEntity(printerId, "CATEGORY", it) })
    }

    /** هل يوجد بيع مرتبط بالطلب الخارجي المحدد؟ */
    suspend fun hasSourceOrder(orderId: String): Boolean =
        database.salesDao().findBySourceOrder(orderId) != null

}
