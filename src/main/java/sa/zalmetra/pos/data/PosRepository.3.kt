/*
 * Stores product, tax and loyalty settings in the Room database, and runs every write inside one
 * transaction so that a failed check rolls back everything done before it. Each method calls
 * writable() first, then validates its input, then writes entities through the catalog, settings
 * and security DAOs. Tax changes are also copied onto existing products. Tax and loyalty changes
 * each add an audit row that records the given user id.
 */
package sa.zalmetra.pos.data

import androidx.room.withTransaction
import java.util.UUID
import sa.zalmetra.shared.tr

class PosRepository(
    private val database: AppDatabase,
    val fiscalModes: FiscalModeRepository
) {
    /**
     * Amounts are minor units held as Long, and a blank barcode is accepted.
     */
    suspend fun addProduct(
        name: String,
        costMinor: Long,
        priceMinor: Long,
        imageUri: String?,
        categoryId: String,
        nameEn: String? = null,
        barcode: String = ""
    ) {
        database.withTransaction {
            writable()
            val normalizedBarcode = BarcodeValue.normalize(barcode)
            // When the barcode normalizes to null, the duplicate check is skipped, so many
            // products can have no barcode. A non-null barcode that any product already uses
            // rejects the add before the name and price checks run.
            if (normalizedBarcode != null && database.catalogDao().productsWithBarcode(normalizedBarcode).isNotEmpty()) {
                throw IllegalArgumentException(tr("الباركود مستخدم لصنف آخر"))
            }
            require(name.isNotBlank()) { tr("اسم الصنف مطلوب") }
            require(costMinor >= 0 && priceMinor >= 0) { tr("السعر غير صحيح") }
            // The SKU is the current product count plus one, padded to four digits. With 41
            // products the new one gets P-0042, and once the count passes 9999 the code simply
            // grows longer. The count is read in the same transaction as the insert.
            val nextProductNumber = database.catalogDao().productCount() + 1
            // New products copy the saved tax settings, or the TaxConfigEntity defaults when none
            // are saved.
            val tax = database.settingsDao().getTaxConfig() ?: TaxConfigEntity()
            database.catalogDao().upsertProducts(
                listOf(
                    ProductEntity(
                        id = UUID.randomUUID().toString(),
                        skuCode = "P-${nextProductNumber.toString().padStart(4, '0')}",
                        barcode = normalizedBarcode,
                        nameAr = name.trim(),
                        nameEn = nameEn?.trim()?.ifEmpty { null },
                        categoryId = categoryId,
                        costMinor = costMinor,
                        sellPriceMinor = priceMinor,
                        reorderPointQuantity = costMinor,
                        isTaxable = tax.isEnabled,
                        taxRateBasisPoints = tax.rateBasisPoints,
                        priceIncludesTax = tax.pricesIncludeTax,
                        updatedAtUtc = 0,
                        cachedMediaFileName = imageUri
                    )
                )
            )
        }
    }

    suspend fun updateTaxConfig(enabled: Boolean, rateBasisPoints: Int, pricesIncludeTax: Boolean, userId: String) {
        database.withTransaction {
            writable()
            fiscalModes.requireNormalWriter()
            // Rates are in basis points, where 10000 is 100%. For example, 1500 is stored for 15%,
            // and the audit text shows 15.0.
            require(rateBasisPoints in 0..10_000) { tr("نسبة الضريبة يجب أن تكون بين 0 و100%") }
            database.settingsDao().upsertTaxConfig(
                TaxConfigEntity(isEnabled = enabled, rateBasisPoints = rateBasisPoints, pricesIncludeTax = pricesIncludeTax)
            )
            // The workspace_tax_managed table may not exist, so sqlite_master is checked before
            // the raw UPDATE refers to it.
            val sqlite = database.openHelper.writableDatabase
            val hasWorkspaceOwnership = sqlite.query(
                "SELECT 1 FROM sqlite_master WHERE name='workspace_tax_managed'"
            ).use { it.moveToFirst() }
            if (hasWorkspaceOwnership) {
                // Products listed in workspace_tax_managed keep their own tax settings.
                sqlite.execSQL(
                    """UPDATE products SET isTaxable=?,taxRateBasisPoints=?,priceIncludesTax=?,updatedAtUtc=?
                WHERE id NOT IN (SELECT local FROM workspace_tax_managed)""",
                    arrayOf<Any>(if (enabled) 1 else 0, rateBasisPoints, if (pricesIncludeTax) 1 else 0, System.currentTimeMillis())
                )
            } else {
                // Without that table, every product receives the new tax settings.
                database.catalogDao().applyTaxToProducts(enabled, rateBasisPoints, pricesIncludeTax, System.currentTimeMillis())
            }
            database.securityDao().insertAudit(
                AuditLogEntity(UUID.randomUUID().toString(), "UPDATE", "TAX_CONFIG", "default", userId, tr("تعديل الضريبة إلى {0}%", rateBasisPoints / 100.0))
            )
        }
    }

    suspend fun updateLoyaltyConfig(enabled: Boolean, rewardRateBasisPoints: Int, userId: String) {
        database.withTransaction {
            writable()
            // The same 0..10000 basis-point range applies here, so 250 appears as 2.5 in the audit
            // text.
            require(rewardRateBasisPoints in 0..10_000) { tr("نسبة المكافآت يجب أن تكون بين 0 و100%") }
            database.settingsDao().upsertLoyaltyConfig(
                LoyaltyConfigEntity(isEnabled = enabled, rewardRateBasisPoints = rewardRateBasisPoints)
            )
            database.securityDao().insertAudit(
                AuditLogEntity(UUID.randomUUID().toString(), "UPDATE", "LOYALTY_CONFIG", "default", userId, tr("تعديل مكافآت العملاء إلى {0}%", rewardRateBasisPoints / 100.0))
            )
        }
    }

}
