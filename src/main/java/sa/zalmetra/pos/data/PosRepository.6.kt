/*
 * Catalog edits (deleting a category, reordering categories, reordering products) each run inside
 * one Room transaction. Each edit first calls writable(), then loads the acting user and requires
 * that user to be active and to hold the PRODUCTS permission. Only after that does it change rows.
 * Because the checks sit inside the transaction, a failed require throws, the transaction rolls
 * back and nothing is written.
 */
package sa.zalmetra.pos.data

import androidx.room.withTransaction
import java.util.Collections
import java.util.UUID
import sa.zalmetra.pos.security.AccessControl
import sa.zalmetra.pos.security.AppPermission
import sa.zalmetra.shared.tr

class PosRepository(
    private val database: AppDatabase,
) {
    suspend fun deleteCategory(id: String, userId: String) {
        database.withTransaction {
            writable()
            val user = database.securityDao().findUserById(userId)
            require(user != null && user.isActive && AccessControl.has(user, AppPermission.PRODUCTS))
            // Routes of the category are removed before the category row itself, in the same
            // transaction as the audit entry.
            database.catalogDao().deleteCategoryRoutes(id)
            database.catalogDao().deleteCategory(id)
            database.securityDao().insertAudit(
                AuditLogEntity(
                    UUID.randomUUID().toString(),
                    "DELETE",
                    "CATEGORY",
                    id,
                    userId,
                    tr("حذف القسم مع الاحتفاظ بالأصناف"),
                )
            )
        }
    }

    suspend fun moveCategory(id: String, direction: Int, userId: String) {
        database.withTransaction {
            writable()
            val user = database.securityDao().findUserById(userId)
            require(user != null && user.isActive && AccessControl.has(user, AppPermission.PRODUCTS))
            // Only single-step moves are allowed; any other direction throws
            // IllegalArgumentException.
            require(direction == -1 || direction == 1)
            val categories = database.catalogDao().getCategories().toMutableList()
            val index = categories.indexOfFirst { it.id == id }
            val target = index + direction
            // Moving the first of three categories by -1 gives target -1, outside 0..2, so it
            // returns quietly with no writes.
            if (index < 0 || target !in categories.indices) return@withTransaction
            // Swapping, then renumbering by list position, also closes gaps: A(5), B(9), C(12)
            // with C moved up become A=0, C=1, B=2.
            Collections.swap(categories, index, target)
            // Renumber every category so the stored order matches the new positions
            categories
                .mapIndexed { position, category -> category.copy(sortOrder = position) }
                .also { database.catalogDao().upsertCategories(it) }
        }
    }

    suspend fun moveProduct(id: String, direction: Int, userId: String) {
        database.withTransaction {
            writable()
            val user = database.securityDao().findUserById(userId)
            require(user != null && user.isActive && AccessControl.has(user, AppPermission.PRODUCTS))
            require(direction == -1 || direction == 1)
            // An unknown product id throws here, rolling the transaction back.
            val product = requireNotNull(database.catalogDao().findProduct(id))
            // Order comes from getAllProducts filtered to one category, so products in other
            // categories keep their sortOrder.
            val categoryProducts = database.catalogDao()
                .getAllProducts()
                .filter { it.categoryId == product.categoryId }
                .toMutableList()
            val index = categoryProducts.indexOfFirst { it.id == id }
            val target = index + direction
            if (index < 0 || target !in categoryProducts.indices) return@withTransaction
            Collections.swap(categoryProducts, index, target)
            // Every product in the category is rewritten, one update per row, with sortOrder 0 to
            // n-1.
            categoryProducts.forEachIndexed { position, item ->
                database.catalogDao().updateProduct(item.copy(sortOrder = position))
            }
            // Reached only when a swap happened, because the early return above skips the audit.
            database.securityDao().insertAudit(
                AuditLogEntity(
                    UUID.randomUUID().toString(),
                    "REORDER",
                    "PRODUCT",
                    id,
                    userId,
                    "Product order changed within category",
                )
            )
        }
    }

}
