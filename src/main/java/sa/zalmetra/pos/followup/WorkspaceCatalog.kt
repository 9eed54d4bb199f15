/*
 * Writes one page of remote catalog items into the local database inside a single Room
 * transaction, so a failed require or check rolls back the whole page. Each item is first resolved
 * to a local product id. When WorkspaceLedger reports the database configured, the item is also
 * mapped there, along with tax-managed and photo rows. The item is then validated and inserted or
 * updated, with tax fields falling back to the existing product and then to the stored tax config.
 */
package sa.zalmetra.pos.followup

import androidx.room.withTransaction
import java.util.UUID
import org.json.JSONArray
import sa.zalmetra.pos.data.AppDatabase
import sa.zalmetra.pos.data.BarcodeValue
import sa.zalmetra.pos.data.ProductEntity
import sa.zalmetra.pos.data.TaxConfigEntity

object WorkspaceCatalog {
    suspend fun applyPage(db: AppDatabase, branch: String, items: JSONArray) {
        db.withTransaction {
            val catalog = db.catalogDao()
            val settings = db.settingsDao()
            val tax = settings.getTaxConfig() ?: TaxConfigEntity()
            for (i in 0 until items.length()) {
                val item = items.getJSONObject(i)
                // Parsing through UUID rejects a malformed id and fixes its text form before it
                // feeds the name hash, ledger, photo rows and sku.
                val product = UUID.fromString(item.getString("id")).toString()
                val revision = item.getLong("revision")
                require(revision > 0)
                // Items without a local original get a stable name-based id per branch.
                val local = if (item.isNull("original")) {
                    UUID.nameUUIDFromBytes("smco-catalog/$branch/$product".toByteArray(Charsets.UTF_8)).toString()
                } else {
                    item.getString("original")
                }
                val productExisting = catalog.findProduct(local)
                // Ledger, tax-managed and photo rows are written only when the ledger is
                // configured; the product upsert below happens either way.
                if (WorkspaceLedger.configured(db.openHelper.writableDatabase)) {
                    // An item without an original always maps with zero quantity; one with an
                    // original carries the existing quantity and cost, or zero when no local
                    // product is found.
                    WorkspaceLedger.map(
                        db.openHelper.writableDatabase,
                        local,
                        product,
                        if (item.isNull("original")) 0L else productExisting?.currentQuantityMilli ?: 0L,
                        productExisting?.costMinor ?: 0L,
                    )
                    // The product is marked tax-managed only when all three tax fields are
                    // present; the ignore makes repeat pages harmless.
                    if (!item.isNull("taxable") && !item.isNull("taxRate") && !item.isNull("taxIncluded")) {
                        db.openHelper.writableDatabase.execSQL(
                            "INSERT OR IGNORE INTO workspace_tax_managed VALUES(?)",
                            arrayOf(local),
                        )
                    }
                    if (!item.isNull("photo")) {
                        val photoHash = item.getString("photo")
                        // The digest must be exactly 64 lowercase hex characters, or the page
                        // fails.
                        require(Regex("[a-f0-9]{64}").matches(photoHash))
                        db.openHelper.writableDatabase.execSQL(
                            "INSERT OR IGNORE INTO workspace_photos(product,local,digest) VALUES(?,?,?)",
                            arrayOf(product, local, photoHash),
                        )
                        // The insert keeps any existing row, so this update is what replaces a
                        // changed digest and clears ready; an unchanged digest leaves ready as it
                        // was.
                        db.openHelper.writableDatabase.execSQL(
                            "UPDATE workspace_photos SET digest=?,ready=0 WHERE product=? AND digest<>?",
                            arrayOf(photoHash, product, photoHash),
                        )
                    }
                }
                val name = item.getString("name").trim()
                val price = item.getLong("amount")
                // The name is checked after trimming, and the price is in minor units within
                // 0..999_999_999.
                require(name.isNotBlank() && name.length <= 120 && price in 0..999_999_999)
                val barcode = BarcodeValue.normalize(if (item.isNull("barcode")) null else item.getString("barcode"))
                // A barcode held by any other local product aborts the transaction with the
                // message; one held only by this product passes.
                barcode?.let { requestedBarcode ->
                    catalog.productsWithBarcode(requestedBarcode).forEach { existing ->
                        check(existing.id == local) {
                            "الباركود $requestedBarcode مرتبط بصنف محلي آخر. راجع الصنف قبل المزامنة."
                        }
                    }
                }
                // Each tax field takes the item value, then the existing product, then the config;
                // for example, a null taxRate with no existing product and a config rate of 1500
                // gives 1500 basis points.
                val taxable = if (item.isNull("taxable")) productExisting?.isTaxable ?: tax.isEnabled else item.getInt("taxable") == 1
                val rateBasisPoints = if (item.isNull("taxRate")) {
                    productExisting?.taxRateBasisPoints ?: tax.rateBasisPoints
                } else {
                    item.getInt("taxRate")
                }
                val priceIncludesTax = if (item.isNull("taxIncluded")) {
                    productExisting?.priceIncludesTax ?: tax.pricesIncludeTax
                } else {
                    item.getInt("taxIncluded") == 1
                }
                // Basis points, so 10_000 caps the rate at 100 percent.
                require(rateBasisPoints in 0..10_000)
                // New products get the sku W- plus the remote id, and the entity's other defaults.
                if (productExisting == null) {
                    catalog.upsertProducts(listOf(ProductEntity(
                        id = local,
                        productNumber = "W-$product",
                        sku = "W-$product",
                        barcode = barcode,
                        nameAr = name,
                        salePriceMinor = price,
                        isTaxable = taxable,
                        taxRateBasisPoints = rateBasisPoints,
                        priceIncludesTax = priceIncludesTax,
                    )))
                } else if (!productExisting.isDeleted) {
                    // Deleted products are skipped entirely, and the copy keeps their stock and
                    // cost fields.
                    catalog.updateProduct(productExisting.copy(
                        barcode = barcode,
                        nameAr = name,
                        salePriceMinor = price,
                        isTaxable = taxable,
                        taxRateBasisPoints = rateBasisPoints,
                        priceIncludesTax = priceIncludesTax,
                        updatedAtUtc = System.currentTimeMillis(),
                    ))
                }
            }
        }
    }
}
