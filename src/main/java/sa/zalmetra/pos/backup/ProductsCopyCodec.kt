/*
 * Turns the category and product catalog into one JSON text and back again. encode writes every
 * field of each entity under a fixed format tag and version 1. decode checks that tag and version
 * and then rebuilds the entities entry by entry. Along the way it drops entries that lack required
 * values and defaults or clamps the rest. The text and long helpers treat an absent key, a JSON
 * null and a blank string alike as missing, so one rule covers all of those cases.
 */
package sa.zalmetra.pos.backup

import org.json.JSONArray
import org.json.JSONObject
import sa.zalmetra.pos.data.CategoryEntity
import sa.zalmetra.pos.data.ProductEntity
import sa.zalmetra.shared.MenuCategoryArt
import sa.zalmetra.shared.ProductOptions
import sa.zalmetra.shared.tr

object ProductsCopyCodec {
    /**
     * decode rejects any document whose format differs from this value, so changing it makes
     * existing copies unreadable.
     */
    const val FORMAT = "SMCO-PRODUCTS"
    const val ENTRY = "products.json"

    /**
     * createdAt is read from the system clock, so two encodes of the same lists produce different
     * text.
     */
    fun encode(categories: List<CategoryEntity>, products: List<ProductEntity>): String {
        val root = JSONObject()
            .put("format", FORMAT)
            .put("version", 1)
            .put("createdAt", System.currentTimeMillis())
            .put("categories", JSONArray(categories.map { category ->
                JSONObject()
                    .put("id", category.id)
                    .put("nameAr", category.nameAr)
                    .put("nameEn", category.nameEn)
                    .put("colorArgb", category.colorArgb)
                    .put("sortOrder", category.sortOrder)
                    .put("isActive", category.isActive)
                    .put("iconKey", category.iconKey)
                    .put("usage", category.usage)
                    .put("menuBackground", MenuCategoryArt.portable(category.menuBackground))
            }))
            .put("products", JSONArray(products.map { product ->
                JSONObject()
                    .put("id", product.id)
                    .put("productNumber", product.productNumber)
                    .put("sku", product.sku)
                    .put("barcode", product.barcode)
                    .put("nameAr", product.nameAr)
                    .put("nameEn", product.nameEn)
                    .put("categoryId", product.categoryId)
                    .put("purchasePriceMinor", product.purchasePriceMinor)
                    .put("salePriceMinor", product.salePriceMinor)
                    .put("alternateSalePriceMinor", product.alternateSalePriceMinor)
                    .put("costMinor", product.costMinor)
                    .put("reorderLevelMilli", product.reorderLevelMilli)
                    .put("notes", product.notes)
                    .put("isActive", product.isActive)
                    .put("isFavorite", product.isFavorite)
                    .put("optionsJson", product.optionsJson)
                    .put("sortOrder", product.sortOrder)
            }))
        return root.toString()
    }

    // Entries missing required fields or holding invalid values are skipped.
    fun decode(raw: String): Parsed {
        // A parse failure gets the same message as a wrong format, so callers see one error for
        // any file that is not a products copy.
        val root = runCatching { JSONObject(raw) }.getOrNull()
            ?: throw IllegalArgumentException(tr("الملف ليس نسخة منتجات SMCO"))
        require(root.optString("format") == FORMAT) { tr("الملف ليس نسخة منتجات SMCO") }
        // optInt yields 0 when the key is missing, so a file without a version is rejected here as
        // unsupported.
        require(root.optInt("version") == 1) { tr("إصدار نسخة المنتجات غير مدعوم؛ حدّث التطبيق") }
        // Missing arrays count as empty, so a valid header with no data decodes to two empty lists
        // instead of failing.
        val categories = root.optJSONArray("categories") ?: JSONArray()
        val products = root.optJSONArray("products") ?: JSONArray()
        return Parsed(
            categories = List(categories.length()) { categories.getJSONObject(it) }.mapNotNull { json ->
                val id = json.text("id") ?: return@mapNotNull null
                // A category is kept only with a non-blank id and Arabic name.
                val nameAr = json.text("nameAr") ?: return@mapNotNull null
                // Other fields get defaults: usage outside BOTH, SALE or PURCHASE becomes BOTH.
                CategoryEntity(
                    id = id,
                    nameAr = nameAr,
                    colorArgb = json.optLong("colorArgb", 0xFF1971C2L),
                    sortOrder = json.optInt("sortOrder"),
                    isActive = json.optBoolean("isActive", true),
                    iconKey = json.text("iconKey") ?: "NONE",
                    nameEn = json.text("nameEn"),
                    usage = json.text("usage")?.takeIf { it in setOf("BOTH", "SALE", "PURCHASE") } ?: "BOTH",
                    menuBackground = MenuCategoryArt.decode(json.optString("menuBackground")),
                )
            },
            products = List(products.length()) { products.getJSONObject(it) }.mapNotNull { json ->
                val id = json.text("id") ?: return@mapNotNull null
                val nameAr = json.text("nameAr") ?: return@mapNotNull null
                // The sale price is required and must be non-negative, so -5 or a missing value
                // drops the product.
                val price = json.long("salePriceMinor")?.takeIf { it >= 0 } ?: return@mapNotNull null
                // Missing options default to an empty array; any exception from decoding or
                // validating them drops the product.
                val optionsJson = json.text("optionsJson") ?: "[]"
                val optionsValid = runCatching {
                    ProductOptions.validate(ProductOptions.decode(optionsJson))
                }.isSuccess
                if (!optionsValid) return@mapNotNull null
                val productNumber = json.text("productNumber") ?: return@mapNotNull null
                // The other amounts are clamped rather than rejected: a purchase price of -300
                // becomes 0, while a negative alternate price becomes null.
                ProductEntity(
                    id = id,
                    productNumber = productNumber,
                    sku = json.text("sku"),
                    barcode = json.text("barcode"),
                    nameAr = nameAr,
                    nameEn = json.text("nameEn"),
                    categoryId = json.text("categoryId"),
                    purchasePriceMinor = (json.long("purchasePriceMinor") ?: 0L).coerceAtLeast(0),
                    salePriceMinor = price,
                    alternateSalePriceMinor = json.long("alternateSalePriceMinor")?.takeIf { it >= 0 },
                    costMinor = (json.long("costMinor") ?: 0L).coerceAtLeast(0),
                    reorderLevelMilli = (json.long("reorderLevelMilli") ?: 0L).coerceAtLeast(0),
                    notes = json.text("notes"),
                    isActive = json.optBoolean("isActive", true),
                    isFavorite = json.optBoolean("isFavorite", false),
                    optionsJson = optionsJson,
                    sortOrder = json.optInt("sortOrder", 0),
                )
            },
        )
    }

    /**
     * Only the entries that survived the checks in decode.
     */
    data class Parsed(val categories: List<CategoryEntity>, val products: List<ProductEntity>)

    /**
     * Absent, JSON null or blank values all return null, so "  " counts as missing.
     */
    private fun JSONObject.text(name: String): String? =
        if (isNull(name) || !has(name)) null else optString(name).takeIf { it.isNotBlank() }

    /**
     * Absent or null gives null; a value optLong cannot convert gives 0, so a sale price of "abc"
     * passes as 0.
     */
    private fun JSONObject.long(name: String): Long? = if (isNull(name) || !has(name)) null else optLong(name)
}
