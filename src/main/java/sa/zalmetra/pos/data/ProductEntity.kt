/*
 * Defines the Room row for the products table, which holds a product's identity, names, prices,
 * tax settings, stock level and display flags.
 */
package sa.zalmetra.pos.data

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * The unique index on productNumber makes two rows that share a number conflict on insert, while
 * barcode, sku and categoryId are indexed only to speed up lookups.
 */
@Entity(
    tableName = "products",
    indices = [Index("productNumber", unique = true), Index("barcode"), Index("sku"), Index("categoryId")]
)
/**
 * Money fields are Long amounts in minor units, and taxRateBasisPoints defaults to 1500, which is
 * 15%.
 */
data class ProductEntity(
    @PrimaryKey val id: String,
    val productNumber: String,
    val sku: String? = null,
    val barcode: String? = null,
    val nameAr: String,
    val nameEn: String? = null,
    val categoryId: String? = null,
    val purchasePriceMinor: Long = 0,
    val salePriceMinor: Long,
    val alternateSalePriceMinor: Long? = null,
    val costMinor: Long = 0,
    val isTaxable: Boolean = true,
    val taxRateBasisPoints: Int = 1500,
    val priceIncludesTax: Boolean = true,
    val reorderLevelMilli: Long = 0,
    val currentQuantityMilli: Long = 0,
    val imageUri: String? = null,
    val notes: String? = null,
    val isActive: Boolean = true,
    val isFavorite: Boolean = false,
    val isDeleted: Boolean = false,
    val updatedAtUtc: Long = System.currentTimeMillis(),
    val optionsJson: String = "[]",
    val sortOrder: Int = 0
)
