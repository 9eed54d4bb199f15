/*
 * Packs the product catalog into a zip archive and merges such an archive back into the Room
 * database. Export writes products.json from ProductsCopyCodec first, then category background
 * files under category-images/ and product images under images/, each named by its row id. Restore
 * unpacks those entries into a temporary cache folder, decodes the JSON and copies images into app
 * storage under random names. It then passes the rows and id-to-URI maps to merge, which writes
 * everything and an audit row in one transaction. writeGuard runs before restore touches anything
 * and again inside the transaction.
 */
package sa.zalmetra.pos.backup

import android.content.Context
import android.net.Uri
import androidx.room.withTransaction
import java.io.File
import java.io.FileOutputStream
import java.util.UUID
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import sa.zalmetra.pos.data.AppDatabase
import sa.zalmetra.pos.data.AuditLogEntity
import sa.zalmetra.pos.data.TaxConfigEntity
import sa.zalmetra.pos.menu.CategoryBackgrounds
import sa.zalmetra.shared.MenuCategoryArt
import sa.zalmetra.shared.tr

class ProductsCopyService(
    private val context: Context,
    private val database: AppDatabase,
    private val writeGuard: suspend () -> Unit = {},
) {
    // The result uses the same slot order as merge's result, with the third and fourth slots,
    // which merge fills with updated and skipped counts, left at zero.
    suspend fun export(destination: Uri): ProductsCopyResult = withContext(Dispatchers.IO) {
        val catalog = database.catalogDao()
        val categories = catalog.getCategories()
        val products = catalog.getAllProducts()
        val output = requireNotNull(context.contentResolver.openOutputStream(destination, "w")) {
            tr("تعذر فتح ملف النسخة")
        }
        ZipOutputStream(output.buffered()).use { zip ->
            zip.putNextEntry(ZipEntry("products.json"))
            val encoded = ProductsCopyCodec.encode(categories, products).toByteArray(Charsets.UTF_8)
            zip.write(encoded)
            zip.closeEntry()
            categories.forEach { category ->
                val source = CategoryBackgrounds.ownedFile(context, category.menuBackground) ?: return@forEach
                // Restore only accepts entry names matching this pattern, so an id outside it
                // throws IllegalArgumentException and aborts the whole export.
                require(category.id.matches(Regex("[A-Za-z0-9_-]+")))
                zip.putNextEntry(ZipEntry("category-images/${category.id}.img"))
                source.inputStream().use { it.copyTo(zip) }
                zip.closeEntry()
            }
            var imageCount = 0
            products.forEach { product ->
                val uri = product.imageUri ?: return@forEach
                // Images that can no longer be opened are left out of the copy.
                val input = runCatching {
                    if (uri.startsWith("file:///android_asset/")) {
                        context.assets.open(uri.removePrefix("file:///android_asset/"))
                    } else {
                        context.contentResolver.openInputStream(Uri.parse(uri))
                    }
                }.getOrNull() ?: return@forEach
                // The entry is only started once the stream is open, so an unreadable image leaves
                // no empty entry in the archive.
                input.use {
                    zip.putNextEntry(ZipEntry("images/${product.id}.img"))
                    it.buffered().copyTo(zip)
                    zip.closeEntry()
                    imageCount++
                }
            }
            ProductsCopyResult(categories.size, products.size, 0, 0, imageCount)
        }
    }

    suspend fun restore(source: Uri, userId: String): ProductsCopyResult = withContext(Dispatchers.IO) {
        writeGuard()
        // The timestamped folder holds extracted files until the finally block deletes it, whether
        // restore succeeds or throws.
        val extractDirectory = File(context.cacheDir, "products-copy-${System.currentTimeMillis()}").apply {
            mkdirs()
        }
        val copied = mutableListOf<File>()
        try {
            val input = requireNotNull(context.contentResolver.openInputStream(source)) {
                tr("تعذر فتح النسخة")
            }
            var json: String? = null
            input.use { rawInput ->
                ZipInputStream(rawInput.buffered()).use { zip ->
                    var entry = zip.nextEntry
                    while (entry != null) {
                        when {
                            // Entries matching no case are skipped, and a later products.json
                            // entry replaces an earlier one.
                            entry.name == "products.json" ->
                                json = zip.readBytes().toString(Charsets.UTF_8)
                            // The pattern keeps the name free of path separators, so
                            // "images/p1.img" is written as p1.img directly inside the extract
                            // folder.
                            entry.name.matches(Regex("images/[A-Za-z0-9_-]+\\.img")) ->
                                FileOutputStream(File(extractDirectory, entry.name.substringAfterLast('/'))).use { zip.copyTo(it) }
                            // Category images are stored as "category-<id>.bg", so they never
                            // share a name with the ".img" product files in the same folder.
                            entry.name.matches(Regex("category-images/[A-Za-z0-9_-]+\\.img")) ->
                                FileOutputStream(
                                    File(extractDirectory, "category-${entry.name.substringAfterLast('/').removeSuffix(".img")}.bg"),
                                ).use { CategoryBackgrounds.copyImage(zip, it) }
                        }
                        zip.closeEntry()
                        entry = zip.nextEntry
                    }
                }
            }
            // An archive without products.json fails here, after extraction, and the extracted
            // files are still removed by the finally block.
            val parsed = ProductsCopyCodec.decode(requireNotNull(json) { tr("الملف ليس نسخة منتجات SMCO") })
            val imageDirectory = File(context.filesDir, "product-images").apply { mkdirs() }
            val productIds = parsed.products.map { it.id }.toHashSet()
            // Only files whose base name is a product id in the decoded JSON are kept, and each is
            // copied under a fresh UUID, so overwrite=false never meets an existing file.
            val images = extractDirectory.listFiles().orEmpty()
                .filter { it.name.removeSuffix(".img") in productIds }
                .associate { file ->
                    val destination = File(imageDirectory, "${UUID.randomUUID()}.img")
                    copied += file.copyTo(destination, overwrite = false)
                    file.name.removeSuffix(".img") to Uri.fromFile(destination).toString()
                }
            val backgroundDirectory = File(context.filesDir, "category-backgrounds").apply { mkdirs() }
            // Ids come from the JSON, so they are checked again before being used in a file name.
            val categoryImages = parsed.categories.mapNotNull { category ->
                if (!category.id.matches(Regex("[A-Za-z0-9_-]+"))) return@mapNotNull null
                val file = File(extractDirectory, "category-${category.id}.bg")
                if (!file.exists()) return@mapNotNull null
                // Each background must be 1 to 2,097,152 bytes (2 MiB); an empty or larger file
                // throws and aborts the restore before merge runs.
                require(file.length() in 1L..2_097_152L)
                val destination = File(backgroundDirectory, "${UUID.randomUUID()}.jpg")
                copied += file.copyTo(destination)
                category.id to Uri.fromFile(destination).toString()
            }.toMap()
            merge(parsed, images, userId, categoryImages)
        } catch (error: Throwable) {
            // A cancellation may arrive after merge's transaction has committed rows that use the copies.
            if (error !is CancellationException) copied.forEach { it.delete() }
            throw error
        } finally {
            extractDirectory.deleteRecursively()
        }
    }

    // Takes image URIs already copied into app storage; nothing here reads archive files.
    internal suspend fun merge(
        parsed: ProductsCopyCodec.Parsed,
        images: Map<String, String>,
        userId: String,
        categoryImages: Map<String, String> = emptyMap(),
    ): ProductsCopyResult = database.withTransaction {
        writeGuard()
        val catalog = database.catalogDao()
        // Without a saved tax configuration, the entity's default values are applied to every
        // imported product.
        val tax = database.settingsDao().getTaxConfig() ?: TaxConfigEntity()
        val currentCategories = catalog.allCategoriesIncludingInactive()
        // Imported categories reuse an existing category with the same id, or else the same Arabic name.
        val categoryReplacements = parsed.categories.associate { category ->
            category.id to (
                currentCategories.firstOrNull { it.id == category.id }
                    ?: currentCategories.firstOrNull { it.nameAr == category.nameAr }
                )?.id
        }.mapValues { (sourceId, existingId) -> existingId ?: sourceId }
        // The background is the restored file URI, else the imported value only if it is a known
        // preset, else an empty string.
        val categoryRows = parsed.categories.map {
            it.copy(
                id = categoryReplacements.getValue(it.id),
                menuBackground = categoryImages[it.id] ?: it.menuBackground.takeIf { background -> background in MenuCategoryArt.presets }.orEmpty(),
            )
        }
        catalog.upsertCategories(categoryRows)
        var created = 0
        var updated = 0
        var skipped = 0
        val usedImages = HashSet<String>()
        // Deleted products are included so a matching import revives them, and the list is
        // refreshed after each import so later rows are checked against earlier rows of the same
        // copy.
        val currentProducts = catalog.allProductsIncludingDeleted().toMutableList()
        val importedAt = System.currentTimeMillis()
        parsed.products.forEach { incoming ->
            val existing = currentProducts.firstOrNull { it.id == incoming.id }
            // Another product already using the same number or barcode blocks the import.
            val duplicate = currentProducts.any {
                it.id != incoming.id &&
                    (it.productNumber == incoming.productNumber || incoming.barcode != null && it.barcode == incoming.barcode)
            }
            if (duplicate) { skipped++; return@forEach }
            // An id absent from the imported categories is kept only if it already exists locally,
            // otherwise the product gets no category.
            val remappedCategory = incoming.categoryId?.let {
                categoryReplacements[it] ?: it.takeIf { id -> currentCategories.any { category -> category.id == id } }
            }
            // Tax fields follow the current settings, stock stays at the existing quantity or
            // zero, and the update time is set to the import time even for updates.
            val candidate = incoming.copy(
                isTaxable = tax.isEnabled,
                taxRateBasisPoints = tax.rateBasisPoints,
                priceIncludesTax = tax.pricesIncludeTax,
                currentQuantityMilli = existing?.currentQuantityMilli ?: 0L,
                imageUri = images[incoming.id] ?: existing?.imageUri,
                categoryId = remappedCategory,
                isDeleted = false,
                updatedAtUtc = importedAt,
            )
            if (existing == null) {
                catalog.upsertProducts(listOf(candidate)); created++
            } else {
                catalog.updateProduct(candidate); updated++
            }
            currentProducts.removeAll { it.id == incoming.id }
            currentProducts.add(candidate)
            images[incoming.id]?.let { usedImages += it }
        }
        images.values.filterNot { it in usedImages }.forEach { uri ->
            Uri.parse(uri).path?.let { path -> File(path).delete() }
        }
        // The audit row is written inside the same transaction, so it is only saved if the product
        // writes succeed.
        database.securityDao().insertAudit(
            AuditLogEntity(
                id = UUID.randomUUID().toString(),
                action = "IMPORT",
                entityType = "PRODUCTS_COPY",
                entityId = "catalog",
                userId = userId,
                summary = tr("استرجاع نسخة المنتجات: {0} جديد، {1} محدث، {2} متجاوز", created, updated, skipped),
            ),
        )
        // The category count is the number of imported rows, including those merged into existing
        // categories.
        ProductsCopyResult(parsed.categories.size, created, updated, skipped, usedImages.size)
    }
}
