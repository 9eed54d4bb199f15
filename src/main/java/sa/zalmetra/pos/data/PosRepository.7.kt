package sa.zalmetra.pos.data

import androidx.room.withTransaction
import java.util.UUID
import sa.zalmetra.pos.followup.WorkspaceLedger
import sa.zalmetra.pos.security.AccessControl
import sa.zalmetra.pos.security.AppPermission
import sa.zalmetra.shared.tr

class PosRepository(private val database: AppDatabase) {

    suspend fun updateProduct(
        productId: String,
        name: String,
        costMinor: Long,
        salePriceMinor: Long,
        reorderLevelMilli: Long,
        isActive: Boolean,
        imageUri: String?,
        userId: String,
        categoryId: String?,
        nameEn: String? = null,
        barcode: String? = null,
        updateBarcode: Boolean = false
    ): Unit = database.withTransaction {
        writable()
        require(name.isNotBlank()) { tr("اسم الصنف مطلوب") }
        require(costMinor >= 0L && salePriceMinor >= 0L && reorderLevelMilli >= 0L) { tr("القيم المدخلة غير صحيحة") }
        val catalogDao = database.catalogDao()
        val current = catalogDao.findProduct(productId) ?: error(tr("الصنف غير موجود"))
        val normalizedBarcode = if (updateBarcode) BarcodeValue.normalize(barcode) else current.barcode
        if (updateBarcode && normalizedBarcode != null) {
            val owner = catalogDao.productsWithBarcode(normalizedBarcode).firstOrNull { it.id != productId }
            require(owner == null) { tr("الباركود مستخدم لصنف آخر") }
        }
        val updatedProduct = current.copy(
            barcode = normalizedBarcode,
            nameAr = name.trim(),
            nameEn = nameEn?.trim()?.takeIf { it.isNotEmpty() },
            categoryId = categoryId,
            costMinor = costMinor,
            salePriceMinor = salePriceMinor,
            // Shared products keep their current cost here
            averageCostMinor = if (WorkspaceLedger.sharedProduct(database, productId)) current.costMinor else costMinor,
            reorderLevelMilli = reorderLevelMilli,
            imageUri = imageUri,
            isActive = isActive,
            updatedAt = System.currentTimeMillis()
        )
        catalogDao.updateProduct(updatedProduct)
        database.securityDao().insertAudit(
            AuditLogEntity(
                id = java.util.UUID.randomUUID().toString(),
                eventType = "UPDATE",
                entityType = "PRODUCT",
                entityId = productId,
                userId = userId,
                description = tr("تعديل صنف {0}", current.nameAr)
            )
        )
    }

    suspend fun setProductAvailability(productId: String, state: String, userId: String): Unit = database.withTransaction {
        writable()
        require(state in setOf("ACTIVE", "STOPPED", "DELETED"))
        val actor = database.securityDao().findUserById(userId)
        require(actor?.isActive == true && AccessControl.has(actor, AppPermission.PRODUCTS)) { tr("لا تملك صلاحية إدارة الأصناف") }
        val catalogDao = database.catalogDao()
        val current = requireNotNull(catalogDao.findProduct(productId)) { tr("الصنف غير موجود") }
        val active = state == "ACTIVE"
        val deleted = state == "DELETED"
        if (current.isActive != active || current.isDeleted != deleted) {
            catalogDao.updateProduct(current.copy(
                isActive = active, isDeleted = deleted,
                updatedAt = System.currentTimeMillis()
            ))
            database.securityDao().insertAudit(AuditLogEntity(
                id = java.util.UUID.randomUUID().toString(), eventType = "PRODUCT_$state",
                entityType = "PRODUCT", entityId = productId, userId = userId,
                description = tr("تغيير حالة الصنف {0}", current.nameAr)
            ))
        }
    }

}
