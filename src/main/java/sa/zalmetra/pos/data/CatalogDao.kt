/*
 * Room DAO over the products, categories and category_printer_routes tables. The Flow methods
 * re-emit whenever their tables change, while the suspend methods read or write once. Deletion is
 * a soft flag (isDeleted), so most reads filter on isDeleted = 0 and often isActive = 1; the
 * "including" variants return every row.
 */
package sa.zalmetra.pos.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface CatalogDao {
    /**
     * Room stores Booleans as 0/1, so ascending isDeleted lists live products first and deleted
     * ones after, each group by name.
     */
    @Query("SELECT * FROM products ORDER BY isDeleted ASC, name ASC")
    fun observeAllProducts(): Flow<List<ProductEntity>>

    @Query("SELECT COUNT(*) FROM products WHERE isActive = 1 AND isDeleted = 0")
    suspend fun productCount(): Int

    @Query("SELECT * FROM products WHERE isActive = 1 AND isDeleted = 0 ORDER BY name")
    suspend fun getAllProducts(): List<ProductEntity>

    @Query("SELECT * FROM categories WHERE isDeleted = 0 AND isActive = 1 ORDER BY sortOrder, name")
    fun observeCategories(): Flow<List<CategoryEntity>>

    @Query("SELECT * FROM categories WHERE isDeleted = 0 ORDER BY sortOrder, name")
    suspend fun getCategories(): List<CategoryEntity>

    @Query("SELECT * FROM products WHERE isActive = 1 AND isDeleted = 0 ORDER BY name")
    fun observeProducts(): Flow<List<ProductEntity>>

    /**
     * Touches every non-deleted product, active or not. The rate is in basis points, so 1500 means
     * 15%.
     */
    @Query("UPDATE products SET taxEnabled = :enabled, taxRateBasisPoints = :rateBasisPoints, taxIncluded = :pricesIncludeTax, updatedAtUtc = :updatedAt WHERE isDeleted = 0")
    suspend fun applyTaxToProducts(enabled: Boolean, rateBasisPoints: Int, pricesIncludeTax: Boolean, updatedAt: Long)

    /**
     * Filters only on a barcode that is present and not blank after trimming; deleted and inactive
     * products are still included.
     */
    @Query("SELECT * FROM products WHERE barcode IS NOT NULL AND TRIM(barcode) != '' ORDER BY name")
    fun observeCatalogWithArchived(): Flow<List<ProductEntity>>

    @Query("SELECT * FROM products WHERE id = :id LIMIT 1")
    suspend fun findProduct(id: String): ProductEntity?

    @Update
    suspend fun updateProduct(product: ProductEntity)

    @Query("SELECT * FROM products ORDER BY name")
    suspend fun allProductsIncludingDeleted(): List<ProductEntity>

    /**
     * Returns a list, so every non-deleted product sharing the barcode comes back.
     */
    @Query("SELECT * FROM products WHERE barcode = :barcode AND isDeleted = 0")
    suspend fun productsWithBarcode(barcode: String): List<ProductEntity>

    @Query("SELECT * FROM categories ORDER BY sortOrder, name")
    suspend fun allCategoriesIncludingInactive(): List<CategoryEntity>

    /**
     * REPLACE deletes any row with the same primary key and inserts the new one, so the incoming
     * entity overwrites every column.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertProducts(items: List<ProductEntity>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertCategories(items: List<CategoryEntity>)

    /**
     * Soft delete that also increments version and sets sourceDevice to 'LOCAL'. Printer routes
     * are removed only by the separate deleteCategoryRoutes call.
     */
    @Query("UPDATE categories SET isDeleted = 1, isActive = 0, sourceDevice = 'LOCAL', version = version + 1 WHERE id = :id")
    suspend fun deleteCategory(id: String)

    @Query("DELETE FROM category_printer_routes WHERE categoryId = :id")
    suspend fun deleteCategoryRoutes(id: String)
}
